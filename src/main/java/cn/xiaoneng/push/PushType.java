/*
 * Two push channels a host can declare: the system channel or a vendor channel.
 */
package cn.xiaoneng.push;

/**
 * 宿主使用的推送通道
 */
public enum PushType {
    SYSTEM, VENDOR
}
