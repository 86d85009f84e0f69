/*
 * Each call returns a new LogAdapter around the given strategy; output goes wherever that strategy
 * writes.
 */
package cn.xiaoneng.network.utils.NLogger;

/**
 * 写入本地文件的 adapter (配合 CsvFormatStrategy)
 */
public class DiskLogAdapter {

    public static LogAdapter getInstance(FormatStrategy formatStrategy) {
        return new LogAdapter(formatStrategy);
    }
}
