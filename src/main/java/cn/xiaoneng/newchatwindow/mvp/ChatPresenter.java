/*
 * Presenter between ChatActivity and the NSDKMsgUtils singleton: the constructor registers it as
 * the UI core listener, and it turns SDK callbacks into activity calls. Those calls are posted to
 * the UI thread through excuteMainRunnable, while network work goes to the NtThreadPools pool
 * through excuteAnsycRunnable. On startup, onCreatView resets the flags, initData fetches settings
 * (or shows local history when offline) and initConnection logs into IM. The waiter request fires
 * from whichever of the login callback and the settings callback sees both isNIMConnected and
 * isGetConfigSuccessed true. isLoadGoods, isGiveUPQuene, lastMsgCount and tempLastMsg are shared
 * between callbacks, and closeWindow leaves the queue and closes the activity.
 */
package cn.xiaoneng.newchatwindow.mvp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;

import cn.xiaoneng.Cockroach.CockroachManger;
import cn.xiaoneng.api.inf.outer.OnChatVideoMsgListener;
import cn.xiaoneng.chatuicore.NSDKMsgUtils;
import cn.xiaoneng.chatuicore.XNChatUICoreListener;
import cn.xiaoneng.chatvideo.VideoWaitingActivity;
import cn.xiaoneng.conversation.NConversationManager;
import cn.xiaoneng.conversation.cManager.ConversationInfo;
import cn.xiaoneng.conversation.msgutil.MsgUtils;
import cn.xiaoneng.http.NtThreadPools;
import cn.xiaoneng.manager.inf.outer.NtalkerCoreCallback;
import cn.xiaoneng.network.utils.NLogger.NLogger;
import cn.xiaoneng.newchatwindow.ChatActivity;
import cn.xiaoneng.newchatwindow.adapter.bubble.BubbleTool;
import cn.xiaoneng.settings.NEvaluationConfig;
import cn.xiaoneng.utils.LifecycleHandler;
import cn.xiaoneng.utils.base.GlobalUtil;
import cn.xiaoneng.utils.base.GlobalUtilFactory;
import cn.xiaoneng.utils.common.ObserverTools;
import cn.xiaoneng.utils.common.XNTimer;
import cn.xiaoneng.utils.entity.NMsg;
import cn.xiaoneng.utils.entity.ObMsgBean;

import com.xiaoneng.xnchatui.R;

import java.util.List;

/**
 * Implements both SDK listener interfaces, so the same instance receives chat and video callbacks.
 */
public class ChatPresenter implements XNChatUICoreListener, OnChatVideoMsgListener {

    private ChatActivity mChatActivity;
    private ChatModel modle;
    private final GlobalUtil globalUtil;
    private String goodsID;
    private String corporationName;
    private String corporationLogo;
    private boolean goodIsShow;
    private String tempalteName;
    private boolean isLoadGoods = false;
    public BubbleTool bubbleTool;
    private String templateID;
    /**
     * Both flags are volatile because the login callback and the settings thread each write one
     * and read the other on pool threads.
     */
    private volatile boolean isGetConfigSuccessed;
    private volatile boolean isNIMConnected;
    /**
     * Last refreshed message whose superMsgType is nonzero, persisted by saveLastMsg; null until
     * such a message arrives.
     */
    private NMsg tempLastMsg;
    private ChatBuilder builder;
    /**
     * List size seen at the previous onNotifyFreshListview call, used to tell a single appended
     * message from a bulk change.
     */
    private int lastMsgCount;
    /**
     * Assigned in onCreatView and null before it, so every use is null-checked.
     */
    NConversationManager manager;
    /**
     * Read once at construction and added to the base history count of 10 in showHistoryMsg.
     */
    int unReadMsgNum;

    public ChatPresenter(ChatActivity activity) {
        this.mChatActivity = activity;
        modle = new ChatModel();
        xnTimer = new XNTimer();
        globalUtil = GlobalUtilFactory.getGlobalUtil();
        // Stores the application context rather than the activity, so the static field does not
        // keep the activity alive.
        GlobalUtilFactory.appContext = activity.getApplicationContext();
        // From here on, SDK UI callbacks go to this instance.
        NSDKMsgUtils.getInstance().setNChatUICoreListener(this);
        CockroachManger.getInstance().initCockroach();
        // Must be balanced by unregisterReceiver when the activity goes away. The receiver field
        // is already initialised because field initialisers run before the constructor body.
        registerTimeReceiver(activity);
        // 局部变量，只用于读取未读消息数；字段 manager 在 onCreatView 中赋值
        NConversationManager manager = NSDKMsgUtils.getInstance().getConversationManager();
        if (manager != null) {
            unReadMsgNum = manager.unReadMsgNum;
        }
    }

    /**
     * 外界设置值 给与builder
     *
     * @param builder
     */
    public void setBuilder(ChatBuilder builder) {
        this.builder = builder;
        goodsID = builder.getGoodsID();
        templateID = builder.getTemplateID();
        // A null or empty template ID is stored as "", and NEvaluationConfig later reads that
        // value in getEvaluationConfigs.
        if(!TextUtils.isEmpty(templateID)) {
            this.globalUtil.templateId = templateID;
        }else {
            this.globalUtil.templateId = "";
        }
    }

    /**
     * 主线程执行
     */
    public void onCreatView() {
        // May return null, which leaves the waiter fields below untouched.
        manager = NSDKMsgUtils.getInstance().getConversationManager();
        // isLoadGoods true lets getGoodsInfo send one request for this window. The flags are reset
        // before the settings and the connection are requested, whose results set them.
        isLoadGoods = true;
        isGetConfigSuccessed = false;
        isNIMConnected = false;
        initData();
        initConnection();
        if (null != manager) {
            manager.waiterIconUrl = "";
            manager.waiterType = 1;
            manager.waiterSignature = "";
            // Marks the window open; closeWindow sets it back to false.
            manager.setChatWindowStatus(true);
        }
    }

    public void initData() {
        NSDKMsgUtils.getInstance().setOnChatVideoMsgListener(this);

        // Offline path: reports a successful config so the UI proceeds, then shows locally stored
        // history at once instead of waiting for settings.
        if (!globalUtil.checkNetState()) {
            mChatActivity.getConfigResult(true);
            showHistoryMsg(0);
            String configJson = NSDKMsgUtils.getInstance().getSettingsInfoForLocal(GlobalUtilFactory.siteId);
            if (!TextUtils.isEmpty(configJson)) {
                // Only signals that cached settings exist by passing an empty name; the cached
                // JSON itself is not forwarded.
                mChatActivity.notifySettingsInfo("");
            }
        } else {
            getConfigFromNet();
        }
    }

    public void getConfigFromNet() {
        // onNotifySettingsInfo is the callback that consumes the settings, sets
        // isGetConfigSuccessed and may request a waiter.
        NSDKMsgUtils.getInstance().getSettingsInfo(GlobalUtilFactory.siteId);
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                String defaulttrail = mChatActivity.getResources().getString(R.string.xn_sdk_defaulttrailopenwin);
                NSDKMsgUtils.getInstance().sendDefaultTrail(defaulttrail);
                NSDKMsgUtils.getInstance().sendPushTrail();
            }
        };
        // The trail messages are sent on a pool thread; only the resource string lookup touches
        // the activity.
        excuteAnsycRunnable(runnable);
    }

    /**
     * 异步登录 IM，成功后若已获取到设置则请求客服
     */
    private void initConnection() {
        NLogger.t("请求客服").i("请求客服 初始化连接");
        Runnable connRun = new Runnable() {
            @Override
            public void run() {
                NSDKMsgUtils.getInstance().loginIM(new NtalkerCoreCallback() {

                    @Override
                    public void successed() {
                        NLogger.t("请求客服").i("请求客服 初始化连接 成功");
                        isNIMConnected = true;
                        // Login finished second, so it requests the waiter now; if settings are
                        // still pending, onNotifySettingsInfo makes the request instead.
                        if (isGetConfigSuccessed) {
                            NLogger.t("请求客服").i("-------获取到设置成功之后0--------");
                            NLogger.t("请求客服").i("请求客服 222222222222222");
                            requestingWaiter();
                        }
                    }

                    @Override
                    public void failed(int errorcode) {
                        // Clearing the flag stops both onNotifySettingsInfo and
                        // kfRequestConversation from requesting a waiter.
                        isNIMConnected = false;
                    }
                });
            }
        };
        excuteAnsycRunnable(connRun);
    }

    private XNTimer xnTimer;

    @Override
    public void onNotifySettingsInfo(String name, String logo, String settingInfo) {
        NLogger.t("请求客服").i("请求客服 初始化设置");
        // The whole handler runs on a pool thread; only the two activity calls are posted back to
        // the UI thread.
        NtThreadPools.getInstance().getThread().execute(new Runnable() {
            @Override
            public void run() {
                corporationName = name;
                corporationLogo = logo;
                NLogger.t("聊窗设置-企业logo").i("企业名：%s；企业logo: %s", corporationName, corporationLogo);
                // A null or empty settingInfo counts as a failed configuration, and the UI is told
                // false.
                if (TextUtils.isEmpty(settingInfo)) {
                    isGetConfigSuccessed = false;
                } else {
                    isGetConfigSuccessed = true;
                }

                Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        mChatActivity.notifySettingsInfo(corporationName);
                        mChatActivity.getConfigResult(isGetConfigSuccessed);
                    }
                };
                excuteMainRunnable(runnable);
                // Second half of the connect-and-configure handshake; it fires here when login has
                // already succeeded.
                if (isNIMConnected && isGetConfigSuccessed) {
                    NLogger.t("请求客服").i("获取设置成功后-------00-------");
                    NLogger.t("请求客服").i("请求客服 11111111111111111");
                    requestingWaiter();
                }

                /*
                 * 自动链接模式下，在获取设置后获取商品信息并显示历史消息
                 */
                if (!TextUtils.isEmpty(goodsID)) {
                    // In auto-connect mode (autoconnect 1) goods and history load as soon as
                    // settings arrive; otherwise onNotifyConversationInfo loads goods once a
                    // conversation exists.
                    if (NSDKMsgUtils.getInstance().getConversationManager().autoconnect == 1) {//自动链接
                        getGoodsInfo(goodsID);
                        showHistoryMsg(0);
                    }
                }
                // Runs on every settings notification, whether or not the settings were valid.
                getEvaluationConfigs();
                NSDKMsgUtils.getInstance().getHistoryFromNet();
            }
        });
    }

    /**
     * 获取历史消息
     */
    public void showHistoryMsg(int isNewConversation) {
        GlobalUtil globalUtil = GlobalUtilFactory.getGlobalUtil();
        if (globalUtil == null) {
            return;
        }

        // Manual loading means history mode 0 on a new conversation (1); online it suppresses the
        // automatic load, offline it is ignored. For example, with 3 unread messages the call asks
        // for 13.
        boolean isManualLoading = globalUtil.getHistoryDataMode() == 0
                && isNewConversation == 1;

        if (globalUtil.checkNetState()) {
            if (!isManualLoading) {
                NSDKMsgUtils.getInstance().showHistoryMsg(10 + unReadMsgNum);
            }
        } else {
            NSDKMsgUtils.getInstance().showHistoryMsg(10 + unReadMsgNum);
        }
    }



    /**
     * 请求客服
     */
    private void requestingWaiter() {
        NSDKMsgUtils.getInstance().requestWaiter();
    }

    /**
     * 已连接时请求客服
     */
    public void kfRequestConversation() {
        // Unlike the startup path, this checks only the IM connection, not isGetConfigSuccessed.
        if (isNIMConnected) {
            NSDKMsgUtils.getInstance().requestWaiter();
        }
    }


    /**
     * 判断是否满意度评价
     * 是 弹出对话框
     * 否 结束会话 退出界面
     */
    public void finishConversationAndCloseWindow() {
        // Only clientType 2 takes any action; for other client types the window stays open.
        if (globalUtil.clientType == 2) {
            ConversationInfo info = NSDKMsgUtils.getInstance().getCurrentConversationInfo();
            if (info != null) {
                // Evaluation is shown only when the conversation is not yet evaluated (0),
                // evaluation is enforced and the network is up; every other case closes
                // immediately.
                if (0 == info.getEvaluated() && info.isEnforcement_evaluate() && globalUtil.checkNetState()) {
                    //需评价
                    Runnable run = new Runnable() {
                        @Override
                        public void run() {
                            mChatActivity.goValuation();
                        }
                    };
                    excuteMainRunnable(run);
                } else {//没开启评价，或已评价
                    closeWindow();
                }
            } else {
                closeWindow();
            }
        }
    }

    /**
     * 关闭聊天窗口，保存最后一条消息
     */
    public void saveLastMsg() {
        // tempLastMsg may still be null if no message with a nonzero superMsgType was refreshed.
        modle.saveLastMsg(globalUtil, tempLastMsg);
    }

    /** 是否可显示 排队放弃提示 */
    private int isGiveUPQuene = -1;

    /**
     * 点击聊窗back键 执行这个方法
     * 保存退出信息，通知返回键监听；可放弃排队时显示提示，否则关闭窗口
     */
    public void backKeyFunc(final String kf_name, final String content) {
        // Exit info is saved and the host's back listener notified before deciding between the tip
        // and closing.
        modle.saveExitInfo(kf_name, content);

        if (NSDKMsgUtils.getInstance()._backBtnClickListener != null) {
            NSDKMsgUtils.getInstance()._backBtnClickListener.OnBackBtnClick();
        }
        if (isGiveUPQuene == 1) {
            Runnable run = new Runnable() {
                @Override
                public void run() {
                    mChatActivity.showGiveUpQueneTip();
                }
            };
            excuteMainRunnable(run);
        } else {
            closeWindow();
        }
    }


    /**
     * 关闭窗口
     * 退出排队，关闭聊窗
     */
    public void closeWindow() {
        // Re-arms getGoodsInfo so the next window can request goods again.
        isLoadGoods = true;
        if (null != manager) {
            manager.setChatWindowStatus(false);
        }
        Runnable exitQueueRun = new Runnable() {
            @Override
            public void run() {
                // Leaving the queue runs on the pool while the activity closes on the UI thread;
                // the two are posted independently, so neither waits for the other.
                NSDKMsgUtils.getInstance().exitQueue(0);
            }
        };
        excuteAnsycRunnable(exitQueueRun);

        Runnable closeRun = new Runnable() {
            @Override
            public void run() {
                mChatActivity.closeWindow();
            }
        };
        excuteMainRunnable(closeRun);
    }

    public void unregisterReceiver() {
        // Pairs with registerTimeReceiver in the constructor; Android throws
        // IllegalArgumentException if the receiver is unregistered twice.
        mChatActivity.unregisterReceiver(timeBroadcastReceiver);
    }

    /**
     * clientType 为 2 且尚未加载过时获取商品信息
     *
     * @param goodsId
     */
    public void getGoodsInfo(String goodsId) {
        NLogger.t("商品详情").i("goodsId: %s", goodsId);
        // isLoadGoods is consumed before the request, so the auto-connect path and the
        // conversation-info path together send at most one request until onCreatView or
        // closeWindow re-arm it. An empty goodsId leaves the flag set.
        if (this.globalUtil.clientType != 2 || !isLoadGoods) {
            return;
        }
        if (!TextUtils.isEmpty(goodsId)) {
            isLoadGoods = false;
            NSDKMsgUtils.getInstance().getGoodsInfo(goodsId);
        }
    }

    /**
     * 获取评价
     */
    private void getEvaluationConfigs() {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // Built on a pool thread with the template ID that setBuilder stored; the result
                // is dropped if manager is null.
                NEvaluationConfig neva = new NEvaluationConfig(GlobalUtilFactory.siteId, globalUtil.templateId);
                if (manager != null) {
                    manager.evaluateInfos = neva.getEvaluationConfigs();
                }
            }
        };
        excuteAnsycRunnable(runnable);
    }

    private void excuteAnsycRunnable(Runnable run) {
        if (run == null) {
            return;
        }
        NtThreadPools.getInstance().getThread().execute(run);
    }

    /**
     * runOnUiThread runs the task at once when already on the UI thread and posts it otherwise.
     */
    private void excuteMainRunnable(Runnable run) {
        if (run == null) {
            return;
        }
        mChatActivity.runOnUiThread(run);
    }

    /***********************************
     * 初始化时刷新 客服名字 客服状态
     * @param chatstatus
     * @param userName
     */
    public void setNameView(final int chatstatus, final String userName) {
        Runnable run = new Runnable() {
            @Override
            public void run() {
                // A missing name falls back to a fixed default label before the status suffix is
                // applied.
                String name = userName;
                if (!TextUtils.isEmpty(userName)) {
                    mChatActivity.setKeFuInfo(userName);
                } else {
                    name = "游客";
                    mChatActivity.setKeFuInfo(name);
                }

                // The last setKeFuInfo call wins: status 1 shows the bare name, 2 appends "(关)"
                // and any other value appends "(离)". For example, status 2 with an empty name
                // shows the default label plus "(关)".
                if (chatstatus == 1) {
                    mChatActivity.setKeFuInfo(name);
                } else if (chatstatus == 2) {
                    mChatActivity.setKeFuInfo(name + "(关)");
                } else {
                    mChatActivity.setKeFuInfo(name + "(离)");
                }
            }
        };
        excuteMainRunnable(run);
    }

    /**
     * 有消息时发送关闭聊窗消息
     * @param listMsg
     */
    public void sendCloseMsg(List listMsg) {
        // Does nothing for an empty list; the list must not be null.
        if (listMsg.size() > 0) {
            modle.closeChatSendMsg(mChatActivity.getCloseChatWindowJson(), listMsg);
        }
    }

    @Override
    public void onNotifyFreshListview(final List<NMsg> msgList, NMsg iMsg, int loaction) {
        // isRefeshOne defaults to true and is recomputed only for a message that bubbleTool does
        // not hold yet, which requires setBubbleTool to have run. Example: lastMsgCount 5 and a
        // list of 6 refresh one item, while a list of 8 forces a full refresh.
        boolean isRefeshOne = true;
        if (null != iMsg && !bubbleTool.hasMsgB(iMsg)) {
            isRefeshOne = (lastMsgCount + 1 == msgList.size());
            // A message is flagged new only after the initial list has loaded, with the app in the
            // foreground and a single item appended.
            if (GlobalUtilFactory.getGlobalUtil().initListFinish && LifecycleHandler.isApplicationInForeground() && isRefeshOne) {
                iMsg.isNewMsg = true;
            }
            bubbleTool.addView(iMsg);
            // Logo messages and local refreshes (loaction 1) always trigger a full list refresh.
            if (iMsg.msgID.equals("logo")) {
                isRefeshOne = false;
            }
            if (loaction == 1) {//局部刷新
                isRefeshOne = false;
            }
        }
        // Updated on every call, after the comparison above has used the old value.
        lastMsgCount = msgList.size();
        // The history tip or a null message ends the history-loading spinner by forcing loaction 3
        // with a full refresh.
        if (iMsg != null && iMsg.msgID.equals("historytip")) {//结束加载历史消息圈
            loaction = 3;
            isRefeshOne = false;
        } else if (iMsg == null) {
            loaction = 3;
            isRefeshOne = false;
        }
        final boolean isTempRefeshOne = isRefeshOne;
        if (null != iMsg && iMsg.superMsgType != 0) {
            tempLastMsg = iMsg;
        }
        // Any refresh cancels the 10-second timer that notifyPredict starts, so the prediction is
        // not cleared by a stale timer.
        xnTimer.cancel();//取消预测消息的计时器
        // While netStatus is 0 the message is marked with sendStatus 2 before the UI draws it.
        if (null != iMsg && globalUtil.netStatus == 0) {
            iMsg.sendStatus = 2;
        }

        final int tempmsgloaction = loaction;
        Runnable run = new Runnable() {

            @Override
            public void run() {
                if (iMsg != null && isTempRefeshOne) {
                    mChatActivity.vOnNotifyFreshOneItem(iMsg);
                } else {
                    mChatActivity.vOnNotifyFreshListview(msgList, tempmsgloaction);
                }
            }
        };
        excuteMainRunnable(run);
    }

    @Override
    public void notifyPredict(final NMsg predictMsg) {
        Runnable run = new Runnable() {
            @Override
            public void run() {
                mChatActivity.vOnNotifyFreshOneItem(predictMsg);
                // Shows the predicted message, then clears it by refreshing with null after 10
                // seconds unless another list refresh cancels the timer first.
                xnTimer.doLastTimeEnd(10 * 1000, new XNTimer.OnTimeEndListener() {
                    @Override
                    public void onTimeEnd() {
                        mChatActivity.vOnNotifyFreshOneItem(null);
                    }
                });
            }
        };
        excuteMainRunnable(run);
    }

    @Override
    public void notifyGiveUPQuene(boolean isGiveUPQuene) {
        this.isGiveUPQuene = isGiveUPQuene ? 1 : 0;
    }

    @Override
    public void onNotifyFreshHistoryMsg(final boolean isShowTimeHint, final long lastMsgTime) {
        Runnable run = new Runnable() {
            @Override
            public void run() {
                mChatActivity.vOnNotifyFreshHistoryMsg(isShowTimeHint, lastMsgTime);
            }
        };
        excuteMainRunnable(run);
    }

    @Override
    public void onNotifyQueueInfo(final String queueMsg,
                                  final int leavemesage, final int giveupqueue,
                                  final int shownums, final String content,
                                  final String waiterName) {

        // Stores the raw value; backKeyFunc shows the give-up tip only when it equals 1.
        isGiveUPQuene = giveupqueue;

        // The logo message is timestamped 300 below the activity's logo time; corporationLogo is
        // not cleared here, unlike in onNotifyConversationInfo.
        NSDKMsgUtils.getInstance().sendSystemMsg("logo", corporationLogo, mChatActivity.getSendLogoMsgTime() - 300);

        // Earlier "offline" system messages are removed before the queue message is added.
        NSDKMsgUtils.getInstance().removeSameMsg("offline");
        // Queue fields are joined with "@@" in a fixed order (message, leave-message flag, give-up
        // flag, show-numbers flag, content), so any consumer must split them in that order.
        NSDKMsgUtils.getInstance().sendSystemMsg("queen", queueMsg
                + "@@" + leavemesage + "@@" + giveupqueue + "@@"
                + shownums + "@@" + content);
        Runnable run = new Runnable() {
            @Override
            public void run() {
                mChatActivity.vOnNotifyQueuingKFName(waiterName);
            }
        };
        excuteMainRunnable(run);
    }

    @Override
    public void onNotifyConversationInfo(final String kfname, final int status, final int newconver) {
        Runnable run = new Runnable() {
            @Override
            public void run() {
                mChatActivity.vOnNotifyKefuStatus(kfname, status);
                mChatActivity.vOnNotifyConverStatus(newconver);
                // The reset runs inside the posted task, so a back press handled before it runs
                // still sees the queue value.
                isGiveUPQuene = 0;
            }
        };
        excuteMainRunnable(run);

        // The logo is sent once per new conversation (newconver 1) and then cleared, so later
        // notifications do not repeat it.
        if (globalUtil.clientType == 2 && !TextUtils.isEmpty(corporationLogo) && newconver == 1) {
            NLogger.t("聊窗设置-企业logo").i("企业logo: %s; 时间戳：%s", corporationLogo, NSDKMsgUtils.getInstance().welcomeTipTime);
            NSDKMsgUtils.getInstance().sendSystemMsg("logo", corporationLogo, mChatActivity.getSendLogoMsgTime() - 300);
            corporationLogo = "";
        }

        if(!TextUtils.isEmpty(goodsID)) {
            // Non-auto-connect mode loads goods only now that a conversation exists; getGoodsInfo
            // still limits this to one request.
            if (NSDKMsgUtils.getInstance().getConversationManager().autoconnect != 1) {//不自动链接模式
                getGoodsInfo(goodsID);
            }
        }
    }

    @Override
    public void showGoods(String goodsInfo) {
        // goodIsShow is never reset here, so goods info is posted at most once per presenter.
        if (!TextUtils.isEmpty(goodsInfo) && !goodIsShow) {
            NSDKMsgUtils.getInstance().sendSystemMsg("goodsinfo", goodsInfo, MsgUtils.getMsgTime());
            goodIsShow = true;
        }
    }

    @Override
    public void onNotifyEvaluatedResult(final int errortype, final String content, final long time) {
        Runnable run = new Runnable() {
            @Override
            public void run() {
                mChatActivity.vOnNotifyEvaluatedResult(errortype, content, time);
            }
        };
        excuteMainRunnable(run);

    }

    @Override
    public void onNotifyInviteEvaluate(final String converid) {
        Runnable run = new Runnable() {
            @Override
            public void run() {
                mChatActivity.vOnNotifyInviteEvaluate(converid);
            }
        };
        excuteMainRunnable(run);
    }

    @Override
    public void onShowTransferTip(final String targetName, final int timeout, final String taskid) {
        Runnable run = new Runnable() {
            @Override
            public void run() {
                mChatActivity.vOnShowTransferTip(targetName, timeout, taskid);
            }
        };
        excuteMainRunnable(run);
    }

    @Override
    public void sendTransferResult(final int timeout, final String taskid) {
        Runnable run = new Runnable() {
            @Override
            public void run() {
                mChatActivity.vSendTransferResult(timeout, taskid);
            }
        };
        excuteMainRunnable(run);
    }

    @Override
    public void notifyEnterLeavmsg() {
        Runnable run = new Runnable() {
            @Override
            public void run() {
                mChatActivity.vNotifyEnterLeavmsg();
            }
        };
        excuteMainRunnable(run);
    }

    @Override
    public void onNotifyVistorStatus(final int status) {
        Runnable run = new Runnable() {
            @Override
            public void run() {
                mChatActivity.vOnNotifyVistorStatus(status);
            }
        };
        excuteMainRunnable(run);

    }

    @Override
    public void onNotifyOpenHyperPage(final Intent intent) {
        Runnable run = new Runnable() {
            @Override
            public void run() {
                mChatActivity.vOnNotifyOpenHyperPage(intent);
            }
        };
        excuteMainRunnable(run);
    }

    @Override
    public void openOtherPage4pop(final Intent intent) {
        Runnable runs = new Runnable() {

            @Override
            public void run() {
                mChatActivity.openPopHyper(intent);
            }
        };
        excuteMainRunnable(runs);
    }

    @Override
    public void notifySendStatus(boolean isShow) {
        // Posts code 1000 to the chat adapter observer when isShow is true and 1001 otherwise.
        ObserverTools.getInstance(ObMsgBean.CHAT_ADAPTER).setMsg(isShow ? 1000 : 1001);
    }

    @Override
    public void notifyRreshButtomHyperMedia(String url, String html) {
        Runnable run = new Runnable() {

            @Override
            public void run() {
                mChatActivity.vOnNotifyRreshButtomHyperMedia(url, html);
            }
        };
        excuteMainRunnable(run);
    }

    @Override
    public void refreshListView() {
        Runnable runs = new Runnable() {

            @Override
            public void run() {
                mChatActivity.refreshList();
            }
        };
        excuteMainRunnable(runs);
    }

    private void registerTimeReceiver(ChatActivity activity) {
        activity.registerReceiver(timeBroadcastReceiver, new IntentFilter(Intent.ACTION_TIME_CHANGED));
    }

    /**
     * ACTION_TIME_CHANGED has the action string "android.intent.action.TIME_SET", so this check
     * matches the registered filter and lets the SDK update its time after a clock change.
     */
    private BroadcastReceiver timeBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("android.intent.action.TIME_SET".equals(intent.getAction())) {
                NSDKMsgUtils.getInstance().updateTime();
            }
        }
    };

    public void setBubbleTool(BubbleTool bubbleTool) {
        this.bubbleTool = bubbleTool;
    }

    /**
     * 视频结果回调，operation 为 1 时通知视频观察者
     */
    @Override
    public void onChatVideoResult(int operation, String description) {
        // Other operation values are ignored.
        if (operation == 1) {
            ObserverTools.getInstance(ObMsgBean.CHAT_VIDEO).setMsg(ObMsgBean.CHAT_VIDEO);
        }
    }

    @Override
    public void onStartChatVideo() {
        // Opens the waiting screen as the answering side, passing the current conversation ID.
        VideoWaitingActivity.startActivity(mChatActivity, VideoWaitingActivity.ACTIVITY_TYPE_ANSWER, GlobalUtilFactory.getGlobalUtil().converId);
    }

    /**
     * 用户离开
     *
     * @param description
     */
    @Override
    public void onUserLeave(String description) {
    }
}
