/*
 * Host-side listener that receives each incoming NMsg from the other party.
 */
package cn.xiaoneng.api.inf.outer;

import cn.xiaoneng.utils.entity.NMsg;

public interface OnReceiveNMsgListener {
    /**
     * 收到对方的一条消息
     */
    void onReceivedNMsg(NMsg msg);
}
