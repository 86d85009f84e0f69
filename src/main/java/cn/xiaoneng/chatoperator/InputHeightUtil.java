/*
 * Measures the soft keyboard as the gap between the display height and the bottom of the window's
 * visible frame. The result is cached in a static field and saved in private SharedPreferences. A
 * height measured once while the keyboard is open is therefore reused later, even when the
 * keyboard is closed.
 */
package cn.xiaoneng.chatoperator;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.support.annotation.NonNull;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;

import cn.xiaoneng.utils.common.XNUIUtils;

public class InputHeightUtil {
    private static final String SP_NAME = "Input";
    private static final String SP_KEY = "InputHeight";
    private static int sInputHeight;

    public static boolean isSoftInputOnShow(Activity context) {
        // The keyboard counts as shown when the visible bottom is below 80% of the screen height.
        // With a 2000 px screen and the bottom at 1200, 1200 < 1600 gives true.
        return context != null && calcShrankBottomHeight(context) < calcScreenHeight(context) * 0.8f;
    }

    /**
     * 获取软键盘的高度
     */
    public static int getInputHeight(Activity context) {
        // The lookup order is the static cache, then preferences, then a live measurement. A
        // measurement of 0, which happens while the keyboard is closed, is not saved, so later
        // calls measure again.
        if (sInputHeight <= 0 && context != null) {
            sInputHeight = getInputHeightFromSP(context.getApplicationContext());
            if (sInputHeight <= 0) {
                sInputHeight = calcInputHeight(context);
                if (sInputHeight > 0) {
                    setInputHeightToSP(context.getApplicationContext(), sInputHeight);
                }
            }
        }
        sInputHeight = Math.max(sInputHeight, 0);
        // Fallback when no height is known: 400 dp converted to pixels, or 820 px when there is no
        // context.
        int height = 820;
        if (context != null) {
            height = XNUIUtils.dip2px(context.getApplicationContext(), 400.0f);
        }

        return sInputHeight == 0 ? height : sInputHeight;
    }

    /**
     * 从SharedPreference中读取数据
     */
    private static int getInputHeightFromSP(@NonNull Context context) {
        return context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE).getInt(SP_KEY, 0);
    }

    private static void setInputHeightToSP(@NonNull Context context, int inputHeight) {
        context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE).edit().putInt(SP_KEY, inputHeight).apply();
    }

    /**
     * 计算当前输入法的高度（像素）
     *
     * @return 输入法的高度
     */
    private static int calcInputHeight(@NonNull Activity context) {
        // For example, a 2000 px screen with the visible bottom at 1200 px gives 800 px.
        return calcScreenHeight(context) - calcShrankBottomHeight(context);
    }

    /**
     * 获取屏幕的高度
     */
    private static int calcScreenHeight(@NonNull Activity context) {
        WindowManager wm = (WindowManager) context.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics outMetrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(outMetrics);
        return outMetrics.heightPixels;
    }

    /**
     * 获取可视屏域底部的坐标
     */
    private static int calcShrankBottomHeight(@NonNull Activity context) {
        Rect r = new Rect();
        View rootView = context.getWindow().getDecorView();
        rootView.getWindowVisibleDisplayFrame(r);
        return r.bottom;
    }
}
