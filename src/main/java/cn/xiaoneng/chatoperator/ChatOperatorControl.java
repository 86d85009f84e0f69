/*
 * Runs the chat input area. init inflates the operator layout into the input container, wires the
 * send, voice, plus and edit-touch handlers, and registers this object as the live control and
 * default plus-function listener. One status field picks the panel fragment to show. changeStatus
 * swaps fragments synchronously, resizes the panel container and shows or hides the keyboard.
 * Panels request changes by posting to the main-thread handler. Panels are created lazily and
 * cached per status, with INPUT sharing the HIDE panel. Most methods use views bound in init, so
 * init must come first; destroy drops the static references and pending messages.
 */
package cn.xiaoneng.chatoperator;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.URLUtil;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import cn.xiaoneng.api.inf.inner.OnDefaultPlusFunctionClickListener;
import cn.xiaoneng.chatoperator.voice.VoiceFragment;
import cn.xiaoneng.chatuicore.NChatUIUtil;
import cn.xiaoneng.chatuicore.NSDKMsgUtils;
import cn.xiaoneng.emoji.XNEmotion;
import cn.xiaoneng.funcplus.FunctionSettingsBody;
import cn.xiaoneng.utils.base.GlobalUtil;
import cn.xiaoneng.utils.base.GlobalUtilFactory;
import cn.xiaoneng.utils.common.XNExplorerActivity;
import cn.xiaoneng.utils.common.XNUIUtils;

import com.xiaoneng.xnchatui.R;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * 聊天输入控件: 输入框, 发送/语音/加号按钮, 底部快捷按钮, 扩展面板 (语音, 表情, 加号, 相册)。
 * 面板通过Handler (IChatOperatorEvent的事件) 与本类交互。
 */
public class ChatOperatorControl implements IChatControl, IChatOperatorEvent, OnDefaultPlusFunctionClickListener {

    /** 当前存活的输入控件, 供其他页面发送SET_MSG_TO_EDIT */
    private static ChatOperatorControl sLive;

    private FragmentActivity mActivity;
    private TextView mNavBar;
    private EditText mEdit;
    private View mSendBtn;
    private View mVoiceBtn;
    private View mPlusBtn;
    private GridView mBottomGrid;
    private View mPanel;
    private ChatOperatorBottomAdapter mBottomAdapter;

    /** 已创建的面板, HIDE/INPUT 共用空面板 */
    private final Map<ExtensionStatus, BaseChatExtensionFragment> mPanels = new EnumMap<>(ExtensionStatus.class);
    /**
     * This is the fragment now in the panel container; changeStatus hides it when another panel
     * takes over.
     */
    private BaseChatExtensionFragment mShown;
    /**
     * Starts at HIDE; isHide treats INPUT as hidden too because no extension panel is open.
     */
    private ExtensionStatus mStatus = ExtensionStatus.HIDE;
    /**
     * Set by saveButtonStatus and used once by updateButtonStatus; null means nothing is saved.
     */
    private ExtensionStatus mSavedStatus;
    /** 录音中: 其他控件不可用, 面板不切换 */
    private boolean mIntercepted;
    private boolean mFinishedInit;
    private boolean mVoiceEnable = true;
    private boolean mEmojiEnable = true;
    /**
     * Stays false until the bottom list is built once; until then setEmojiEnable only records the
     * flag.
     */
    private boolean mBarBuilt;
    /** 100 人工, 200 机器人 */
    private int mUserType = BaseChatExtensionFragment.USER_TYPE_HUM;

    /**
     * The handler is bound to the main looper, so messages posted from any thread are handled, and
     * touch views, on the UI thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case HIDE:
                    changeStatus(ExtensionStatus.HIDE);
                    break;
                case UPDATE_HIGHT:
                    setPanelHeight(msg.arg1);
                    break;
                case SET_MSG_TO_EDIT:
                    setTextToEdit((String) msg.obj);
                    break;
                case TOGGLE_EXTENSION_WITH_INPUT:
                    toggle((ExtensionStatus) msg.obj);
                    break;
                case CHANGE_EXTENSION:
                    changeStatus((ExtensionStatus) msg.obj);
                    break;
                case INTERCEPT_STATUS_CHANGE:
                    // An arg1 of 0 starts intercepting and any other value ends it.
                    setIntercepted(msg.arg1 == 0);
                    break;
            }
        }
    };

    public ChatOperatorControl() {
    }

    /**
     * Returns null before init and after destroy, so callers must check before posting.
     */
    public static Handler getControlHandler() {
        return sLive == null ? null : sLive.mHandler;
    }

    @Override
    public void init(FragmentActivity activity, View contentRoot) {
        mActivity = activity;
        ViewGroup root = (ViewGroup) contentRoot.findViewById(R.id.nt_chat_input_container);
        // With attachToRoot true the layout joins the container, and its children are then found
        // from root.
        LayoutInflater.from(activity).inflate(R.layout.nt_chat_operator, root, true);
        mNavBar = (TextView) root.findViewById(R.id.nt_chat_operator_navbar);
        mEdit = (EditText) root.findViewById(R.id.nt_chat_operator_edit);
        mSendBtn = root.findViewById(R.id.nt_chat_operator_send);
        mVoiceBtn = root.findViewById(R.id.nt_chat_operator_voice);
        mPlusBtn = root.findViewById(R.id.nt_chat_operator_plus);
        mBottomGrid = (GridView) root.findViewById(R.id.nt_chat_operator_bottom_grid);
        mPanel = root.findViewById(R.id.nt_chat_operator_panel);
        // 语音按钮在updateButtonStatus中按设置显示
        mVoiceBtn.setVisibility(View.GONE);

        mBottomAdapter = new ChatOperatorBottomAdapter(activity, mHandler);
        mBottomGrid.setAdapter(mBottomAdapter);

        mSendBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The text is trimmed first, so whitespace-only input is ignored and stays in the
                // field, while "  hi " is sent as "hi".
                String text = mEdit.getText().toString().trim();
                if (text.length() == 0) {
                    return;
                }
                NSDKMsgUtils.getInstance().sendTextMsg(text);
                mEdit.setText("");
            }
        });
        mVoiceBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggle(ExtensionStatus.VOICE);
            }
        });
        mPlusBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggle(ExtensionStatus.PLUS);
            }
        });
        // 面板打开时点输入框: 收起面板, 弹出键盘
        mEdit.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Acts only on ACTION_UP while a panel is open. It returns false so the EditText
                // still handles the touch and places the cursor.
                if (event.getAction() == MotionEvent.ACTION_UP && !isHide()) {
                    changeStatus(ExtensionStatus.INPUT);
                }
                return false;
            }
        });

        // A newer control replaces sLive; destroy clears it only if it still points here.
        sLive = this;
        NSDKMsgUtils.getInstance()._onDefaultPlusFuncClickListener = this;
        mFinishedInit = true;
    }

    @Override
    public boolean hasFinishedInit() {
        return mFinishedInit;
    }

    @Override
    public void setVoiceEnable(boolean enabled) {
        mVoiceEnable = enabled;
        updateVoiceButton();
    }

    @Override
    public void setEmojiEnable(boolean enabled) {
        mEmojiEnable = enabled;
        // 底部按钮还没建立时 (功能列表未到) 由updateButtonStatus应用
        if (mBarBuilt) {
            refreshBottomList();
        }
    }

    /**
     * 输入框上方的导航条: 显示type (为空时显示param), 都为空时隐藏; param是网址时点击在内置浏览器中打开
     */
    @Override
    public void setNavigationbar(String type, final String mPropertyParam) {
        // With type empty and param "售后", the bar shows "售后"; with both empty it is hidden.
        String text = TextUtils.isEmpty(type) ? mPropertyParam : type;
        mNavBar.setText(text);
        mNavBar.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
        // Only http or https params get a click handler, and the URL opens even when the bar shows
        // type instead. Any other param clears an earlier handler.
        if (URLUtil.isNetworkUrl(mPropertyParam)) {
            mNavBar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(mActivity, XNExplorerActivity.class);
                    intent.putExtra("urlintextmsg", mPropertyParam);
                    mActivity.startActivity(intent);
                }
            });
        } else {
            mNavBar.setOnClickListener(null);
        }
    }

    /**
     * @param model 用户类型, 100 人工, 200 机器人
     */
    @Override
    public void setModel(int model) {
        // The model goes to every panel created so far; panels created later receive it in
        // changeStatus.
        mUserType = model;
        refreshRobotStatus();
    }

    @Override
    public void refreshRobotStatus() {
        for (BaseChatExtensionFragment panel : mPanels.values()) {
            panel.setChatArguments(mUserType, mHandler, mEdit);
        }
    }

    /**
     * 按当前功能列表重建底部按钮和加号面板, 恢复saveButtonStatus记下的面板
     */
    @Override
    public void updateButtonStatus() {
        refreshBottomList();
        updateVoiceButton();
        // 加号面板在创建时读取功能列表, 列表更新后重建
        BaseChatExtensionFragment plus = mPanels.remove(ExtensionStatus.PLUS);
        if (plus != null) {
            // mShown is cleared so changeStatus does not try to hide a fragment that is no longer
            // added.
            if (plus == mShown) {
                mShown = null;
            }
            mActivity.getSupportFragmentManager().beginTransaction().remove(plus).commitNowAllowingStateLoss();
        }
        // A saved status wins over the current one and is used only once. If the saved status is
        // HIDE while EMOJI is open, the else branch closes the panel; if PLUS was saved, a fresh
        // plus panel opens.
        ExtensionStatus restore = mSavedStatus != null ? mSavedStatus : mStatus;
        mSavedStatus = null;
        if (restore != ExtensionStatus.HIDE && restore != ExtensionStatus.INPUT) {
            changeStatus(restore);
        } else if (!isHide()) {
            // 面板已打开, 收起
            changeStatus(ExtensionStatus.HIDE);
        }
    }

    @Override
    public void saveButtonStatus() {
        mSavedStatus = mStatus;
    }

    @Override
    public boolean isHide() {
        return mStatus == ExtensionStatus.HIDE || mStatus == ExtensionStatus.INPUT;
    }

    @Override
    public boolean hide() {
        // The result tells the caller whether a panel was actually closed.
        if (isHide()) {
            return false;
        }
        changeStatus(ExtensionStatus.HIDE);
        return true;
    }

    /**
     * @param isShow true 按当前会话重新判断评价按钮能否点击, false 评价按钮不可点击 (已评价)
     */
    @Override
    public void refreshEvaluateFunction(boolean isShow) {
        if (isShow) {
            NChatUIUtil.getIns().refreshEvaluateSuccess(mActivity);
        } else {
            NChatUIUtil.getIns().setEvaluateSuccess(mActivity);
        }
        // Notifying redraws the bottom buttons, so the evaluate button's new state shows.
        mBottomAdapter.notifyDataSetChanged();
    }

    @Override
    public void setTextToEdit(String draft) {
        // The draft goes through XNEmotion before display, and the cursor moves to the end.
        mEdit.setText(XNEmotion.getInstance().getExpressionString(mActivity, new SpannableStringBuilder(draft)));
        mEdit.setSelection(mEdit.length());
    }

    @Override
    public String getTextFromEdit() {
        return mEdit.getText().toString();
    }

    @Override
    public void destroy() {
        if (sLive == this) {
            sLive = null;
        }
        if (NSDKMsgUtils.getInstance()._onDefaultPlusFuncClickListener == this) {
            NSDKMsgUtils.getInstance()._onDefaultPlusFuncClickListener = null;
        }
        // Removing pending messages stops queued panel requests from touching the views after
        // destroy.
        mHandler.removeCallbacksAndMessages(null);
        mFinishedInit = false;
    }

    @Override
    public boolean isEditFocused() {
        return mEdit.isFocused();
    }

    @Override
    public void setEditFocus() {
        mEdit.requestFocus();
        mEdit.setSelection(mEdit.length());
    }

    @Override
    public void onOutClick() {
        changeStatus(ExtensionStatus.HIDE);
    }

    /**
     * 没有指定跳转页面的默认功能: 表情按钮打开/收起表情面板
     */
    @Override
    public void onDefaultPlusFunctionClick(String defaultFunctionStr) {
        if (mActivity.getString(R.string.xn_function_emoji).equals(defaultFunctionStr)) {
            // Posting runs the toggle on the main thread; a second emoji click returns to INPUT.
            mHandler.sendMessage(Message.obtain(mHandler, TOGGLE_EXTENSION_WITH_INPUT, ExtensionStatus.EMOJI));
        }
    }

    /**
     * 再次点击已打开的面板时回到键盘输入
     */
    private void toggle(ExtensionStatus status) {
        // With VOICE open, pressing voice gives INPUT; with PLUS open, pressing voice gives VOICE.
        changeStatus(status == mStatus ? ExtensionStatus.INPUT : status);
    }

    private void changeStatus(ExtensionStatus status) {
        // While recording, every status change is dropped, including HIDE from onOutClick and from
        // the handler.
        if (mIntercepted) {
            return;
        }
        mStatus = status;
        BaseChatExtensionFragment panel = panelFor(status);
        // Arguments are pushed on every change, so a panel sees the current user type even if
        // setModel ran before it existed.
        panel.setChatArguments(mUserType, mHandler, mEdit);
        FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
        if (mShown != null && mShown != panel) {
            ft.hide(mShown);
            mShown.onVisiabilityChanged(false);
        }
        if (panel.isAdded()) {
            ft.show(panel);
        } else {
            ft.add(R.id.nt_chat_operator_panel, panel);
        }
        // The commit runs now, so the panel is added before its height and visibility calls. The
        // AllowingStateLoss form does not throw after the state has been saved.
        ft.commitNowAllowingStateLoss();
        // The visibility callback fires only when the shown panel actually changes, so choosing
        // the same status again does not repeat it.
        if (panel != mShown) {
            mShown = panel;
            panel.onVisiabilityChanged(true);
        }
        setPanelHeight(panel.getContainerHeight());

        InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Only INPUT shows the keyboard; every panel, and HIDE, closes it.
        if (status == ExtensionStatus.INPUT) {
            mEdit.requestFocus();
            imm.showSoftInput(mEdit, 0);
        } else {
            imm.hideSoftInputFromWindow(mEdit.getWindowToken(), 0);
        }
        mVoiceBtn.setSelected(status == ExtensionStatus.VOICE);
        mPlusBtn.setSelected(status == ExtensionStatus.PLUS);
        // The bottom buttons' checked state follows the status on every change.
        mBottomAdapter.resetCheck(status);
    }

    private BaseChatExtensionFragment panelFor(ExtensionStatus status) {
        // INPUT maps to the HIDE key, so typing reuses the empty panel instead of creating
        // another.
        if (status == ExtensionStatus.INPUT) {
            status = ExtensionStatus.HIDE;
        }
        BaseChatExtensionFragment panel = mPanels.get(status);
        if (panel == null) {
            switch (status) {
                case VOICE:
                    panel = new VoiceFragment();
                    break;
                case EMOJI:
                    panel = new EmojiFragment();
                    break;
                case PLUS:
                    panel = new FuncFragment();
                    break;
                case ALBUM:
                    panel = new CameraSelectFragment();
                    break;
                default:
                    panel = new EmptyFragment();
                    break;
            }
            // Panels stay cached for the life of this control; only PLUS is dropped, by
            // updateButtonStatus.
            mPanels.put(status, panel);
        }
        return panel;
    }

    /**
     * @param heightDp 面板高度 (dp)
     */
    private void setPanelHeight(int heightDp) {
        ViewGroup.LayoutParams lp = mPanel.getLayoutParams();
        lp.height = XNUIUtils.dip2px(mActivity, heightDp);
        mPanel.setLayoutParams(lp);
    }

    /**
     * Every input control is disabled together, so nothing but the recording panel reacts.
     */
    private void setIntercepted(boolean intercept) {
        mIntercepted = intercept;
        mEdit.setEnabled(!intercept);
        mSendBtn.setEnabled(!intercept);
        mVoiceBtn.setEnabled(!intercept);
        mPlusBtn.setEnabled(!intercept);
        for (int i = 0; i < mBottomGrid.getChildCount(); i++) {
            mBottomGrid.getChildAt(i).findViewById(R.id.nt_item_chat_operator_radio).setEnabled(!intercept);
        }
    }

    private void updateVoiceButton() {
        GlobalUtil util = GlobalUtilFactory.getGlobalUtil();
        // Shown only if the host allows voice and the server enables voice messages or
        // recognition. For example, mVoiceEnable true with enable_voiceInfo 0 and
        // enable_voice_recognition 1 shows it.
        boolean voice = mVoiceEnable && (util.enable_voiceInfo != 0 || util.enable_voice_recognition != 0);
        mVoiceBtn.setVisibility(voice ? View.VISIBLE : View.GONE);
    }

    private void refreshBottomList() {
        List<FunctionSettingsBody> list = NChatUIUtil.getIns().getChatBottomList(mActivity);
        if (!mEmojiEnable) {
            String emoji = mActivity.getString(R.string.xn_function_emoji);
            // The loop runs backwards so removals do not shift entries not yet checked, and every
            // entry named as the emoji function is removed.
            for (int i = list.size() - 1; i >= 0; i--) {
                if (emoji.equals(list.get(i).functionName)) {
                    list.remove(i);
                }
            }
        }
        mBottomAdapter.setList(list);
        mBarBuilt = true;
    }
}
