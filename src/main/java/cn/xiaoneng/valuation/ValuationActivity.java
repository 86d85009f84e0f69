/*
 * Shows the conversation's satisfaction options as a single-choice list and sends the chosen
 * option with an optional comment. Options come from the conversation manager when it already has
 * them; otherwise they are fetched on the thread pool and handed back to the UI thread.
 * showOptions stores the array it lists, and submit reads the option at the list's checked
 * position from that same array, so both must keep the same order.
 */
package cn.xiaoneng.valuation;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import cn.xiaoneng.base.NBaseActivity;
import cn.xiaoneng.chatuicore.NSDKMsgUtils;
import cn.xiaoneng.http.NtThreadPools;
import cn.xiaoneng.settings.NEvaluationConfig;
import cn.xiaoneng.utils.base.GlobalUtilFactory;

import com.xiaoneng.xnchatui.R;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * 满意度评价: 单选评价选项, 可选填说明. 提交后结果为 RESULT_OK, 返回为 RESULT_CANCELED.
 */
public class ValuationActivity extends NBaseActivity {

    private ListView optionList;
    private TextView emptyView;
    private EditText commentEdit;
    private Button submitBtn;
    // 评价选项 [{value, text}]
    private JSONArray options;

    @Override
    protected int initLayout() {
        return R.layout.nt_activity_valuation;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        optionList = findViewById(R.id.nt_valuation_list);
        emptyView = findViewById(R.id.nt_valuation_empty);
        commentEdit = findViewById(R.id.nt_valuation_comment);
        submitBtn = findViewById(R.id.nt_valuation_submit);
        // The empty view is shown only while the list has no rows.
        optionList.setEmptyView(emptyView);
        // 选中一项后才能提交
        optionList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                submitBtn.setEnabled(true);
            }
        });
        submitBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit();
            }
        });
        findViewById(R.id.nt_valuation_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });

        // Read on the main thread; a null array starts a fetch instead.
        JSONArray infos = NSDKMsgUtils.getInstance().getConversationManager().evaluateInfos;
        if (infos != null) {
            showOptions(infos);
        } else {
            loadOptions();
        }
    }

    /**
     * 会话还没有取到评价选项时, 在线程池里向服务器要
     */
    private void loadOptions() {
        NtThreadPools.getInstance().getThread().execute(new Runnable() {
            @Override
            public void run() {
                // Built from the globally held site and template ids; this call runs off the main
                // thread.
                final JSONArray infos = new NEvaluationConfig(GlobalUtilFactory.siteId, GlobalUtilFactory.getGlobalUtil().templateId).getEvaluationConfigs();
                // Views are touched only on the UI thread, so the result is handed over with
                // runOnUiThread; null shows the none text with an empty list.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (infos != null) {
                            showOptions(infos);
                        } else {
                            emptyView.setText(R.string.nt_agent_valuation_none);
                        }
                    }
                });
            }
        });
    }

    private void showOptions(JSONArray infos) {
        options = infos;
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < infos.length(); i++) {
            JSONObject item = infos.optJSONObject(i);
            // Every index gets a row, with an empty label for a non-object entry, so row positions
            // stay equal to array indexes.
            texts.add(item == null ? "" : item.optString("text"));
        }
        // With an empty array no rows appear and this text is shown through the empty view.
        emptyView.setText(R.string.nt_agent_valuation_none);
        optionList.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_single_choice, texts));
    }

    /**
     * 发送选中项的value和说明, 结果由 onNotifyEvaluatedResult 通知聊窗
     */
    private void submit() {
        JSONObject item = options.optJSONObject(optionList.getCheckedItemPosition());
        // The comment is trimmed, so whitespace-only input is sent as an empty string; the
        // activity closes at once without waiting for a reply.
        NSDKMsgUtils.getInstance().sendEvaluation(item.optInt("value"), commentEdit.getText().toString().trim());
        setResult(RESULT_OK);
        finish();
    }
}
