/*
 * Resolves drawables and colors by resource id through GlobalUtilFactory.appContext, which must be
 * set before either method is called.
 */
package cn.xiaoneng.utils.common;

import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;

import cn.xiaoneng.utils.base.GlobalUtilFactory;

/**
 * 换肤入口: 界面资源都经这里取, 现在取的是应用自身的资源
 */
public class XNThemeManager {

    public static Drawable getDrawable(int res) {
        return ContextCompat.getDrawable(GlobalUtilFactory.appContext, res);
    }

    public static int getColor(int res) {
        return ContextCompat.getColor(GlobalUtilFactory.appContext, res);
    }
}
