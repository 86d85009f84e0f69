/*
 * Declares the calls a host app makes on the chat SDK: initSDK and destroySDK, login and logout,
 * startChat to open a conversation, and methods that configure chat UI, push handling and trail
 * collection. Most listener setters have a matching no-argument remove method that detaches that
 * listener; setOnUnreadMsgListener has none. Many methods return an int whose values are defined
 * by the implementing class, not here.
 */
package cn.xiaoneng.api.inf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;

import cn.xiaoneng.api.inf.outer.CustomGoodsUICallback;
import cn.xiaoneng.api.inf.outer.OnBackBtnClickListener;
import cn.xiaoneng.api.inf.outer.OnCloseBtnClickListener;
import cn.xiaoneng.api.inf.outer.OnCustomButtonListener;
import cn.xiaoneng.api.inf.outer.OnHyperMsgListener;
import cn.xiaoneng.api.inf.outer.OnMsgLongClickListener;
import cn.xiaoneng.api.inf.outer.OnPlusFunctionClickListener;
import cn.xiaoneng.api.inf.outer.OnReceiveNMsgListener;
import cn.xiaoneng.api.inf.outer.OnSendMsgResultListener;
import cn.xiaoneng.api.inf.outer.OnUnreadMsgListener;
import cn.xiaoneng.api.inf.outer.OnUrlClickListener;
import cn.xiaoneng.api.inf.outer.XNGoodsListener;
import cn.xiaoneng.manager.bean.ChatParamsBody;
import cn.xiaoneng.manager.inf.outer.NtalkerCoreCallback;
import cn.xiaoneng.manager.inf.outer.NtalkerGetTemplateIdsCallbak;
import cn.xiaoneng.push.PushType;
import cn.xiaoneng.trailcollector.TrailCollector;

import java.util.Map;

public interface NtalkerAPI4User {

    /**
     * Of the four initSDK overloads, only this one returns an int; the others may add serverAddress,
     * an NtalkerCoreCallback, or both.
     */
    public int initSDK(Context context, String xiaoNengAppKey);

    /**
     * Returns nothing, unlike the two-argument form, so ntalkerCoreCallback is the only way this
     * overload can report back.
     */
    public void initSDK(Context context, String xiaoNengAppKey, NtalkerCoreCallback ntalkerCoreCallback);

    public void initSDK(Context context, String xiaoNengAppKey, String serverAddress);

    public void initSDK(Context context, String xiaoNengAppKey, String serverAddress, NtalkerCoreCallback ntalkerCoreCallback);

    public int destroySDK();

    public int enableDebug(boolean enableDebug);

    public void setOnUnreadMsgListener(OnUnreadMsgListener onUnreadMsgListener);

    /**
     * Takes no request code and returns nothing; setPermissions below takes a caller-chosen
     * requestCode and returns an int.
     */
    public void requestPermissions(Activity activity, String... permissions);

    public int setPermissions(Activity activity, int requestCode, String... permissions);

    /**
     * Has two result channels: the int returned here and whatever ntalkerCoreCallback later
     * receives.
     */
    public int login(String uid, String uname, NtalkerCoreCallback ntalkerCoreCallback);

    public int logout();

    /**
     * Varargs, so it can be called with no TrailCollector, in which case bodies is an empty array.
     */
    public int startTrail(TrailCollector... bodies);

    /**
     * Four startChat overloads: none, a ChatParamsBody, or goodsId and templateId with an optional
     * templateName.
     */
    public int startChat(Context context);

    public int startChat(Context context, ChatParamsBody cp);

    public int startChat(Context context, String goodsId, String templateId);

    public int startChat(Context context, String goodsId, String templateId, String templateName);

    /**
     * Returns void, so template id information is only available through the callback passed in.
     */
    public void getTemplateIdInfo(NtalkerGetTemplateIdsCallbak ntalkerGetTemplateIdsCallbak);

    public void setOnReceiveNMsgListener(OnReceiveNMsgListener onReceivedNMsgListener);

    public void removeReceiveNmsgListener();

    public void sendNMsg(String textContent);

    public void setOnSendNmsgResultListener(OnSendMsgResultListener onSendMsgResultListener);

    public void removeSendNmsgResultListener();

    public void setOnUrlClickListener(OnUrlClickListener onUrlClickListener);

    public void removeUrlClickListener();

    public void setOnMsgLongClickListener(OnMsgLongClickListener onMsgLongClickListener);

    public void removeMsgLongClickListener();

    public void setOnHyperMsgListener(OnHyperMsgListener onHyperMsgListener);

    public void removeHyperMsgListener();

    /**
     * Pairs a title with an int resource id for each added function.
     */
    public int addPlusFunction(String functionTitle, int resourcesId);

    public void setOnPlusFunctionClickListener(OnPlusFunctionClickListener onPlusFunctionClickListener);

    public void removePlusFunctionClickListener();

    public void setOnBackBtnListener(OnBackBtnClickListener onBackBtnClickListener);

    public void removeBackBtnClickListener();

    public void setOnCloseBtnListener(OnCloseBtnClickListener onCloseBtnClickListener);

    public void removeCloseBtnClickListener();

    public void setCustomGoodsUICallback(CustomGoodsUICallback customGoodsUICallback);

    public void removeCustomGoodsUICallback();

    public void setXNGoodsListenerCallback(XNGoodsListener onXNGoodsListener);

    public void removeXNGoodsListenerCallback();

    public void setUsersHeadIcon(Bitmap bitmap);

    public void setHyperMediaData(Map<String, String> mediaMap);

    public void initNtPush(Context context, PushType pushType);

    public void setPushEnable(boolean enable);

    /**
     * Takes the push payload as an Android Bundle rather than as parsed fields.
     */
    public void onReceivePushMessage(Bundle bundle);

    public void setTrailSignId(String trailSignId);

    /**
     * mode is a raw int with no named constants in this interface, so the valid values come from
     * the implementation.
     */
    public void settLoadHistoryMsgMode(int mode);

    public void setTemplateID(String templateId);

    public void setCustomButton(OnCustomButtonListener onCustomButtonListener);

    public void removeCustomButton();

    public void changeSiteId();
}
