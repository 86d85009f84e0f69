package cn.xiaoneng.network.utils.NLogger;

/**
 * 输出到 logcat 的 adapter
 */
public class AndroidLogAdapter implements LogAdapter {

    private final FormatStrategy formatStrategy;

    private AndroidLogAdapter(FormatStrategy formatStrategy) {
        this.formatStrategy = formatStrategy;
    }

    public static LogAdapter getInstance(FormatStrategy formatStrategy) {
        return new AndroidLogAdapter(formatStrategy);
    }

    @Override
    public boolean isLoggable(int priority, String tag) {
        return true;
    }

    @Override
    public void log(int priority, String tag, String message) {
        formatStrategy.log(priority, tag, message);
    }
}
