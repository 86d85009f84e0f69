/*
 * Shows the site's quick replies in a list and, when one is tapped, hands the text to an open chat
 * window's handler or sends it directly, then closes. onCreate wires the list, empty view and back
 * button, then starts loadData. loadData reads the replies on the SDK callback thread and fills
 * the adapter back on the main thread. The list items are the "content" strings themselves, so
 * pick receives the text to use.
 */
package cn.xiaoneng.fastresponse;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import cn.xiaoneng.base.NBaseActivity;
import cn.xiaoneng.chatoperator.ChatOperatorControl;
import cn.xiaoneng.chatoperator.IChatOperatorEvent;
import cn.xiaoneng.chatuicore.NSDKMsgUtils;
import cn.xiaoneng.http.NtThreadPools;
import cn.xiaoneng.settings.SettingsManager;
import cn.xiaoneng.utils.base.GlobalUtilFactory;

import com.xiaoneng.xnchatui.R;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * 客服的快捷回复: 选中一条放进聊窗的输入框 (没有打开的聊窗时直接发出), 然后关闭
 */
public class FastResponseActivity extends NBaseActivity {

    private ListView responseList;
    private TextView emptyView;

    @Override
    protected int initLayout() {
        return R.layout.nt_activity_fastresponse;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        responseList = findViewById(R.id.nt_fastresponse_list);
        emptyView = findViewById(R.id.nt_fastresponse_empty);
        // The empty view shows whenever the list has no items or no adapter, but its text is only
        // set once loading finishes.
        responseList.setEmptyView(emptyView);
        responseList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The adapter holds the Strings built in loadData, so the item is always a String.
                pick((String) parent.getItemAtPosition(position));
            }
        });
        findViewById(R.id.nt_fastresponse_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        loadData();
    }

    private void loadData() {
        NtThreadPools.getInstance().getThread().execute(new Runnable() {
            @Override
            public void run() {
                // Settings are read off the main thread. A null array leaves the list empty, which
                // shows the empty view.
                JSONArray responses = SettingsManager.getInstance().getFastResponses(GlobalUtilFactory.siteId);
                final List<String> contents = new ArrayList<>();
                if (responses != null) {
                    for (int i = 0; i < responses.length(); i++) {
                        JSONObject item = responses.optJSONObject(i);
                        // Entries that are not objects are skipped. An object without "content"
                        // adds an empty string, optString's default.
                        if (item != null) {
                            contents.add(item.optString("content"));
                        }
                    }
                }
                // Views may only be touched on the main thread, so the adapter is set there with
                // the list built above.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        emptyView.setText(R.string.nt_agent_fastresponse_none);
                        responseList.setAdapter(new ArrayAdapter<>(FastResponseActivity.this, android.R.layout.simple_list_item_1, contents));
                    }
                });
            }
        });
    }

    private void pick(String text) {
        // Message.obtain carries the text as the message's obj. Without a control handler the text
        // is sent as a chat message instead of being placed in an input box.
        Handler handler = ChatOperatorControl.getControlHandler();
        if (handler != null) {
            Message.obtain(handler, IChatOperatorEvent.SET_MSG_TO_EDIT, text).sendToTarget();
        } else {
            NSDKMsgUtils.getInstance().sendTextMsg(text);
        }
        // Both branches close the page, so one tap uses exactly one reply.
        finish();
    }
}
