package cn.xiaoneng.valuation;

import static cn.xiaoneng.TestSupport.setOnline;
import static cn.xiaoneng.TestSupport.user;
import static cn.xiaoneng.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import cn.xiaoneng.ChatTestBase;
import cn.xiaoneng.TestSupport;
import cn.xiaoneng.TestSupport.Peer;
import cn.xiaoneng.newchatwindow.ChatActivity;
import cn.xiaoneng.utils.base.GlobalUtilFactory;
import com.xiaoneng.xnchatui.R;

/**
 * Evaluation of a conversation by the visitor, against the chat server stand-in.
 */
public class ValuationTest extends ChatTestBase {

    private Peer agent;

    private static CheckBox evaluateEntry(ChatActivity chat) {
        // Finds the bar entry by its label text. Its clickable state is what the tests check to
        // tell whether evaluating is currently allowed.
        return barEntry(chat, chat.getString(R.string.xn_function_evaluate));
    }

    private ChatActivity openWith(String agentName) throws Exception {
        ChatActivity chat = openChatWithAgent();
        // Blocks until the agent line shows this agent's name, so the conversation exists before
        // any evaluation step runs.
        waitFor("agent", () -> kefuLine(chat).equals(agentName));
        return chat;
    }

    /** A new visitor on kf_other (no initiative evaluation, evaluation enforced) talking with Bob. */
    private ChatActivity openOnOtherSite() throws Exception {
        sdk.initSDK(host, "kf_other", TestSupport.serverUrl());
        String uid = TestSupport.uniqueId("v");
        sdk.login(uid, "Vic", null);
        waitFor("login", () -> user("kf_other", uid) != null);
        agent = new Peer("kf_other", "Bob", 1);
        return openWith("Bob");
    }

    /** Picks the option at the position, adds the comment and submits. */
    private static void submit(ValuationActivity valuation, int position, String comment) throws Exception {
        ListView options = valuation.findViewById(R.id.nt_valuation_list);
        // The options load asynchronously, so this waits until the list holds more than `position`
        // items before clicking one.
        waitFor("options", () -> options.getAdapter() != null && options.getAdapter().getCount() > position);
        // Submit must stay disabled until an option is picked; the check runs before the click
        // that enables it.
        assertFalse(valuation.findViewById(R.id.nt_valuation_submit).isEnabled());
        shadowOf(options).performItemClick(position);
        ((EditText) valuation.findViewById(R.id.nt_valuation_comment)).setText(comment);
        valuation.findViewById(R.id.nt_valuation_submit).performClick();
        // A submit the activity accepts finishes it at once, whatever the server later answers.
        assertTrue(valuation.isFinishing());
    }

    private ValuationActivity tapEvaluate(ChatActivity chat) {
        // Drops intents started earlier, so the next started activity is the one this click
        // launches.
        shadowOf(chat).clearNextStartedActivities();
        evaluateEntry(chat).performClick();
        return start(ValuationActivity.class, shadowOf(chat).getNextStartedActivity());
    }

    @Test
    public void theEntryOpensTheSitesOptionsAndTheSubmittedEvaluationComesBack() throws Exception {
        agent = new Peer(SITE, "Alice", 1);
        ChatActivity chat = openWith("Alice");
        assertTrue(evaluateEntry(chat).isClickable());
        ValuationActivity valuation = tapEvaluate(chat);
        ListView options = valuation.findViewById(R.id.nt_valuation_list);
        // SITE's data defines five options, and the first label is checked literally.
        waitFor("options", () -> options.getAdapter() != null && options.getAdapter().getCount() == 5);
        assertEquals("非常满意", options.getAdapter().getItem(0));
        submit(valuation, 1, "quick answer");

        JSONObject evaluated = agent.awaitEvent("evaluated");
        // The second option (position 1) reaches the agent as value 4. The sent value comes from
        // the option itself, not from the list position.
        assertEquals(4, evaluated.getInt("value"));
        assertEquals("quick answer", evaluated.getString("content"));
        waitFor("evaluate row", () -> rowWithId(chat, "evaluate") != null);
        assertEquals(chat.getString(R.string.nt_chat_evaluate_success_content, "quick answer"), rowWithId(chat, "evaluate").msgContent);
        // Once evaluated, the entry is no longer clickable. Clicking it only shows the "evaluated
        // already" toast and starts nothing.
        assertFalse(evaluateEntry(chat).isClickable());
        evaluateEntry(chat).performClick();
        assertEquals(chat.getString(R.string.xn_evaluate_yet), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(chat).getNextStartedActivity());
    }

    @Test
    public void withoutInitiativeEvaluationTheEntryOnlyTellsToWait() throws Exception {
        ChatActivity chat = openOnOtherSite();
        // Without an invitation on kf_other, the entry is not clickable, and clicking it only
        // shows the wait toast.
        assertFalse(evaluateEntry(chat).isClickable());
        evaluateEntry(chat).performClick();
        assertEquals(chat.getString(R.string.xn_noevaluate), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(chat).getNextStartedActivity());
    }

    @Test
    public void theAgentsInvitationLetsTheVisitorEvaluate() throws Exception {
        ChatActivity chat = openOnOtherSite();
        // The invitation must name the visitor's current conversation, taken from the global
        // converId.
        agent.post("/inviteevaluate", new JSONObject().put("converid", GlobalUtilFactory.getGlobalUtil().converId));
        waitFor("invitation row", () -> rowWithId(chat, "evaluate") != null);
        assertEquals(chat.getString(R.string.nt_chat_invite_evaluate), rowWithId(chat, "evaluate").msgContent);
        assertTrue(evaluateEntry(chat).isClickable());
        String url = GlobalUtilFactory.getGlobalUtil().serverHeader;
        // Pointing the server header at another local address makes the next submit fail to
        // connect.
        GlobalUtilFactory.getGlobalUtil().serverHeader = "http://127.0.0.1:9";
        submit(tapEvaluate(chat), 0, "");
        waitFor("failure told", () -> chat.getString(R.string.nt_chat_evaluate_failed).equals(ShadowToast.getTextOfLatestToast()));
        // After the failure the entry stays clickable, so the visitor can evaluate again.
        assertTrue(evaluateEntry(chat).isClickable());
        // The address is restored before the retry; otherwise the second submit would fail too.
        GlobalUtilFactory.getGlobalUtil().serverHeader = url;
        submit(tapEvaluate(chat), 0, "");
        // On kf_other, position 0 arrives as value 3.
        assertEquals(3, agent.awaitEvent("evaluated").getInt("value"));
    }

    @Test
    public void closingAskedForTheEnforcedEvaluationOnlyWhileUnevaluatedAndOnline() throws Exception {
        ChatActivity offline = openOnOtherSite();
        // While offline, closing finishes the chat at once and never asks for the enforced
        // evaluation.
        setOnline(false);
        offline.findViewById(R.id.nt_chat_close).performClick();
        waitFor("closed offline", offline::isFinishing);
        assertNull(shadowOf(offline).getNextStartedActivity());

        setOnline(true);
        ChatActivity chat = openWith("Bob");
        chat.findViewById(R.id.nt_chat_close).performClick();
        // While online and unevaluated, closing starts the valuation screen for a result and keeps
        // the chat open until that result returns.
        waitFor("valuation asked", () -> shadowOf(chat).peekNextStartedActivityForResult() != null);
        Intent asked = shadowOf(chat).getNextStartedActivityForResult().intent;
        assertFalse(chat.isFinishing());
        ValuationActivity valuation = start(ValuationActivity.class, asked);
        submit(valuation, 2, "ok");
        // Hands the valuation's result code back to the chat, which then finishes.
        shadowOf(chat).receiveResult(asked, shadowOf(valuation).getResultCode(), null);
        waitFor("closed after evaluating", chat::isFinishing);
        // On kf_other, position 2 arrives as value 1.
        assertEquals(1, agent.awaitEvent("evaluated").getInt("value"));

        ChatActivity evaluated = openWith("Bob");
        evaluated.findViewById(R.id.nt_chat_close).performClick();
        // After evaluating, closing no longer asks and finishes directly.
        waitFor("closed at once", evaluated::isFinishing);
        assertNull(shadowOf(evaluated).getNextStartedActivity());
    }
}
