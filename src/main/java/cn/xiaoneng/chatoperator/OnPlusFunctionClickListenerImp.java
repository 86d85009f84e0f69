/*
 * Default handler for function clicks in the extension panel. Only the function named "设置" does
 * anything: it opens NtSettingsActivity, and every other name is ignored.
 */
package cn.xiaoneng.chatoperator;

import android.content.Context;
import android.content.Intent;

import cn.xiaoneng.api.inf.outer.OnPlusFunctionClickListener;
import cn.xiaoneng.nsettings.NtSettingsActivity;
import cn.xiaoneng.utils.base.GlobalUtilFactory;

/**
 * Description: 默认的OnPlusFunctionClickListener实现，点击“设置”时打开设置页面
 */

public class OnPlusFunctionClickListenerImp implements OnPlusFunctionClickListener {
    @Override
    public void onPlusFunctionClick(String function) {
        if (function.equals("设置")){
            //设置
            Context context = GlobalUtilFactory.appContext;
            // The activity is started from the application context rather than from an activity,
            // which Android allows only with FLAG_ACTIVITY_NEW_TASK. Nothing happens if the global
            // context is unset.
            if (context != null) {
                Intent intent = new Intent(context, NtSettingsActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }
        }
    }
}
