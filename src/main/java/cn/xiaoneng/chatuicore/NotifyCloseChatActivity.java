/*
 * Callback through which a chat page is told to close itself.
 */
package cn.xiaoneng.chatuicore;

public interface NotifyCloseChatActivity {

    /**
     * 通知关闭聊天页面
     */
    void onNotifyCloseChatActivity();
}
