/*
 * Reports the outcome of an SDK operation: success, or failure with an error code.
 */
package cn.xiaoneng.manager.inf.outer;

public interface NtalkerCoreCallback {
    void successed();

    void failed(int errorcode);
}
