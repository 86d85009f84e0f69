/*
 * Records which message IDs already have a row; both methods lock the instance, but a check
 * followed by an add is two separate locked steps.
 */
package cn.xiaoneng.newchatwindow.adapter.bubble;

import java.util.HashSet;
import java.util.Set;

import cn.xiaoneng.utils.entity.NMsg;

/**
 * 记录已经有气泡(行)的消息ID; ChatPresenter 在各线程上询问和登记
 */
public class BubbleTool {

    private final Set<String> msgIds = new HashSet<String>();

    public synchronized boolean hasMsgB(NMsg msg) {
        return msgIds.contains(msg.msgID);
    }

    public synchronized void addView(NMsg msg) {
        msgIds.add(msg.msgID);
    }
}
