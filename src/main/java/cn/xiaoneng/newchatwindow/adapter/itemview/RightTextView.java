/*
 * Right text row: the constructor shows the child holder with its image hidden and sets right-side
 * text colour and link clicks; setData binds the frame and passes content and copy handling to
 * MsgTools under RIGHT_TEXT, and refreshStatus updates a bound row without rebinding the frame.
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
 * 自己的文字消息
 */
public class RightTextView extends ChatRowView {

    public TextView sdk_tvContent;
    public ImageView iv_child;

    public RightTextView(Context context, MsgTools msgTools) {
        super(context, msgTools, RIGHT, R.layout.nt_row_text);
        sdk_tvContent = (TextView) findViewById(R.id.nt_row_text);
        iv_child = (ImageView) findViewById(R.id.nt_row_child_image);
        // 右侧直接切换文字和图片
        findViewById(R.id.nt_row_child).setVisibility(View.VISIBLE);
        iv_child.setVisibility(View.GONE);
        sdk_tvContent.setTextColor(getResources().getColor(R.color.nt_row_right_text));
        sdk_tvContent.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * 有模板时用模板的气泡背景和文字颜色
     */
    public void setRightBubble(RightTextView template, boolean isNew) {
        // With a null template the row keeps its current background and text colour.
        if (template != null) {
            copyBubble(template, template.sdk_tvContent, sdk_tvContent);
        }
    }

    public void setData(XNListView listView, int headIcon, int position, NMsg msg) {
        bindFrame(headIcon, position, msg);
        msgTools.startAPPactivity(this, msg, msgTools.RIGHT_TEXT);
        msgTools.initCopyFunction(listView, sdk_tvContent, msgTools.RIGHT_TEXT, position, msg);
    }

    /**
     * 缓存的行: 更新发送状态和内容
     */
    public void refreshStatus(NMsg msg) {
        // Skips bindFrame, so the time line, head and its click listener stay as last bound; msg,
        // send state and content are refreshed.
        this.msg = msg;
        showSendState(msg);
        msgTools.startAPPactivity(this, msg, msgTools.RIGHT_TEXT);
    }
}
