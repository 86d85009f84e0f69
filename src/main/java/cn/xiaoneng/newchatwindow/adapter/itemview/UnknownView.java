/*
 * Centered row shown for messages with no dedicated view: the constructor shows the tip with the
 * unsupported-message text once, and setData only binds the common frame.
 */
package cn.xiaoneng.newchatwindow.adapter.itemview;

import android.content.Context;

import cn.xiaoneng.utils.entity.NMsg;

import com.xiaoneng.xnchatui.R;

/**
 * 不支持的消息: 一行居中的提示
 */
public class UnknownView extends ChatRowView {

    public UnknownView(Context context, MsgTools msgTools) {
        super(context, msgTools, CENTER, 0);
        tvTip.setVisibility(VISIBLE);
        tvTip.setText(R.string.nt_row_unsupported);
    }

    public void setData(int headIcon, int position, NMsg msg) {
        bindFrame(headIcon, position, msg);
    }
}
