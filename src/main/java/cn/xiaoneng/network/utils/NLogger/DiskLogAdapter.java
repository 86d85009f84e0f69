package cn.xiaoneng.network.utils.NLogger;

/**
 * 写入本地文件的 adapter (配合 CsvFormatStrategy)
 */
public class DiskLogAdapter implements LogAdapter {

    private final FormatStrategy formatStrategy;

    private DiskLogAdapter(FormatStrategy formatStrategy) {
        this.formatStrategy = formatStrategy;
    }

    public static LogAdapter getInstance(FormatStrategy formatStrategy) {
        return new DiskLogAdapter(formatStrategy);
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
