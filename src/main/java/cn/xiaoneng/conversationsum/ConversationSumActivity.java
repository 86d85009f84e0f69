/*
 * Lets the user pick a conversation summary from a tree and send it for the current conversation.
 * Summaries for GlobalUtilFactory.siteId are loaded on a pool thread and handed to the adapter on
 * the UI thread. Clicks walk the tree. A leaf at group or child level goes to
 * SDKCoreManager.sendSummary with the global converId, and the screen closes. A child with its own
 * children replaces the list, so the user drills one level deeper. The parents list is shared by
 * the loader, both click listeners and onGroupExpand, and stays null until loading finishes. Only
 * one group stays expanded at a time.
 */
package cn.xiaoneng.conversationsum;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.RelativeLayout;

import cn.xiaoneng.base.NBaseActivity;
import cn.xiaoneng.conversation.send.RemoteSummaryConversation;
import cn.xiaoneng.http.NtThreadPools;
import cn.xiaoneng.manager.SDKCoreManager;
import cn.xiaoneng.settings.NConversationSummary;
import cn.xiaoneng.settings.SettingsManager;
import cn.xiaoneng.uiview.XNExpandableListView;
import cn.xiaoneng.utils.base.GlobalUtilFactory;

import com.xiaoneng.xnchatui.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class ConversationSumActivity extends NBaseActivity implements ExpandableListView.OnGroupExpandListener {

    private XNExpandableListView expandableListView;
    private RelativeLayout rl_finish;
    private Context context;
    /**
     * Null until loadData's background task assigns it. The click listeners and onGroupExpand
     * dereference it.
     */
    private ArrayList<NConversationSummary> parents;
    private ConSumExpandableAdapter adapter;

    @Override
    protected int initLayout() {
        return R.layout.nt_activity_consultationsum;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // initView builds the adapter with the still-null list. loadData later passes the real
        // list in through setData.
        initView();
        loadData();
    }

    private void loadData() {
        NtThreadPools.getInstance().getThread().execute(new Runnable() {
            public void run() {
                // The returned list is cast, so getSummarys must return an ArrayList here.
                parents = (ArrayList<NConversationSummary>) SettingsManager.getInstance().getSummarys(GlobalUtilFactory.siteId);
                runOnUiThread(new Runnable() {
                    public void run() {
                        // A non-null list, even an empty one, goes to the adapter, and the empty
                        // view set in initView covers the empty case. A null result switches to
                        // the list-specific empty layout.
                        if (parents != null) {
                            if (adapter != null) {
                                adapter.setData(parents);
                            }
                        } else {
                            expandableListView.setEmptyView(findViewById(R.id.ll_consultation_sum_empty_list_layout));
                        }
                    }
                });
            }
        });
    }

    private void initView() {
        context = this;
        expandableListView = (XNExpandableListView) findViewById(R.id.lv_consum_list);
        // Removes the built-in indicator, because the adapter draws its own arrow in each group
        // row.
        expandableListView.setGroupIndicator(null);
        expandableListView.setEmptyView(findViewById(R.id.ll_empty_layout));
        rl_finish = (RelativeLayout) findViewById(R.id.rl_back);
        rl_finish.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
        expandableListView.setOnGroupExpandListener(this);
        adapter = new ConSumExpandableAdapter(context, parents);
        expandableListView.setAdapter(adapter);

        expandableListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {

            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                JSONArray childrenArray = null;
                try {
                    String childrenStr = parents.get(groupPosition).children;
                    childrenArray = new JSONArray(childrenStr);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // A group with no children (a null or malformed string, or "[]") is itself the
                // chosen summary and is sent at once. For example, "Billing" with "[]" sends
                // Billing's summaryid and content.
                if (childrenArray == null || childrenArray.length() <= 0) {
                    RemoteSummaryConversation.NtSummary ntSummary = new RemoteSummaryConversation.NtSummary();
                    ntSummary.id = parents.get(groupPosition).summaryid;
                    ntSummary.content = parents.get(groupPosition).content;
                    SDKCoreManager.getInstance().sendSummary(GlobalUtilFactory.getGlobalUtil().converId, new RemoteSummaryConversation.NtSummary[]{ntSummary});
                    ConversationSumActivity.this.finish();

                }
                // Returning false lets the list still handle the click, so groups that have
                // children expand or collapse as usual.
                return false;
            }
        });

        // A child with no grandchildren (a missing, empty or empty-array children string) is sent
        // as the summary. Otherwise parents is refilled with those grandchildren and given to a new
        // adapter, so that level becomes the top level. Parse failures are only logged and nothing
        // is sent.
        expandableListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                List<NConversationSummary> childrenList = new ArrayList<>();
                try {
                    JSONArray childrenArray = new JSONArray(parents.get(groupPosition).children);
                    childrenList = SettingsManager.getInstance().parseSummaryJson(childrenArray);
                    // With nothing parsed for the group there is no child to send or open, so the
                    // click is ignored.
                    if (childrenList == null || childrenList.size() <= 0) {
                        return false;
                    }
                    String children = childrenList.get(childPosition).children;
                    List<NConversationSummary> grandchildrenList = TextUtils.isEmpty(children) ? null : SettingsManager.getInstance().parseSummaryJson(new JSONArray(children));
                    if (grandchildrenList == null || grandchildrenList.size() <= 0) {
                        RemoteSummaryConversation.NtSummary ntSummary = new RemoteSummaryConversation.NtSummary();
                        ntSummary.id = childrenList.get(childPosition).summaryid;
                        ntSummary.content = childrenList.get(childPosition).content;
                        SDKCoreManager.getInstance().sendSummary(GlobalUtilFactory.getGlobalUtil().converId, new RemoteSummaryConversation.NtSummary[]{ntSummary});
                        ConversationSumActivity.this.finish();

                        return false;
                    }
                    // The list is refilled in place, so onGroupExpand and the group click listener
                    // work on the new level from now on.
                    parents.clear();
                    parents.addAll(grandchildrenList);
                    adapter = new ConSumExpandableAdapter(context, parents);
                    expandableListView.setAdapter(adapter);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return false;
            }
        });
    }

    @Override
    public void onGroupExpand(int groupPosition) {
        // Collapses every group except the one just expanded, so at most one stays open.
        for (int i = 0; i < parents.size(); ++i) {
            if (i != groupPosition) {
                expandableListView.collapseGroup(i);
            }
        }
    }

    @SuppressWarnings("unused")
    private void submitChatSummary(String consultType, String consultTypeID) {

    }

}
