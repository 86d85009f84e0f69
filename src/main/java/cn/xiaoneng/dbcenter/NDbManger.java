package cn.xiaoneng.dbcenter;

import android.content.Context;

/**
 * 本地消息库的入口, SDK初始化时打开, 销毁时关闭
 */
public class NDbManger {

    private static final NDbManger instance = new NDbManger();
    private NDBHelper helper;

    public static NDbManger getInstance() {
        return instance;
    }

    public synchronized void open(Context context) {
        if (helper == null) {
            helper = new NDBHelper(context.getApplicationContext());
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
