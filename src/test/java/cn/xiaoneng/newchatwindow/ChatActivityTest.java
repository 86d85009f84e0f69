/*
 * Tests ChatActivity end to end. The SDK entry points or the base class's openChat helpers open
 * the window, agent Peers act on the server over HTTP, and waitFor polls until the asynchronous
 * connection has updated the rows, title or agent line. Rows are NMsg entries: superMsgType 1
 * marks the visitor's own messages and 2 the agent's, and rows with 0 are left out when messages
 * are counted. Besides the live window, tests check what outlives it: the local message database,
 * SharedPreferences, global settings in GlobalUtilFactory, and listeners on SDK singletons, which
 * the listener test removes in finally.
 */
package cn.xiaoneng.newchatwindow;

import static cn.xiaoneng.TestSupport.setOnline;
import static cn.xiaoneng.TestSupport.state;
import static cn.xiaoneng.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import cn.xiaoneng.ChatTestBase;
import cn.xiaoneng.TestSupport;
import cn.xiaoneng.TestSupport.Peer;
import cn.xiaoneng.chatuicore.NSDKMsgUtils;
import cn.xiaoneng.conversation.msgutil.MsgUtils;
import cn.xiaoneng.dbcenter.NDbManger;
import cn.xiaoneng.manager.bean.ChatParamsBody;
import cn.xiaoneng.utils.base.GlobalUtilFactory;
import cn.xiaoneng.utils.entity.NMsg;
import cn.xiaoneng.waiterapi.NChat4Waiter;
import com.xiaoneng.xnchatui.R;

/**
 * The chat window as startChat opens it, against the chat server stand-in.
 */
public class ChatActivityTest extends ChatTestBase {

    /**
     * Collects the visitor's own rows in display order; tests read sendStatus, which is 1 once
     * sent and 2 once failed.
     */
    private static List<NMsg> own(ChatActivity chat) {
        List<NMsg> own = new ArrayList<>();
        for (NMsg m : rows(chat)) {
            if (m.superMsgType == 1) {
                own.add(m);
            }
        }
        return own;
    }

    @Test
    public void startChatInItsFourFormsOpensTheWindowWithItsParameters() throws Exception {
        ChatParamsBody body = new ChatParamsBody();
        body.goodsId = "g1001";
        body.settingId = "tpl_aftersale";
        // A ChatParamsBody's settingId is passed on as the templateId extra.
        sdk.startChat(host, body);
        // Robolectric records the intent without creating the window, so each form is checked on
        // its intent alone.
        Intent fromBody = shadowOf(host).getNextStartedActivity();
        assertEquals("tpl_aftersale", fromBody.getStringExtra("templateId"));
        sdk.startChat(host);
        // The bare form still sets goodsId, as an empty string.
        assertEquals("", shadowOf(host).getNextStartedActivity().getStringExtra("goodsId"));
        sdk.startChat(host, "g1", "t1");
        assertEquals("g1", shadowOf(host).getNextStartedActivity().getStringExtra("goodsId"));

        // A free agent is online, so the conversation is served; the Peer itself is not needed
        // later.
        new Peer(SITE, "Alice", 1);
        ChatActivity chat = openChat("g1001", "tpl_presale", "售前咨询");
        assertEquals("售前咨询", chat.getIntent().getStringExtra("templateName"));
        // Opening stores the template id in the global settings.
        assertEquals("tpl_presale", GlobalUtilFactory.getGlobalUtil().templateId);
        // The goods row is fetched for g1001, and its view shows the price.
        waitFor("goods of g1001", () -> rowWithId(chat, "goodsinfo") != null);
        assertTrue(texts(rowView(chat, rowWithId(chat, "goodsinfo"))).contains("199.00"));
    }

    @Test
    public void openingFetchesSettingsConnectsAndThenRequestsAnAgent() throws Exception {
        Peer agent = new Peer(SITE, "Alice", 1);
        ChatActivity chat = openChat(null, "tpl_presale", null);
        // The title comes from the settings fetched for the template.
        waitFor("company name", () -> ((TextView) chat.findViewById(R.id.nt_chat_title)).getText().toString().equals("演示商城-售前"));
        // The agent receives a conversation event naming this visitor, after the window has
        // connected.
        assertEquals(visitor, agent.awaitEvent("conversation").getString("visitorid"));
        waitFor("agent name", () -> kefuLine(chat).equals("Alice"));
        waitFor("logo row", () -> rowWithId(chat, "logo") != null);
        assertTrue(rowWithId(chat, "logo").msgContent.endsWith("/static/logo.png"));
        // The logo row sits at index 0, ahead of every other row.
        assertEquals(rowWithId(chat, "logo"), rows(chat).get(0));
    }

    @Test
    public void anAgentWithoutANameShowsAsAGuestWithTheStatus() throws Exception {
        Peer agent = new Peer(SITE, "", 1);
        ChatActivity chat = openChatWithAgent();
        // An agent with an empty name is shown under a guest label.
        waitFor("guest name", () -> kefuLine(chat).equals("游客"));
        agent.post("/close", new JSONObject());
        // Closing the conversation adds a status suffix to the same label.
        waitFor("closed", () -> kefuLine(chat).equals("游客(关)"));
    }

    @Test
    public void aGuestAfterLogoutChatsUnderOneId() throws Exception {
        Peer agent = new Peer(SITE, "Alice", 1);
        sdk.logout();
        // Counted before opening, so the check below proves exactly one user was added.
        int users = state(SITE).getJSONArray("users").length();
        ChatActivity chat = openChatWithAgent();
        String guest = agent.awaitEvent("conversation").getString("visitorid");
        // After logout the window chats under a generated id starting with guest_, which the
        // server lists as online.
        assertTrue(guest.startsWith("guest_"));
        assertTrue(TestSupport.user(SITE, guest).getBoolean("online"));
        assertEquals(users + 1, state(SITE).getJSONArray("users").length());
        typeAndSend(chat, "hello as a guest");
        // The message goes out under that same guest id.
        assertEquals(guest, agent.awaitEvent("msg").getString("from"));
    }

    @Test
    public void withNoFreeAgentTheVisitorQueuesUntilAnAgentTakesHim() throws Exception {
        // No agent is online, so the visitor is queued; the queue row has the id "queen".
        ChatActivity chat = openChat(null, null, null);
        waitFor("queue row", () -> rowWithId(chat, "queen") != null);
        assertTrue(texts(rowView(chat, rowWithId(chat, "queen"))).contains("客服正忙，您正在排队"));

        GridView bar = chat.findViewById(R.id.nt_chat_operator_bottom_grid);
        // Builds the first bar item from the adapter; tapping it while queued shows the queuing
        // toast.
        View item = bar.getAdapter().getView(0, null, bar);
        ((CheckBox) item.findViewById(R.id.nt_item_chat_operator_radio)).performClick();
        assertEquals(chat.getString(R.string.xn_queuing_toast), ShadowToast.getTextOfLatestToast());

        chat.onBackPressed();
        // The give-up dialog appears only after the main looper runs.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog giveUp = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(giveUp.isShowing());
        assertFalse(chat.isFinishing());
        // Confirming leaves the queue on the server and finishes the window.
        giveUp.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor("left the queue", () -> chat.isFinishing() && !state(SITE).getJSONArray("queue").toString().contains(visitor));

        ChatActivity again = openChat(null, null, null);
        waitFor("queue row", () -> rowWithId(again, "queen") != null);
        Peer agent = new Peer(SITE, "Bob", 1);
        // A new agent's request takes the queued visitor, and the window then shows the agent and
        // drops the queue row.
        assertEquals(visitor, agent.request().getString("visitorid"));
        waitFor("agent name", () -> kefuLine(again).equals("Bob"));
        waitFor("queue row gone", () -> rowWithId(again, "queen") == null);
    }

    @Test
    public void typedTextIsSentAndTheReplyShowsAndBothAreStored() throws Exception {
        Peer agent = new Peer(SITE, "Alice", 1);
        ChatActivity chat = openChatWithAgent();
        typeAndSend(chat, "where is my parcel?");
        // Sending clears the edit box.
        assertEquals("", ((TextView) chat.findViewById(R.id.nt_chat_operator_edit)).getText().toString());
        assertEquals("where is my parcel?", agent.awaitEvent("msg").getString("content"));
        // Once the server has the message, sendStatus becomes 1 and the sending indicator hides.
        waitFor("sent", () -> own(chat).size() == 1 && own(chat).get(0).sendStatus == 1);
        assertEquals(View.GONE, rowView(chat, own(chat).get(0)).findViewById(R.id.nt_row_sending).getVisibility());

        agent.send("it left today");
        waitFor("reply row", () -> rows(chat).stream().anyMatch(m -> m.superMsgType == 2));
        NMsg reply = rows(chat).stream().filter(m -> m.superMsgType == 2).findFirst().get();
        assertTrue(texts(rowView(chat, reply)).contains("Alice|it left today"));
        // Up to 10 stored messages are read for this site and visitor; both the sent text and the
        // reply are there.
        assertEquals(2, NDbManger.getInstance().getNDBHelper().queryMsgs(SITE, visitor, 10).size());
    }

    @Test
    public void reopeningShowsTheStoredMessagesWithTimeHeaders() throws Exception {
        Peer agent = new Peer(SITE, "Alice", 1);
        ChatActivity first = openChatWithAgent();
        typeAndSend(first, "one");
        agent.awaitEvent("msg");
        agent.send("two");
        waitFor("reply", () -> rows(first).stream().anyMatch(m -> m.superMsgType == 2));
        // Back leaves the conversation open, so the next window loads its stored messages.
        first.onBackPressed();
        waitFor("closed", first::isFinishing);

        ChatActivity again = openChat(null, null, null);
        waitFor("history", () -> rows(again).stream().filter(m -> m.superMsgType != 0).count() == 2);
        NMsg oldest = rows(again).stream().filter(m -> m.superMsgType != 0).findFirst().get();
        assertEquals(1, oldest.superMsgType);
        TextView time = rowView(again, rows(again).get(0)).findViewById(R.id.nt_row_time);
        assertEquals(View.VISIBLE, time.getVisibility());
        // The time header is an optional two-digit pair with a dash, then two-digit hours and
        // minutes.
        assertTrue(time.getText().toString().matches("(\\d\\d-\\d\\d )?\\d\\d:\\d\\d"));

        // history mode 1: a returning user's new conversation shows the stored messages under the logo
        again.findViewById(R.id.nt_chat_close).performClick();
        // The close button ends the conversation, and the agent receives a close event.
        waitFor("conversation closed", again::isFinishing);
        agent.awaitEvent("close");
        sdk.logout();
        AtomicReference<String> login = new AtomicReference<>();
        // The recorder stores the login result, which reads "ok" once the login succeeds.
        sdk.login(visitor, "Vic", TestSupport.recorder(login));
        waitFor("login", () -> "ok".equals(login.get()));
        // The history mode must be set before the window opens.
        sdk.settLoadHistoryMsgMode(1);
        ChatActivity returning = openChatWithAgent();
        waitFor("stored messages", () -> rows(returning).stream().filter(m -> m.superMsgType != 0).count() == 2);
        agent.send("welcome back");
        // A third message shows the new conversation's messages follow the two stored ones.
        waitFor("new message after the stored ones", () -> rows(returning).stream().filter(m -> m.superMsgType != 0).count() == 3);
    }

    @Test
    public void theAgentsTypingPreviewShowsUntilTenSecondsOrTheNextMessage() throws Exception {
        Peer agent = new Peer(SITE, "Alice", 1);
        ChatActivity chat = openChatWithAgent();
        agent.post("/predict", new JSONObject().put("text", "your parcel is"));
        // Rows with msgType 10086 hold the agent's typing preview.
        waitFor("predict row", () -> rows(chat).stream().anyMatch(m -> m.msgType == 10086));
        NMsg predict = rows(chat).stream().filter(m -> m.msgType == 10086).findFirst().get();
        assertTrue(texts(rowView(chat, predict)).contains("your parcel is"));
        // Advancing the clock 10 seconds runs the delayed removal of the preview.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertTrue(rows(chat).stream().noneMatch(m -> m.msgType == 10086));

        agent.post("/predict", new JSONObject().put("text", "on its way"));
        waitFor("predict row", () -> rows(chat).stream().anyMatch(m -> m.msgType == 10086));
        agent.send("on its way to you");
        // A real message removes the preview and adds the agent's row.
        waitFor("predict replaced by the message", () -> rows(chat).stream().noneMatch(m -> m.msgType == 10086)
                && rows(chat).stream().anyMatch(m -> m.superMsgType == 2));
    }

    @Test
    public void backAndCloseTellTheHostSaveAndCloseTheConversation() throws Exception {
        Peer agent = new Peer(SITE, "Alice", 1);
        AtomicInteger backs = new AtomicInteger(), closes = new AtomicInteger();
        AtomicReference<JSONObject> last = new AtomicReference<>();
        // Host listeners count the back and close taps; the chat listener keeps the last message
        // it was handed.
        sdk.setOnBackBtnListener(backs::incrementAndGet);
        sdk.setOnCloseBtnListener(closes::incrementAndGet);
        NChat4Waiter.getInstance().setChatListener(last::set);
        try {
            ChatActivity chat = openChatWithAgent();
            waitFor("agent name", () -> kefuLine(chat).equals("Alice"));
            chat.onBackPressed();
            // Back calls the host's listener once before the window finishes.
            assertEquals(1, backs.get());
            waitFor("closed", chat::isFinishing);
            // On leaving, the agent's name is saved under kfname in the "chatsdk_exit"
            // preferences.
            assertEquals("Alice", chat.getSharedPreferences("chatsdk_exit", Context.MODE_PRIVATE).getString("kfname", null));

            ChatActivity again = openChat(null, null, null);
            // Reopening returns to the same agent, since back left the conversation open.
            waitFor("the same agent", () -> kefuLine(again).equals("Alice"));
            typeAndSend(again, "thanks, bye");
            agent.awaitEvent("msg");
            waitFor("sent", () -> own(again).size() == 1 && own(again).get(0).sendStatus == 1);
            again.findViewById(R.id.nt_chat_close).performClick();
            assertEquals(1, closes.get());
            waitFor("closed", again::isFinishing);
            agent.awaitEvent("close");
            // After the close, the chat listener's last message is the visitor's final text.
            assertEquals("thanks, bye", last.get().getString("content"));
        } finally {
            // The listeners sit on SDK singletons that outlive the test, so they are removed even
            // when it fails.
            sdk.removeBackBtnClickListener();
            sdk.removeCloseBtnClickListener();
            NChat4Waiter.getInstance().setChatListener(null);
        }
    }

    @Test
    public void goingOfflineFailsNewMessagesAndComingBackReconnects() throws Exception {
        Peer agent = new Peer(SITE, "Alice", 1);
        ChatActivity chat = openChatWithAgent();
        // Waits for the conversation, so the connection exists before the network drops.
        agent.awaitEvent("conversation");
        setOnline(false);
        waitFor("offline row", () -> rowWithId(chat, "offline") != null);
        // Losing the network sets netStatus to 0 and adds the offline row.
        assertEquals(0, GlobalUtilFactory.getGlobalUtil().netStatus);
        typeAndSend(chat, "lost words");
        // A message typed while offline ends with sendStatus 2.
        waitFor("failed", () -> own(chat).size() == 1 && own(chat).get(0).sendStatus == 2);

        setOnline(true);
        // Back online, netStatus returns to 1 and the offline row is removed.
        waitFor("online again", () -> GlobalUtilFactory.getGlobalUtil().netStatus == 1 && rowWithId(chat, "offline") == null);
        agent.send("still there?");
        waitFor("reply after reconnect", () -> rows(chat).stream().anyMatch(m -> m.superMsgType == 2));
    }

    @Test
    public void openingOfflineShowsCachedSettingsAndStoredHistory() throws Exception {
        Peer agent = new Peer(SITE, "Alice", 1);
        ChatActivity first = openChatWithAgent();
        typeAndSend(first, "kept while offline");
        agent.awaitEvent("msg");
        first.onBackPressed();
        waitFor("closed", first::isFinishing);

        // After changeSiteId, enable_picture reads 0, so the 1 seen later must come from what the
        // offline opening loads.
        NSDKMsgUtils.getInstance().changeSiteId();
        assertEquals(0, NSDKMsgUtils.getInstance().getConversationManager().enable_picture);
        setOnline(false);
        ChatActivity offline = openChat(null, null, null);
        // The stored message is loaded from the local database while offline.
        waitFor("history", () -> own(offline).size() == 1);
        assertEquals("kept while offline", own(offline).get(0).msgContent);
        assertEquals(1, NSDKMsgUtils.getInstance().getConversationManager().enable_picture);
        GridView bar = offline.findViewById(R.id.nt_chat_operator_bottom_grid);
        // The operator bar is still filled from the loaded settings.
        assertTrue(bar.getAdapter().getCount() > 0);
    }

    @Test
    public void aSystemTimeChangeMakesTheSdkUpdateItsTime() throws Exception {
        openChat(null, null, null);
        // Puts the SDK's time offset an hour out of line.
        MsgUtils.timeOffset = 3_600_000;
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_TIME_CHANGED));
        // The time-change broadcast makes the SDK compute the offset again, which brings it within
        // a minute.
        waitFor("time updated", () -> Math.abs(MsgUtils.timeOffset) < 60_000);
    }

    @Test
    public void anUncaughtCrashIsLoggedMarkedAndRelaunchesTheHost() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ComponentName launcher = new ComponentName(app, "cn.xiaoneng.example.HostActivity");
        // Registers a MAIN/LAUNCHER activity, so the host's launch intent has somewhere to
        // resolve.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(launcher);
        IntentFilter main = new IntentFilter(Intent.ACTION_MAIN);
        main.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(launcher, main);
        openChat(null, null, null);

        // The exception escapes run(), so it reaches the process-wide uncaught-exception handler;
        // join returns only after that handler has run on the crashing thread.
        Thread crashing = new Thread(() -> {
            throw new IllegalStateException("boom");
        });
        crashing.start();
        crashing.join();
        // The handler marks the app status as -1.
        assertEquals(-1, GlobalUtilFactory.appStatus);
        shadowOf(Looper.getMainLooper()).idle();
        // After idling, the next started intent relaunches the registered launcher activity.
        Intent relaunch = shadowOf(app).getNextStartedActivity();
        assertNotNull(relaunch);
        assertEquals(launcher, relaunch.getComponent());
    }
}
