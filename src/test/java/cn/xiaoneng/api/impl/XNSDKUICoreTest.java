/*
 * Integration tests that drive the SDK singleton against the local chat server under Robolectric.
 * Each test inits the SDK, usually logs in a fresh visitor, acts through the public API, and then
 * checks the server's state over HTTP, events a Peer receives, local database rows, or listener
 * calls. The SDK instance and the server outlive each test, so tearDown removes listeners, turns
 * debug off, destroys the SDK and logs out every Peer. Waits go through waitFor, which idles the
 * main looper, so callbacks posted there run on the test thread.
 */
package cn.xiaoneng.api.impl;

import static cn.xiaoneng.TestSupport.http;
import static cn.xiaoneng.TestSupport.serverUrl;
import static cn.xiaoneng.TestSupport.user;
import static cn.xiaoneng.TestSupport.recorder;
import static cn.xiaoneng.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import cn.xiaoneng.TestSupport;
import cn.xiaoneng.TestSupport.Peer;
import cn.xiaoneng.chatuicore.NSDKMsgUtils;
import cn.xiaoneng.dbcenter.NDbManger;
import cn.xiaoneng.network.utils.NLogger.NLogger;
import cn.xiaoneng.push.PushType;
import cn.xiaoneng.trailcollector.TrailCollector;
import cn.xiaoneng.utils.base.GlobalUtil;
import cn.xiaoneng.utils.base.GlobalUtilFactory;
import cn.xiaoneng.utils.entity.NMsg;

/**
 * The public API (Ntalker.getInstance(), i.e. XNSDKUICore) against the chat server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class XNSDKUICoreTest {

    private static final String SITE = "kf_demo";
    /**
     * This is the same singleton in every test, which is why tearDown resets its listeners and
     * debug state.
     */
    private final XNSDKUICore sdk = XNSDKUICore.getInstance();
    private Activity activity;
    private String url;

    @Before
    public void setUp() throws Exception {
        // Resolved per test, but the server itself is started only once.
        url = serverUrl();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() throws Exception {
        sdk.removeReceiveNmsgListener();
        sdk.removeSendNmsgResultListener();
        sdk.setOnUnreadMsgListener(null);
        sdk.enableDebug(false);
        sdk.destroySDK();
        // Logging peers out keeps an agent from an earlier test from being offered the next test's
        // conversation.
        TestSupport.logoutPeers();
    }

    /** Inits with the stand-in, logs in as a new visitor and returns his uid. */
    private String loginVisitor() throws Exception {
        sdk.initSDK(activity, SITE, url);
        String uid = TestSupport.uniqueId("v");
        AtomicReference<String> result = new AtomicReference<>();
        // login returns 0 at once; success is reported later through the callback.
        assertEquals(0, sdk.login(uid, "Vic", recorder(result)));
        waitFor("login", () -> result.get() != null);
        assertEquals("ok", result.get());
        return uid;
    }

    @Test
    public void initSdkInItsFourForms() throws Exception {
        sdk.initSDK(activity, SITE, url);
        GlobalUtil globalUtil = GlobalUtilFactory.getGlobalUtil();
        assertEquals(SITE, GlobalUtilFactory.siteId);
        assertEquals(2, globalUtil.clientType);
        assertEquals(url, globalUtil.serverHeader);
        assertTrue(new File(globalUtil.audiodir).isDirectory() && new File(globalUtil.picdir).isDirectory());
        assertNotNull(NDbManger.getInstance().getNDBHelper());

        // an address given once is what a later init without one uses
        globalUtil.serverHeader = null;
        // The two-argument form succeeds with both the activity and the application context, and
        // falls back to the address remembered from the first init.
        assertEquals(0, sdk.initSDK(activity, SITE));
        assertEquals(0, sdk.initSDK(activity.getApplicationContext(), SITE));
        assertEquals(url, NSDKMsgUtils.getInstance().getFlashServer(activity));
        assertEquals(url, GlobalUtilFactory.getGlobalUtil().serverHeader);

        AtomicReference<String> known = new AtomicReference<>(), unknown = new AtomicReference<>(),
                unreachable = new AtomicReference<>();
        // Each init waits for its callback before the next one starts, so the three results cannot
        // interleave. A known site reports ok, an unknown site passes on the server's 404, and
        // port 9 with nothing answering reports ERROR_NETWORK.
        sdk.initSDK(activity, SITE, recorder(known));
        waitFor("init callback", () -> known.get() != null);
        sdk.initSDK(activity, "no_such_site", url, recorder(unknown));
        waitFor("init callback", () -> unknown.get() != null);
        sdk.initSDK(activity, SITE, "http://127.0.0.1:9", recorder(unreachable));
        waitFor("init callback", () -> unreachable.get() != null);
        assertEquals("ok", known.get());
        assertEquals("404", unknown.get());
        assertEquals(String.valueOf(NSDKMsgUtils.ERROR_NETWORK), unreachable.get());

        assertEquals(0, sdk.destroySDK());
        // After destroySDK the database helper is gone.
        assertNull(NDbManger.getInstance().getNDBHelper());
    }

    @Test
    public void loginRegistersTheUserAndLogoutEndsIt() throws Exception {
        String uid = loginVisitor();
        JSONObject u = user(SITE, uid);
        assertEquals("Vic", u.getString("name"));
        assertTrue(u.getBoolean("online"));

        // An empty uid is rejected synchronously with 11001, so no callback is needed.
        assertEquals(11001, sdk.login("", "nobody", null));

        assertEquals(0, sdk.logout());
        // logout returns immediately; the server marks the user offline only later, hence the
        // wait.
        waitFor("logout at the server", () -> !user(SITE, uid).getBoolean("online"));
    }

    @Test
    public void sendNMsgReachesTheAgentAndReportsTheResult() throws Exception {
        Peer agent = new Peer(SITE, "Alice", 1);
        String uid = loginVisitor();
        List<String> results = Collections.synchronizedList(new ArrayList<>());
        sdk.setOnSendNmsgResultListener((ok, info) -> results.add(ok + ":" + info));

        // Only the four non-empty lines are expected, both at the agent and among the send
        // results, so the empty text produces neither a message nor a result.
        sdk.sendNMsg("");
        for (int i = 1; i <= 4; i++) {
            sdk.sendNMsg("line " + i);
        }
        for (int i = 1; i <= 4; i++) {
            // Each awaitEvent continues from the peer's cursor, which proves the four lines arrive
            // in the order they were sent.
            assertEquals("line " + i, agent.awaitEvent("msg").getString("content"));
        }
        waitFor("send results", () -> results.size() == 4);
        assertEquals("true:line 1", results.get(0));
        // sent in the same (fake clock) millisecond: stored in the order sent
        List<String> stored = new ArrayList<>();
        // Reads up to 10 stored messages for this site and visitor.
        for (NMsg m : NDbManger.getInstance().getNDBHelper().queryMsgs(SITE, uid, 10)) {
            stored.add(m.msgContent);
        }
        assertEquals(List.of("line 1", "line 2", "line 3", "line 4"), stored);

        // Pointing the server address at a port with nothing answering makes the next send report
        // a result starting with false.
        GlobalUtilFactory.getGlobalUtil().serverHeader = "http://127.0.0.1:9";
        sdk.sendNMsg("lost");
        waitFor("send result", () -> results.size() == 5);
        assertTrue(results.get(4).startsWith("false:"));
    }

    @Test
    public void receiveListenerGetsAgentMessagesUntilRemoved() throws Exception {
        Peer agent = new Peer(SITE, "Alice", 1);
        loginVisitor();
        List<NMsg> received = Collections.synchronizedList(new ArrayList<>());
        sdk.setOnReceiveNMsgListener(received::add);
        sdk.sendNMsg("hello");
        // The visitor speaks first, and the test waits until the agent has the message so a
        // conversation exists before the agent replies.
        agent.awaitEvent("msg");

        agent.send("hi, how can I help?");
        waitFor("message", () -> received.size() == 1);
        assertTrue(received.get(0).msgContent.contains("hi, how can I help?"));
        // Messages from the agent arrive with superMsgType 2.
        assertEquals(2, received.get(0).superMsgType);

        sdk.removeReceiveNmsgListener();
        agent.send("anything else?");
        // The negative check has nothing to wait for, so it allows a fixed delay and then checks
        // the count has not moved.
        Thread.sleep(800);
        assertEquals(1, received.size());
    }

    @Test
    public void unreadListenerCountsAgentMessagesWhileTheWindowIsClosed() throws Exception {
        Peer agent = new Peer(SITE, "Alice", 1);
        loginVisitor();
        List<String> unread = Collections.synchronizedList(new ArrayList<>());
        sdk.setOnUnreadMsgListener((uid, name, text, time, count) -> unread.add(uid + "|" + name + "|" + text + "|" + (time > 0) + "|" + count));
        sdk.sendNMsg("hello");
        agent.awaitEvent("msg");

        agent.send("first");
        agent.send("second");
        waitFor("two unread messages", () -> unread.size() == 2);
        // With no chat window open, the count grows with each agent message: 1, then 2.
        assertEquals(agent.uid + "|Alice|first|true|1", unread.get(0));
        assertEquals(agent.uid + "|Alice|second|true|2", unread.get(1));
    }

    @Test
    public void templateIdsOfTheSiteReachTheCallback() throws Exception {
        sdk.initSDK(activity, SITE, url);
        AtomicReference<Map<String, String>> ids = new AtomicReference<>();
        sdk.getTemplateIdInfo(ids::set);
        waitFor("template ids", () -> ids.get() != null);
        // The site data maps tpl_presale to the name 售前咨询.
        assertEquals("售前咨询", ids.get().get("tpl_presale"));
    }

    @Test
    public void trailsReachTheServerWithTheSignId() throws Exception {
        String uid = loginVisitor();
        // The sign id is set before the trails start, so each trail carries it to the server.
        sdk.setTrailSignId("sign-42");
        assertEquals(0, sdk.startTrail(new TrailCollector("商品页", "http://shop.example.com/g1001"),
                new TrailCollector("购物车", "http://shop.example.com/cart")));
        // Polls the server's trail list for this visitor until both trails are there.
        waitFor("trails", () -> http("GET", "/trails?siteid=" + SITE + "&uid=" + uid, null).getJSONArray("trails").length() == 2);
        JSONObject first = http("GET", "/trails?siteid=" + SITE + "&uid=" + uid, null).getJSONArray("trails").getJSONObject(0);
        assertEquals("商品页", first.getString("title"));
        assertEquals("sign-42", first.getString("signid"));
    }

    @Test
    public void debugModeLogsToLogcatAndToACsvFile() throws Exception {
        sdk.initSDK(activity, SITE, url);
        File csv = new File(GlobalUtilFactory.getGlobalUtil().logdir, "chatsdk_log.csv");
        sdk.enableDebug(true);
        // The log is cleared after debug is switched on, so only the test line is checked.
        ShadowLog.clear();
        NLogger.t("测试").i("visible %s", "line");
        assertTrue(ShadowLog.getLogs().stream().anyMatch(l -> l.tag.endsWith("NtalkerLog-测试") && l.msg.contains("visible line")));
        // The same line is already in chatsdk_log.csv under logdir when it is read back right
        // away.
        assertTrue(new String(Files.readAllBytes(csv.toPath()), "UTF-8").contains("visible line"));

        sdk.enableDebug(false);
        ShadowLog.clear();
        NLogger.t("测试").i("hidden line");
        assertTrue(ShadowLog.getLogs().stream().noneMatch(l -> l.msg.contains("hidden line")));
        // The file from the debug-on phase is still there, but the line logged with debug off
        // reaches neither logcat nor the file.
        assertFalse(new String(Files.readAllBytes(csv.toPath()), "UTF-8").contains("hidden line"));
    }

    @Test
    public void pushStateReachesTheServerAndPushedMessagesCountAsUnread() throws Exception {
        String uid = loginVisitor();
        // one state at a time, each a change at the server (a new user starts with push off)
        sdk.setPushEnable(true);
        waitFor("push on", () -> user(SITE, uid).getBoolean("push"));
        sdk.setPushEnable(false);
        waitFor("push off", () -> !user(SITE, uid).getBoolean("push"));
        // initNtPush records the push type at the server as the string "VENDOR".
        sdk.initNtPush(activity, PushType.VENDOR);
        waitFor("push type", () -> "VENDOR".equals(user(SITE, uid).getString("pushType")));

        List<String> unread = Collections.synchronizedList(new ArrayList<>());
        sdk.setOnUnreadMsgListener((from, name, text, time, count) -> unread.add(name + ":" + text + ":" + count));
        Bundle push = new Bundle();
        push.putString("msgid", "push-1");
        push.putString("from", "agent_x");
        push.putString("fromname", "Alice");
        push.putString("content", "your parcel left");
        push.putInt("msgType", 11);
        push.putLong("time", System.currentTimeMillis());
        sdk.onReceivePushMessage(push);
        // The same bundle is delivered twice with one msgid; a single unread call with count 1 is
        // expected. The sleep gives a second call time to show up before the list is compared.
        sdk.onReceivePushMessage(push);
        waitFor("pushed message", () -> unread.size() == 1);
        Thread.sleep(300);
        assertEquals(Collections.singletonList("Alice:your parcel left:1"), unread);
    }

    @Test
    public void permissionsAreRequestedAsWrittenAndStartChatChecksStorage() throws Exception {
        sdk.initSDK(activity, SITE, url);
        // With no activity, setPermissions returns 0. When it issues a request it returns 1, using
        // the given code 7. Once the permission is granted it returns 2.
        assertEquals(0, sdk.setPermissions(null, 7, Manifest.permission.CAMERA));
        assertEquals(1, sdk.setPermissions(activity, 7, Manifest.permission.CAMERA, " "));
        assertEquals(7, shadowOf(activity).getLastRequestedPermission().requestCode);
        shadowOf((Application) activity.getApplicationContext()).grantPermissions(Manifest.permission.CAMERA);
        assertEquals(2, sdk.setPermissions(activity, 7, Manifest.permission.CAMERA));

        shadowOf(activity).clearNextStartedActivities();
        sdk.startChat(activity);
        Intent asked = shadowOf(activity).getNextStartedActivity();
        // Without storage permission, startChat does not launch the chat window intent; it may
        // start nothing or some other intent.
        assertTrue(asked == null || !"com.xiaoneng.xnchatui.chatwindow".equals(asked.getAction()));
        shadowOf((Application) activity.getApplicationContext()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        sdk.startChat(activity);
        // Once write access is granted, startChat sends the chat window's action.
        assertEquals("com.xiaoneng.xnchatui.chatwindow", shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void changeSiteIdStartsTheNextChatOnTheNewSiteWithNoOldState() throws Exception {
        Peer agent = new Peer(SITE, "Alice", 1);
        String uid = loginVisitor();
        sdk.sendNMsg("hello");
        agent.awaitEvent("msg");
        assertNotNull(NSDKMsgUtils.getInstance().getCurrentConversationInfo());

        // The new site id is set on the factory before changeSiteId. That call then drops the
        // current conversation and the unread count, and logs the same uid in on the new site
        // asynchronously.
        GlobalUtilFactory.siteId = "kf_other";
        sdk.changeSiteId();
        assertNull(NSDKMsgUtils.getInstance().getCurrentConversationInfo());
        assertEquals(0, NSDKMsgUtils.getInstance().getConversationManager().unReadMsgNum);
        waitFor("login on the new site", () -> user("kf_other", uid) != null);

        // Bob is the only agent logged in on kf_other in this test, so the new message and the
        // latest conversation there are his.
        Peer other = new Peer("kf_other", "Bob", 1);
        sdk.sendNMsg("hello again");
        assertEquals("hello again", other.awaitEvent("msg").getString("content"));
        JSONArray conversations = TestSupport.state("kf_other").getJSONArray("conversations");
        assertEquals(other.uid, conversations.getJSONObject(conversations.length() - 1).getString("agentid"));
    }
}
