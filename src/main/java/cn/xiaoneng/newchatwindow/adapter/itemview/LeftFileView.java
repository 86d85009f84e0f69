/*
 * Left-side file row: the constructor puts nt_row_file into the left frame, and setData binds the
 * frame and shows picName as the name, falling back to msgContent when picName is null or empty.
 */
package cn.xiaoneng.newchatwindow.adapter.itemview;

import android.content.Context;
import android.text.TextUtils;
import android.widget.TextView;

import cn.xiaoneng.utils.entity.NMsg;

import com.xiaoneng.xnchatui.R;

/**
 * 对方的文件消息: 文件图标和文件名
 */
public class LeftFileView extends ChatRowView {

    private final TextView tvFileName;

    public LeftFileView(Context context, MsgTools msgTools) {
        super(context, msgTools, LEFT, R.layout.nt_row_file);
        tvFileName = (TextView) findViewById(R.id.nt_row_file_name);
    }

    public void setData(int headIcon, int position, NMsg msg) {
        bindFrame(headIcon, position, msg);
        tvFileName.setText(TextUtils.isEmpty(msg.picName) ? msg.msgContent : msg.picName);
    }
}
