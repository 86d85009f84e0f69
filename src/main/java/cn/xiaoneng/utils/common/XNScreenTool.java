/*
 * Rescales an Activity's display metrics so its width always spans 360 dp, and can later put back
 * the application's original values.
 */
package cn.xiaoneng.utils.common;

import android.app.Activity;
import android.app.Application;
import android.util.DisplayMetrics;

/**
 * 按屏幕宽度 360dp 调整 Activity 的 density, 关闭时恢复
 */
public class XNScreenTool {

    private static final float DESIGN_WIDTH_DP = 360f;

    // Application 最初的显示参数, 第一次调用时记下
    private static float appDensity;
    private static float appScaledDensity;
    private static int appDensityDpi;

    public static void setCustomDensity(Activity activity, Application application) {
        DisplayMetrics appMetrics = application.getResources().getDisplayMetrics();
        if (appDensity == 0) {
            appDensity = appMetrics.density;
            appScaledDensity = appMetrics.scaledDensity;
            appDensityDpi = appMetrics.densityDpi;
        }
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        // Example: a 1080 px wide screen gives density 3.0 and densityDpi 160 × 3 = 480; with app
        // density 2.75 and scaledDensity 3.025 (font scale 1.1), scaledDensity becomes 3.3.
        float density = metrics.widthPixels / DESIGN_WIDTH_DP;
        metrics.density = density;
        // 保持用户的字体缩放比例
        metrics.scaledDensity = density * (appScaledDensity / appDensity);
        metrics.densityDpi = (int) (DisplayMetrics.DENSITY_DEFAULT * density);
    }

    public static void restore(Activity activity) {
        // Before any setCustomDensity call nothing was captured, so restore does nothing.
        if (appDensity == 0) {
            return;
        }
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        metrics.density = appDensity;
        metrics.scaledDensity = appScaledDensity;
        metrics.densityDpi = appDensityDpi;
    }
}
