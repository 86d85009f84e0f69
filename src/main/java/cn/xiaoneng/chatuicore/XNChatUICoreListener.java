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
    public void onNotifyFreshListview(List<NMsg> msgList, NMsg msg, int location);

    /** 刷新历史消息
     * @param isShowTimeHint
     * @param lastMsgTime
     */
    public void onNotifyFreshHistoryMsg(boolean isShowTimeHint, long lastMsgTime);

    /** 排队信息
     */
    public void onNotifyQueueInfo(String queueMsg, int leaveMessage, int giveUpQueue, int showNums, String content,String waiterName);

    /** 会话信息
     * @param kfName
     * @param status
     * @param newConver
     */
    public void onNotifyConversationInfo(String kfName, int status, int newConver);
    

    /** 显示商品栏
     * @param goodsInfo
     */
    public void showGoods(String goodsInfo);
    
    
    /**  通知评价结果
     * @param errorType
     * @param content
     * @param time
     */
    public void onNotifyEvaluatedResult(int errorType, String content, long time);
    
    
    /** 邀请评价
     * @param converId
     */
    public void onNotifyInviteEvaluate(String converId);
    
    
    /** 增值业务设置选项
     * @param name
     * @param logo
     * @param settingInfo
     */
    public void onNotifySettingsInfo(String name, String logo, String settingInfo);
    

    /**转接提示
     */
    public void onShowTransferTip(String targetName, int timeout, String taskId);


    /**转接结果
     */
    public void sendTransferResult(int timeout, String taskId);

    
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
     * @param intent
     */
    public void openOtherPage4pop(Intent intent);
    
    
    /**通知已发送成功
     * @param isSendSuccess
     */
    public void notifySendStatus(boolean isSendSuccess);
    
    /**刷新卡片问答
     */
    public void notifyRreshButtomHyperMedia(String url, String html);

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
