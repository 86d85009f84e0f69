/*
 * Left voice row: setData binds the frame, resets the icon, then lets MsgTools set the length text
 * and bubble and attach playback clicks under the LEFT_VOICE type.
 */
package cn.xiaoneng.newchatwindow.adapter.itemview;

import android.content.Context;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.xiaoneng.utils.entity.NMsg;

import com.xiaoneng.xnchatui.R;

/**
 * 对方的语音消息: 按时长的气泡宽度, 点击播放/停止
 */
public class LeftVoiceView extends ChatRowView {

    private final RelativeLayout rl_voice;
    private final ImageView ivVoice;
    private final TextView tvLength;

    public LeftVoiceView(Context context, MsgTools msgTools) {
        super(context, msgTools, LEFT, R.layout.nt_row_voice);
        rl_voice = (RelativeLayout) findViewById(R.id.nt_row_voice);
        ivVoice = (ImageView) findViewById(R.id.nt_row_voice_icon);
        tvLength = (TextView) findViewById(R.id.nt_row_voice_length);
    }

    public void setData(int headIcon, int position, NMsg msg) {
        bindFrame(headIcon, position, msg);
        // The static icon is set before MsgTools attaches playback, so a reused row starts from
        // the resting image.
        ivVoice.setImageResource(R.drawable.nt_voice_anim_left_3);
        msgTools.setVoiceLength2UI(rl_voice, tvLength, msg);
        msgTools.clickToPlayVoice(msgTools.LEFT_VOICE, rl_voice, ivVoice, msg, position);
    }
}
