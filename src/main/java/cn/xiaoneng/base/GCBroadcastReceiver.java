/*
 * On every broadcast received, whatever its action, relaunches the app's launch activity with
 * FLAG_ACTIVITY_CLEAR_TOP, and does nothing when the package has no launch intent.
 */
package cn.xiaoneng.base;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class GCBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
    	Intent it = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		if (it != null) {
			it.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			context.startActivity(it);
		}
    }
}
