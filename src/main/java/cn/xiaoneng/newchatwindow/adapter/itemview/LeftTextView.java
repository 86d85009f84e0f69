/*
 * Left text row: the constructor wires the text view and the rich-text image holder, setData binds
 * the frame and hands content and copy support to MsgTools under the LEFT_TEXT type, and
 * setLeftBubble and refreshKFName restyle or rename a row that is already bound.
 */
package cn.xiaoneng.newchatwindow.adapter.itemview;

import android.content.Context;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.xiaoneng.uiview.XNListView;
import cn.xiaoneng.utils.entity.NMsg;

import com.xiaoneng.xnchatui.R;

/**
 * 对方的文字(富文本)消息
 */
public class LeftTextView extends ChatRowView {

    /** 富文本图片的容器, 内有 iv_child */
    public View ll_child;
    public TextView tvContent;
    public ImageView iv_child;

    public LeftTextView(Context context, MsgTools msgTools) {
        super(context, msgTools, LEFT, R.layout.nt_row_text);
        tvContent = (TextView) findViewById(R.id.nt_row_text);
        ll_child = findViewById(R.id.nt_row_child);
        iv_child = (ImageView) findViewById(R.id.nt_row_child_image);
        // 链接可以点击
        tvContent.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * 有模板时用模板的气泡背景和文字颜色
     */
    public void setLeftBubble(LeftTextView template, boolean isNew) {
        // With a null template the row keeps its current background and text colour.
        if (template != null) {
            copyBubble(template, template.tvContent, tvContent);
        }
    }

    public void setData(XNListView listView, int headIcon, int position, NMsg msg) {
        bindFrame(headIcon, position, msg);
        msgTools.startAPPactivity(this, msg, msgTools.LEFT_TEXT);
        msgTools.initCopyFunction(listView, tvContent, msgTools.LEFT_TEXT, position, msg);
    }

    /**
     * 重新显示客服名
     */
    public void refreshKFName() {
        // Uses the msg from the last bindFrame; before any bind nothing changes.
        showName();
    }
}
