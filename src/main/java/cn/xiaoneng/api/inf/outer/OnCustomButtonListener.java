/*
 * Host-side listener that reacts to the chat window's custom button.
 */
package cn.xiaoneng.api.inf.outer;

public interface OnCustomButtonListener {
    /**
     * 聊窗中的自定义按钮被点击
     */
    void onCustomButtonClick();
}
