/*
 * Keeps one shared instance that holds a single listener for last-message JSON callbacks; callers
 * get it through getInstance, and each setChatListener call replaces the previous listener.
 */
package cn.xiaoneng.waiterapi;

import org.json.JSONObject;

public class NChat4Waiter {

    public interface NOnchatListener {
        public void onLastMsg(JSONObject json);
    }

    /**
     * The JVM creates the instance on first use of this holder class, during getInstance.
     */
    private static class NchatFactory {
        private static NChat4Waiter ins = new NChat4Waiter();
    }

    private NChat4Waiter() {

    }

    public static NChat4Waiter getInstance() {
        return NchatFactory.ins;
    }

    public NOnchatListener chatListener = null;

    public void setChatListener(NOnchatListener chatListener) {
        this.chatListener = chatListener;
    }
}
