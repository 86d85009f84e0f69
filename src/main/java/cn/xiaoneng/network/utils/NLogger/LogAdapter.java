/*
 * Connects NLogger to one FormatStrategy; log passes each entry on unchanged. The constructor and
 * log are package-private, so adapters come from the factory classes and only this package calls
 * them.
 */
package cn.xiaoneng.network.utils.NLogger;

/**
 * 日志输出目标, NLogger 把每条日志交给所有 LogAdapter, 由其格式策略写出
 */
public class LogAdapter {

    private final FormatStrategy formatStrategy;

    LogAdapter(FormatStrategy formatStrategy) {
        this.formatStrategy = formatStrategy;
    }

    void log(int priority, String tag, String message) {
        formatStrategy.log(priority, tag, message);
    }
}
