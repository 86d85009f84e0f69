/*
 * Singleton chat client that talks to the server through NtHttp. init stores the application
 * context and site. A successful /login starts a background loop that polls /poll and routes each
 * event to handlers for messages, conversations, closing, predictions, evaluation and video.
 * Outgoing messages are built by ownMsg and sent one at a time on a serial thread. Both outgoing
 * and incoming messages are kept in msgList under its own lock, saved to the local database, and
 * pushed to the UI listener while the chat window is open. init must run before login and before
 * anything that reads prefs() or the database. Changing site or user resets the conversation
 * state.
 */
package cn.xiaoneng.chatuicore;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import cn.xiaoneng.api.inf.inner.OnDefaultPlusFunctionClickListener;
import cn.xiaoneng.api.inf.outer.CustomGoodsUICallback;
import cn.xiaoneng.api.inf.outer.OnBackBtnClickListener;
import cn.xiaoneng.api.inf.outer.OnChatVideoMsgListener;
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
import cn.xiaoneng.conversation.NConversationManager;
import cn.xiaoneng.conversation.cManager.ConversationInfo;
import cn.xiaoneng.conversation.msgutil.MsgUtils;
import cn.xiaoneng.dbcenter.NDBHelper;
import cn.xiaoneng.dbcenter.NDbManger;
import cn.xiaoneng.http.NtHttp;
import cn.xiaoneng.http.NtThreadPools;
import cn.xiaoneng.manager.SDKCoreManager;
import cn.xiaoneng.manager.inf.outer.NtalkerCoreCallback;
import cn.xiaoneng.manager.inf.outer.NtalkerGetTemplateIdsCallbak;
import cn.xiaoneng.network.utils.NLogger.NLogger;
import cn.xiaoneng.push.PushType;
import cn.xiaoneng.trailcollector.TrailCollector;
import cn.xiaoneng.utils.LifecycleHandler;
import cn.xiaoneng.utils.base.GlobalConfig;
import cn.xiaoneng.utils.base.GlobalUtil;
import cn.xiaoneng.utils.base.GlobalUtilFactory;
import cn.xiaoneng.utils.entity.NMsg;

/**
 * SDK核心: 初始化与登录, 与聊天服务器的通信(轮询收取事件), 当前会话与消息列表, 本地消息库, 以及对UI的回调.
 * 回调都在 NtThreadPools 的线程上发出.
 */
public class NSDKMsgUtils {

    /** 服务器不可达 */
    public static final int ERROR_NETWORK = 10001;
    /** 没有初始化或参数错误 */
    public static final int ERROR_PARAM = 10002;
    /**
     * Milliseconds slept after each poll, so the real period is the request time plus 300 ms.
     */
    private static final int POLL_INTERVAL = 300;
    /**
     * Preferences file that holds the saved server address (flash_server) and the generated guest
     * id (guest_uid).
     */
    private static final String PREFS = "chatsdk_prefs";

    /**
     * Created lazily under the class lock in getInstance, so concurrent first calls share one
     * instance.
     */
    private static NSDKMsgUtils instance;

    /**
     * Public so other classes can read these hooks directly. Each set/remove method below assigns
     * or nulls one of them.
     */
    public OnPlusFunctionClickListener _OnPlusFunctionClickListener;
    public OnDefaultPlusFunctionClickListener _onDefaultPlusFuncClickListener;
    public OnMsgLongClickListener _OnMsgLongClickListener;
    public OnUrlClickListener onUrlMsgClickListener;
    public OnBackBtnClickListener _backBtnClickListener;
    public OnCloseBtnClickListener _closeBtnClickListener;
    public CustomGoodsUICallback _customGoodsUICallback;
    public XNGoodsListener _xnGoodsListener;
    public OnCustomButtonListener _customButtonListener;
    public OnHyperMsgListener _hyperMsgListener;
    /** 最近一次会话开始的时间 */
    public long welcomeTipTime;

    /**
     * Called from background threads. A null listener means that notification is skipped.
     */
    private XNChatUICoreListener uiListener;
    private OnChatVideoMsgListener videoListener;
    private OnUnreadMsgListener unreadListener;
    private OnReceiveNMsgListener receiveListener;
    private OnSendMsgResultListener sendResultListener;

    private Context context;
    private String siteId;
    private String userId;
    private String userName;
    private PushType pushType;
    private boolean pushEnable = true;
    /**
     * Last applied site settings. startConversation reads its evaluate flags from here.
     * changeSiteId replaces it with an empty object, so those flags read as 0 until new settings
     * are applied.
     */
    private JSONObject settings = new JSONObject();
    /**
     * Replaced by resetConversation. A reference obtained earlier from getConversationManager
     * keeps pointing at the discarded object.
     */
    private NConversationManager manager = new NConversationManager();
    private final List<NMsg> msgList = new ArrayList<>();
    /** 轮询的代数, 变化后旧的轮询线程退出 */
    private volatile int pollGeneration;
    /**
     * Set by startPolling and cleared by stopPolling. It keeps a second poll loop from starting
     * while one is active.
     */
    private volatile boolean polling;
    /**
     * Cursor sent to /poll as "since" and replaced by the server's "next". resetConversation sets
     * it back to 0, so a new user or site polls from the start.
     */
    private long pollSeq;

    public static synchronized NSDKMsgUtils getInstance() {
        if (instance == null) {
            instance = new NSDKMsgUtils();
        }
        return instance;
    }

    // ---------------------------------------------------------------- 初始化, 登录

    public int init(Context ctx, GlobalConfig config, final NtalkerCoreCallback callback) {
        // Invalid input is reported twice: the callback fires synchronously on the caller's
        // thread, and the same code is returned.
        if (ctx == null || config == null || TextUtils.isEmpty(config.siteId)) {
            if (callback != null) {
                callback.failed(ERROR_PARAM);
            }
            return ERROR_PARAM;
        }
        // The application context is stored instead of ctx, so the singleton does not keep an
        // Activity alive.
        context = ctx.getApplicationContext();
        GlobalUtilFactory.appContext = context;
        // siteId is null on the first call, so the reset runs then too. Re-initialising with the
        // same site keeps the current messages.
        if (!config.siteId.equals(siteId)) {
            resetConversation();
        }
        siteId = config.siteId;
        GlobalUtilFactory.siteId = config.siteId;
        GlobalUtil globalUtil = GlobalUtilFactory.getGlobalUtil();
        // An existing GlobalUtil is reused only if it was built for this same context.
        if (globalUtil == null || globalUtil.context != context) {
            globalUtil = new GlobalUtil(context);
            GlobalUtilFactory.setGlobalUtil(globalUtil);
        }
        globalUtil.clientType = config.clientType;
        if (!TextUtils.isEmpty(config.serverHeader)) {
            globalUtil.serverHeader = config.serverHeader;
            // Saved so that getFlashServer can return the address later, even before init.
            prefs().edit().putString("flash_server", config.serverHeader).apply();
        }
        if (context instanceof Application) {
            LifecycleHandler.register((Application) context);
        }
        // The database is opened before any queued task can read it.
        NDbManger.getInstance().open(context);
        execute(new Runnable() {
            @Override
            public void run() {
                // updateTime queues its own task, so a clock-sync failure does not affect the
                // /site check below.
                updateTime();
                try {
                    JSONObject answer = NtHttp.get("/site", "siteid", siteId);
                    if (callback != null) {
                        // "ok" true maps to success, otherwise to the server's code, and an
                        // IOException to ERROR_NETWORK. The 0 returned by init only means the
                        // check was queued.
                        if (answer.optBoolean("ok")) {
                            callback.successed();
                        } else {
                            callback.failed(answer.optInt("code"));
                        }
                    }
                } catch (IOException e) {
                    if (callback != null) {
                        callback.failed(ERROR_NETWORK);
                    }
                }
            }
        });
        return 0;
    }

    /**
     * 最近一次带地址的初始化保存的服务器地址, 没有时为null
     */
    public String getFlashServer(Context ctx) {
        // Uses ctx instead of the stored context, so it works before init.
        return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("flash_server", null);
    }

    /**
     * 停止所有网络工作并关闭本地库
     */
    public int destroyNSDK() {
        // Incrementing the generation makes the poll loop exit at its next check, before the pools
        // and database are closed.
        stopPolling();
        NtThreadPools.getInstance().shutdown();
        NDbManger.getInstance().close();
        return 0;
    }

    public int login(final String uid, final String uname, final NtalkerCoreCallback callback) {
        if (context == null) {
            if (callback != null) {
                callback.failed(ERROR_PARAM);
            }
            return ERROR_PARAM;
        }
        // A different user discards the current conversation and messages. Logging in again as the
        // same user keeps them.
        if (!uid.equals(userId)) {
            resetConversation();
        }
        userId = uid;
        userName = uname;
        execute(new Runnable() {
            @Override
            public void run() {
                // Returns 0, the server's error code, or ERROR_NETWORK, and starts polling on
                // success.
                int result = loginToServer();
                if (callback != null) {
                    if (result == 0) {
                        callback.successed();
                    } else {
                        callback.failed(result);
                    }
                }
            }
        });
        return 0;
    }

    public int logout() {
        if (context == null) {
            return ERROR_PARAM;
        }
        // Polling stops first, so no further events are delivered for the user who is leaving.
        stopPolling();
        // Captured before userId is cleared below. Otherwise the background request would carry
        // the guest id instead of the leaving user's id.
        final String uid = currentUid();
        final String site = siteId;
        execute(new Runnable() {
            @Override
            public void run() {
                try {
                    NtHttp.post("/logout", body(site, uid));
                } catch (IOException e) {
                    NLogger.t("登出").i("logout failed: %s", e.getMessage());
                }
            }
        });
        // With userId null, currentUid falls back to the device's guest id for all later requests.
        userId = null;
        userName = null;
        resetConversation();
        return 0;
    }

    /**
     * 聊窗连接IM: 未登录时以访客身份登录, 然后开始收取消息
     */
    public void loginIM(NtalkerCoreCallback callback) {
        int result = 0;
        // A login happens only when no poll loop is running or when the SDKCoreManager login flag
        // asks for one, and that flag is cleared first. The call runs on the caller's thread, so
        // the callback fires before this method returns. When polling is already active and the
        // flag is not set, result stays 0 and the callback reports success without any request.
        if (!polling || SDKCoreManager.getInstance().getLoginFlag()) {
            SDKCoreManager.getInstance().setLoginFlag(false);
            result = loginToServer();
        }
        if (callback == null) {
            return;
        }
        if (result == 0) {
            callback.successed();
        } else {
            callback.failed(result);
        }
    }

    /**
     * Sends site, uid, name (empty when null) and clientType. On success it starts polling, which
     * does nothing if a loop is already running.
     */
    private int loginToServer() {
        try {
            JSONObject b = body(siteId, currentUid());
            b.put("name", userName == null ? "" : userName);
            b.put("clientType", GlobalUtilFactory.getGlobalUtil().clientType);
            JSONObject answer = NtHttp.post("/login", b);
            if (!answer.optBoolean("ok")) {
                return answer.optInt("code");
            }
            startPolling();
            return 0;
        } catch (IOException | JSONException e) {
            return ERROR_NETWORK;
        }
    }

    /**
     * 切换到 GlobalUtilFactory.siteId 指定的站点, 不保留原站点的会话状态
     */
    public void changeSiteId() {
        // The old site's loop is stopped, then its conversation and settings are cleared before
        // the new site id is adopted. Only a logged-in user is logged in again here, so a guest
        // stays offline until loginIM runs.
        stopPolling();
        resetConversation();
        settings = new JSONObject();
        siteId = GlobalUtilFactory.siteId;
        if (userId != null) {
            execute(new Runnable() {
                @Override
                public void run() {
                    loginToServer();
                }
            });
        }
    }

    /**
     * 以服务器时间校准消息时间
     */
    public void updateTime() {
        execute(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject answer = NtHttp.get("/time");
                    // Offset = server time minus local time. Example: server 1,000,500 and local
                    // 1,000,000 give 500, which MsgUtils uses when stamping message times.
                    MsgUtils.timeOffset = answer.optLong("time") - System.currentTimeMillis();
                } catch (IOException e) {
                    NLogger.t("时间").i("time not updated: %s", e.getMessage());
                }
            }
        });
    }

    public int startTrail(final TrailCollector... trails) {
        if (context == null) {
            return ERROR_PARAM;
        }
        // The list is built on the caller's thread. Trails that fail to convert are logged and
        // skipped, and the rest are still sent.
        final JSONArray list = new JSONArray();
        for (TrailCollector t : trails) {
            try {
                list.put(new JSONObject().put("title", t.title).put("url", t.url));
            } catch (JSONException e) {
                NLogger.t("轨迹").i("bad trail: %s", e.getMessage());
            }
        }
        execute(new Runnable() {
            @Override
            public void run() {
                sendTrails(list);
            }
        });
        return 0;
    }

    public void sendDefaultTrail(String title) {
        try {
            // Unlike startTrail, this sends on the caller's thread, with the url fixed to
            // "chatwindow".
            sendTrails(new JSONArray().put(new JSONObject().put("title", title).put("url", "chatwindow")));
        } catch (JSONException e) {
            NLogger.t("轨迹").i("bad trail: %s", e.getMessage());
        }
    }

    private void sendTrails(JSONArray list) {
        try {
            JSONObject b = body(siteId, currentUid());
            // Each trail batch carries GlobalUtil's trail sign id next to site and uid.
            b.put("signid", GlobalUtilFactory.getGlobalUtil().getTrailSignId());
            b.put("trails", list);
            NtHttp.post("/trail", b);
        } catch (IOException | JSONException e) {
            NLogger.t("轨迹").i("trail not sent: %s", e.getMessage());
        }
    }

    // ---------------------------------------------------------------- 推送

    public void initNtPush(Context ctx, PushType type) {
        // Stores the channel, then reports it together with the current enable flag in the
        // background.
        pushType = type;
        execute(new Runnable() {
            @Override
            public void run() {
                sendPushTrail();
            }
        });
    }

    public void setPushEnable(boolean enable) {
        pushEnable = enable;
        execute(new Runnable() {
            @Override
            public void run() {
                sendPushTrail();
            }
        });
    }

    public boolean isPushEnable() {
        return pushEnable;
    }

    /**
     * 告诉服务器是否向本用户推送及推送通道
     */
    public void sendPushTrail() {
        try {
            JSONObject b = body(siteId, currentUid());
            b.put("enable", pushEnable);
            // Before initNtPush the channel is sent as an empty string.
            b.put("pushType", pushType == null ? "" : pushType.name());
            NtHttp.post("/push", b);
        } catch (IOException | JSONException e) {
            NLogger.t("推送").i("push state not sent: %s", e.getMessage());
        }
    }

    /**
     * 推送来的消息 (键同服务器的msg事件) 与轮询到的消息一样处理
     */
    public void onReceivePushMessage(Bundle bundle) {
        if (bundle == null) {
            return;
        }
        final JSONObject event = new JSONObject();
        try {
            // Each bundle extra becomes a field of the event. If any value cannot be put, the
            // whole push is dropped.
            for (String key : bundle.keySet()) {
                event.put(key, bundle.get(key));
            }
        } catch (JSONException e) {
            return;
        }
        execute(new Runnable() {
            @Override
            public void run() {
                // onMsgEvent drops a msgID that is already listed or stored, so a message received
                // by both push and poll is kept once.
                onMsgEvent(event);
            }
        });
    }

    // ---------------------------------------------------------------- 监听

    public void setNChatUICoreListener(XNChatUICoreListener listener) {
        uiListener = listener;
    }

    public void setOnChatVideoMsgListener(OnChatVideoMsgListener listener) {
        videoListener = listener;
    }

    public void setOnUnreadMsgListener(OnUnreadMsgListener listener) {
        unreadListener = listener;
    }

    public void setOnGetTemplateIdInfos(final NtalkerGetTemplateIdsCallbak callback) {
        execute(new Runnable() {
            @Override
            public void run() {
                // LinkedHashMap keeps the server's key order. If the request fails or "templates"
                // is missing (the NullPointerException is caught), the callback still gets the
                // map, which may be empty or partial.
                Map<String, String> ids = new LinkedHashMap<>();
                try {
                    JSONObject templates = NtHttp.get("/templates", "siteid", siteId).optJSONObject("templates");
                    for (Iterator<String> it = templates.keys(); it.hasNext(); ) {
                        String id = it.next();
                        ids.put(id, templates.optString(id));
                    }
                } catch (IOException | NullPointerException e) {
                    NLogger.t("模板").i("templates not loaded: %s", e.getMessage());
                }
                if (callback != null) {
                    callback.onGetTemplateIds(ids);
                }
            }
        });
    }

    public void setOnReceiveNMsgListener(OnReceiveNMsgListener listener) {
        receiveListener = listener;
    }

    public void removeReceiveNMsgListener() {
        receiveListener = null;
    }

    public void setSendMsgResultListener(OnSendMsgResultListener listener) {
        sendResultListener = listener;
    }

    public void removeSendMsgResultListener() {
        sendResultListener = null;
    }

    public void setOnUrlClickListener(OnUrlClickListener listener) {
        onUrlMsgClickListener = listener;
    }

    public void removeUrlClickListener() {
        onUrlMsgClickListener = null;
    }

    public void setOnMsgLongClickListener(OnMsgLongClickListener listener) {
        _OnMsgLongClickListener = listener;
    }

    public void removeMsgLongClickListener() {
        _OnMsgLongClickListener = null;
    }

    public void setOnHyperMsgListener(OnHyperMsgListener listener) {
        _hyperMsgListener = listener;
    }

    public void removeHyperMsgListener() {
        _hyperMsgListener = null;
    }

    public void setOnPlusFunctionClickListener(OnPlusFunctionClickListener listener) {
        _OnPlusFunctionClickListener = listener;
    }

    public void removePlusFunctionClickListener() {
        _OnPlusFunctionClickListener = null;
    }

    public void setOnBackBtnClickListener(OnBackBtnClickListener listener) {
        _backBtnClickListener = listener;
    }

    public void removeBackBtnClickListener() {
        _backBtnClickListener = null;
    }

    public void setOnCloseBtnClickListener(OnCloseBtnClickListener listener) {
        _closeBtnClickListener = listener;
    }

    public void removeCloseBtnClickListener() {
        _closeBtnClickListener = null;
    }

    public void setCustomGoodsUI(CustomGoodsUICallback callback) {
        _customGoodsUICallback = callback;
    }

    public void removeCustomGoodsUI() {
        _customGoodsUICallback = null;
    }

    public void setXNGoodsListener(XNGoodsListener listener) {
        _xnGoodsListener = listener;
    }

    public void removeXNGoodsListener() {
        _xnGoodsListener = null;
    }

    public void setOnCustomButtonListener(OnCustomButtonListener listener) {
        _customButtonListener = listener;
    }

    public void removeOnCustomButtonListener() {
        _customButtonListener = null;
    }

    // ---------------------------------------------------------------- 会话

    public NConversationManager getConversationManager() {
        return manager;
    }

    public NConversationManager getCurrenctConversationManager() {
        return manager;
    }

    public ConversationInfo getCurrentConversationInfo() {
        return manager.conversationInfo;
    }

    /**
     * 缓存的站点设置 (有时即生效), 没有时为空串
     */
    public String getSettingsInfoForLocal(String site) {
        NDBHelper db = NDbManger.getInstance().getNDBHelper();
        // Returns "" when there is no database or no site. Otherwise the cached settings are
        // applied before their JSON is returned.
        String json = db == null || site == null ? "" : db.getSettings(site);
        if (!json.isEmpty()) {
            try {
                applySettings(new JSONObject(json));
            } catch (JSONException e) {
                return "";
            }
        }
        return json;
    }

    /**
     * 获取站点设置, 结果由 onNotifySettingsInfo 通知 (失败时三个参数均为空串)
     */
    public void getSettingsInfo(final String site) {
        execute(new Runnable() {
            @Override
            public void run() {
                // These defaults are what the listener receives when the request fails or the
                // answer has no settings object.
                String name = "", logo = "", json = "";
                try {
                    JSONObject answer = NtHttp.get("/settings", "siteid", site, "templateid",
                            GlobalUtilFactory.getGlobalUtil().templateId);
                    JSONObject s = answer.optJSONObject("settings");
                    if (s != null) {
                        // Applied first, then cached per site so that getSettingsInfoForLocal can
                        // restore them without the network.
                        applySettings(s);
                        name = s.optString("name");
                        logo = s.optString("logo");
                        json = s.toString();
                        NDBHelper db = NDbManger.getInstance().getNDBHelper();
                        if (db != null) {
                            db.saveSettings(site, json);
                        }
                    }
                } catch (IOException e) {
                    NLogger.t("聊窗设置").i("settings not loaded: %s", e.getMessage());
                }
                if (uiListener != null) {
                    uiListener.onNotifySettingsInfo(name, logo, json);
                }
            }
        });
    }

    /**
     * Keys that are missing read as 0 through optInt. invite_evaluate counts as enabled only when
     * it equals 1. Requires GlobalUtil to exist, which init ensures.
     */
    private void applySettings(JSONObject s) {
        settings = s;
        manager.enable_picture = s.optInt("enable_picture");
        manager.enable_smallVideo = s.optInt("enable_smallVideo");
        manager.enable_evaluate = s.optInt("enable_evaluate");
        manager.enable_face = s.optInt("enable_face");
        manager.autoconnect = s.optInt("autoconnect");
        GlobalUtil globalUtil = GlobalUtilFactory.getGlobalUtil();
        globalUtil.enable_voiceInfo = s.optInt("enable_voiceInfo");
        globalUtil.enable_voice_recognition = s.optInt("enable_voice_recognition");
        globalUtil.voice_recognition_position = s.optInt("voice_recognition_position");
        globalUtil.isAvailableInviteEvaluate = s.optInt("invite_evaluate") == 1;
    }

    /**
     * 请求客服: 访客得到会话或排队位置; 客服接入排队中的第一位访客
     */
    public void requestWaiter() {
        execute(new Runnable() {
            @Override
            public void run() {
                doRequest();
            }
        });
    }

    /**
     * A status of "chat" starts the conversation at once, and "queue" marks queuing and shows
     * queue details. Any other status is ignored. Runs on whichever thread calls it, including the
     * serial send thread through sendMsg.
     */
    private void doRequest() {
        try {
            JSONObject answer = NtHttp.post("/request", body(siteId, currentUid()));
            String status = answer.optString("status");
            if ("chat".equals(status)) {
                startConversation(answer);
            } else if ("queue".equals(status)) {
                manager.isQueuing = true;
                if (uiListener != null && manager.isChatWindowOpen()) {
                    // The queue position is passed to the UI as a string, and the last argument is
                    // always empty.
                    uiListener.notifyGiveUPQuene(answer.optInt("giveup_queue") == 1);
                    uiListener.onNotifyQueueInfo(answer.optString("queue_msg"), answer.optInt("leave_message"),
                            answer.optInt("giveup_queue"), answer.optInt("show_queue_num"),
                            String.valueOf(answer.optInt("position")), "");
                }
            }
        } catch (IOException e) {
            NLogger.t("请求客服").i("request failed: %s", e.getMessage());
        }
    }

    /**
     * 访客得到客服或客服接入访客: 记录会话并通知聊窗
     */
    private void startConversation(JSONObject c) {
        // clientType 1 is treated as the agent side, so the peer comes from the visitor fields.
        // Any other type reads the agent fields.
        boolean agent = GlobalUtilFactory.getGlobalUtil().clientType == 1;
        ConversationInfo info = new ConversationInfo();
        info.converId = c.optString("converid");
        info.evaluated = c.optInt("evaluated");
        // These flags come from the loaded settings, so they are false if no settings have been
        // applied yet.
        info.initiative_evaluate = settings.optInt("initiative_evaluate") == 1;
        info.enforcement_evaluate = settings.optInt("enforcement_evaluate") == 1;
        manager.conversationInfo = info;
        manager.isQueuing = false;
        manager.waiterId = c.optString(agent ? "visitorid" : "agentid");
        manager.waitername = c.optString(agent ? "visitorname" : "agentname");
        // Copied into GlobalUtil so that ownMsg tags every new outgoing message with this
        // conversation.
        GlobalUtilFactory.getGlobalUtil().converId = info.converId;
        welcomeTipTime = MsgUtils.getMsgTime();
        // Removes the list entry with msgID "queen". The list is refreshed only when something was
        // actually removed, before the conversation is announced with state 1.
        if (removeSameMsg("queen") && uiListener != null && manager.isChatWindowOpen()) {
            uiListener.onNotifyFreshListview(getMsgList(), null, 3);
        }
        if (uiListener != null && manager.isChatWindowOpen()) {
            uiListener.onNotifyConversationInfo(manager.waitername, 1, c.optInt("newconver"));
        }
    }

    /**
     * Runs on the caller's thread. isQueuing is cleared before the request, whatever its outcome.
     */
    public void exitQueue(int reason) {
        manager.isQueuing = false;
        try {
            NtHttp.post("/exitqueue", body(siteId, currentUid()));
        } catch (IOException e) {
            NLogger.t("排队").i("exit queue failed: %s", e.getMessage());
        }
    }

    /**
     * 宿主提供的商品信息优先, 否则取服务器的商品信息
     */
    public void getGoodsInfo(final String goodsId) {
        execute(new Runnable() {
            @Override
            public void run() {
                // A non-null answer from the host listener wins. The server is asked only when the
                // listener is missing or returns null.
                String info = _xnGoodsListener == null ? null : _xnGoodsListener.getGoodsInfo(goodsId);
                if (info == null) {
                    try {
                        JSONObject goods = NtHttp.get("/goods", "siteid", siteId, "goodsid", goodsId).optJSONObject("goods");
                        info = goods == null ? null : goods.toString();
                    } catch (IOException e) {
                        NLogger.t("商品详情").i("goods not loaded: %s", e.getMessage());
                    }
                }
                if (info != null && uiListener != null) {
                    uiListener.showGoods(info);
                }
            }
        });
    }

    /**
     * 评价当前会话, 结果由 onNotifyEvaluatedResult 通知 (0 成功)
     */
    public void sendEvaluation(final int value, final String content) {
        execute(new Runnable() {
            @Override
            public void run() {
                // The defaults make a failed request report ERROR_NETWORK with time 0. Only a
                // successful result marks the current conversation as evaluated.
                int result = ERROR_NETWORK;
                long time = 0;
                try {
                    JSONObject b = body(siteId, currentUid());
                    b.put("value", value);
                    b.put("content", content);
                    JSONObject answer = NtHttp.post("/evaluate", b);
                    result = answer.optBoolean("ok") ? 0 : answer.optInt("code");
                    time = answer.optLong("time");
                } catch (IOException | JSONException e) {
                    NLogger.t("评价").i("evaluation not sent: %s", e.getMessage());
                }
                if (result == 0 && manager.conversationInfo != null) {
                    manager.conversationInfo.evaluated = 1;
                }
                if (uiListener != null) {
                    uiListener.onNotifyEvaluatedResult(result, content, time);
                }
            }
        });
    }

    /**
     * 客服邀请访客评价
     */
    public void inviteEvaluation(String converId) {
        post("/inviteevaluate", "converid", converId);
    }

    /**
     * 客服提交会话总结 [{id, content}]
     */
    public void sendSummary(String converId, JSONArray summaries) {
        post("/summary", "converid", converId, "summaries", summaries);
    }

    /**
     * 关闭聊窗时结束会话, closeInfo 为聊窗的关闭信息
     */
    public void closeConversation(JSONObject closeInfo) {
        post("/close", "info", closeInfo);
    }

    public void startChatVideo() {
        videoAction("start");
    }

    public void jionVideoChat() {
        videoAction("accept");
    }

    public void refuseVideoChat() {
        videoAction("refuse");
    }

    private void videoAction(final String action) {
        execute(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject b = body(siteId, currentUid());
                    b.put("action", action);
                    JSONObject answer = NtHttp.post("/video", b);
                    if ("start".equals(action) && answer.optBoolean("ok")) {
                        GlobalUtilFactory.getGlobalUtil().videoTaskId = answer.optString("taskid");
                    }
                } catch (IOException | JSONException e) {
                    NLogger.t("视频").i("video %s failed: %s", action, e.getMessage());
                }
            }
        });
    }

    /**
     * 后台发送一个请求, 参数为成对的键值
     */
    private void post(final String path, final Object... keyValues) {
        execute(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject b = body(siteId, currentUid());
                    // Key/value pairs are read two at a time, and a trailing key without a value
                    // is ignored. For example, with three arguments only the first pair is added.
                    for (int i = 0; i + 1 < keyValues.length; i += 2) {
                        b.put((String) keyValues[i], keyValues[i + 1]);
                    }
                    NtHttp.post(path, b);
                } catch (IOException | JSONException e) {
                    NLogger.t("请求").i("%s failed: %s", path, e.getMessage());
                }
            }
        });
    }

    // ---------------------------------------------------------------- 消息

    /**
     * 对外接口发送文本: 没有会话时先请求客服
     */
    public void sendTextMsg2Net(String text) {
        sendTextMsg(text);
    }

    public void sendTextMsg(String text) {
        sendTextMsg(text, newMsgId());
    }

    public void sendTextMsg(String text, String msgID) {
        // Type 11 marks a text message.
        sendAsync(ownMsg(11, text, msgID));
    }

    public void sendPicMsg(String filePath, String thumbPath, int type) {
        sendPicMsg(filePath, thumbPath, type, newMsgId());
    }

    public void sendPicMsg(String filePath, String thumbPath, int type, String msgID) {
        // Type 12 marks a picture. Its content and picName are the file's name, and the file
        // itself is copied first.
        NMsg msg = ownMsg(12, new File(filePath).getName(), msgID);
        GlobalUtil globalUtil = GlobalUtilFactory.getGlobalUtil();
        msg.filePath = keepCopy(filePath, globalUtil.picdir, msgID);
        // A null thumbnail stays null. A thumbnail that is the picture itself reuses the picture's
        // copy. Any other thumbnail is copied into the thumbnail directory.
        msg.thumbPath = thumbPath == null ? null
                : thumbPath.equals(filePath) ? msg.filePath : keepCopy(thumbPath, globalUtil.picthumbdir, msgID);
        msg.picName = msg.msgContent;
        sendAsync(msg);
    }

    public void sendVoiceMsg(String path, int seconds) {
        sendVoiceMsg(path, seconds, newMsgId());
    }

    public void sendVoiceMsg(String path, float duration, String msgID) {
        // Type 13 marks voice. thumbPath is set to the file path, as toMsg also does for received
        // voice.
        NMsg msg = ownMsg(13, new File(path).getName(), msgID);
        msg.filePath = path;
        msg.thumbPath = path;
        msg.duration = duration;
        sendAsync(msg);
    }

    public void sendVideoMsg(String picPath, String videoPath, float duration) {
        sendVideoMsg(picPath, videoPath, duration, newMsgId());
    }

    public void sendVideoMsg(String picPath, String videoPath, float duration, String msgID) {
        // Type 14 marks video. The video is uploaded as the source, and the picture, if any, as
        // the thumbnail.
        NMsg msg = ownMsg(14, new File(videoPath).getName(), msgID);
        msg.picPath = picPath;
        msg.thumbPath = picPath;
        msg.videoPath = videoPath;
        msg.filePath = videoPath;
        msg.duration = duration;
        sendAsync(msg);
    }

    /**
     * 复制到SDK目录下以msgID为名的文件夹并返回其路径 (已在那里时不复制): 上传前调用方 (如拍照页) 可能删掉原文件.
     * 复制不了时返回原路径
     */
    private static String keepCopy(String path, String dir, String msgID) {
        // The path is built by string concatenation: with dir "/x/pic/" and msgID "m1", a.jpg goes
        // to /x/pic/m1/a.jpg. REPLACE_EXISTING lets a resend with the same msgID overwrite the
        // earlier copy.
        File target = new File(dir + msgID, new File(path).getName());
        try {
            target.getParentFile().mkdirs();
            Files.copy(new File(path).toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
            return target.getPath();
        } catch (IOException e) {
            NLogger.t("发送图片").i("picture not copied: %s", e.getMessage());
            return path;
        }
    }

    /**
     * 消息按发出的先后逐条发送
     */
    private void sendAsync(final NMsg msg) {
        // The serial thread keeps messages in the order they were sent, so a slow upload holds
        // back every message after it.
        NtThreadPools.getInstance().getSerialThread().execute(new Runnable() {
            @Override
            public void run() {
                sendMsg(msg);
            }
        });
    }

    /**
     * superMsgType 1 marks the user's own message. toMsg uses 2 for the other side, and system
     * messages use 0.
     */
    private NMsg ownMsg(int type, String content, String msgID) {
        NMsg msg = new NMsg();
        msg.msgID = msgID;
        msg.msgType = type;
        msg.superMsgType = 1;
        msg.msgContent = content;
        msg.uid = currentUid();
        msg.uname = userName;
        msg.msgTime = MsgUtils.getMsgTime();
        msg.converId = GlobalUtilFactory.getGlobalUtil().converId;
        return msg;
    }

    /**
     * 显示为发送中并保存, 上传文件后发出, 再以发送结果刷新
     */
    private void sendMsg(NMsg msg) {
        GlobalUtil globalUtil = GlobalUtilFactory.getGlobalUtil();
        // sendStatus 0 means sending, 1 sent and 2 failed. The message is stored twice under the
        // same msgID, so the second putMsg replaces the sending state.
        msg.sendStatus = 0;
        putMsg(msg);
        String error = null;
        // With no network, the message is marked failed without any request being made.
        if (globalUtil.netStatus == 0 || !globalUtil.checkNetState()) {
            error = "no network";
        } else {
            try {
                // Pictures and voice upload filePath and reuse its URL when the thumbnail is the
                // same file. Video uploads the video, plus its picture when there is one.
                if (msg.msgType == 12 || msg.msgType == 13) {
                    msg.sourceUrl = NtHttp.upload(new File(msg.filePath));
                    msg.thumbUrl = msg.thumbPath == null || msg.thumbPath.equals(msg.filePath) ? msg.sourceUrl
                            : NtHttp.upload(new File(msg.thumbPath));
                } else if (msg.msgType == 14) {
                    msg.sourceUrl = NtHttp.upload(new File(msg.videoPath));
                    msg.thumbUrl = msg.picPath == null ? null : NtHttp.upload(new File(msg.picPath));
                }
                JSONObject b = body(siteId, currentUid());
                b.put("msgid", msg.msgID);
                b.put("msgType", msg.msgType);
                b.put("content", msg.msgContent);
                b.put("url", msg.sourceUrl);
                b.put("thumburl", msg.thumbUrl);
                b.put("duration", msg.duration);
                b.put("filename", msg.msgContent);
                JSONObject answer = NtHttp.post("/send", b);
                // Status 409 for a visitor (clientType 2) triggers doRequest on this thread, then
                // exactly one resend. If the resend also fails, the message is marked failed.
                if (answer.optInt("code") == HttpURLConnection.HTTP_CONFLICT && globalUtil.clientType == 2) {
                    // 访客没有会话时先请求客服再发
                    doRequest();
                    answer = NtHttp.post("/send", b);
                }
                if (answer.optBoolean("ok")) {
                    // The server's converid replaces the one the message was created with.
                    msg.converId = answer.optString("converid");
                } else {
                    error = answer.optString("error");
                }
            } catch (IOException | JSONException e) {
                // An exception without a message is reported as "network error".
                error = e.getMessage() == null ? "network error" : e.getMessage();
            }
        }
        msg.sendStatus = error == null ? 1 : 2;
        putMsg(msg);
        if (sendResultListener != null) {
            // The listener gets true with the message content, or false with the error text.
            sendResultListener.onSendMsgResult(error == null, error == null ? msg.msgContent : error);
        }
    }

    /**
     * 放入消息列表(同msgID替换)并保存, 聊窗打开时刷新
     */
    private void putMsg(NMsg msg) {
        // Replacing by msgID keeps the message in its original position. Only a new id is appended
        // at the end.
        synchronized (msgList) {
            int i = indexOf(msg.msgID);
            if (i >= 0) {
                msgList.set(i, msg);
            } else {
                msgList.add(msg);
            }
        }
        NDBHelper db = NDbManger.getInstance().getNDBHelper();
        // System messages (superMsgType 0) stay only in memory and are not saved.
        if (db != null && msg.superMsgType != 0) {
            db.saveMsg(siteId, currentUid(), msg);
        }
        notifyList(msg);
    }

    private void notifyList(NMsg msg) {
        if (uiListener != null && manager.isChatWindowOpen()) {
            uiListener.onNotifyFreshListview(getMsgList(), msg, 0);
        }
    }

    /**
     * 当前会话的消息列表的拷贝
     */
    public List<NMsg> getMsgList() {
        // Returns a copy, so the UI can iterate it without holding the lock while the network
        // threads change the list.
        synchronized (msgList) {
            return new ArrayList<>(msgList);
        }
    }

    /**
     * Callers must hold the msgList lock. Every caller here takes it before calling.
     */
    private int indexOf(String msgID) {
        for (int i = 0; i < msgList.size(); i++) {
            if (msgList.get(i).msgID.equals(msgID)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * 从消息列表移除, 有移除时返回true
     */
    public boolean removeSameMsg(String msgID) {
        synchronized (msgList) {
            int i = indexOf(msgID);
            if (i >= 0) {
                msgList.remove(i);
            }
            return i >= 0;
        }
    }

    public void sendSystemMsg(String type, String content) {
        sendSystemMsg(type, content, MsgUtils.getMsgTime());
    }

    /**
     * 系统提示消息, 以类型为msgID, 按时间插入列表
     */
    public void sendSystemMsg(String type, String content, long time) {
        NMsg msg = new NMsg();
        // Using the type as msgID keeps at most one system message per type, so a new one replaces
        // the last.
        msg.msgID = type;
        msg.msgType = 11;
        msg.superMsgType = 0;
        msg.msgContent = content;
        msg.msgTime = time;
        msg.sendStatus = 1;
        synchronized (msgList) {
            removeSameMsg(type);
            int i = msgList.size();
            // Walks back from the end to find the insert position. Example: times [10, 20, 30]
            // with time 25 stop at index 2, giving [10, 20, 25, 30]. An equal time goes after the
            // existing entry.
            while (i > 0 && msgList.get(i - 1).msgTime > time) {
                i--;
            }
            msgList.add(i, msg);
        }
        notifyList(msg);
    }

    /**
     * 从本地库载入最近的count条消息, 保留列表中未入库的消息(系统消息等)
     */
    public void showHistoryMsg(int count) {
        NDBHelper db = NDbManger.getInstance().getNDBHelper();
        if (db == null) {
            return;
        }
        // Keeps list entries that are system messages or are missing from the query, so unsaved or
        // newer entries survive the reload. Collections.sort is stable, so messages with equal
        // times keep their merge order.
        List<NMsg> history = db.queryMsgs(siteId, currentUid(), count);
        synchronized (msgList) {
            for (NMsg m : msgList) {
                if (m.superMsgType == 0 || !containsId(history, m.msgID)) {
                    history.add(m);
                }
            }
            Collections.sort(history, new Comparator<NMsg>() {
                @Override
                public int compare(NMsg a, NMsg b) {
                    return Long.compare(a.msgTime, b.msgTime);
                }
            });
            msgList.clear();
            msgList.addAll(history);
        }
        GlobalUtilFactory.getGlobalUtil().initListFinish = true;
        if (uiListener != null) {
            uiListener.onNotifyFreshListview(getMsgList(), null, 3);
            // After sorting, the last entry is the newest, and its time is reported. An empty list
            // reports false and 0.
            uiListener.onNotifyFreshHistoryMsg(!history.isEmpty(), history.isEmpty() ? 0 : history.get(history.size() - 1).msgTime);
        }
    }

    private static boolean containsId(List<NMsg> list, String msgID) {
        for (NMsg m : list) {
            if (m.msgID.equals(msgID)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 取服务器上本用户的历史消息, 存入本地库中没有的
     */
    public void getHistoryFromNet() {
        NDBHelper db = NDbManger.getInstance().getNDBHelper();
        if (db == null) {
            return;
        }
        try {
            // Runs on the caller's thread. Each server message whose msgID is not stored for this
            // user is saved. If any were added and the window is open, the view reloads 10 more
            // than the number added.
            JSONArray messages = NtHttp.get("/history", "siteid", siteId, "uid", currentUid()).optJSONArray("messages");
            int added = 0;
            for (int i = 0; messages != null && i < messages.length(); i++) {
                NMsg msg = toMsg(messages.getJSONObject(i));
                if (!db.hasMsg(currentUid(), msg.msgID)) {
                    db.saveMsg(siteId, currentUid(), msg);
                    added++;
                }
            }
            if (added > 0 && manager.isChatWindowOpen()) {
                showHistoryMsg(10 + added);
            }
        } catch (IOException | JSONException e) {
            NLogger.t("历史消息").i("history not loaded: %s", e.getMessage());
        }
    }

    // ---------------------------------------------------------------- 轮询

    private void startPolling() {
        // The flag stops a second loop. The captured generation lets stopPolling end this loop
        // without interrupting its thread.
        if (polling) {
            return;
        }
        polling = true;
        final int generation = ++pollGeneration;
        execute(new Runnable() {
            @Override
            public void run() {
                while (generation == pollGeneration) {
                    try {
                        JSONObject answer = NtHttp.get("/poll", "siteid", siteId, "uid", currentUid(),
                                "since", String.valueOf(pollSeq));
                        JSONArray events = answer.optJSONArray("events");
                        // The generation is checked before each event and before the cursor moves.
                        // A stopped loop therefore stops delivering events as soon as it notices.
                        // A failed poll keeps pollSeq, so the same range is requested again, and a
                        // missing "next" keeps it too.
                        for (int i = 0; events != null && i < events.length() && generation == pollGeneration; i++) {
                            onEvent(events.getJSONObject(i));
                        }
                        if (generation == pollGeneration) {
                            pollSeq = answer.optLong("next", pollSeq);
                        }
                    } catch (IOException | JSONException e) {
                        NLogger.t("轮询").i("poll failed: %s", e.getMessage());
                    }
                    try {
                        Thread.sleep(POLL_INTERVAL);
                    } catch (InterruptedException e) {
                        // An interrupt during the pause ends the loop for good.
                        return;
                    }
                }
            }
        });
    }

    private void stopPolling() {
        // A new loop can start right away. An old thread still waiting on its request exits once
        // it sees the changed generation.
        polling = false;
        pollGeneration++;
    }

    private void onEvent(JSONObject e) {
        // Events of any other type are ignored.
        String type = e.optString("type");
        if ("msg".equals(type)) {
            onMsgEvent(e);
        } else if ("conversation".equals(type)) {
            startConversation(e);
        } else if ("close".equals(type)) {
            if (uiListener != null && manager.isChatWindowOpen()) {
                // State 2 announces that the conversation closed, while startConversation uses 1
                // for a started one.
                uiListener.onNotifyConversationInfo(manager.waitername, 2, 0);
            }
        } else if ("predict".equals(type)) {
            // A prediction is not stored or listed. It is built with a fixed msgID and type 10086
            // and shown only while the window is open.
            NMsg msg = new NMsg();
            msg.msgID = "predict";
            msg.msgType = 10086;
            msg.superMsgType = 2;
            msg.msgContent = e.optString("text");
            msg.msgTime = MsgUtils.getMsgTime();
            if (uiListener != null && manager.isChatWindowOpen()) {
                uiListener.notifyPredict(msg);
            }
        } else if ("invite_evaluate".equals(type)) {
            if (manager.conversationInfo != null) {
                manager.conversationInfo.initiative_evaluate = true;
            }
            if (uiListener != null && manager.isChatWindowOpen()) {
                uiListener.onNotifyInviteEvaluate(e.optString("converid"));
            }
        } else if ("evaluated".equals(type)) {
            // Becomes a system message of type "evaluate", so each new result replaces the
            // previous one.
            sendSystemMsg("evaluate", e.optString("value") + " " + e.optString("content"));
        } else if ("video".equals(type)) {
            onVideoEvent(e);
        }
    }

    private void onVideoEvent(JSONObject e) {
        String action = e.optString("action");
        if ("invite".equals(action)) {
            // The task id is stored even when no video listener is set.
            GlobalUtilFactory.getGlobalUtil().videoTaskId = e.optString("taskid");
        }
        if (videoListener == null) {
            return;
        }
        if ("invite".equals(action)) {
            videoListener.onStartChatVideo();
        } else if ("accept".equals(action)) {
            videoListener.onChatVideoResult(1, "");
        } else if ("refuse".equals(action)) {
            // A refusal reports result 0 with "refuse" as its text.
            videoListener.onChatVideoResult(0, action);
        } else if ("end".equals(action)) {
            videoListener.onUserLeave(e.optString("fromname"));
        }
    }

    /**
     * 对方的消息: 入库, 进列表(同一消息只收一次); 聊窗未打开时计为未读
     */
    private void onMsgEvent(JSONObject e) {
        NMsg msg = toMsg(e);
        NDBHelper db = NDbManger.getInstance().getNDBHelper();
        synchronized (msgList) {
            // A msgID that is already listed or stored for this user is dropped, and the return
            // happens inside the lock.
            if (indexOf(msg.msgID) >= 0 || (db != null && db.hasMsg(currentUid(), msg.msgID))) {
                return;
            }
            putMsg(msg);
        }
        if (receiveListener != null) {
            receiveListener.onReceivedNMsg(msg);
        }
        // Unread messages are counted only while the window is closed. The count lives in manager,
        // so resetConversation sets it back to zero.
        if (!manager.isChatWindowOpen()) {
            manager.unReadMsgNum++;
            if (unreadListener != null) {
                unreadListener.onUnReadMsg(msg.uid, msg.uname, plainText(msg.msgContent), msg.msgTime, manager.unReadMsgNum);
            }
        }
    }

    private NMsg toMsg(JSONObject e) {
        NMsg msg = new NMsg();
        msg.msgID = e.optString("msgid");
        msg.converId = e.optString("converid");
        msg.uid = e.optString("from");
        msg.uname = e.optString("fromname");
        msg.msgType = e.optInt("msgType", 11);
        // A message whose sender equals the current uid counts as the user's own (1), any other as
        // the other side (2).
        msg.superMsgType = msg.uid.equals(currentUid()) ? 1 : 2;
        msg.msgContent = e.optString("content");
        msg.position = e.optInt("position");
        // Example: plain text "hi" becomes [{"text":"hi"}]. Content that already parses as an
        // array of objects is left unchanged.
        if (msg.msgType == 11 && msg.superMsgType == 2 && !isRichArray(msg.msgContent)) {
            // 对方的文字以富文本数组显示
            msg.msgContent = new JSONArray().put(textItem(msg.msgContent)).toString();
        }
        // Without a "time" field, the local clock corrected by MsgUtils is used.
        msg.msgTime = e.optLong("time", MsgUtils.getMsgTime());
        msg.sendStatus = 1;
        msg.duration = (float) e.optDouble("duration", 0);
        msg.sourceUrl = e.optString("url", null);
        // For voice, the thumbnail URL is the audio URL itself.
        msg.thumbUrl = msg.msgType == 13 ? msg.sourceUrl : e.optString("thumburl", null);
        if (msg.msgType == 13) {
            // 聊窗把语音下载到这里, 播放中的语音按这个路径认出来
            msg.thumbPath = GlobalUtilFactory.getGlobalUtil().audiodir + msg.msgContent;
        }
        msg.picName = e.optString("filename", null);
        return msg;
    }

    /**
     * 富文本数组 [{...}, ...]; 以表情代码 "[微笑]" 开头的文字不是
     */
    private static boolean isRichArray(String content) {
        // True only when the content parses as an array whose first element is an object. An empty
        // array "[]" is therefore false and gets wrapped.
        try {
            new JSONArray(content).getJSONObject(0);
            return true;
        } catch (JSONException e) {
            return false;
        }
    }

    private static JSONObject textItem(String text) {
        JSONObject item = new JSONObject();
        try {
            item.put("text", text);
        } catch (JSONException e) {
            // put can only fail for a null key, so the checked exception is turned into an
            // unchecked one.
            throw new IllegalStateException(e);
        }
        return item;
    }

    /**
     * 富文本数组中的文字, 不是数组时原样返回
     */
    private static String plainText(String content) {
        // Joins the "text" of every item. Example: [{"text":"a"},{"text":"b"}] gives "ab", and
        // items without text add "". A non-object element makes the whole content come back
        // unchanged.
        try {
            JSONArray items = new JSONArray(content);
            StringBuilder text = new StringBuilder();
            for (int i = 0; i < items.length(); i++) {
                text.append(items.getJSONObject(i).optString("text"));
            }
            return text.toString();
        } catch (JSONException e) {
            return content;
        }
    }

    // ---------------------------------------------------------------- 内部

    private void resetConversation() {
        // Polling is not touched here. Callers that switch identity stop or restart it themselves.
        manager = new NConversationManager();
        synchronized (msgList) {
            msgList.clear();
        }
        pollSeq = 0;
        // GlobalUtil does not exist before the first init.
        if (GlobalUtilFactory.getGlobalUtil() != null) {
            GlobalUtilFactory.getGlobalUtil().converId = null;
        }
    }

    /**
     * 登录的用户, 未登录时为本机的访客id
     */
    private synchronized String currentUid() {
        if (userId != null) {
            return userId;
        }
        SharedPreferences p = prefs();
        String guest = p.getString("guest_uid", null);
        if (guest == null) {
            // "guest_" followed by the first 8 characters of a random UUID. It is saved, so the
            // same device keeps the same guest id.
            guest = "guest_" + UUID.randomUUID().toString().substring(0, 8);
            p.edit().putString("guest_uid", guest).apply();
        }
        return guest;
    }

    private SharedPreferences prefs() {
        // Needs the context set by init.
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private static JSONObject body(String site, String uid) {
        JSONObject b = new JSONObject();
        try {
            b.put("siteid", site);
            b.put("uid", uid);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return b;
    }

    private static String newMsgId() {
        // "m" + current milliseconds + 6 UUID characters, so two messages in the same millisecond
        // still get different ids.
        return "m" + System.currentTimeMillis() + UUID.randomUUID().toString().substring(0, 6);
    }

    private static void execute(Runnable r) {
        // Background network work goes to the network thread. Only sends use the separate serial
        // thread.
        NtThreadPools.getInstance().getNetThread().execute(r);
    }
}
