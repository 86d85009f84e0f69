package cn.xiaoneng.videochat;

/**
 * 视频通话引擎的状态回调, 可能在非UI线程上到达
 */
public interface IChatVideoStatusChangeListener {

    /**
     * 收到远端用户的第一帧视频
     */
    void onFirstRemoteVideoDecoded(int uid, int width, int height, int elapsed);

    /**
     * 远端用户离开
     */
    void onUserOffline(int uid, int reason);

    /**
     * 远端用户关闭/打开了视频
     */
    void onUserMuteVideo(int uid, boolean muted);
}
