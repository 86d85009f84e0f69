/*
 * Plain data holder for the active conversation's id and evaluation flags; the getters return the
 * public fields unchanged.
 */
package cn.xiaoneng.conversation.cManager;

/**
 * 当前会话的信息
 */
public class ConversationInfo {
    public String converId;
    /** 0 未评价, 1 已评价 */
    public int evaluated;
    public boolean initiative_evaluate;
    public boolean enforcement_evaluate;

    public int getEvaluated() {
        return evaluated;
    }

    public boolean isInitiative_evaluate() {
        return initiative_evaluate;
    }

    public boolean isEnforcement_evaluate() {
        return enforcement_evaluate;
    }
}
