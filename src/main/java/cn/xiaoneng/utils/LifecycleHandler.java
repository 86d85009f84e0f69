/*
 * Foreground tracker. register adds a callback instance to the Application, and that callback
 * counts resumes and pauses in static fields, which isApplicationInForeground then compares.
 */
package cn.xiaoneng.utils;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * 统计 Activity 的 resume/pause, 判断应用是否在前台
 */
public class LifecycleHandler implements Application.ActivityLifecycleCallbacks {

    private static Application registered;
    private static int resumed;
    private static int paused;

    private LifecycleHandler() {
    }

    /**
     * 每个 Application 只注册一次
     */
    public static synchronized void register(Application application) {
        // Passing the same application again does nothing, so no second callback is added to
        // double the counts; a different application resets both counters.
        if (registered == application) {
            return;
        }
        registered = application;
        resumed = 0;
        paused = 0;
        application.registerActivityLifecycleCallbacks(new LifecycleHandler());
    }

    /**
     * 有 Activity 处于 resume 时为 true; 注册前无从得知, 也返回 true
     */
    public static boolean isApplicationInForeground() {
        // Example: A resumes (1,0), opening B pauses A (1,1), B resumes (2,1) giving true; leaving
        // the app pauses B (2,2) giving false.
        return registered == null || resumed > paused;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        resumed++;
    }

    @Override
    public void onActivityPaused(Activity activity) {
        paused++;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
