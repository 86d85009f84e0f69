/*
 * Immutable holder for the goods id, template id and template name given when the chat window
 * opens; each value is set once in the constructor.
 */
package cn.xiaoneng.newchatwindow.mvp;

/**
 * 打开聊窗的参数: 商品id, 模板id, 模板名 (来自 startChat 的 intent extras)
 */
public class ChatBuilder {

    private final String goodsID;
    private final String templateID;
    private final String templateName;

    public ChatBuilder(String goodsID, String templateID, String templateName) {
        this.goodsID = goodsID;
        this.templateID = templateID;
        this.templateName = templateName;
    }

    public String getGoodsID() {
        return goodsID;
    }

    public String getTemplateID() {
        return templateID;
    }
}
