/*
 * Chat video callbacks: start, result with code and error tip, user leaving.
 */
package cn.xiaoneng.api.inf.outer;

public interface OnChatVideoMsgListener {

    void onStartChatVideo();

    void onChatVideoResult(int result, String errorTip);

    void onUserLeave(String from);

}
