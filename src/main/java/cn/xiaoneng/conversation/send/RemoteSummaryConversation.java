/*
 * Plain data holder for the id and content of a conversation summary.
 */
package cn.xiaoneng.conversation.send;

/**
 * 会话总结
 */
public class RemoteSummaryConversation {

    public static class NtSummary {
        public String id;
        public String content;
    }
}
