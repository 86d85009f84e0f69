/*
 * Contract for the chat input control. It is set up with init on a FragmentActivity and its
 * content root, and then drives voice, emoji, navigation bar, draft text, edit focus, evaluation
 * and robot status until destroy is called.
 */
package cn.xiaoneng.chatoperator;

import android.support.v4.app.FragmentActivity;
import android.view.View;

public interface IChatControl {
    void init(FragmentActivity activity, View contentRoot);

    boolean hasFinishedInit();
    /**
     * 设置是否显示录音功能
     */
    public void setVoiceEnable(boolean enabled);

    public void setEmojiEnable(boolean enabled);

    public void setNavigationbar(String type, String mPropertyParam);

    void setModel(int model);

    void updateButtonStatus();

    void saveButtonStatus();

    boolean isHide();
    /**
     * 隐藏输入控件，不会破坏输入控件的状态
     * @return true表示控件状态被改变，false则不变
     */
    boolean hide();

    void refreshEvaluateFunction(boolean isShow);

    void setTextToEdit(String draft);

    String getTextFromEdit();

    void destroy();

    boolean isEditFocused();

    void setEditFocus();

    /**
     * 外围点击时调用此方法
     */
    void onOutClick();

    void refreshRobotStatus();

}
