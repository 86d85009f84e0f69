/*
 * Holds the mutable state of the current customer-service conversation in public fields that other
 * code reads and writes directly. The only behaviour here is that opening the chat window resets
 * the unread count, while closing it leaves the count as it is.
 */
package cn.xiaoneng.conversation;

import org.json.JSONArray;

import cn.xiaoneng.conversation.cManager.ConversationInfo;

/**
 * 当前会话的状态: 客服, 排队, 聊窗, 未读数, 站点设置中的功能开关
 */
public class NConversationManager {
    public boolean isTouchVoice;
    public boolean isQueuing;
    /** 3 时排队中也可使用底部功能 */
    public int waiterType;
    public String waiterId;
    public String waitername;
    public String waiterIconUrl = "";
    public String waiterSignature = "";
    public int unReadMsgNum;
    /** 1 自动连接: 获取设置后即加载商品与历史消息 */
    public int autoconnect;
    /** 评价选项 [{value, text}] */
    public JSONArray evaluateInfos;
    public int enable_picture;
    public int enable_smallVideo;
    public int enable_evaluate;
    public int enable_face;
    /** 当前会话, 没有会话时为null */
    public ConversationInfo conversationInfo;

    /**
     * Private and written only by setChatWindowStatus, so a change to the open state cannot skip
     * the unread reset.
     */
    private boolean chatWindowOpen;

    /**
     * 聊窗打开时未读数清零
     */
    public void setChatWindowStatus(boolean open) {
        chatWindowOpen = open;
        if (open) {
            unReadMsgNum = 0;
        }
    }

    public boolean isChatWindowOpen() {
        return chatWindowOpen;
    }
}
