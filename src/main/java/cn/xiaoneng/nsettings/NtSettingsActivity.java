package cn.xiaoneng.nsettings;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Switch;

import cn.xiaoneng.api.impl.XNSDKUICore;
import cn.xiaoneng.base.NBaseActivity;

import com.xiaoneng.xnchatui.R;

/**
 * 设置页: 是否接收推送消息
 */
public class NtSettingsActivity extends NBaseActivity {

    private static final String PREFS = "ntalker_settings";
    private static final String KEY_PUSH = "push";

    @Override
    protected int initLayout() {
        return R.layout.nt_activity_settings;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final SharedPreferences prefs = getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        Switch push = (Switch) findViewById(R.id.nt_settings_push);
        push.setChecked(prefs.getBoolean(KEY_PUSH, true));
        push.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                prefs.edit().putBoolean(KEY_PUSH, isChecked).apply();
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
