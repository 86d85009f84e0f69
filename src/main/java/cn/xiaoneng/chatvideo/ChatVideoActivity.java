/*
 * Runs a two-party video call screen on top of the VideoChatProxy singleton, which draws the local
 * camera and the remote stream into two FrameLayouts. onCreate binds the views and then drives the
 * proxy in a fixed order: init with this activity as status listener, attach local video, join
 * with the conversation id from the intent, attach remote video. Each status callback does its
 * view work through runOnUiThread, so container changes happen on the main thread whatever thread
 * calls it. Tapping the small local view swaps the two streams between containers. Touching the
 * remote view shows both control bars, which hide again after a delay.
 */
package cn.xiaoneng.chatvideo;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import cn.xiaoneng.base.NBaseActivity;
import cn.xiaoneng.videochat.IChatVideoStatusChangeListener;
import cn.xiaoneng.videochat.VideoChatProxy;

import com.xiaoneng.xnchatui.R;

public class ChatVideoActivity extends NBaseActivity implements IChatVideoStatusChangeListener, View.OnClickListener, View.OnTouchListener {

    private FrameLayout remoteContainer, localContainer;
    private View bottomParent, bottomParent2;
    private VideoChatProxy instance;
    private static final String KEY_CONVER_ID = "KEY_CONVER_ID";

    /**
     * Stores converId under KEY_CONVER_ID. initData reads it back and passes it to joinChannel.
     */
    public static void startActivity(Context context, String converId) {
        Intent intent = new Intent(context, ChatVideoActivity.class);
        intent.putExtra(KEY_CONVER_ID, converId);
        context.startActivity(intent);
    }

    @Override
    protected int initLayout() {
        return R.layout.nt_activity_chat_video;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initView();
        // Runs after initView because the proxy setup needs the two containers that initView looks
        // up.
        initData();
    }

    private void initView() {
        remoteContainer = findViewById(R.id.remote_video_view_container);
        localContainer = findViewById(R.id.local_video_view_container);
        bottomParent = findViewById(R.id.ll_bottom_parent);
        bottomParent2 = findViewById(R.id.ll_bottom_parent2);
        localContainer = findViewById(R.id.local_video_view_container);
        localContainer.setOnClickListener(this);
        remoteContainer.setOnTouchListener(this);
        // Schedules the first hide, so the bars disappear 5 s after the screen opens unless a
        // touch shows them again.
        hideBottomButton();
    }

    private void initData() {
        String converId = getIntent().getStringExtra(KEY_CONVER_ID);
        instance = VideoChatProxy.getInstance();
        // Passing this activity as the listener is what routes onFirstRemoteVideoDecoded,
        // onUserOffline and onUserMuteVideo back here.
        instance.init(getApplicationContext(), this);
        instance.setupLocalVideo(this, localContainer);
        instance.joinChannel(converId);
        // The remote view is attached right after joining. onFirstRemoteVideoDecoded attaches it
        // again once a remote frame is decoded.
        instance.setupRemoteVideo(getBaseContext(), remoteContainer);
    }

    /**
     * The view's selected state doubles as the mute flag: selected means the local video stream is
     * muted, and the label then offers to open the camera.
     */
    public void onLocalVideoMuteClicked(View view) {
        TextView iv = (TextView) view;
        if (iv.isSelected()) {
            iv.setSelected(false);
        } else {
            iv.setSelected(true);
        }
        VideoChatProxy.getInstance().muteLocalVideoStream(iv.isSelected());
        iv.setText(iv.isSelected() ? getString(R.string.xn_video_open_camera) : getString(R.string.xn_video_close_camera));
        iv.setCompoundDrawablesWithIntrinsicBounds(0, iv.isSelected() ? R.drawable.nt_video_chat_video_open : R.drawable.nt_video_chat_video_close, 0, 0);
    }

    /**
     * Same toggle pattern for audio: the flipped selected state is passed to muteLocalAudioStream,
     * then drives the label and icon.
     */
    public void onLocalAudioMuteClicked(View view) {
        TextView iv = (TextView) view;
        boolean selected = iv.isSelected();
        if (selected) {
            iv.setSelected(false);
        } else {
            iv.setSelected(true);
        }
        instance.muteLocalAudioStream(iv.isSelected());
        iv.setText(iv.isSelected() ? getString(R.string.xn_video_close_voice) : getString(R.string.xn_video_open_voice));
        iv.setCompoundDrawablesWithIntrinsicBounds(0, iv.isSelected() ? R.drawable.nt_video_chat_voice_open : R.drawable.nt_video_chat_voice_close, 0, 0);
    }

    public void onSwitchCameraClicked(View view) {
        instance.switchCamera();
    }

    /**
     * Leaves the channel and releases the proxy before closing. The back button and the system
     * back key end the call the same way.
     */
    public void onEncCallClicked(View view) {
        instance.levelChannel();
        instance.destroy();
        finish();
    }

    public void onBackClicked(View view) {
        onEncCallClicked(view);
    }

    @Override
    public void onBackPressed() {
        // super is not called. onEncCallClicked ends with finish, which closes the screen, and it
        // never reads its view argument, so null is accepted.
        onEncCallClicked(null);
    }

    @Override
    public void onFirstRemoteVideoDecoded(int uid, int width, int height, int elapsed) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                instance.setupRemoteVideo(getBaseContext(), remoteContainer);
            }
        });
    }

    @Override
    public void onUserOffline(int uid, int reason) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Leaves the remote container empty. A later onUserMuteVideo finds no child and
                // rebuilds the remote view.
                remoteContainer.removeAllViews();
            }
        });
    }

    @Override
    public void onUserMuteVideo(int uid, boolean muted) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The first child is cast to SurfaceView. With no child the remote view is
                // rebuilt. Otherwise the surface is hidden or shown only when its tag, unboxed as
                // an int, equals uid.
                SurfaceView surfaceView = (SurfaceView) remoteContainer.getChildAt(0);
                if (surfaceView == null) {
                    instance.setupRemoteVideo(getBaseContext(), remoteContainer);
                } else {
                    Object tag = surfaceView.getTag();
                    if (tag != null && (int) tag == uid) {
                        surfaceView.setVisibility(muted ? View.GONE : View.VISIBLE);
                    }
                }
            }
        });
    }

    @Override
    public void onClick(View view) {
        try {
            // The swap only runs when the big container already has a surface. A tag on that
            // surface is taken to mean it shows the remote stream. With a tag, the local camera
            // moves to the big container and the remote stream to the small one. Without a tag,
            // the default layout is restored. Any exception, such as a child that is not a
            // SurfaceView, is only printed.
            if (view.getId() == R.id.local_video_view_container) {
                if (remoteContainer.getChildCount() > 0) {
                    SurfaceView remoteSufaceView = (SurfaceView) remoteContainer.getChildAt(0);
                    Object tag = remoteSufaceView.getTag();
                    remoteContainer.removeAllViews();
                    localContainer.removeAllViews();
                    if (tag == null) {
                        instance.setupRemoteVideo(this, remoteContainer);
                        instance.setupLocalVideo(this, localContainer);
                    } else {
                        instance.setupLocalVideo(this, remoteContainer);
                        instance.setupRemoteVideo(this, localContainer);

                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        switch (motionEvent.getAction()) {
            case MotionEvent.ACTION_DOWN:
                bottomParent.setVisibility(View.VISIBLE);
                bottomParent2.setVisibility(View.VISIBLE);
                break;
            // Lifting the finger restarts the 5 s timer rather than hiding the bars at once.
            case MotionEvent.ACTION_UP:
                hideBottomButton();
                break;
        }
        // Returning false leaves the touch unconsumed, so other handlers on the remote view still
        // see it.
        return false;
    }

    /**
     * Hides both bars 5000 ms after the call. A hide still pending from an earlier call is
     * cancelled first.
     */
    private void hideBottomButton() {
        bottomParent.removeCallbacks(hideBars);
        bottomParent.postDelayed(hideBars, 5000);
    }

    /**
     * Kept as a single field so removeCallbacks in hideBottomButton matches the same instance that
     * postDelayed queued.
     */
    private final Runnable hideBars = new Runnable() {
        @Override
        public void run() {
            bottomParent.setVisibility(View.GONE);
            bottomParent2.setVisibility(View.GONE);
        }
    };

}
