package cn.xiaoneng.videochat;

import android.content.Context;
import android.view.SurfaceView;
import android.view.ViewGroup;

/**
 * Stand-in for the outside video-call engine (not available here). It renders nothing: each side
 * is a plain SurfaceView, the remote one tagged with the remote uid (Integer).
 * A test drives the remote side as the engine would, by calling this proxy's own
 * IChatVideoStatusChangeListener callbacks: they note the remote uid and are forwarded to the
 * listener given to init.
 */
public class VideoChatProxy implements IChatVideoStatusChangeListener {

    private static VideoChatProxy instance;

    private IChatVideoStatusChangeListener listener;
    // 远端用户, 收到其第一帧之前为null
    private Integer remoteUid;

    public static synchronized VideoChatProxy getInstance() {
        if (instance == null) {
            instance = new VideoChatProxy();
        }
        return instance;
    }

    /**
     * The real engine is created with the context; the stand-in only keeps the listener.
     */
    public void init(Context context, IChatVideoStatusChangeListener listener) {
        this.listener = listener;
    }

    public void setupLocalVideo(Context context, ViewGroup container) {
        container.removeAllViews();
        container.addView(new SurfaceView(context), new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /**
     * Adds nothing until a remote user has sent its first frame.
     */
    public void setupRemoteVideo(Context context, ViewGroup container) {
        if (remoteUid == null) {
            return;
        }
        SurfaceView surfaceView = new SurfaceView(context);
        surfaceView.setTag(remoteUid);
        container.removeAllViews();
        container.addView(surfaceView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /**
     * The stand-in sends and captures nothing: joining, muting and switching the camera change nothing here.
     */
    public void joinChannel(String channel) {
    }

    public void muteLocalVideoStream(boolean muted) {
    }

    public void muteLocalAudioStream(boolean muted) {
    }

    public void switchCamera() {
    }

    public void levelChannel() {
        remoteUid = null;
    }

    public void destroy() {
        listener = null;
    }

    // ---------------------------------------------------------------- 引擎事件 (远端)

    @Override
    public void onFirstRemoteVideoDecoded(int uid, int width, int height, int elapsed) {
        remoteUid = uid;
        if (listener != null) {
            listener.onFirstRemoteVideoDecoded(uid, width, height, elapsed);
        }
    }

    @Override
    public void onUserOffline(int uid, int reason) {
        if (remoteUid != null && remoteUid == uid) {
            remoteUid = null;
        }
        if (listener != null) {
            listener.onUserOffline(uid, reason);
        }
    }

    @Override
    public void onUserMuteVideo(int uid, boolean muted) {
        if (listener != null) {
            listener.onUserMuteVideo(uid, muted);
        }
    }
}
