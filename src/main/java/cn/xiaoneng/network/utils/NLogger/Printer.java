/*
 * Per-tag handle returned by NLogger.t that logs at INFO level through NLogger.log.
 */
package cn.xiaoneng.network.utils.NLogger;

import android.util.Log;

/**
 * NLogger.t(tag) 返回的打印器
 */
public class Printer {

    private final String tag;

    Printer(String tag) {
        this.tag = tag;
    }

    /**
     * 有参数时按 String.format 格式化
     */
    public void i(String message, Object... args) {
        // Returns before formatting, so no work is done when nothing would be written.
        if (!NLogger.hasAdapters()) {
            return;
        }
        // Without arguments the message is passed as is, so a '%' in it is harmless. With
        // arguments, a bad format string throws IllegalFormatException.
        String text = args == null || args.length == 0 ? message : String.format(message, args);
        NLogger.log(Log.INFO, tag, text);
    }
}
