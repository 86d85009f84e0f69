/*
 * Fans messages out to groups of listeners, one group per integer key such as the ObMsgBean
 * constants. getInstance creates a key's instance on first use and keeps it in a static map, so
 * every caller with the same key shares one observer list. setMsg posts delivery to the main
 * looper, so listeners always run on the main thread whatever thread sends. Each delivery drops
 * observers whose Activity is finishing or destroyed, and an exception from one listener is
 * printed without stopping the rest.
 */
package cn.xiaoneng.utils.common;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 按频道(key)区分的观察者, setMsg 在主线程通知该频道的所有观察者
 */
public class ObserverTools {

    private static final Map<Integer, ObserverTools> instances = new HashMap<>();

    /**
     * Iteration works on a snapshot, so removing an observer inside the setMsg loop doesn't
     * disturb it; adding the same listener twice delivers each message twice.
     */
    private final List<Observer> observers = new CopyOnWriteArrayList<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private ObserverTools() {
    }

    public static synchronized ObserverTools getInstance(int key) {
        ObserverTools tools = instances.get(key);
        if (tools == null) {
            tools = new ObserverTools();
            instances.put(key, tools);
        }
        return tools;
    }

    public void addXNObserver(Context context, OnObserverToolListener listener) {
        observers.add(new Observer(context, listener));
    }

    public void deleteObservers() {
        observers.clear();
    }

    public void setMsg(final int type, final Object... payload) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (Observer observer : observers) {
                    // 所在的Activity已结束的观察者直接移除
                    if (observer.context instanceof Activity) {
                        Activity activity = (Activity) observer.context;
                        if (activity.isFinishing() || activity.isDestroyed()) {
                            observers.remove(observer);
                            continue;
                        }
                    }
                    try {
                        observer.listener.onNext(type, payload);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    private static class Observer {
        final Context context;
        final OnObserverToolListener listener;

        Observer(Context context, OnObserverToolListener listener) {
            this.context = context;
            this.listener = listener;
        }
    }

    public interface OnObserverToolListener {
        void onNext(int type, Object... o) throws Exception;
    }
}
