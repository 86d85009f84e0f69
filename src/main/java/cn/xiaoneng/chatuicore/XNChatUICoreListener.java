package cn.xiaoneng.chatuicore;

import android.content.Intent;

import cn.xiaoneng.utils.entity.NMsg;

import java.util.List;

/**
 * SDK通知UI层的回调方法
 */
public interface XNChatUICoreListener {

    /** 刷新消息列表
     */
    public void onNotifyFreshListview(List<NMsg> nMlist, NMsg msg, int type);

    /** 刷新历史消息
     * @param isFresh
     * @param md5
     */
    public void onNotifyFreshHistoryMsg(boolean isFresh, long md5);

    /** 排队信息
     */
    public void onNotifyQueueInfo(String from, int conversationId, int waitSum, int waitTime, String queueinfo,String reason);

    /** 会话信息
     * @param from
     * @param conversationId
     * @param evaluated
     */
    public void onNotifyConversationInfo(String from, int conversationId, int evaluated);
    

    /** 显示商品栏
     * @param location
     */
    public void showGoods(String location);
    
    
    /**  通知评价结果
     * @param evaluated
     * @param evatype
     * @param initiative_evaluate
     */
    public void onNotifyEvaluatedResult(int evaluated, String evatype, long initiative_evaluate);
    
    
    /** 邀请评价
     * @param action
     */
    public void onNotifyInviteEvaluate(String action);
    
    
    /** 增值业务设置选项
     * @param title
     * @param actionString
     * @param action
     */
    public void onNotifySettingsInfo(String title, String actionString, String action);
    

    /**转接提示
     */
    public void onShowTransferTip(String waitInfo, int waitId, String agentName);


    /**转接结果
     */
    public void sendTransferResult(int conversationId, String statusDes);

    
    /** 通知进入留言
     */
    public void notifyEnterLeavmsg();
    
    /**
     * 监听访客自身数据的变化
     */
    public void onNotifyVistorStatus(int visitor_status);
    
    /**打开网页中转
     * @param hyper
     */
    public void onNotifyOpenHyperPage(Intent hyper);


    /**
     * Q&A 打开url
     * @param param1
     */
    public void openOtherPage4pop(Intent param1);
    
    
    /**通知已发送成功
     * @param isSendSuccess
     */
    public void notifySendStatus(boolean isSendSuccess);
    
    /**刷新卡片问答
     */
    public void notifyRreshButtomHyperMedia(String converId, String xn_leavehyper);

    /**刷新listview*/
    public void refreshListView();

    /**
     * Called with a single NMsg. Like the other methods here, the SDK calls it to update the UI.
     */
    void notifyPredict(NMsg msg);

    /**
     * 放弃排队按钮
     */
    void notifyGiveUPQuene(boolean isShow);
}
