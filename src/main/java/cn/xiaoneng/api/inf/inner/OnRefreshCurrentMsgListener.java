/*
 * Callback handed a List of NMsg to refresh the current messages.
 */
package cn.xiaoneng.api.inf.inner;

import cn.xiaoneng.utils.entity.NMsg;

import java.util.List;

public interface OnRefreshCurrentMsgListener {
    void OnRefreshCurrentMsg(List<NMsg> msgs);
}
