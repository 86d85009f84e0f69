/*
 * Chat row for a voice message sent by the local user. The constructor inflates the shared voice
 * layout through ChatRowView with RIGHT placement and swaps the icon and length label to mirror
 * the left-side row. setData binds the common frame, resets the icon, and then hands the bubble,
 * label and message to MsgTools for the length display and the play/stop click.
 */
package cn.xiaoneng.newchatwindow.adapter.itemview;

import android.content.Context;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.xiaoneng.utils.entity.NMsg;

import com.xiaoneng.xnchatui.R;

/**
 * 自己的语音消息: 按时长的气泡宽度, 点击播放/停止, 发送状态
 */
public class RightVoiceView extends ChatRowView {

    private final RelativeLayout rl_voice;
    private final ImageView ivVoice;
    private final TextView tvLength;

    public RightVoiceView(Context context, MsgTools msgTools) {
        super(context, msgTools, RIGHT, R.layout.nt_row_voice);
        rl_voice = (RelativeLayout) findViewById(R.id.nt_row_voice);
        ivVoice = (ImageView) findViewById(R.id.nt_row_voice_icon);
        tvLength = (TextView) findViewById(R.id.nt_row_voice_length);
        // 右侧: 图标靠右, 时长靠左
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) ivVoice.getLayoutParams();
        // A verb of 0 removes a rule, so any left alignment is dropped before right alignment is
        // added; with both rules set the icon would stretch between the two edges.
        lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
        lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        lp = (RelativeLayout.LayoutParams) tvLength.getLayoutParams();
        lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
        lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        tvLength.setTextColor(getResources().getColor(R.color.nt_row_right_text));
    }

    public void setData(int headIcon, int position, NMsg msg) {
        bindFrame(headIcon, position, msg);
        // Set on every bind so the icon does not keep whatever frame the previous message left on
        // this view.
        ivVoice.setImageResource(R.drawable.nt_voice_anim_right_3);
        msgTools.setVoiceLength2UI(rl_voice, tvLength, msg);
        msgTools.clickToPlayVoice(msgTools.RIGHT_VOICE, rl_voice, ivVoice, msg, position);
    }
}
