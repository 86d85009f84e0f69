/*
 * Formats each log entry as one CSV line and appends it to a file in the global util's log
 * directory. The per-call tag is joined to the builder's tag. Commas and line breaks in the
 * message are replaced, so each entry stays one row with five columns. The file is opened and
 * closed for every line. log is synchronized, so lines from different threads are written whole
 * and one at a time by each instance.
 */
package cn.xiaoneng.network.utils.NLogger;

import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import cn.xiaoneng.utils.base.GlobalUtil;
import cn.xiaoneng.utils.base.GlobalUtilFactory;

/**
 * 每条日志一行 CSV (毫秒, 时间, 级别, tag, 消息), 追加到 logdir/chatsdk_log.csv
 */
public class CsvFormatStrategy implements FormatStrategy {

    private static final String FILE_NAME = "chatsdk_log.csv";
    private static final String SEPARATOR = ",";

    private final String tag;
    /**
     * SimpleDateFormat is not thread-safe; it is only used inside the synchronized log method.
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss.SSS", Locale.US);

    private CsvFormatStrategy(Builder builder) {
        tag = builder.tag;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    @Override
    public synchronized void log(int priority, String onceOnlyTag, String message) {
        GlobalUtil globalUtil = GlobalUtilFactory.getGlobalUtil();
        if (globalUtil == null) {
            // Without the global util there is no log directory, so the entry is dropped silently.
            return;
        }
        // For example, builder tag "NLogger" with call tag "Http" gives "NLogger-Http", while a
        // null, empty or "NLogger" call tag gives "NLogger".
        String fullTag = onceOnlyTag == null || onceOnlyTag.length() == 0 || onceOnlyTag.equals(tag)
                ? tag : tag + "-" + onceOnlyTag;
        long now = System.currentTimeMillis();
        // 消息中的逗号和换行会破坏 CSV 的列与行
        String text = message.replace(SEPARATOR, " <c> ").replace("\r", "").replace("\n", " <br> ");
        // Columns are milliseconds, formatted time, level letter, full tag and text. For example,
        // message "a,b\nc" is written as "a <c> b <br> c".
        String line = now + SEPARATOR + dateFormat.format(new Date(now)) + SEPARATOR + level(priority)
                + SEPARATOR + fullTag + SEPARATOR + text + "\n";
        Writer writer = null;
        try {
            // Opened in append mode on every call, creating the file if it is missing. A missing
            // log directory gives an IOException, which is printed, and the line is lost.
            writer = new OutputStreamWriter(new FileOutputStream(new File(globalUtil.logdir, FILE_NAME), true), "UTF-8");
            writer.write(line);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    /** 级别字母: 2 V, 3 D, 4 I, 5 W, 6 E, 7 A */
    private static String level(int priority) {
        // Log.VERBOSE is 2, so priority 4 maps to index 2, which is 'I'.
        return priority >= Log.VERBOSE && priority <= Log.ASSERT ? String.valueOf("VDIWEA".charAt(priority - Log.VERBOSE)) : "?";
    }

    public static class Builder {
        /**
         * Used when the builder's tag method is not called.
         */
        private String tag = "NLogger";

        private Builder() {
        }

        public Builder tag(String tag) {
            this.tag = tag;
            return this;
        }

        public CsvFormatStrategy build() {
            return new CsvFormatStrategy(this);
        }
    }
}
