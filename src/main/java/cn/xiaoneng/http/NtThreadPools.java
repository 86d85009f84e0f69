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

    public static NtThreadPools getInstance() {
        return instance;
    }

    public synchronized ExecutorService getThread() {
        if (pool == null || pool.isShutdown()) {
            pool = Executors.newCachedThreadPool(new ThreadFactory() {
                @Override
                public Thread newThread(Runnable r) {
                    Thread t = new Thread(r, "ntalker-pool");
                    t.setDaemon(true);
                    return t;
                }
            });
        }
        return pool;
    }

    /**
     * 停止所有后台任务
     */
    public synchronized void shutdown() {
        if (pool != null) {
            pool.shutdownNow();
            pool = null;
        }
    }
}
