/*
 * Left row showing the agent's in-progress text; the constructor sets the faded bubble and the
 * typing label once, and setData fills head and text without bindFrame, so no time line is shown
 * and msg stays unset.
 */
package cn.xiaoneng.newchatwindow.adapter.itemview;

import android.content.Context;
import android.widget.TextView;

import java.util.List;

import cn.xiaoneng.utils.entity.NMsg;

import com.xiaoneng.xnchatui.R;

/**
 * 客服正在输入的预测消息: 浅色的左侧气泡, 名字处标着"正在输入"
 */
public class LeftPreviewView extends ChatRowView {

    private final TextView tvContent;

    public LeftPreviewView(Context context, MsgTools msgTools) {
        super(context, msgTools, LEFT, R.layout.nt_row_text);
        tvContent = (TextView) findViewById(R.id.nt_row_text);
        flContent.setAlpha(0.6f);
        tvName.setText(R.string.nt_row_typing);
    }

    /**
     * 显示列表里最后一条预测消息(msgType 10086)的文字
     */
    public void setData() {
        NMsg predict = null;
        List<NMsg> coll = msgTools._coll;
        if (coll != null) {
            // Scans from the end so the newest 10086 message wins; with no list or no match the
            // text is set to empty.
            for (int i = coll.size() - 1; i >= 0; i--) {
                if (coll.get(i).msgType == 10086) {
                    predict = coll.get(i);
                    break;
                }
            }
        }
        showAgentHead(R.drawable.nt_icon_portait_kefu_default);
        tvContent.setText(predict == null ? "" : predict.msgContent);
    }
}
