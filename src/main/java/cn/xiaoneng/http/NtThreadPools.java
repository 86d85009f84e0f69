/*
 * Holds three lazily created executors behind one singleton. Each uses a factory that makes daemon
 * threads named "chatsdk-pool", so these threads never keep the process alive. The getters are
 * synchronized, so concurrent first calls share one executor. shutdown stops all three with
 * shutdownNow and drops them, so the next getter call builds a fresh executor instead of returning
 * a stopped one.
 */
package cn.xiaoneng.http;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * SDK的后台线程: 一个回调线程 (聊窗的后台工作与SDK回调, 逐个执行), 网络请求的线程池, 以及逐条发消息的线程
 */
public class NtThreadPools {

    private static final NtThreadPools instance = new NtThreadPools();
    private ExecutorService callback;
    private ExecutorService pool;
    private ExecutorService serial;

    public static NtThreadPools getInstance() {
        return instance;
    }

    /**
     * 回调线程: 任务一个接一个执行, 检查与设置同一状态的回调不会同时运行
     */
    public synchronized ExecutorService getThread() {
        if (callback == null) {
            // A single thread, so tasks such as loadData's settings read and onNetConnected's
            // login run one after another and never in parallel.
            callback = Executors.newSingleThreadExecutor(factory);
        }
        return callback;
    }

    /**
     * 网络请求与轮询
     */
    public synchronized ExecutorService getNetThread() {
        if (pool == null) {
            // A cached pool adds a thread for each concurrent task and reuses idle ones, with no
            // upper limit.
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

    /**
     * An instance field, set during construction before any getter can run, so its place below the
     * getters does not matter.
     */
    private final ThreadFactory factory = new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "chatsdk-pool");
            t.setDaemon(true);
            return t;
        }
    };

    /**
     * 停止所有后台任务
     */
    public synchronized void shutdown() {
        if (callback != null) {
            // shutdownNow interrupts running tasks and discards queued ones. A task that ignores
            // interruption keeps running on its thread.
            callback.shutdownNow();
            callback = null;
        }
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
