/*
 * Reports whether storage, camera and audio permissions are usable through ContextCompat's grant
 * check. Only the storage check asks for a missing permission, with request code 200, and the
 * answer comes later through the activity's onRequestPermissionsResult.
 */
package cn.xiaoneng.utils.permisions;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

/**
 * 存储, 相机, 录音权限检查
 */
public class PermisionUtils {

    private static final int REQUEST_CODE = 200;

    /**
     * 有存储写权限返回 true; 没有则申请并返回 false
     */
    public static boolean checkStorage(Activity activity) {
        // Below API 23 permissions are granted at install, so no check runs.
        if (Build.VERSION.SDK_INT < 23 || granted(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            return true;
        }
        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_CODE);
        return false;
    }

    /**
     * 能打开相机返回 true (API 23 以下或系统不弹权限框时的检查办法)
     */
    @SuppressWarnings("deprecation")
    public static boolean cameraIsCanUse() {
        Camera camera = null;
        try {
            // The camera is released in finally on success, so this probe never keeps it open.
            camera = Camera.open();
            return true;
        } catch (Exception e) {
            return false;
        } finally {
            if (camera != null) {
                camera.release();
            }
        }
    }

    public static boolean cameraIsCanUse(Activity activity) {
        // The grant is checked first, so the camera is opened only when the permission is held.
        return granted(activity, Manifest.permission.CAMERA) && cameraIsCanUse();
    }

    /**
     * 注意: 没有录音权限时返回 true
     */
    public static boolean checkAudioPermission(Context context) {
        return !granted(context, Manifest.permission.RECORD_AUDIO);
    }

    private static boolean granted(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }
}
