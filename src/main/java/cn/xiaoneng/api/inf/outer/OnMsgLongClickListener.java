/*
 * Long-click callback receiving the message's index and its text string.
 */
package cn.xiaoneng.api.inf.outer;

public interface OnMsgLongClickListener {


     void onMsgLongClick(int index, String msg);

}
