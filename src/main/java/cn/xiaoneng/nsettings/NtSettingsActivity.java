/*
 * Settings screen with one push switch. On create it shows the flag from
 * NSDKMsgUtils.isPushEnable, each toggle is sent to XNSDKUICore.setPushEnable, and the back
 * control finishes the activity.
 */
package cn.xiaoneng.nsettings;

import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Switch;

import cn.xiaoneng.api.impl.XNSDKUICore;
import cn.xiaoneng.base.NBaseActivity;
import cn.xiaoneng.chatuicore.NSDKMsgUtils;

import com.xiaoneng.xnchatui.R;

/**
 * 设置页: 是否接收推送消息
 */
public class NtSettingsActivity extends NBaseActivity {

    @Override
    protected int initLayout() {
        return R.layout.nt_activity_settings;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 显示SDK当前的推送开关 (宿主也可能调用过setPushEnable)
        Switch push = (Switch) findViewById(R.id.nt_settings_push);
        // Set before the listener is attached, so showing the initial state does not call
        // setPushEnable.
        push.setChecked(NSDKMsgUtils.getInstance().isPushEnable());
        push.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Runs on every change of the switch, including repeated toggles, with the new
                // checked state.
                XNSDKUICore.getInstance().setPushEnable(isChecked);
            }
        });
        findViewById(R.id.nt_settings_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
