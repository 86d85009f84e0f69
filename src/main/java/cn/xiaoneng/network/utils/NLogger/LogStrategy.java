/*
 * Writes one already formatted line with its priority and tag; PrettyFormatStrategy calls it once
 * for each line of a block.
 */
package cn.xiaoneng.network.utils.NLogger;

/**
 * 单行日志的最终输出方式
 */
public interface LogStrategy {

    void log(int priority, String tag, String message);
}
