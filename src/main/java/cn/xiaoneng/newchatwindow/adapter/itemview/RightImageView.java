/*
 * Right image row: storing the content ImageView in ivPicture lets bindImage fill it and
 * ChatRowView.onMeasure limit its size; setData only delegates to bindImage.
 */
package cn.xiaoneng.newchatwindow.adapter.itemview;

import android.content.Context;
import android.widget.ImageView;

import cn.xiaoneng.utils.entity.NMsg;

import com.xiaoneng.xnchatui.R;

/**
 * 自己的图片消息: 缩略图, 点击看大图
 */
public class RightImageView extends ChatRowView {

    public RightImageView(Context context, MsgTools msgTools) {
        super(context, msgTools, RIGHT, R.layout.nt_row_image);
        ivPicture = (ImageView) findViewById(R.id.nt_row_image);
    }

    public void setData(int headIcon, int position, NMsg msg) {
        bindImage(headIcon, position, msg);
    }
}
