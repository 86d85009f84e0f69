/*
 * Static helpers shared by the SDK tests: they locate or start the chat server, build unique ids,
 * turn SDK callbacks into strings, pump the Robolectric main looper while polling a condition,
 * switch the emulated network, and exchange JSON with the server over HTTP. Peer objects log in as
 * agents or visitors, and each one joins a static list so logoutPeers can log them all out after a
 * test. They read the server's event feed with a sequence cursor. The waits poll against a
 * five-second wall-clock deadline.
 */
package cn.xiaoneng;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowNetworkInfo;

import cn.xiaoneng.manager.inf.outer.NtalkerCoreCallback;
import chatserver.ChatServer;

/**
 * The chat server stand-in, started once in-process, and the other party of a chat speaking its HTTP protocol.
 */
public final class TestSupport {

    /**
     * Created on the first serverUrl call and reused by every later test in the same JVM.
     */
    private static ChatServer server;
    /**
     * Shared by all tests; filled by the Peer constructor and emptied by logoutPeers.
     */
    private static final List<Peer> peers = new ArrayList<>();
    private static int counter;

    /** The server given by -Dchat.server, else the stand-in started in-process. */
    public static synchronized String serverUrl() throws Exception {
        // With the property set, the address is returned as given and no local server is started.
        if (System.getProperty("chat.server") != null) {
            return System.getProperty("chat.server");
        }
        if (server == null) {
            server = ChatServer.start(0, "stubs/chatserver/sitedata.json");
        }
        return server.baseUrl();
    }

    public static synchronized String uniqueId(String prefix) {
        // The nanoTime remainder varies between runs, and the counter, guarded by the class lock,
        // keeps ids distinct within a run; for example, prefix "v", a remainder of 12345 and a
        // third call give "v12345_3".
        return prefix + System.nanoTime() % 100000 + "_" + (++counter);
    }

    /** Result of an NtalkerCoreCallback: "ok" or the error code. */
    public static NtalkerCoreCallback recorder(AtomicReference<String> result) {
        // The result stays null until the SDK reports, which is what callers wait on.
        return new NtalkerCoreCallback() {
            @Override
            public void successed() {
                result.set("ok");
            }

            @Override
            public void failed(int errorcode) {
                result.set(String.valueOf(errorcode));
            }
        };
    }

    /** Idles the main looper until the condition holds, failing after 5 s. */
    public static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < end) {
            // The main looper is idled before each check, so callbacks the SDK posted to it run on
            // the test thread first; the sleep gives background threads time to progress.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("timed out waiting for " + what);
    }

    /** Connects the device to a Wi-Fi network or takes every network away, and tells the app as the system does. */
    public static void setOnline(boolean online) {
        Context app = RuntimeEnvironment.getApplication();
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI,
                0, true, NetworkInfo.State.CONNECTED);
        // The type name is set by reflection so code that reads the network's type name sees
        // "WIFI".
        ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
        // A null active network is how the offline state is modelled.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(online ? wifi : null);
        // The broadcast lets connectivity receivers react as they would to a real change.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    public static JSONObject http(String method, String path, JSONObject body) throws Exception {
        // The path is appended to the base URL, so it must start with a slash.
        HttpURLConnection c = (HttpURLConnection) new URL(serverUrl() + path).openConnection();
        c.setRequestMethod(method);
        if (body != null) {
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.toString().getBytes("UTF-8"));
            }
        }
        // Error statuses read the error stream, so the server's JSON error body is still parsed
        // and returned instead of throwing; any non-JSON body fails with a JSONException.
        InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        in.transferTo(bytes);
        return new JSONObject(bytes.toString("UTF-8"));
    }

    /** Server state of a site: users, queue, conversations. */
    public static JSONObject state(String site) throws Exception {
        return http("GET", "/state?siteid=" + site, null);
    }

    public static JSONObject user(String site, String uid) throws Exception {
        // This is a linear search of the site's user list; null means the uid is unknown to the
        // server.
        JSONArray users = state(site).getJSONArray("users");
        for (int i = 0; i < users.length(); i++) {
            if (users.getJSONObject(i).getString("uid").equals(uid)) {
                return users.getJSONObject(i);
            }
        }
        return null;
    }

    /** Logs out every peer the tests made, so no agent stays free for the next test. */
    public static void logoutPeers() throws Exception {
        for (Peer p : peers) {
            // Each peer logs out with its own site and uid.
            http("POST", "/logout", p.body());
        }
        peers.clear();
    }

    /** An agent (clientType 1) or a visitor (2) using the HTTP protocol directly, as a person with curl would. */
    public static final class Peer {
        public final String site;
        public final String uid;
        private long seq;

        public Peer(String site, String name, int clientType) throws Exception {
            this.site = site;
            // clientType 1 gets an "agent" id; any other value gets a "visitor" id.
            this.uid = uniqueId(clientType == 1 ? "agent" : "visitor");
            http("POST", "/login", body().put("name", name).put("clientType", clientType));
            // The peer is registered only if the login call returned without throwing.
            peers.add(this);
        }

        JSONObject body() throws Exception {
            // A new object is built for each call, so a request can add fields without touching
            // any other request.
            return new JSONObject().put("siteid", site).put("uid", uid);
        }

        public JSONObject request() throws Exception {
            return http("POST", "/request", body());
        }

        public JSONObject send(String text) throws Exception {
            // Each message gets a fresh msgid and msgType 11.
            return http("POST", "/send", body().put("msgid", uniqueId("pm")).put("msgType", 11).put("content", text));
        }

        public JSONObject post(String path, JSONObject extra) throws Exception {
            JSONObject b = body();
            for (java.util.Iterator<String> it = extra.keys(); it.hasNext(); ) {
                String k = it.next();
                // An extra key with the same name as a base field replaces it, because put
                // overwrites.
                b.put(k, extra.get(k));
            }
            return http("POST", path, b);
        }

        /** Waits for the next event of the type and returns it; events of other types are skipped. */
        public JSONObject awaitEvent(String type) throws Exception {
            long end = System.currentTimeMillis() + 5000;
            while (System.currentTimeMillis() < end) {
                JSONObject answer = http("GET", "/poll?siteid=" + site + "&uid=" + uid + "&since=" + seq, null);
                JSONArray events = answer.getJSONArray("events");
                for (int i = 0; i < events.length(); i++) {
                    // The cursor moves past every event read, skipped ones included, and is sent
                    // as since on the next poll. For example, events 5 "typing" and 6 "msg" make
                    // awaitEvent("msg") return event 6 with seq at 6.
                    seq = events.getJSONObject(i).getLong("seq");
                    if (events.getJSONObject(i).getString("type").equals(type)) {
                        return events.getJSONObject(i);
                    }
                }
                // The looper is idled between polls so the app side keeps reacting while the peer
                // waits.
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(50);
            }
            fail("no " + type + " event for " + uid);
            // This line is never reached, because fail throws; it is here only to satisfy the
            // compiler.
            return null;
        }
    }
}
