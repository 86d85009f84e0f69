/*
 * Backs a two-level ExpandableListView of conversation summaries. Each group is an
 * NConversationSummary whose children field holds a JSON array string. The adapter re-parses that
 * string with JSONArray and SettingsManager.parseSummaryJson on every count, child and view
 * request, and keeps no parsed cache. Both row kinds show the item's content, plus a count suffix
 * and an arrow icon when that item has children of its own. setData swaps in a new list and
 * refreshes the view. A null or empty list yields no groups.
 */
package cn.xiaoneng.conversationsum;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.xiaoneng.settings.NConversationSummary;
import cn.xiaoneng.settings.SettingsManager;

import com.xiaoneng.xnchatui.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class ConSumExpandableAdapter extends BaseExpandableListAdapter {

    /**
     * May be null, as when the activity builds the adapter before loading finishes. The count
     * methods treat null like an empty list.
     */
    private List<NConversationSummary> conversationSumList = null;
    private Context context;

    public ConSumExpandableAdapter(Context context, List<NConversationSummary> conversationSumList) {
        this.conversationSumList = conversationSumList;
        this.context = context;
    }

    public void setData(List<NConversationSummary> conversationSumList) {
        this.conversationSumList = conversationSumList;
        notifyDataSetChanged();
    }

    @Override
    public int getGroupCount() {
        if (conversationSumList != null && !conversationSumList.isEmpty()) {
            return conversationSumList.size();
        }
        return 0;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        if (conversationSumList != null && !conversationSumList.isEmpty()) {
            JSONArray childrenArray = null;
            try {
                // A null or malformed children string throws here. The exception is caught and
                // printed, and the group counts as having zero children.
                childrenArray = new JSONArray(conversationSumList.get(groupPosition).children);
            } catch (Exception e) {
                e.printStackTrace();
            }
            int length = childrenArray != null ? childrenArray.length() : 0;
            return length;
        }
        return 0;
    }

    @Override
    public Object getGroup(int groupPosition) {
        return conversationSumList.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        try {
            if (conversationSumList == null || conversationSumList.isEmpty()) {
                return null;
            }
            JSONArray childrenArray = null;
            List<NConversationSummary> childrenList = new ArrayList<>();
            childrenArray = new JSONArray(conversationSumList.get(groupPosition).children);
            // Children are rebuilt from JSON on each call. An out-of-range childPosition or a
            // parse error ends in the catch and returns null.
            childrenList = SettingsManager.getInstance().parseSummaryJson(childrenArray);
            return childrenList != null && childrenList.size() > 0 ? childrenList.get(childPosition) : null;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    /**
     * The arrow shows the expansion state. A group with children reads "content(n)", e.g.
     * "Billing(3)" for three children. With no children field or an empty array the arrow is
     * INVISIBLE rather than GONE, so the row keeps its spacing.
     */
    @SuppressLint("InflateParams")
    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.nt_parent_group_item, null);
        }
        ImageView iv = (ImageView) convertView.findViewById(R.id.iv_groupconsum);
        if (isExpanded) {
            iv.setImageResource(R.drawable.nt_chat_btn_sumandfast_closemore);
        } else {
            iv.setImageResource(R.drawable.nt_chat_btn_sumandfast_getmore);
        }

        TextView group = (TextView) convertView.findViewById(R.id.tv_group_name);
        if (conversationSumList.get(groupPosition).children != null) {
            JSONArray childrenArray = null;
            int length = 0;
            try {
                childrenArray = new JSONArray(conversationSumList.get(groupPosition).children);
                length = childrenArray != null ? childrenArray.length() : 0;
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (length != 0) {
                // For example, content "Billing" with a three-element children array shows
                // "Billing(3)".
                group.setText(conversationSumList.get(groupPosition).content + "(" + length + ")");
                iv.setVisibility(View.VISIBLE);
            } else {
                group.setText(conversationSumList.get(groupPosition).content);
                iv.setVisibility(View.INVISIBLE);
            }
        } else {
            group.setText(conversationSumList.get(groupPosition).content);
            iv.setVisibility(View.INVISIBLE);
        }
        return convertView;
    }

    @SuppressLint("InflateParams")
    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        // Child rows follow the same rule one level down. A child "Refund" whose own children
        // array has two entries shows "Refund(2)" with the arrow visible.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.nt_child_fastresponse_layout, null);
        }
        TextView tv = (TextView) convertView.findViewById(R.id.chlid_text);
        ImageView iv = (ImageView) convertView.findViewById(R.id.iv_groupconsum2);
        // With no data the recycled or new row is returned without its text or icon being set.
        if (conversationSumList == null || conversationSumList.isEmpty()) {
            return convertView;
        }
        JSONArray childrenArray = null;
        List<NConversationSummary> childrenList = new ArrayList<>();
        try {
            childrenArray = new JSONArray(conversationSumList.get(groupPosition).children);
            // On a parse failure childrenList stays the empty list. The lookup below then throws,
            // and the silent catch leaves the row's views as they were.
            childrenList = SettingsManager.getInstance().parseSummaryJson(childrenArray);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            String content = childrenList.get(childPosition).content;
            String childten = childrenList.get(childPosition).children;
            // TextUtils.isEmpty treats both null and "" as "no grandchildren", so the arrow is
            // hidden.
            if (!TextUtils.isEmpty(childten)) {
                JSONArray jsa = new JSONArray(childten);
                int length = jsa.length();
                if (length == 0) {
                    tv.setText(content);
                    iv.setVisibility(View.INVISIBLE);
                } else {
                    iv.setVisibility(View.VISIBLE);
                    tv.setText(content + "(" + length + ")");
                }
            } else {
                iv.setVisibility(View.INVISIBLE);
                tv.setText(content);
            }
        } catch (Exception e) {
        }
        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }
}
