package cn.xiaoneng.network.utils.NLogger;

/**
 * 输出到 logcat 的 adapter (配合 PrettyFormatStrategy)
 */
public class AndroidLogAdapter {

    public static LogAdapter getInstance(FormatStrategy formatStrategy) {
        return new LogAdapter(formatStrategy);
    }
}
