/*
 * Right-side file row, like the left one but in the right frame with the name coloured
 * nt_row_right_text; setData binds the frame, send state included, and shows picName, or
 * msgContent when picName is empty.
 */
package cn.xiaoneng.newchatwindow.adapter.itemview;

import android.content.Context;
import android.text.TextUtils;
import android.widget.TextView;

import cn.xiaoneng.utils.entity.NMsg;

import com.xiaoneng.xnchatui.R;

/**
 * 自己的文件消息: 文件图标和文件名
 */
public class RightFileView extends ChatRowView {

    private final TextView tvFileName;

    public RightFileView(Context context, MsgTools msgTools) {
        super(context, msgTools, RIGHT, R.layout.nt_row_file);
        tvFileName = (TextView) findViewById(R.id.nt_row_file_name);
        tvFileName.setTextColor(getResources().getColor(R.color.nt_row_right_text));
    }

    public void setData(int headIcon, int position, NMsg msg) {
        bindFrame(headIcon, position, msg);
        tvFileName.setText(TextUtils.isEmpty(msg.picName) ? msg.msgContent : msg.picName);
    }
}
