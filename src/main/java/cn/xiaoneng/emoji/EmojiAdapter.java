/*
 * Supplies one page of emoji to a list-based view. Each cell is an ImageView showing the drawable
 * id of the emoji at that position, and item ids are simply positions.
 */
package cn.xiaoneng.emoji;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import cn.xiaoneng.utils.common.XNUIUtils;

import java.util.List;

/**
 * 一页表情的图片
 */
public class EmojiAdapter extends BaseAdapter {

    private final Context context;
    private final List<ChatEmojiBody> emojis;

    public EmojiAdapter(Context context, List<ChatEmojiBody> emojis) {
        this.context = context;
        this.emojis = emojis;
    }

    @Override
    public int getCount() {
        return emojis.size();
    }

    @Override
    public Object getItem(int position) {
        return emojis.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // convertView is assumed to be an ImageView built here. A new one is created only when
        // none is passed in, with its height taken from XNUIUtils.dip2px(context, 32).
        ImageView image = (ImageView) convertView;
        if (image == null) {
            image = new ImageView(context);
            image.setLayoutParams(new AbsListView.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, XNUIUtils.dip2px(context, 32)));
            image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        }
        // Set on every call, so a recycled cell always shows the drawable for its current
        // position.
        image.setImageResource(emojis.get(position).getId());
        return image;
    }
}
