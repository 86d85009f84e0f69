/*
 * Data actions of the chat window with no shared state. saveLastMsg packs the last message into
 * JSON for the listener held by the NChat4Waiter singleton. saveExitInfo writes to private
 * SharedPreferences, and closeChatSendMsg passes the close info to NSDKMsgUtils.
 */
package cn.xiaoneng.newchatwindow.mvp;

import android.content.Context;
import android.content.SharedPreferences;

import cn.xiaoneng.chatuicore.NSDKMsgUtils;
import cn.xiaoneng.utils.base.GlobalUtil;
import cn.xiaoneng.utils.base.GlobalUtilFactory;
import cn.xiaoneng.utils.entity.NMsg;
import cn.xiaoneng.waiterapi.NChat4Waiter;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

/**
 * 聊窗的数据操作: 最后一条消息, 退出信息, 关闭会话
 */
public class ChatModel {

    /** 退出信息保存的位置 */
    private static final String EXIT_PREFS = "chatsdk_exit";

    public ChatModel() {
    }

    /**
     * 关闭聊窗时把最后一条消息以JSON交给 NChat4Waiter 的监听
     */
    public void saveLastMsg(GlobalUtil globalUtil, NMsg lastMsg) {
        NChat4Waiter.NOnchatListener listener = NChat4Waiter.getInstance().chatListener;
        // With no listener registered or no message, nothing is built and no callback is made.
        if (listener == null || lastMsg == null) {
            return;
        }
        JSONObject json = new JSONObject();
        try {
            json.put("msgid", lastMsg.msgID);
            json.put("msgtype", lastMsg.msgType);
            json.put("content", lastMsg.msgContent);
            json.put("time", lastMsg.msgTime);
            json.put("from", lastMsg.uid);
            json.put("fromname", lastMsg.uname);
            // 会话建立前发出的消息还没有会话id, 取当前会话的
            json.put("converid", lastMsg.converId != null ? lastMsg.converId : globalUtil.converId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // If a put throws, the listener still gets the object holding the keys added before the
        // failure.
        listener.onLastMsg(json);
    }

    /**
     * 保存退出时的客服名与输入框内容
     */
    public void saveExitInfo(String kfName, String content) {
        // Needs GlobalUtilFactory.appContext to be set already. apply writes in the background,
        // and each call overwrites the previous name, text and time.
        SharedPreferences sp = GlobalUtilFactory.appContext.getSharedPreferences(EXIT_PREFS, Context.MODE_PRIVATE);
        sp.edit().putString("kfname", kfName)
                .putString("content", content)
                .putLong("time", System.currentTimeMillis())
                .apply();
    }

    /**
     * 有消息时关闭聊窗, 通知服务器结束会话
     */
    public void closeChatSendMsg(JSONObject closeInfo, List msgs) {
        NSDKMsgUtils.getInstance().closeConversation(closeInfo);
    }
}
