/*
 * Singleton front for the agent-side conversation actions. It keeps a re-login flag and forwards
 * evaluation invitations and conversation summaries to NSDKMsgUtils. sendSummary turns the summary
 * array into a JSON array of {id, content} objects before handing it on.
 */
package cn.xiaoneng.manager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import cn.xiaoneng.chatuicore.NSDKMsgUtils;
import cn.xiaoneng.conversation.send.RemoteSummaryConversation;

/**
 * 客服端的会话操作
 */
public class SDKCoreManager {

    private static final SDKCoreManager instance = new SDKCoreManager();
    /**
     * Starts false until setLoginFlag is called.
     */
    private boolean loginFlag;

    public static SDKCoreManager getInstance() {
        return instance;
    }

    /**
     * true: 聊窗下次连接IM时重新登录
     */
    public void setLoginFlag(boolean loginFlag) {
        this.loginFlag = loginFlag;
    }

    public boolean getLoginFlag() {
        return loginFlag;
    }

    public void sendInviteEvaluationConverstion(String converId) {
        NSDKMsgUtils.getInstance().inviteEvaluation(converId);
    }

    public void sendSummary(String converId, RemoteSummaryConversation.NtSummary[] summaries) {
        JSONArray list = new JSONArray();
        try {
            // An empty array sends an empty list. A null array throws NullPointerException.
            for (RemoteSummaryConversation.NtSummary s : summaries) {
                list.put(new JSONObject().put("id", s.id).put("content", s.content));
            }
        } catch (JSONException e) {
            // If any entry fails to convert, nothing is sent, not even the entries already
            // converted.
            return;
        }
        NSDKMsgUtils.getInstance().sendSummary(converId, list);
    }
}
