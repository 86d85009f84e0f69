/*
 * Adapts a list of FunctionSettingsBody entries to cells showing an icon and a name. Both
 * isEnabled and each cell's enabled flag and alpha follow isClickable, so entries that are not
 * clickable look faded at 0.4 and take no item clicks. The adapter keeps the caller's list, so
 * later changes to it show after notifyDataSetChanged.
 */
package cn.xiaoneng.funcplus;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.xiaoneng.xnchatui.R;

import java.util.List;

/**
 * 加号面板的功能按钮: 图标 + 名称, 不可点击的按钮显示为灰色且不响应点击
 */
public class FunctionPlusAdapter extends BaseAdapter {

    private final Context context;
    private final List<FunctionSettingsBody> functions;

    public FunctionPlusAdapter(Context context, List<FunctionSettingsBody> functions) {
        this.context = context;
        this.functions = functions;
    }

    @Override
    public int getCount() {
        return functions.size();
    }

    @Override
    public Object getItem(int position) {
        return functions.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids change whenever the list changes.
        return position;
    }

    @Override
    public boolean isEnabled(int position) {
        return functions.get(position).isClickable;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Recycled cells are reused, and every view below is reset so a cell keeps nothing from
        // its previous entry.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.nt_item_func_plus, parent, false);
        }
        FunctionSettingsBody body = functions.get(position);
        ImageView icon = (ImageView) convertView.findViewById(R.id.nt_item_func_plus_icon);
        TextView name = (TextView) convertView.findViewById(R.id.nt_item_func_plus_name);
        // 0 is not a valid resource id, so it means no icon. Clearing the drawable stops a
        // recycled cell from showing an old icon.
        if (body.functionIcon != 0) {
            icon.setImageResource(body.functionIcon);
        } else {
            icon.setImageDrawable(null);
        }
        name.setText(body.functionName);
        convertView.setEnabled(body.isClickable);
        convertView.setAlpha(body.isClickable ? 1f : 0.4f);
        return convertView;
    }
}
