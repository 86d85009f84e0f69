/*
 * Receives an entry's priority, per-call tag and message, and decides how to format and write it.
 */
package cn.xiaoneng.network.utils.NLogger;

/**
 * 日志格式化并输出的策略
 */
public interface FormatStrategy {

    void log(int priority, String tag, String message);
}
