/*
 * Integer keys for ObserverTools.getInstance; sender and listener must use the same one.
 */
package cn.xiaoneng.utils.entity;

/**
 * ObserverTools 的频道
 */
public class ObMsgBean {
    public static final int CHAT_VIDEO = 1;
    public static final int CHAT_ADAPTER = 2;
}
