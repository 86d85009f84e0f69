package cn.xiaoneng.utils.entity;

/**
 * 一条聊天消息
 * msgType: 11 文本, 12 图片, 13 语音, 14 视频, 15 超媒体, 17 文件, 10086 预测消息
 * superMsgType: 0 系统消息, 1 自己发出, 2 对方发出
 * sendStatus: 0 发送中, 1 发送成功, 2 发送失败
 */
public class NMsg {
    /** 系统消息以其类型为msgID: logo, queen, goodsinfo, evaluate, offline, historytip */
    public String msgID;
    public String converId;
    /** 发送者 */
    public String uid;
    public String uname;
    public int msgType;
    public int superMsgType;
    public String msgContent;
    public boolean isNewMsg;
    /** 超媒体: 0 左侧气泡, 其他居中 */
    public int position;
    public long msgTime;
    public int sendStatus;
    /** 本地文件 (图片原图, 语音, 文件) */
    public String filePath;
    /** 本地缩略图; 语音消息为本地语音文件 */
    public String thumbPath;
    /** 网络缩略图; 语音消息为语音的网络地址 */
    public String thumbUrl;
    /** 视频首帧图片 */
    public String picPath;
    public String videoPath;
    /** 语音/视频时长, 秒 */
    public float duration;
    public String baseName;
    /** 原文件的网络地址 */
    public String sourceUrl;
    public String picName;
}
