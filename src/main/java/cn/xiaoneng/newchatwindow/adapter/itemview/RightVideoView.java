/*
 * Right video row that plays inline: setData binds the frame, shows a still frame and an m:ss
 * duration, and stops playback when the row is rebound to a different message. Tapping the content
 * toggles between startPlay, which hides the still while keeping its space and starts the
 * VideoView, and stopPlay, which reverses that; completion and errors also call stopPlay. The
 * VideoView's visibility is the only playing state.
 */
package cn.xiaoneng.newchatwindow.adapter.itemview;

import android.content.Context;
import android.media.MediaPlayer;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import java.util.Locale;

import cn.xiaoneng.utils.entity.NMsg;

import com.xiaoneng.xnchatui.R;

/**
 * 自己的小视频消息: 首帧和时长, 点击在行内播放, 再点停止
 */
public class RightVideoView extends ChatRowView {

    private final TextView tvDuration;
    private final VideoView videoView;

    public RightVideoView(Context context, MsgTools msgTools) {
        super(context, msgTools, RIGHT, R.layout.nt_row_video);
        ivPicture = (ImageView) findViewById(R.id.nt_row_video_frame);
        tvDuration = (TextView) findViewById(R.id.nt_row_video_duration);
        videoView = (VideoView) findViewById(R.id.nt_row_video_player);
        // Completion and errors both fall back to the still frame; returning true from onError
        // marks the error as handled.
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                stopPlay();
            }
        });
        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                stopPlay();
                return true;
            }
        });
        // A click anywhere in the content area toggles playback, using the player's visibility as
        // the state.
        flContent.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (videoView.getVisibility() == VISIBLE) {
                    stopPlay();
                } else {
                    startPlay();
                }
            }
        });
    }

    public void setData(int headIcon, int position, NMsg msg) {
        // 复用的行换了消息时先停掉上一条的播放; 同一条消息刷新时接着播
        if (this.msg == null || !this.msg.msgID.equals(msg.msgID)) {
            // stopPlay returns at once when nothing is playing, so this is harmless on a fresh
            // row.
            stopPlay();
        }
        bindFrame(headIcon, position, msg);
        showPicture(ivPicture, msg.picPath, msg.thumbUrl);
        // The duration is cut to whole seconds and shown as minutes and two-digit seconds, e.g.
        // 125 seconds shows as 2:05.
        int seconds = (int) msg.duration;
        tvDuration.setText(String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60));
    }

    private void startPlay() {
        if (msg == null) {
            return;
        }
        // A local video file is preferred; otherwise sourceUrl is streamed, and with neither the
        // click does nothing.
        String path = exists(msg.videoPath) ? msg.videoPath : msg.sourceUrl;
        if (TextUtils.isEmpty(path)) {
            return;
        }
        // 首帧留着位置(不可见), 视频在同样大小里播放
        ivPicture.setVisibility(INVISIBLE);
        videoView.setVisibility(VISIBLE);
        videoView.setVideoPath(path);
        videoView.start();
    }

    private void stopPlay() {
        // A second stop, such as completion followed by a click, returns here without touching the
        // player.
        if (videoView.getVisibility() != VISIBLE) {
            return;
        }
        videoView.stopPlayback();
        videoView.setVisibility(GONE);
        ivPicture.setVisibility(VISIBLE);
    }
}
