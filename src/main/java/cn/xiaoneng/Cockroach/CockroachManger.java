/*
 * Installs a process-wide default uncaught-exception handler once. Repeated initCockroach calls
 * return early because installed is checked and set under the instance lock. The handler logs the
 * thread name and stack trace, sets GlobalUtilFactory.appStatus to -1 and, when an app context is
 * set, sends an explicit broadcast to GCBroadcastReceiver.
 */
package cn.xiaoneng.Cockroach;

import android.content.Context;
import android.content.Intent;

import cn.xiaoneng.base.GCBroadcastReceiver;
import cn.xiaoneng.network.utils.NLogger.NLogger;
import cn.xiaoneng.utils.base.GlobalUtilFactory;

/**
 * 未捕获的异常不让聊天无声结束: 记录日志, 标记 appStatus = -1, 并广播给 GCBroadcastReceiver 重新打开宿主的启动页
 */
public class CockroachManger {

    private static final CockroachManger instance = new CockroachManger();
    private boolean installed;

    public static CockroachManger getInstance() {
        return instance;
    }

    public synchronized void initCockroach() {
        if (installed) {
            return;
        }
        installed = true;
        // This replaces any earlier default handler; the earlier one is neither kept nor called.
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable e) {
                NLogger.t("Cockroach").i("uncaught exception in %s: %s", thread.getName(), android.util.Log.getStackTraceString(e));
                GlobalUtilFactory.appStatus = -1;
                Context context = GlobalUtilFactory.appContext;
                // Without an app context the crash is only logged and marked, and nothing is
                // broadcast.
                if (context != null) {
                    context.sendBroadcast(new Intent(context, GCBroadcastReceiver.class));
                }
            }
        });
    }
}
