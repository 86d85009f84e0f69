/*
 * Gives message timestamps in server time by adding a shared offset to the local clock.
 */
package cn.xiaoneng.conversation.msgutil;

/**
 * 消息时间, 以服务器时间为准
 */
public class MsgUtils {

    /** 服务器时间与本机时间之差, 毫秒 */
    public static long timeOffset;

    public static long getMsgTime() {
        return System.currentTimeMillis() + timeOffset;
    }
}
