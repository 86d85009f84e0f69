/*
 * Reports a send outcome as a success flag plus an info string.
 */
package cn.xiaoneng.api.inf.outer;

public interface OnSendMsgResultListener {

     void onSendMsgResult(boolean isSendsuccess, String info);

}
