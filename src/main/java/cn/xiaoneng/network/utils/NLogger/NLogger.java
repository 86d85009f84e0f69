/*
 * Static logging front. Entries go to every registered LogAdapter in registration order, and go
 * nowhere when none is registered. Printer checks hasAdapters first, so it skips formatting in
 * that case.
 */
package cn.xiaoneng.network.utils.NLogger;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 日志门面, 没有 LogAdapter 时什么都不输出
 */
public class NLogger {

    /**
     * A copy-on-write list lets adapters be added or cleared while another thread is iterating in
     * log, at the cost of a copy on every change.
     */
    private static final List<LogAdapter> adapters = new CopyOnWriteArrayList<>();

    public static void addLogAdapter(LogAdapter adapter) {
        adapters.add(adapter);
    }

    public static void clearLogAdapters() {
        adapters.clear();
    }

    public static Printer t(String tag) {
        return new Printer(tag);
    }

    static boolean hasAdapters() {
        return !adapters.isEmpty();
    }

    /**
     * 交给每个 adapter
     */
    public static void log(int priority, String tag, String message) {
        // A null message becomes the text "null", so strategies never receive null.
        String text = String.valueOf(message);
        for (LogAdapter adapter : adapters) {
            adapter.log(priority, tag, text);
        }
    }
}
