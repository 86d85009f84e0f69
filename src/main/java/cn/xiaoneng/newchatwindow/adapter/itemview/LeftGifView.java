/*
 * GIF row with no behaviour of its own; everything comes from LeftImageView.
 */
package cn.xiaoneng.newchatwindow.adapter.itemview;

import android.content.Context;

/**
 * 对方的GIF消息: 和图片一样显示(第一帧), 点击看大图
 */
public class LeftGifView extends LeftImageView {

    public LeftGifView(Context context, MsgTools msgTools) {
        super(context, msgTools);
    }
}
