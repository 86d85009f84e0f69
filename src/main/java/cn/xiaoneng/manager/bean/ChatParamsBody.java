/*
 * Carries the parameters for opening a chat window: a goods id and a template id, both null unless
 * set.
 */
package cn.xiaoneng.manager.bean;

/**
 * 打开聊窗的参数
 */
public class ChatParamsBody {
    public String goodsId;
    /** 模板id */
    public String settingId;
}
