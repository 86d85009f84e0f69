/*
 * Unread-message callback with uid, uname, custSay, customTime and unreadCnt.
 */
package cn.xiaoneng.api.inf.outer;

public interface OnUnreadMsgListener {
     void onUnReadMsg(final String uid, final String uname, final String custSay, final long customTime, final int unreadCnt);
}
