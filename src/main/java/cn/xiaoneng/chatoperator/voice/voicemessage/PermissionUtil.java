/*
 * Checks which of the given runtime permissions the activity lacks and asks Android for only
 * those. It records each permission it has requested in a private preferences file. A permission
 * that is still missing while its flag is set counts as refused before, which lets the caller tell
 * a first request from a repeat one.
 */
package cn.xiaoneng.chatoperator.voice.voicemessage;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * 录音相关权限检查
 */
public class PermissionUtil {

    /**
     * Request code passed to requestPermissions, so the activity's permission-result callback
     * receives 300 for this request.
     */
    private static final int REQUEST_CODE = 300;
    private static final String PREFS = "chatsdk_permission";

    /**
     * 检查权限, 缺少的权限会被申请
     *
     * @return 0 全部已授权; 1 缺少权限且之前未被拒绝过(首次申请); 2 缺少的权限中有之前申请过又被拒绝的
     */
    public static int checkPermission(Activity activity, String[] permissions) {
        List<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        if (missing.isEmpty()) {
            return 0;
        }
        // 申请过仍未授权的权限即为已被拒绝过
        SharedPreferences sp = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        boolean refusedBefore = false;
        for (String permission : missing) {
            // Example: on the first call a missing RECORD_AUDIO has no flag, so it is marked and
            // the call returns 1. If the user denies it, the next call finds the flag and returns
            // 2. Nothing in this class clears the flag, and a granted permission never reaches
            // this loop.
            if (sp.getBoolean(permission, false)) {
                refusedBefore = true;
            }
            editor.putBoolean(permission, true);
        }
        editor.apply();
        // The request is made for both results 1 and 2. Its answer arrives asynchronously, so the
        // returned value reflects the state before the user responds.
        ActivityCompat.requestPermissions(activity, missing.toArray(new String[missing.size()]), REQUEST_CODE);
        return refusedBefore ? 2 : 1;
    }
}
