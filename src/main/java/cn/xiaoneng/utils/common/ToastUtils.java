/*
 * Shows short toasts; showToast remembers the toast it made on this object and cancels it before
 * the next one, so rapid calls replace rather than queue.
 */
package cn.xiaoneng.utils.common;

import android.content.Context;
import android.widget.Toast;

/**
 * 短时 Toast. showToast 会先取消本对象上一次的 Toast, showNormalToast 不取消
 */
public class ToastUtils {

    private static ToastUtils instance;
    private Toast lastToast;

    public ToastUtils() {
    }

    public static synchronized ToastUtils getInstance() {
        if (instance == null) {
            instance = new ToastUtils();
        }
        return instance;
    }

    public Toast showToast(Context context, String text) {
        if (lastToast != null) {
            lastToast.cancel();
        }
        // Toasts from a direct showNormalToast call are not recorded, so a later showToast leaves
        // them on screen.
        lastToast = showNormalToast(context, text);
        return lastToast;
    }

    public Toast showToast(Context context, int resId) {
        return showToast(context, context.getString(resId));
    }

    public Toast showNormalToast(Context context, String text) {
        Toast toast = Toast.makeText(context, text, Toast.LENGTH_SHORT);
        toast.show();
        return toast;
    }
}
