/*
 * Tests video chat by driving an agent Peer against the server and feeding VideoChatProxy
 * callbacks directly. An invitation is an agent post to /video; the open ChatActivity then starts
 * VideoWaitingActivity, and since Robolectric only records started intents, the test creates each
 * screen itself from the recorded intent. Answer and exit on that screen post accept or refuse
 * back to the agent. A visitor call goes the other way, and the agent's accept opens
 * ChatVideoActivity. Call-screen callbacks post UI work to the main looper, so each is followed by
 * idling the looper before the views are checked.
 */
package cn.xiaoneng.chatvideo;

import static cn.xiaoneng.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

import cn.xiaoneng.ChatTestBase;
import cn.xiaoneng.TestSupport.Peer;
import cn.xiaoneng.newchatwindow.ChatActivity;
import cn.xiaoneng.utils.base.GlobalUtilFactory;
import cn.xiaoneng.utils.common.XNGeneralDialog;
import cn.xiaoneng.videochat.VideoChatProxy;
import com.xiaoneng.xnchatui.R;

/**
 * Video chat: the agent's invitation, the visitor's call, the waiting and the call screens.
 */
public class VideoChatTest extends ChatTestBase {

    /**
     * The shared proxy singleton; tests call its callbacks as the video engine would, and a
     * finished call screen must stop receiving them.
     */
    private final VideoChatProxy engine = VideoChatProxy.getInstance();
    /**
     * Set by invited() from the server's reply, so the first test can match it against the call
     * screen's KEY_CONVER_ID extra.
     */
    private String taskid;

    /** The agent invites; the open chat starts the waiting screen, which is started as the system would. */
    private VideoWaitingActivity invited(Peer agent, ChatActivity chat) throws Exception {
        // Drops intents left from earlier steps, so the peek below only succeeds for the intent
        // this invitation causes.
        shadowOf(chat).clearNextStartedActivities();
        // Posting the start action returns the task id that later becomes the call screen's
        // conversation id.
        taskid = agent.post("/video", new JSONObject().put("action", "start")).getString("taskid");
        // The chat starts the waiting screen asynchronously, after the server relays the
        // invitation, so the test polls for a recorded intent.
        waitFor("waiting screen", () -> shadowOf(chat).peekNextStartedActivity() != null);
        // getNextStartedActivity consumes the intent; a second invitation on the same chat then
        // finds a fresh one.
        Intent intent = shadowOf(chat).getNextStartedActivity();
        assertEquals(VideoWaitingActivity.class.getName(), intent.getComponent().getClassName());
        return start(VideoWaitingActivity.class, intent);
    }

    /**
     * Takes the next intent the given screen started and checks that it targets ChatVideoActivity;
     * callers read its conversation id.
     */
    private Intent nextCallScreen(Activity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(ChatVideoActivity.class.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /**
     * Opens the call screen directly with a fixed conversation id, skipping the waiting screen,
     * for tests of the call controls alone.
     */
    private ChatVideoActivity callScreen() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChatVideoActivity.class);
        return start(ChatVideoActivity.class, intent.putExtra("KEY_CONVER_ID", "t42"));
    }

    /**
     * Index 1 of getCompoundDrawables is the top drawable (left, top, right, bottom), and the
     * shadow reports which resource created it.
     */
    private static int drawableTop(TextView v) {
        return shadowOf(v.getCompoundDrawables()[1]).getCreatedFromResId();
    }

    @Test
    public void anInvitationOpensTheAnswerScreenWhereExitRefusesAndAnswerJoins() throws Exception {
        Peer agent = new Peer(SITE, "Alice", 1);
        ChatActivity chat = openChatWithAgent();
        VideoWaitingActivity waiting = invited(agent, chat);
        // No dialog is shown here because the connection is not mobile; the last test shows the
        // warning case.
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals("Alice", ((TextView) waiting.findViewById(R.id.nt_tv_video_waiting_kf_name)).getText().toString());
        ImageView icon = waiting.findViewById(R.id.nt_iv_video_waiting_kficon);
        // The agent icon is checked by the resource it was created from, nt_cust_serv.
        assertEquals(R.drawable.nt_cust_serv, shadowOf(icon.getDrawable()).getCreatedFromResId());
        // An invitation shows the answer button; the visitor's own call hides it (see the next
        // test).
        assertEquals(View.VISIBLE, waiting.findViewById(R.id.nt_iv_video_waiting_answer).getVisibility());
        waiting.findViewById(R.id.nt_iv_video_waiting_exit).performClick();
        assertTrue(waiting.isFinishing());
        // awaitEvent returns the agent's next "video" event, which must carry the refusal.
        assertEquals("refuse", agent.awaitEvent("video").getString("action"));

        // A second invitation on the same chat; invited() clears the recorded intents first.
        VideoWaitingActivity again = invited(agent, chat);
        again.findViewById(R.id.nt_iv_video_waiting_answer).performClick();
        assertTrue(again.isFinishing());
        assertEquals("accept", agent.awaitEvent("video").getString("action"));
        // The call screen is opened with the invitation's task id as its conversation id.
        assertEquals(taskid, nextCallScreen(again).getStringExtra("KEY_CONVER_ID"));
    }

    @Test
    public void aCallAsksTheServerAndTheAgentsAcceptanceOpensTheCallScreen() throws Exception {
        Peer agent = new Peer(SITE, "Alice", 1);
        ChatActivity chat = openChatWithAgent();
        // The visitor's call uses ACTIVITY_TYPE_CALL with the current conversation id; the
        // recorded intent is turned into a screen on the next line.
        VideoWaitingActivity.startActivity(chat, VideoWaitingActivity.ACTIVITY_TYPE_CALL, GlobalUtilFactory.getGlobalUtil().converId);
        VideoWaitingActivity waiting = start(VideoWaitingActivity.class, shadowOf(chat).getNextStartedActivity());
        assertEquals(View.GONE, waiting.findViewById(R.id.nt_iv_video_waiting_answer).getVisibility());
        // The server relays the call to the agent as an "invite" event carrying a taskid, checked
        // against the call screen at the end.
        JSONObject invite = agent.awaitEvent("video");
        assertEquals("invite", invite.getString("action"));
        // a refusal does not open the call screen (the message after it shows it was read)
        agent.post("/video", new JSONObject().put("action", "refuse"));
        agent.send("busy");
        waitFor("message after the refusal", () -> rows(chat).get(rows(chat).size() - 1).msgContent.contains("busy"));
        // After the refusal has been read, the waiting screen must still be open.
        assertFalse(waiting.isFinishing());
        agent.post("/video", new JSONObject().put("action", "accept"));
        // Accepting finishes the waiting screen as it starts the call screen.
        waitFor("call screen", () -> waiting.isFinishing());
        assertEquals(invite.getString("taskid"), nextCallScreen(waiting).getStringExtra("KEY_CONVER_ID"));
    }

    @Test
    public void theCallScreenShowsBothSidesAndItsControlsWork() throws Exception {
        ChatVideoActivity call = callScreen();
        ViewGroup remote = call.findViewById(R.id.remote_video_view_container);
        ViewGroup local = call.findViewById(R.id.local_video_view_container);
        // Before any remote video the local container's view has no tag; only remote views are
        // tagged with their uid.
        assertNull(local.getChildAt(0).getTag());
        // Remote user 7 at 640x480; the screen tags that user's view with its uid.
        engine.onFirstRemoteVideoDecoded(7, 640, 480, 0);
        // The callback posts its UI work to the main looper; idling runs it.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(7, remote.getChildAt(0).getTag());
        // Tapping the local area swaps the two views: uid 7's view moves into the local container,
        // and a second tap swaps it back.
        local.performClick();
        assertEquals(7, local.getChildAt(0).getTag());
        assertNull(remote.getChildAt(0).getTag());
        local.performClick();
        assertEquals(7, remote.getChildAt(0).getTag());
        assertNull(local.getChildAt(0).getTag());

        ViewGroup bar = call.findViewById(R.id.ll_bottom_parent2);
        TextView camera = (TextView) bar.getChildAt(0);
        TextView mic = (TextView) bar.getChildAt(1);
        // Each camera click flips label and top icon together; the first click shows the
        // open-camera text with the video_open icon, the second returns to close-camera with
        // video_close.
        camera.performClick();
        assertEquals(call.getString(R.string.xn_video_open_camera), camera.getText().toString());
        assertEquals(R.drawable.nt_video_chat_video_open, drawableTop(camera));
        camera.performClick();
        assertEquals(call.getString(R.string.xn_video_close_camera), camera.getText().toString());
        assertEquals(R.drawable.nt_video_chat_video_close, drawableTop(camera));
        // The mic flips the same way, starting from close_voice text with the voice_open icon.
        mic.performClick();
        assertEquals(call.getString(R.string.xn_video_close_voice), mic.getText().toString());
        assertEquals(R.drawable.nt_video_chat_voice_open, drawableTop(mic));
        mic.performClick();
        assertEquals(call.getString(R.string.xn_video_open_voice), mic.getText().toString());
        assertEquals(R.drawable.nt_video_chat_voice_close, drawableTop(mic));

        // User 7 going offline removes its view, leaving the remote container empty.
        engine.onUserOffline(7, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, remote.getChildCount());

        View bottom = call.findViewById(R.id.ll_bottom_parent);
        // After 5 seconds without a touch the bottom controls hide.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(View.GONE, bottom.getVisibility());
        View window = call.getWindow().getDecorView(); // a tap on the remote area, as the window delivers it
        // ACTION_DOWN at (10, 200) brings the bar back at once.
        window.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 200, 0));
        assertEquals(View.VISIBLE, bar.getVisibility());
        window.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 200, 0));
        // The hide delay restarts from this touch: 4.9 s later the controls are still visible, and
        // 0.2 s more (5.1 s in all) hides them.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4900));
        assertEquals(View.VISIBLE, bottom.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(View.GONE, bar.getVisibility());

        ((ViewGroup) bottom).getChildAt(0).performClick();
        // The first button of the bottom row ends the call and finishes the screen.
        assertTrue(call.isFinishing());

        for (int i = 0; i < 2; i++) { // the back button, then the back key, end the call too
            ChatVideoActivity again = callScreen();
            // User 7 is shown before the call ends, so the check below can tell whether a later
            // event reached the screen.
            engine.onFirstRemoteVideoDecoded(7, 640, 480, 0);
            if (i == 0) {
                ((ViewGroup) again.findViewById(R.id.ll_bottom_parent)).getChildAt(1).performClick();
            } else {
                // Round two ends the call with the back key instead of the button.
                again.onBackPressed();
            }
            assertTrue(again.isFinishing());
            engine.onFirstRemoteVideoDecoded(8, 640, 480, 0); // no longer reaches the closed screen
            shadowOf(Looper.getMainLooper()).idle();
            // The container still holds uid 7's view, so uid 8's frame did not reach the finished
            // screen.
            assertEquals(7, ((ViewGroup) again.findViewById(R.id.remote_video_view_container)).getChildAt(0).getTag());
        }
    }

    @Test
    public void aRemoteVideoMuteHidesOnlyThatUsersView() throws Exception {
        ChatVideoActivity call = callScreen();
        ViewGroup remote = call.findViewById(R.id.remote_video_view_container);
        engine.onFirstRemoteVideoDecoded(7, 640, 480, 0);
        // Muting uid 8, who has no view, must leave uid 7's view visible.
        engine.onUserMuteVideo(8, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, remote.getChildAt(0).getVisibility());
        // Muting uid 7 hides only its view, and unmuting shows it again.
        engine.onUserMuteVideo(7, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, remote.getChildAt(0).getVisibility());
        engine.onUserMuteVideo(7, false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, remote.getChildAt(0).getVisibility());
        ((ViewGroup) call.findViewById(R.id.ll_bottom_parent)).getChildAt(0).performClick();
    }

    @Test
    public void onAMobileNetworkTheWaitingScreenWarnsFirstAndCancelCloses() throws Exception {
        Peer agent = new Peer(SITE, "Alice", 1);
        ChatActivity chat = openChatWithAgent();
        Context app = RuntimeEnvironment.getApplication();
        // A connected, available mobile network: detailed state, type, subtype 0, available flag,
        // state.
        NetworkInfo mobile = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE,
                0, true, NetworkInfo.State.CONNECTED);
        // Sets the type name as well, so getTypeName also reports MOBILE.
        ReflectionHelpers.setField(mobile, "mTypeName", "MOBILE");
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(mobile);
        // Announces the change so the SDK's receivers see the mobile network before the invitation
        // arrives.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        VideoWaitingActivity waiting = invited(agent, chat);
        // On a mobile network the waiting screen warns with an XNGeneralDialog before anything
        // else.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof XNGeneralDialog && dialog.isShowing());
        assertEquals(waiting.getString(R.string.xn_video_waiting_mobile_net_hint), shadowOf(dialog).getMessage().toString());
        // Cancelling the warning closes the waiting screen; idling lets the posted dismissal run.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(waiting.isFinishing());
        assertFalse(dialog.isShowing());
    }
}
