/*
 * Keeps one process-wide NDBHelper. open creates it for the application context, and if it is
 * called with a different application context it closes the old helper first. close releases the
 * helper. Every method is synchronized on the single instance.
 */
package cn.xiaoneng.dbcenter;

import android.content.Context;

/**
 * 本地消息库的入口, SDK初始化时打开, 销毁时关闭
 */
public class NDbManger {

    private static final NDbManger instance = new NDbManger();
    private NDBHelper helper;
    private Context context;

    public static NDbManger getInstance() {
        return instance;
    }

    public synchronized void open(Context ctx) {
        // Application contexts are compared by identity, so repeated open calls from any component
        // of the same app reuse the existing helper.
        if (helper != null && context != ctx.getApplicationContext()) {
            close();
        }
        if (helper == null) {
            context = ctx.getApplicationContext();
            helper = new NDBHelper(context);
        }
    }

    public synchronized void close() {
        if (helper != null) {
            helper.close();
            helper = null;
        }
    }

    /**
     * 库未打开时为null
     */
    public synchronized NDBHelper getNDBHelper() {
        return helper;
    }
}
