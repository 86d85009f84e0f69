/*
 * Reports whether the active network is mobile data, using the app context from GlobalUtilFactory,
 * which must be set first.
 */
package cn.xiaoneng.utils.common;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import cn.xiaoneng.utils.base.GlobalUtilFactory;

/**
 * 网络类型判断
 */
public class NetUtil {

    /**
     * 当前使用的是否是移动数据网络
     */
    public static boolean isMobileNet() {
        ConnectivityManager cm = (ConnectivityManager) GlobalUtilFactory.appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        // Having no ConnectivityManager or no active network gives false.
        return info != null && info.getType() == ConnectivityManager.TYPE_MOBILE;
    }
}
