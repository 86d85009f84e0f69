/*
 * Small display and device helpers that read the context's current DisplayMetrics and system
 * services.
 */
package cn.xiaoneng.utils.common;

import android.content.Context;
import android.media.AudioManager;
import android.util.DisplayMetrics;

/**
 * 界面尺寸与杂项工具
 */
public class XNUIUtils {

    public static int dip2px(Context context, float dpValue) {
        // Adding 0.5 before the int cast rounds to nearest for positive input: 10 dp at density
        // 2.75 is 27.5, giving 28 px.
        return (int) (dpValue * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public static int px2dip(Context context, float pxValue) {
        return (int) (pxValue / context.getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * @return {屏幕宽度px, 屏幕高度px}
     */
    public static int[] getDevicePixelInfo(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return new int[]{metrics.widthPixels, metrics.heightPixels};
    }

    /**
     * 当前时间毫秒数
     */
    public static String getTime() {
        return String.valueOf(System.currentTimeMillis());
    }

    /**
     * 申请短暂音频焦点, 让其他播放器暂停
     */
    public static void stopBackMusic(Context context) {
        // Focus is requested with no listener, so nothing here is told when focus is lost again.
        AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        am.requestAudioFocus(null, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
    }
}
