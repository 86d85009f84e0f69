/*
 * Single callback receiving the URL string of a clicked message.
 */
package cn.xiaoneng.api.inf.outer;

public interface OnUrlClickListener {
     void onUrlMsgClick(String url);
}
