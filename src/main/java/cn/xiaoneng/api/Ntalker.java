/*
 * Exposes the XNSDKUICore singleton to the host through the NtalkerAPI4User interface.
 */
package cn.xiaoneng.api;

import cn.xiaoneng.api.impl.XNSDKUICore;
import cn.xiaoneng.api.inf.NtalkerAPI4User;

/**
 * 对外接口入口
 */
public class Ntalker {

    public static NtalkerAPI4User getInstance() {
        return XNSDKUICore.getInstance();
    }
}
