/*
 * Adapter for the row of quick buttons under the chat input, where each FunctionSettingsBody item
 * is shown as a CheckBox with a themed icon. Plus and album clicks become messages on the
 * extension handler that toggle the panel, and every other button is handed to NewFunctionCallBack
 * by name. mCheckMap records which extension is open; resetCheck updates it from outside, and
 * rebinding sets the plus and album checked state from it. Clicks are ignored when there is no
 * current conversation or while voice input is being held.
 */
package cn.xiaoneng.chatoperator;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.DrawableRes;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;

import cn.xiaoneng.album.cameraselect.BaseListAdapter;
import cn.xiaoneng.chatuicore.NSDKMsgUtils;
import cn.xiaoneng.conversation.NConversationManager;
import cn.xiaoneng.funcplus.FunctionSettingsBody;
import cn.xiaoneng.funcplus.NewFunctionCallBack;
import cn.xiaoneng.utils.common.ToastUtils;
import cn.xiaoneng.utils.common.XNThemeManager;

import com.xiaoneng.xnchatui.R;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 对聊天对话框底部快捷按钮适配
 */
public class ChatOperatorBottomAdapter extends BaseListAdapter implements IChatOperatorEvent, View.OnClickListener {
    /**
     * Receives TOGGLE_EXTENSION_WITH_INPUT and CHANGE_EXTENSION messages, with the ExtensionStatus
     * in obj.
     */
    private Handler                               mExtensionHandler;
    /**
     * Holds one entry per ExtensionStatus value; after resetCheck at most one is true.
     */
    private Map<ExtensionStatus, Boolean> mCheckMap = new HashMap<>();

    public ChatOperatorBottomAdapter(Context context, Handler mExtensionHandler) {
        super(context);
        this.mExtensionHandler = mExtensionHandler;

        // Pre-filled so mCheckMap.get never returns null, which would throw when unboxed in
        // setChecked.
        for (ExtensionStatus extensionStatus : ExtensionStatus.values()) {
            mCheckMap.put(extensionStatus, false);
        }
    }


    /**
     * Keeps only the first five items, so seven pushed buttons are cut to indices 0 to 4; subList
     * is a view backed by the passed list. A null list throws.
     */
    @Override public void setList(List list) {
        //推送进来的按钮，最多保留5个
        list = list.size() > 5 ? list.subList(0, 5) : list;
        super.setList(list);
    }

    @Override public int getItemLayout() {
        return R.layout.nt_item_chat_bottom_grid;
    }

    @Override
    public View getView(int position, View convertView, ViewHolder holder) {
        // The item is also stored as the CheckBox tag in updateCheck, which is how onClick finds
        // it again.
        final FunctionSettingsBody item = (FunctionSettingsBody) getItem(position);
        CheckBox ivIcon = (CheckBox) holder.findViewById(R.id.nt_item_chat_operator_radio);
        updateCheck(ivIcon, item);
        return convertView;
    }

    @Override public void onClick(View v) {

        // No conversation, or a voice recording in progress, means the tap does nothing.
        NConversationManager mSelectSession = NSDKMsgUtils.getInstance().getCurrenctConversationManager();
        if(mSelectSession == null){
            return;
        }
        if(mSelectSession.isTouchVoice){
            return;
        }
        FunctionSettingsBody item = (FunctionSettingsBody) v.getTag();
        // Buttons are told apart by function name against localized string resources, so names
        // must match those strings exactly.
        if (item.functionName.equals(getContext().getResources().getString(R.string.xn_function_plus))) {
            toggleExtensionStatusWithInput(ExtensionStatus.PLUS);
        } else if (item.functionName.equals(getContext().getResources().getString(R.string.xn_function_album))) {
            if(mSelectSession.isQueuing){
                //排队中不能打开相册，只提示
                SkinnableSelectorBuilder.normal(R.drawable.nt_chat_btn_album_selected)
                        .selected(R.drawable.nt_chat_btn_album_none)
                        .build();

                ToastUtils.getInstance().showToast(context,context.getResources().getString(R.string.xn_queuing_toast));

            }else{
                toggleExtensionStatusWithInput(ExtensionStatus.ALBUM);
            }

        } else if (item.functionName.equals(getContext().getResources().getString(R.string.xn_function_evaluate))) {
            //点击评价按钮
            NewFunctionCallBack.getInstance().xiaonengCallBack(getContext(), item.functionName);
            // Rebinding refreshes every button's icon and checked state after the evaluate
            // callback.
            notifyDataSetChanged();
        }else{
            NewFunctionCallBack.getInstance().xiaonengCallBack(getContext(), item.functionName);
        }
    }

    /**
     * 重置所有扩展栏开关
     * @param newStatus
     */
    public void resetCheck(ExtensionStatus newStatus) {
        // Only existing keys are overwritten, so the map's structure never changes while its key
        // set is iterated. Passing null clears every flag.
        for (ExtensionStatus extensionStatus : mCheckMap.keySet()) {
            mCheckMap.put(extensionStatus, extensionStatus.equals(newStatus));
        }
        notifyDataSetChanged();
    }

    /**
     * Maps the known style resources to state-list drawables built per theme; any other id goes
     * through XNThemeManager. With no conversation it returns null, leaving the CheckBox with no
     * icon.
     */
    private Drawable makeSkinnableIcon(@DrawableRes int drawable) {
        NConversationManager mSelectSession = NSDKMsgUtils.getInstance().getCurrenctConversationManager();
        if(mSelectSession == null){
            return null;
        }
        Drawable d = null;
        if (drawable == R.drawable.nt_new_chat_album_style) {
            // While queuing, the album icon has only a normal state, so checking it changes
            // nothing visible.
            if(mSelectSession.isQueuing){
                //排队中只有普通状态
                d = SkinnableSelectorBuilder.normal(R.drawable.nt_chat_btn_album_selected).build();
            }else{
                d = SkinnableSelectorBuilder.normal(R.drawable.nt_chat_btn_album_selected)
                        .selected(R.drawable.nt_chat_btn_album_none)
                        .checked(R.drawable.nt_chat_btn_album_none)
                        .focused(R.drawable.nt_chat_btn_album_none)
                        .build();
            }

        } else if (drawable == R.drawable.nt_new_chat_camera_style) {
            d = SkinnableSelectorBuilder.normal(R.drawable.nt_chat_btn_camera_selected)
                    .pressed(R.drawable.nt_chat_btn_camera_none)
                    .build();
        } else if (drawable == R.drawable.nt_new_chat_plus_style) {
            d = SkinnableSelectorBuilder.normal(R.drawable.nt_chat_btn_plus_selected)
                    .selected(R.drawable.nt_chat_btn_plus_none)
                    .checked(R.drawable.nt_chat_btn_plus_none)
                    .focused(R.drawable.nt_chat_btn_plus_none)
                    .build();
        } else if (drawable == R.drawable.nt_new_chat_video_style) {
            d = SkinnableSelectorBuilder.normal(R.drawable.nt_chat_btn_video_selected)
                    .pressed(R.drawable.nt_chat_btn_video_none)
                    .build();
        } else if (drawable == R.drawable.nt_new_chat_evaluate_style) {
            d = SkinnableSelectorBuilder.normal(R.drawable.nt_chat_btn_evaluate_selected)
                    .pressed(R.drawable.nt_chat_btn_evaluate_none)
                    .selected(R.drawable.nt_chat_btn_evaluate_none)
                    .checked(R.drawable.nt_chat_btn_evaluate_none)
                    .build();
        } else {
            d = XNThemeManager.getDrawable(drawable);
        }
        return d;
    }

    private void updateCheck(CheckBox view, FunctionSettingsBody item) {
        // An icon id of 0 means the button shows no drawable.
        if (item.functionIcon != 0) {
            view.setButtonDrawable(makeSkinnableIcon(item.functionIcon));
        } else {
            view.setButtonDrawable(null);
        }
        view.setTag(item);
        view.setOnClickListener(this);
        // Non-clickable items are shown checked by default, and plus and album are then overridden
        // from mCheckMap below.
        view.setClickable(item.isClickable);
        view.setChecked(!item.isClickable);

        if (TextUtils.equals(item.functionName, getContext().getResources().getString(R.string.xn_function_plus))) {
            //这里是收到外部事件之后的管理, 点击逻辑
            view.setChecked(
                mCheckMap.get(ExtensionStatus.PLUS));
        } else if (TextUtils.equals(item.functionName, getContext().getResources().getString(R.string.xn_function_album))) {
            //这里是收到外部事件之后的管理, 点击逻辑
            view.setChecked(
                mCheckMap.get(ExtensionStatus.ALBUM));
        }
        else if (TextUtils.equals(item.functionName, getContext().getResources().getString(R.string.xn_function_evaluate))) {
        }
    }

    /**
     * With Message.obtain(handler, what, obj), arg1 and arg2 stay 0 and the status travels in obj.
     */
    private void toggleExtensionStatusWithInput(ExtensionStatus needStatus) {
        // Asks the handler to toggle the extension panel along with the input. The status travels
        // in obj.
        mExtensionHandler.sendMessage(Message.obtain(mExtensionHandler,
            TOGGLE_EXTENSION_WITH_INPUT,
            needStatus));
    }

    private void changeExtension(ExtensionStatus needStatus) {
        // Asks the handler to switch directly to the given status.
        mExtensionHandler.sendMessage(Message.obtain(mExtensionHandler,
            CHANGE_EXTENSION,
            needStatus));
    }
}
