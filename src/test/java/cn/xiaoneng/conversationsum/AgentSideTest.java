/*
 * Tests the agent side of the chat window. openAsAgent empties the server's queue, puts one
 * visitor in it, switches the SDK's clientType to 1 and logs in under a fresh agent id, so the
 * window that opens takes that visitor. Screens reached from the plus panel (conversation
 * summaries, fast responses, the evaluation invite) are opened through tapPlusEntry; Robolectric
 * only records the started intent, so openFromPlus creates the screen itself. The effects are then
 * checked in the server's state, on the visitor Peer or in the chat window. The agent field keeps
 * the login so the @After hook can log it out again.
 */
package cn.xiaoneng.conversationsum;

import static cn.xiaoneng.TestSupport.http;
import static cn.xiaoneng.TestSupport.state;
import static cn.xiaoneng.TestSupport.user;
import static cn.xiaoneng.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;

import cn.xiaoneng.ChatTestBase;
import cn.xiaoneng.TestSupport;
import cn.xiaoneng.TestSupport.Peer;
import cn.xiaoneng.fastresponse.FastResponseActivity;
import cn.xiaoneng.newchatwindow.ChatActivity;
import cn.xiaoneng.utils.base.GlobalUtilFactory;
import cn.xiaoneng.utils.entity.NMsg;
import com.xiaoneng.xnchatui.R;

/**
 * The chat window of an agent client (clientType 1) and the agent's screens, against the chat server stand-in.
 */
public class AgentSideTest extends ChatTestBase {

    private String agent;
    /**
     * The waiting visitor, set by openAsAgent; tests read her events and send her messages.
     */
    private Peer vera;

    @After
    public void logOutAgent() throws Exception {
        // Skips the logout when the test failed before logging in.
        if (agent != null) {
            http("POST", "/logout", new JSONObject().put("siteid", SITE).put("uid", agent));
        }
    }

    /** Visitor Vera waits in an otherwise empty queue; this client logs in again as an agent, and its chat window takes her. */
    private ChatActivity openAsAgent() throws Exception {
        // Removes every visitor already queued, so the new agent takes this test's visitor and no
        // leftover one.
        JSONArray queue = state(SITE).getJSONArray("queue");
        for (int i = 0; i < queue.length(); i++) {
            http("POST", "/exitqueue", new JSONObject().put("siteid", SITE).put("uid", queue.getString(i)));
        }
        vera = new Peer(SITE, "Vera", 2);
        // No agent is online yet, so the visitor's request is queued.
        assertEquals("queue", vera.request().getString("status"));
        // The SDK acts as an agent client only if clientType is 1 before the login.
        GlobalUtilFactory.getGlobalUtil().clientType = 1;
        agent = TestSupport.uniqueId("agent");
        sdk.login(agent, "Ann", null);
        // Polls until the server lists the new agent.
        waitFor("agent login", () -> user(SITE, agent) != null);
        ChatActivity chat = openChat(null, null, null);
        // The agent line shows the visitor's name once she has been taken.
        waitFor("visitor taken", () -> kefuLine(chat).equals("Vera"));
        return chat;
    }

    /**
     * Clears recorded intents, taps the plus entry whose label is the given string resource,
     * checks the started screen's class and creates it from the intent.
     */
    private <T extends Activity> T openFromPlus(ChatActivity chat, int name, Class<T> type) {
        shadowOf(chat).clearNextStartedActivities();
        tapPlusEntry(chat, chat.getString(name));
        Intent intent = shadowOf(chat).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return start(type, intent);
    }

    /**
     * Summaries load asynchronously, so the list is returned only once the adapter has at least
     * one group.
     */
    private ExpandableListView summaryList(ChatActivity chat) throws Exception {
        ConversationSumActivity sum = openFromPlus(chat, R.string.xn_function_conversation_sum, ConversationSumActivity.class);
        ExpandableListView list = sum.findViewById(R.id.lv_consum_list);
        waitFor("summaries", () -> list.getExpandableListAdapter().getGroupCount() > 0);
        return list;
    }

    /**
     * Builds the group's view straight from the adapter and joins its texts; a group with children
     * shows their count, as in "Billing(3)".
     */
    private static String group(ExpandableListView list, int i) {
        return texts(list.getExpandableListAdapter().getGroupView(i, false, null, list));
    }

    /** Taps the row at the flat position; true when that closed the screen. */
    private static boolean tap(ExpandableListView list, int position) {
        // Positions are flat, counting the children of expanded groups; with the first group's
        // three children open, the second group sits at position 4.
        list.performItemClick(null, position, 0);
        // Picking a leaf finishes the summary screen, so finishing tells a leaf from a branch.
        return ((Activity) list.getContext()).isFinishing();
    }

    /** The summaries the server keeps for the latest conversation, Vera's. */
    private static String summariesSent() throws Exception {
        // The last conversation in the server state is the latest one, which holds this test's
        // summaries.
        JSONArray convs = state(SITE).getJSONArray("conversations");
        return convs.getJSONObject(convs.length() - 1).getJSONArray("summaries").toString();
    }

    @Test
    public void anAgentTakesTheWaitingVisitorAndTheyTalkBothWays() throws Exception {
        ChatActivity chat = openAsAgent();
        typeAndSend(chat, "how can I help?");
        assertEquals("how can I help?", vera.awaitEvent("msg").getString("content"));
        vera.send("my parcel is late");
        waitFor("visitor's row", () -> rows(chat).stream().anyMatch(m -> m.superMsgType == 2));
        NMsg row = rows(chat).stream().filter(m -> m.superMsgType == 2).findFirst().get();
        assertTrue(texts(rowView(chat, row)).contains("Vera|my parcel is late"));
    }

    @Test
    public void theSummaryTreeShowsCountsKeepsOneGroupOpenAndSendsTheLeafPicked() throws Exception {
        ChatActivity chat = openAsAgent();
        ExpandableListView list = summaryList(chat);
        // Three top-level groups; the third shows no count.
        assertEquals(3, list.getExpandableListAdapter().getGroupCount());
        assertEquals("Billing(3)|", group(list, 0));
        assertEquals("Other|", group(list, 2));
        assertFalse(tap(list, 0));
        assertEquals("Refund(2)|", texts(list.getExpandableListAdapter().getChildView(0, 1, false, null, list)));
        // Opening another group closes the first, so only one group is expanded at a time.
        assertFalse(tap(list, 4)); // Delivery, below Billing's three children
        assertFalse(list.isGroupExpanded(0));
        assertTrue(list.isGroupExpanded(1));
        // With only the second group open, position 2 is its first child; picking it stores
        // summary 21 and closes the screen.
        assertTrue(tap(list, 2)); // Late delivery, a leaf of the second level
        waitFor("summary stored", () -> summariesSent().equals("[{\"id\":\"21\",\"content\":\"Late delivery\"}]"));
        list = summaryList(chat);
        tap(list, 1);
        // Position 3 is the second group's second child, which has no children field and so counts
        // as a leaf.
        assertTrue(tap(list, 3)); // Wrong address, a leaf without a children field
        waitFor("summary stored", () -> summariesSent().equals("[{\"id\":\"22\",\"content\":\"Wrong address\"}]"));

        list = summaryList(chat);
        tap(list, 0);
        // With the first group open, position 2 is its second child; as a branch it replaces the
        // tree with its own two children.
        assertFalse(tap(list, 2)); // Refund, a branch: its children become the top level
        assertEquals(2, list.getExpandableListAdapter().getGroupCount());
        assertEquals("Refund declined|", group(list, 1));
        assertTrue(tap(list, 1));
        waitFor("summary stored", () -> summariesSent().equals("[{\"id\":\"122\",\"content\":\"Refund declined\"}]"));

        // With the server header changed the summary fetch yields no list, and the empty layout
        // shows.
        GlobalUtilFactory.getGlobalUtil().serverHeader = "http://127.0.0.1:9";
        ConversationSumActivity none = openFromPlus(chat, R.string.xn_function_conversation_sum, ConversationSumActivity.class);
        waitFor("empty view", () -> none.findViewById(R.id.ll_consultation_sum_empty_list_layout).getVisibility() == View.VISIBLE);
    }

    @Test
    public void aPickedFastResponseGoesIntoTheEditBox() throws Exception {
        ChatActivity chat = openAsAgent();
        FastResponseActivity fast = openFromPlus(chat, R.string.xn_function_conversation_fastresponse, FastResponseActivity.class);
        ListView list = fast.findViewById(R.id.nt_fastresponse_list);
        // Fast responses load asynchronously; three are expected.
        waitFor("responses", () -> list.getAdapter() != null && list.getAdapter().getCount() == 3);
        // Picking the second response finishes the screen; idling the looper lets the chat put the
        // text into its edit box.
        shadowOf(list).performItemClick(1);
        assertTrue(fast.isFinishing());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("请稍等，我帮您查询一下。", ((TextView) chat.findViewById(R.id.nt_chat_operator_edit)).getText().toString());
    }

    @Test
    public void invitingToEvaluateReachesTheVisitorAndAddsTheRow() throws Exception {
        ChatActivity chat = openAsAgent();
        shadowOf(chat).clearNextStartedActivities();
        tapPlusEntry(chat, chat.getString(R.string.xn_function_conversation_evaluate));
        // The visitor receives an invite_evaluate event carrying the current conversation id.
        assertEquals(GlobalUtilFactory.getGlobalUtil().converId, vera.awaitEvent("invite_evaluate").getString("converid"));
        waitFor("evaluate row", () -> rowWithId(chat, "evaluate") != null);
        assertEquals(chat.getString(R.string.xn_app_inviteevaluate), rowWithId(chat, "evaluate").msgContent);
        // Intents were cleared before the tap, so null shows this entry opened no screen.
        assertNull(shadowOf(chat).getNextStartedActivity());
    }
}
