/*
 * GIF row with no behaviour of its own; everything comes from RightImageView.
 */
package cn.xiaoneng.newchatwindow.adapter.itemview;

import android.content.Context;

/**
 * 自己的GIF消息: 和图片一样显示(第一帧), 点击看大图
 */
public class RightGifView extends RightImageView {

    public RightGifView(Context context, MsgTools msgTools) {
        super(context, msgTools);
    }
}
