/*
 * Two-outcome callback: successed or failed, each carrying a message string.
 */
package cn.xiaoneng.api.inf.inner;

public interface NtalkerCallback {

     void successed(String msg);
     void failed(String msg);

}
