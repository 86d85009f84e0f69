package cn.xiaoneng.http;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * SDK的后台线程池, 网络请求与SDK回调都在这里执行
 */
public class NtThreadPools {

    private static final NtThreadPools instance = new NtThreadPools();
    private ExecutorService pool;
    private ExecutorService serial;

    public static NtThreadPools getInstance() {
        return instance;
    }

    public synchronized ExecutorService getThread() {
        if (pool == null) {
            pool = Executors.newCachedThreadPool(factory);
        }
        return pool;
    }

    /**
     * 单个线程, 任务按提交的先后执行
     */
    public synchronized ExecutorService getSerialThread() {
        if (serial == null) {
            serial = Executors.newSingleThreadExecutor(factory);
        }
        return serial;
    }

    private final ThreadFactory factory = new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "ntalker-pool");
            t.setDaemon(true);
            return t;
        }
    };

    /**
     * 停止所有后台任务
     */
    public synchronized void shutdown() {
        if (pool != null) {
            pool.shutdownNow();
            pool = null;
        }
        if (serial != null) {
            serial.shutdownNow();
            serial = null;
        }
    }
}
