/*
 * Integer codes for input-control events. ExtensionStatus names which panel is shown: none,
 * keyboard, voice, emoji, plus or album.
 */
package cn.xiaoneng.chatoperator;

/**
 * 输入控件的事件
 */
public interface IChatOperatorEvent {

    int HIDE = 0;
    // 更新总高度
    int UPDATE_HIGHT = 1;
    int SET_MSG_TO_EDIT = 2;

    int TOGGLE_EXTENSION_WITH_INPUT = 3;
    int CHANGE_EXTENSION = 4, INTERCEPT_STATUS_CHANGE = 5;
    /**
     * 控制扩展框显示状态的枚举类
     */
    enum ExtensionStatus {
        // 隐藏
        HIDE,
        // 输入框
        INPUT,
        //语音
        VOICE,
        // 表情
        EMOJI,
        // 扩展
        PLUS,
        // 九宫格
        ALBUM,
    }
}
