/*
 * Debug logging helper. Both entry points join their strings with single spaces and pass the line
 * to NLogger under the NtLog tag, but only when a GlobalUtil exists and has isDebug set.
 */
package cn.xiaoneng.utils;

import android.util.Log;

import cn.xiaoneng.network.utils.NLogger.NLogger;
import cn.xiaoneng.utils.base.GlobalUtil;
import cn.xiaoneng.utils.base.GlobalUtilFactory;

/**
 * 调试日志, 只在 isDebug 时经 NLogger 输出
 */
public class NtLog {

    private static final String TAG = "NtLog";

    public static void i_logic(String... msgs) {
        log(Log.INFO, msgs);
    }

    public static void e_logic(String... msgs) {
        log(Log.ERROR, msgs);
    }

    private static void log(int priority, String... msgs) {
        GlobalUtil globalUtil = GlobalUtilFactory.getGlobalUtil();
        // Before setGlobalUtil is called the util is null, so nothing is logged.
        if (globalUtil == null || !globalUtil.isDebug) {
            return;
        }
        StringBuilder sb = new StringBuilder();
        for (String msg : msgs) {
            if (sb.length() > 0) {
                sb.append(' ');
            }
            // A null element is appended as the text "null".
            sb.append(msg);
        }
        NLogger.log(priority, TAG, sb.toString());
    }
}
