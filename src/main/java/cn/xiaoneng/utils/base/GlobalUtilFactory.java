/*
 * Static holder for process-wide SDK values; getGlobalUtil returns null until setGlobalUtil has
 * been called.
 */
package cn.xiaoneng.utils.base;

import android.content.Context;

/**
 * 全局状态持有者, SDK初始化时创建GlobalUtil
 */
public class GlobalUtilFactory {

    private static GlobalUtil globalUtil;

    public static String siteId;
    public static Context appContext;
    /** -1 表示进程异常后恢复 */
    public static int appStatus;
    public static String xfyunAppKey;

    public static GlobalUtil getGlobalUtil() {
        return globalUtil;
    }

    public static void setGlobalUtil(GlobalUtil util) {
        globalUtil = util;
    }
}
