/*
 * Formats one log entry as a boxed block and sends it line by line to a LogStrategy, which prints
 * to logcat by default. log builds the full tag, then writes, in order: the top border, an
 * optional thread line, up to methodCount caller frames (found by skipping logging frames), the
 * message lines, and the bottom border. log is not synchronized and makes one LogStrategy call per
 * line, so blocks from concurrent calls may interleave.
 */
package cn.xiaoneng.network.utils.NLogger;

import android.util.Log;

/**
 * 把一条日志排成带边框的块, 逐行交给 LogStrategy:
 * 上边框, 线程(可选), 调用方法栈, 分隔线, 消息各行, 下边框
 */
public class PrettyFormatStrategy implements FormatStrategy {

    private static final String TOP_BORDER = "┌────────────────────────────────────────────────────────";
    private static final String MIDDLE_BORDER = "├┄┄┄┄┄┄┄┄┄┄┄┄┄┄┄┄┄┄┄┄┄┄┄┄┄┄┄┄┄┄┄┄┄┄┄┄┄┄┄┄┄┄┄┄┄┄┄┄┄┄┄┄┄┄┄┄";
    private static final String BOTTOM_BORDER = "└────────────────────────────────────────────────────────";
    private static final String LEFT_BORDER = "│ ";
    /** NtLog 也是日志自身的一层 */
    private static final String NTLOG_CLASS = "cn.xiaoneng.utils.NtLog";

    private final boolean showThreadInfo;
    private final int methodCount;
    private final LogStrategy logStrategy;
    private final String tag;

    private PrettyFormatStrategy(Builder builder) {
        showThreadInfo = builder.showThreadInfo;
        methodCount = builder.methodCount;
        logStrategy = builder.logStrategy;
        tag = builder.tag;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    @Override
    public void log(int priority, String onceOnlyTag, String message) {
        // The per-call tag is appended after a dash unless it is null, empty or equal to the base
        // tag.
        String fullTag = onceOnlyTag == null || onceOnlyTag.length() == 0 || onceOnlyTag.equals(tag)
                ? tag : tag + "-" + onceOnlyTag;

        logStrategy.log(priority, fullTag, TOP_BORDER);
        if (showThreadInfo) {
            logStrategy.log(priority, fullTag, LEFT_BORDER + "Thread: " + Thread.currentThread().getName());
            logStrategy.log(priority, fullTag, MIDDLE_BORDER);
        }
        if (methodCount > 0) {
            // The stack is captured here, so the first frames belong to logging itself. The loop
            // skips every frame in this package and in NtLog to reach the first outside caller.
            StackTraceElement[] trace = new Throwable().getStackTrace();
            int offset = 0;
            while (offset < trace.length && isLoggerFrame(trace[offset])) {
                offset++;
            }
            // For example, with 12 frames, offset 4 and methodCount 2, end is 6, so frames 5 then
            // 4 are printed. When fewer frames remain than methodCount, it prints only those that
            // remain.
            int end = Math.min(trace.length, offset + methodCount);
            StringBuilder indent = new StringBuilder();
            // Frames print from the outermost inward, each indented three more spaces, so the
            // direct caller comes last with the deepest indent.
            for (int i = end - 1; i >= offset; i--) {
                StackTraceElement e = trace[i];
                logStrategy.log(priority, fullTag, LEFT_BORDER + indent + simpleClassName(e.getClassName()) + "."
                        + e.getMethodName() + "  (" + e.getFileName() + ":" + e.getLineNumber() + ")");
                indent.append("   ");
            }
            // The separator is written only if at least one frame was printed.
            if (end > offset) {
                logStrategy.log(priority, fullTag, MIDDLE_BORDER);
            }
        }
        // split drops trailing empty strings, so "a\n\n" prints the single line "a". An empty
        // message still prints one empty line, because "".split gives one empty string.
        for (String line : message.split("\n")) {
            logStrategy.log(priority, fullTag, LEFT_BORDER + line);
        }
        logStrategy.log(priority, fullTag, BOTTOM_BORDER);
    }

    private static boolean isLoggerFrame(StackTraceElement e) {
        String name = e.getClassName();
        // Matching uses the package name with a trailing dot, so classes in subpackages are
        // skipped too.
        return name.startsWith(PrettyFormatStrategy.class.getPackage().getName() + ".") || name.equals(NTLOG_CLASS);
    }

    private static String simpleClassName(String name) {
        // lastIndexOf returns -1 when there is no dot, which keeps the whole name.
        return name.substring(name.lastIndexOf('.') + 1);
    }

    public static class Builder {
        private boolean showThreadInfo = true;
        /**
         * Two caller frames by default; a count of 0 or less turns the stack section off.
         */
        private int methodCount = 2;
        private LogStrategy logStrategy;
        private String tag = "NLogger";

        private Builder() {
        }

        public Builder showThreadInfo(boolean show) {
            showThreadInfo = show;
            return this;
        }

        public Builder methodCount(int count) {
            methodCount = count;
            return this;
        }

        public Builder logStrategy(LogStrategy strategy) {
            logStrategy = strategy;
            return this;
        }

        public Builder tag(String tag) {
            this.tag = tag;
            return this;
        }

        public PrettyFormatStrategy build() {
            // The default is only set when no strategy was given, so one passed through
            // logStrategy is kept.
            if (logStrategy == null) {
                // 默认直接写 logcat
                logStrategy = new LogStrategy() {
                    @Override
                    public void log(int priority, String tag, String message) {
                        Log.println(priority, tag, message);
                    }
                };
            }
            return new PrettyFormatStrategy(this);
        }
    }
}
