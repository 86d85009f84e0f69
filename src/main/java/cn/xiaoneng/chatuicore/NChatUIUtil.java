/*
 * Builds the chat bottom-bar function entries and keeps them in the shared list held by
 * NewFunctionCallBack. setNewChatFunctions assembles entries from client type and conversation
 * settings, then registers them together with a click handler. That handler checks queue state and
 * permissions, then routes each click to an activity or a listener. getChatBottomList and the two
 * evaluate methods read or change entries in the list that was registered.
 */
package cn.xiaoneng.chatuicore;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;

import cn.xiaoneng.album.ShowAlbumActivity;
import cn.xiaoneng.api.impl.XNSDKUICore;
import cn.xiaoneng.chatvideo.VideoWaitingActivity;
import cn.xiaoneng.conversation.NConversationManager;
import cn.xiaoneng.conversation.cManager.ConversationInfo;
import cn.xiaoneng.conversationsum.ConversationSumActivity;
import cn.xiaoneng.fastresponse.FastResponseActivity;
import cn.xiaoneng.funcplus.FunctionSettingsBody;
import cn.xiaoneng.funcplus.NewFunctionCallBack;
import cn.xiaoneng.manager.SDKCoreManager;
import cn.xiaoneng.utils.base.GlobalUtilFactory;
import cn.xiaoneng.utils.common.ToastUtils;
import cn.xiaoneng.utils.permisions.PermisionUtils;
import cn.xiaoneng.utils.rom.RomUtils;
import cn.xiaoneng.valuation.ValuationActivity;
import cn.xiaoneng.video.RecordVideoActivity;

import com.xiaoneng.xnchatui.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 配置底部按钮
 */
public class NChatUIUtil {

    /**
     * Single shared instance, created on the first getIns call and returned on every later call.
     */
    private static NChatUIUtil util = null;

    public static NChatUIUtil getIns() {
        if (null == util){
            util = new NChatUIUtil();
        }
        return util;
    }

    /**
     * Copies, in list order, at most five entries whose plusFunctionType is 0; type-1 entries are
     * skipped. Example: with types 0,1,0,0,0,0,0 the result holds the entries at indices 0,2,3,4,5
     * and the loop stops before index 6.
     */
    public  ArrayList<FunctionSettingsBody> getChatBottomList(Context context) {
        List<FunctionSettingsBody> list = NewFunctionCallBack.getInstance().functionList;
        ArrayList<FunctionSettingsBody> newList = new ArrayList<>();
        for (int i = 0; i < list.size(); i++) {
            FunctionSettingsBody settingsBody = list.get(i);
            // The size check runs before adding, so the loop breaks as soon as five entries are
            // collected.
            if (newList.size() >= 5) {
                break;
            }
            if (settingsBody.plusFunctionType == 0) {
                newList.add(settingsBody);
            }
        }
        return newList;
    }

    /**
     * Entries are matched by their localized display name, and the change is made in place on the
     * shared list, so every holder of those entries sees the evaluate button disabled.
     */
    public void setEvaluateSuccess(Context context) {
        //设置评价按钮不能点击
        List<FunctionSettingsBody> list = NewFunctionCallBack.getInstance().functionList;
        for (FunctionSettingsBody settingsBody : list) {
            if (settingsBody.functionName.equals(context.getResources().getString(R.string.xn_function_evaluate))) {
                settingsBody.isClickable = false;
            }
        }
    }

    public void refreshEvaluateSuccess(Context context) {
        //根据当前会话刷新评价按钮是否可点击
        List<FunctionSettingsBody> list = NewFunctionCallBack.getInstance().functionList;
        for (FunctionSettingsBody settingsBody : list) {
            if (settingsBody.functionName.equals(context.getApplicationContext().getResources().getString(R.string.xn_function_evaluate))) {
                ConversationInfo conversationInfo = NSDKMsgUtils.getInstance().getCurrentConversationInfo();
                // Clickable only when a current conversation exists, it is not yet evaluated (0),
                // and evaluation was initiated; e.g. a null conversation or evaluated == 1 gives
                // false.
                boolean isClickable = conversationInfo != null && conversationInfo.getEvaluated() == 0 && conversationInfo.isInitiative_evaluate();
                settingsBody.isClickable = isClickable;
            }
        }
    }

    /**
     * 新底部，正在排队时不能点击
     *
     * @param context
     */
    public void setNewChatFunctions(final Context context) {
        // Captured by the click handler for the permission-failure toasts, next to the shared
        // ToastUtils instance used elsewhere.
        final ToastUtils toastUtils = new ToastUtils();
        ArrayList<FunctionSettingsBody> functionList = new ArrayList<>();

        FunctionSettingsBody settingsBody = new FunctionSettingsBody();
        // With no global util the method returns before anything is registered, and the previously
        // registered list stays in place.
        if (GlobalUtilFactory.getGlobalUtil() == null) return;
        NConversationManager converManager = NSDKMsgUtils.getInstance().getConversationManager();

        //相册
        if (converManager.enable_picture == 1 && GlobalUtilFactory.getGlobalUtil().clientType == 2 || 
                GlobalUtilFactory.getGlobalUtil().clientType == 1) {
            settingsBody.functionName = context.getResources().getString(R.string.xn_function_album);
            settingsBody.functionIcon = R.drawable.nt_new_chat_album_style;
            settingsBody.functionClass = ShowAlbumActivity.class;
            functionList.add(settingsBody);
            // A new object is needed here because the album object is already in the list; reusing
            // it would overwrite the album entry with camera data.
            settingsBody = new FunctionSettingsBody();
            settingsBody.functionName = context.getResources().getString(R.string.xn_function_camera);
            settingsBody.functionClass = RecordVideoActivity.class;
            settingsBody.functionIcon = R.drawable.nt_new_chat_camera_style;
            functionList.add(settingsBody);
        }

        // Client type 1 gets summary, fast-response and optional invite-evaluate entries, all with
        // plusFunctionType 1, so getChatBottomList leaves them out of the direct bar.
        if (GlobalUtilFactory.getGlobalUtil().clientType == 1) {
            //会话总结
            settingsBody = new FunctionSettingsBody();
            settingsBody.functionName = context.getResources().getString(R.string.xn_function_conversation_sum);
            settingsBody.functionClass = ConversationSumActivity.class;
            settingsBody.functionIcon = R.drawable.nt_conversation_sum_style;
            settingsBody.plusFunctionType = 1;
            functionList.add(settingsBody);

            settingsBody = new FunctionSettingsBody();
            settingsBody.functionName = context.getResources().getString(R.string
                .xn_function_conversation_fastresponse);
            settingsBody.functionClass = FastResponseActivity.class;
            settingsBody.functionIcon = R.drawable.nt_chat_btn_fastresponse_style;
            settingsBody.plusFunctionType = 1;
            functionList.add(settingsBody);

            //邀请评价
            if (GlobalUtilFactory.getGlobalUtil().isAvailableInviteEvaluate) {
                settingsBody = new FunctionSettingsBody();
                settingsBody.functionName = context.getResources().getString(R.string.xn_function_conversation_evaluate);
                // No target class: clicks on this entry are handled by the invite-evaluate branch
                // of the click handler, which returns before the dispatch step.
                settingsBody.functionClass = null;
                settingsBody.functionIcon = R.drawable.nt_chat_bnt_invite_evaluate_style;
                settingsBody.plusFunctionType = 1;
                functionList.add(settingsBody);
            }
        } else if (GlobalUtilFactory.getGlobalUtil().clientType == 2){
            if (converManager.enable_smallVideo == 1) {
                settingsBody = new FunctionSettingsBody();
                settingsBody.functionName = context.getResources().getString(R.string.xn_function_video);
                settingsBody.functionClass = RecordVideoActivity.class;
                settingsBody.functionIcon = R.drawable.nt_new_chat_video_style;
                functionList.add(settingsBody);
            }

            //评价
            if (converManager.enable_evaluate == 1) {
                settingsBody = new FunctionSettingsBody();
                settingsBody.functionName = context.getResources().getString(R.string.xn_function_evaluate);
                settingsBody.functionClass = ValuationActivity.class;
                settingsBody.functionIcon = R.drawable.nt_new_chat_evaluate_style;
                ConversationInfo conversationInfo = NSDKMsgUtils.getInstance().getCurrentConversationInfo();
                // Uses the same clickability rule as refreshEvaluateSuccess, so the initial state
                // matches a later refresh.
                settingsBody.isClickable = conversationInfo != null && conversationInfo.getEvaluated() == 0 && conversationInfo.isInitiative_evaluate();
                functionList.add(settingsBody);
            }
        }


        // Same precedence as the album condition: && binds first, so type 1 always gets emoji,
        // while type 2 needs enable_face == 1.
        if (converManager.enable_face == 1 && GlobalUtilFactory.getGlobalUtil().clientType == 2 || 
                GlobalUtilFactory.getGlobalUtil().clientType == 1) {
            //表情
            FunctionSettingsBody emojiSettingsBody = new FunctionSettingsBody();
            emojiSettingsBody.functionName = context.getResources().getString(R.string.xn_function_emoji);
            emojiSettingsBody.functionIcon = R.drawable.nt_new_chat_emoji_style;
            functionList.add(emojiSettingsBody);
        }

        //默认的加号接口扩展功能
        List<FunctionSettingsBody> defaultFunctionSettingBodyList = XNSDKUICore.getInstance().getAllDefaultPlusFunctions(context);
        functionList.addAll(defaultFunctionSettingBodyList);
        functionList.addAll(XNSDKUICore.getInstance().getAllDefinePlusFunctions(context));

        // Captured as final so the anonymous click handler can compare incoming names with the
        // localized strings.
        final Resources resources = context.getResources();

        NewFunctionCallBack.getInstance().setXNFunctions(functionList, new NewFunctionCallBack.NewXiaoNengCallBack() {


            @Override
            public void onClickToSelect(final Context context, String functionName) {

                //点击新底部控件响应
                // While queuing, every button is blocked unless waiterType is 3.
                if (NSDKMsgUtils.getInstance().getConversationManager().isQueuing && NSDKMsgUtils.getInstance().getConversationManager().waiterType != 3) {
                    ToastUtils.getInstance().showToast(context, context.getResources().getString(R.string.xn_queuing_toast));
                    return;
                }

                FunctionSettingsBody functionSettingsBody = null;
                // The loop has no break, so if two entries share a name the last one wins.
                for (FunctionSettingsBody teFunctionSettingsBody : functionList) {
                    if (teFunctionSettingsBody.functionName.equals(functionName)) {
                        functionSettingsBody = teFunctionSettingsBody;
                    }
                }

                // The picture name always gets a fresh entry pointing at ShowAlbumActivity, even
                // if no such entry was registered; any other unregistered name ends the click
                // here.
                if (functionName.equals(resources.getString(R.string.xn_function_picture))) {
                    functionSettingsBody = new FunctionSettingsBody();
                    functionSettingsBody.functionClass = ShowAlbumActivity.class;
                } else {
                    if (functionSettingsBody == null) {
                        return;
                    }
                }


                if (functionName.equals(resources.getString(R.string.xn_function_camera))) {
                    // This changes the shared entry itself, so its target stays
                    // RecordVideoActivity for later clicks.
                    functionSettingsBody.functionClass = RecordVideoActivity.class;
                    //判断有没有权限
                    if (Build.VERSION.SDK_INT < 23 || RomUtils.check("VIVO")) {
                        boolean permissionc = PermisionUtils.cameraIsCanUse();
                        if (!permissionc) {
                            //如果没有权限就直接弹出提醒窗
                            ToastUtils.getInstance().showToast(context, context.getResources().getString(R.string.xn_toast_storecamauthority));
                            return;
                        }
                    }
                    String[] permissons = new String[]{
                            android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
                            android.Manifest.permission.CAMERA};
                    // Request code 200 with storage and camera; a result of 1 stops the click with
                    // the storage/camera toast.
                    int result = XNSDKUICore.getInstance().setPermissions((Activity) context, 200, permissons);
                    if (result == 1) {
                        toastUtils.showToast(context, context.getResources().getString(R.string.xn_toast_storecamauthority));
                        return;
                    }

                }

                if (functionName.equals(resources.getString(R.string.xn_function_video))) {
                    functionSettingsBody.functionClass = RecordVideoActivity.class;
                    //判断有没有权限
                    if (Build.VERSION.SDK_INT < 23) {
                        boolean permissionc = PermisionUtils.cameraIsCanUse();
                        boolean recordAudio = PermisionUtils.checkAudioPermission(context);
                        if (!permissionc || recordAudio) {
                            //如果没有权限就直接弹出提醒窗
                            ToastUtils.getInstance().showToast(context, context.getResources().getString(R.string.xn_toast_videoauthority));
                            return;
                        }
                    }
                    String[] permissons = new String[]{
                            android.Manifest.permission.CAMERA,
                            android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
                            android.Manifest.permission.RECORD_AUDIO};
                    int result = XNSDKUICore.getInstance().setPermissions((Activity) context, 200, permissons);
                    if (result == 1) {
                        toastUtils.showToast(context, context.getResources().getString(R.string.xn_toast_videoauthority));
                        return;
                    }
                }

                // Agent-side invite: sends the invitation for the current converId, posts an
                // "evaluate" system message and returns, so the dispatch step below never runs for
                // this entry.
                if (functionName.equals(context.getResources().getString(R.string.xn_function_conversation_evaluate))) {
                    SDKCoreManager.getInstance().sendInviteEvaluationConverstion(GlobalUtilFactory.getGlobalUtil().converId);
                    NSDKMsgUtils.getInstance().sendSystemMsg("evaluate", context.getResources().getString(R.string.xn_app_inviteevaluate));
                    return;
                }

                //访客端评价，未被邀请或已评价时不可评价
                if (functionName.equals(resources.getString(R.string.xn_function_evaluate)) && GlobalUtilFactory.getGlobalUtil().clientType == 2) {
                    functionSettingsBody.functionClass = ValuationActivity.class;
                    ConversationInfo conversationInfo = NSDKMsgUtils.getInstance().getCurrentConversationInfo();
                    // A null conversation passes both checks and falls through to open
                    // ValuationActivity; not initiated and unevaluated gives the no-evaluate
                    // toast, and evaluated == 1 gives the already-evaluated toast; both disable
                    // the entry in place.
                    if (conversationInfo != null && !conversationInfo.isInitiative_evaluate() && conversationInfo.getEvaluated() == 0) {
                        ToastUtils.getInstance().showNormalToast(context, context.getResources().getString(R.string.xn_noevaluate));
                        functionSettingsBody.isClickable = false;
                        return;
                    } else if (conversationInfo != null && conversationInfo.getEvaluated() == 1) {
                        ToastUtils.getInstance().showToast(context, context.getResources().getString(R.string.xn_evaluate_yet));
                        functionSettingsBody.isClickable = false;
                        return;
                    }
                }

                try {
                    // Dispatch order: defined functions go to the plus-function listener, entries
                    // with no target class go to the default-plus listener, and all others start
                    // an activity; a missing listener means the click does nothing.
                    if (functionSettingsBody.isDefineFunc){
                        if (NSDKMsgUtils.getInstance()._OnPlusFunctionClickListener != null){
                            NSDKMsgUtils.getInstance()._OnPlusFunctionClickListener.onPlusFunctionClick(functionName);
                        }

                    } else if (functionSettingsBody.functionClass == null){ //默认的加号控件没有指定跳转
                        if (NSDKMsgUtils.getInstance()._onDefaultPlusFuncClickListener != null){
                            NSDKMsgUtils.getInstance()._onDefaultPlusFuncClickListener.onDefaultPlusFunctionClick(functionName);
                        }

                    } else {  //默认的加号控件指定跳转
                        Intent intentending = new Intent(context, functionSettingsBody.functionClass);
                        // Required because the start may come from a context that is not an
                        // activity task.
                        intentending.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        if (functionName.equals(resources.getString(R.string.xn_function_camera))) {
                            // The camera opens RecordVideoActivity with isSupportRecord false,
                            // limiting it to photo capture as flagged by that extra.
                            intentending.putExtra("isSupportRecord", false);
                            context.startActivity(intentending);
                        } else if (functionName.equals(resources.getString(R.string.xn_function_video_chat))) {
                            // Video chat ignores the built intent and goes through
                            // VideoWaitingActivity with 0 and the current converId.
                            VideoWaitingActivity.startActivity(context, 0, GlobalUtilFactory.getGlobalUtil().converId);
                        } else {
                            context.startActivity(intentending);
                        }
                    }
                } catch (Exception e) {
                    // Any exception during dispatch, such as an activity that cannot be started,
                    // is printed and the click is dropped.
                    e.printStackTrace();
                }
            }
        });
    }
}
