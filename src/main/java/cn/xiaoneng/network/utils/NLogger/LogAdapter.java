package cn.xiaoneng.network.utils.NLogger;

/**
 * 日志输出目标, NLogger 把每条日志交给所有 LogAdapter
 */
public interface LogAdapter {

    boolean isLoggable(int priority, String tag);

    void log(int priority, String tag, String message);
}
