/*
 * A base for list adapters. Subclasses give a layout id and bind in the three-argument getView.
 * The platform getView inflates the layout only for new cells, stores a ViewHolder as the view's
 * tag and passes both on. The holder caches child lookups by id in a SparseArray. The data list is
 * replaced wholesale through setList.
 */
package cn.xiaoneng.album.cameraselect;

import android.content.Context;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * 列表适配器基类: 子类给出条目布局, 在三参数的getView中绑定数据
 */
public abstract class BaseListAdapter extends BaseAdapter {

    protected Context context;
    private List list = new ArrayList();

    public BaseListAdapter(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    /**
     * The list is stored as given, not copied, so later changes show on the next notify. A null
     * list makes getCount throw.
     */
    public void setList(List list) {
        this.list = list;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * 条目布局id
     */
    public abstract int getItemLayout();

    /**
     * 绑定一个条目, convertView已经由getItemLayout()填充
     */
    public abstract View getView(int position, View convertView, ViewHolder holder);

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(getItemLayout(), parent, false);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            // A recycled view must have come from this adapter; a view without a holder tag yields
            // a null holder.
            holder = (ViewHolder) convertView.getTag();
        }
        return getView(position, convertView, holder);
    }

    /**
     * 缓存条目中查找过的子View
     */
    public static class ViewHolder {
        private final View itemView;
        private final SparseArray<View> views = new SparseArray<>();

        public ViewHolder(View itemView) {
            this.itemView = itemView;
        }

        public View findViewById(int id) {
            View view = views.get(id);
            // A missing id stores null, which reads back as missing, so lookups for absent ids
            // search the view tree on every call.
            if (view == null) {
                view = itemView.findViewById(id);
                views.put(id, view);
            }
            return view;
        }
    }
}
