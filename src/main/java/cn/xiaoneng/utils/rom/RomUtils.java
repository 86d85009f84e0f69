package cn.xiaoneng.utils.rom;

import android.os.Build;

/**
 * 手机厂商判断
 */
public class RomUtils {

    /**
     * @param romName 厂商名, 如 "VIVO", 不区分大小写
     */
    public static boolean check(String romName) {
        return romName.equalsIgnoreCase(Build.MANUFACTURER);
    }
}
