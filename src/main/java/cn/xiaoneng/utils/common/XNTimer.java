/*
 * Schedules work on one main-looper Handler: a one-shot delay where the last call wins, a counted
 * fixed-rate tick, and a time-based click throttle. The delay and tick tasks share that handler,
 * so cancel() stops both at once. getInstance returns a shared object, but the constructor is
 * public and each instance has its own handler, tasks and throttle records.
 */
package cn.xiaoneng.utils.common;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * 主线程上的定时工具: 延时一次, 固定间隔计数, 防止重复点击
 */
public class XNTimer {

    private static XNTimer instance;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private Runnable lastTimeTask;
    private Runnable intervalTask;
    /** doOnceTime 每个限制 (间隔与提示) 上次放行的时间 */
    private final Map<String, Long> lastOnceTimes = new HashMap<>();

    public XNTimer() {
    }

    public static synchronized XNTimer getInstance() {
        if (instance == null) {
            instance = new XNTimer();
        }
        return instance;
    }

    /**
     * 取消所有未执行的延时和计数
     */
    public void cancel() {
        handler.removeCallbacksAndMessages(null);
        lastTimeTask = null;
        intervalTask = null;
    }

    /**
     * delayMs 后回调一次; 再次调用时以最后一次为准
     */
    public void doLastTimeEnd(int delayMs, final OnTimeEndListener listener) {
        if (lastTimeTask != null) {
            handler.removeCallbacks(lastTimeTask);
        }
        lastTimeTask = new Runnable() {
            @Override
            public void run() {
                // Cleared before the callback so the listener may start a new delay without that
                // call removing anything.
                lastTimeTask = null;
                listener.onTimeEnd();
            }
        };
        handler.postDelayed(lastTimeTask, delayMs);
    }

    /**
     * 距同一限制 (同样的 intervalMs 与 toastText) 上次放行至少 intervalMs 才返回 true,
     * 否则提示 toastText (非空时) 并返回 false. 不同的限制各自计时
     */
    public boolean doOnceTime(Context context, int intervalMs, String toastText) {
        long now = SystemClock.elapsedRealtime();
        // The key joins interval and text as a string, e.g. 1000 and text T give "1000T", and a
        // null text gives "1000null". Times come from elapsedRealtime, so they keep counting
        // through deep sleep.
        Long last = lastOnceTimes.get(intervalMs + toastText);
        if (last != null && now - last < intervalMs) {
            if (!TextUtils.isEmpty(toastText)) {
                ToastUtils.getInstance().showToast(context, toastText);
            }
            return false;
        }
        lastOnceTimes.put(intervalMs + toastText, now);
        return true;
    }

    /**
     * 每 periodMs 回调一次, 依次传 1..count, 直到 cancel()
     */
    public void intervalTimeEnd(final int periodMs, final int count, final OnIntervalTimeEndListener listener) {
        if (intervalTask != null) {
            handler.removeCallbacks(intervalTask);
        }
        // uptimeMillis is the clock postAtTime uses, so tick n lands at start + n × periodMs.
        final long start = SystemClock.uptimeMillis();
        intervalTask = new Runnable() {
            private int number = 0;

            @Override
            public void run() {
                // With count 3 and period 20, ticks at start+20, +40 and +60 pass 1, 2 and 3; the
                // third clears intervalTask and schedules nothing. The next tick is posted before
                // the listener runs, so a cancel() inside the listener still removes it.
                number++;
                if (number < count) {
                    // 按起点计算下一次, 不累积误差
                    handler.postAtTime(this, start + (long) (number + 1) * periodMs);
                } else {
                    intervalTask = null;
                }
                listener.OnIntervalTimeEnd(number);
            }
        };
        // A count of zero or less schedules nothing.
        if (count > 0) {
            handler.postAtTime(intervalTask, start + periodMs);
        }
    }

    public interface OnTimeEndListener {
        void onTimeEnd();
    }

    public interface OnIntervalTimeEndListener {
        void OnIntervalTimeEnd(int implementNumber);
    }
}
