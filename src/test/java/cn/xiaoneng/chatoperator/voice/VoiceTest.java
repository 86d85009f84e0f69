/*
 * Exercises the chat window's voice panel: press-to-talk recording sent as a voice message, speech
 * recognition that sends text or fills the edit box, and playback of voice rows. The Mic shadow
 * replaces MediaRecorder, so start can be made to fail, and stop writes the fixed bytes from amr()
 * to the output path. This lets a test compare the uploaded file byte for byte. setUpDevice resets
 * the busy flag, mounts external storage and records every MediaPlayer created, so player()
 * returns the newest one. Several steps sleep on the wall clock because press length and press
 * spacing are measured in real time, not looper time.
 */
package cn.xiaoneng.chatoperator.voice;

import static android.view.MotionEvent.ACTION_DOWN;
import static android.view.MotionEvent.ACTION_MOVE;
import static android.view.MotionEvent.ACTION_UP;
import static cn.xiaoneng.TestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import cn.xiaoneng.ChatTestBase;
import cn.xiaoneng.TestSupport;
import cn.xiaoneng.TestSupport.Peer;
import cn.xiaoneng.chatoperator.voice.voicemessage.VoiceMessageFragment;
import cn.xiaoneng.chatoperator.voice.voicereco.VoiceRecoFragment;
import cn.xiaoneng.newchatwindow.ChatActivity;
import cn.xiaoneng.uiview.NoScrollViewPager;
import cn.xiaoneng.utils.base.GlobalUtilFactory;
import cn.xiaoneng.utils.entity.NMsg;
import com.xiaoneng.xnchatui.R;

/**
 * The voice panel, voice rows and speech recognition in the chat window, against the chat server stand-in.
 */
@Config(shadows = VoiceTest.Mic.class)
public class VoiceTest extends ChatTestBase {

    /**
     * Filled by the create listener registered in setUpDevice. Each test instance gets its own
     * list.
     */
    private final List<MediaPlayer> players = new ArrayList<>();

    /** The microphone: hears a steady voice and leaves the AMR file at the output path, as a device does. */
    @Implements(MediaRecorder.class)
    public static class Mic extends ShadowMediaRecorder {
        /**
         * Static because Robolectric creates the shadow itself. A test sets it just before the
         * press that should fail, and setUpDevice clears it.
         */
        static boolean busy; // another app holds the microphone: start fails
        /**
         * Set on every start attempt, including one that throws, so a test can check what state
         * the failed recorder ended in.
         */
        static Mic last;

        @Implementation
        @Override
        protected void start() {
            // Assigned before the busy check so that the recorder which fails can still be reached
            // afterwards.
            last = this;
            if (busy) {
                throw new IllegalStateException("microphone busy");
            }
            super.start();
        }

        @Implementation
        protected int getMaxAmplitude() {
            // A fixed level above zero feeds the wave view; the recording test waits for its
            // mTarget to rise above zero.
            return 1000;
        }

        @Implementation
        @Override
        protected void stop() {
            if (getState() != STATE_RECORDING) {
                throw new IllegalStateException("not recording"); // as a device's recorder does
            }
            super.stop();
            // The file is written only after a stop from the recording state, so a stop that
            // throws leaves no file. Every stop that succeeds writes the same bytes.
            try (OutputStream out = new FileOutputStream(getOutputPath())) {
                out.write(amr());
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** One second of AMR-NB 12.2 kbit/s silence: the header and 50 frames. */
    static byte[] amr() {
        // 6 header bytes plus 50 frames of 32 bytes, which is 1606 bytes in total.
        byte[] b = new byte[6 + 50 * 32];
        System.arraycopy("#!AMR\n".getBytes(), 0, b, 0, 6);
        for (int i = 6; i < b.length; i += 32) {
            // Only the first byte of each frame is set; the other 31 bytes stay zero.
            b[i] = 0x3C;
        }
        return b;
    }

    @Before
    public void setUpDevice() {
        Mic.busy = false;
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED); // AudioRecorder checks it
        // Every source is reported as 3000 ms long with a preparation delay of 0.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
    }

    /**
     * Waits until the voice button is visible before clicking it. The looper is then idled so that
     * the panel fragment is attached when it is looked up.
     */
    private static VoiceFragment openVoice(ChatActivity chat) throws Exception {
        View button = chat.findViewById(R.id.nt_chat_operator_voice);
        waitFor("voice button", () -> button.getVisibility() == View.VISIBLE);
        button.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return (VoiceFragment) chat.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof VoiceFragment).findFirst().get();
    }

    /**
     * The pages live in the panel's child fragment manager, not in the activity's.
     */
    private static <T extends Fragment> T page(VoiceFragment panel, Class<T> type) {
        return type.cast(panel.getChildFragmentManager().getFragments().stream().filter(type::isInstance)
                .findFirst().get());
    }

    /**
     * Sends one event at x=50 and the given y. Presses start at 400; the cancel case moves up to
     * 150, while a release at 300 still sends.
     */
    private static void touch(View v, int action, float y) {
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 50, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static <T extends View> T view(Fragment f, int id) {
        return f.getView().findViewById(id);
    }

    private static String text(Fragment f, int id) {
        return ((TextView) view(f, id)).getText().toString();
    }

    /** Uploads the bytes as the agent's client does; returns their url. */
    private static String upload(byte[] bytes) throws Exception {
        URL upload = new URL(TestSupport.serverUrl() + "/upload?siteid=" + SITE + "&name=a.amr");
        HttpURLConnection c = (HttpURLConnection) upload.openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.getOutputStream().write(bytes);
        return new JSONObject(new String(c.getInputStream().readAllBytes(), "UTF-8")).getString("url");
    }

    private static List<NMsg> voices(ChatActivity chat) {
        // Keeps rows whose msgType is 13, the type the sent voice message carries.
        return rows(chat).stream().filter(m -> m.msgType == 13).collect(Collectors.toList());
    }

    private static boolean animating(ImageView v) {
        // A view counts as animating only while its drawable is a running AnimationDrawable.
        return v.getDrawable() instanceof AnimationDrawable && ((AnimationDrawable) v.getDrawable()).isRunning();
    }

    private MediaPlayer player() {
        // The newest player. Tapping a row again creates a new player instead of reusing the old
        // one.
        return players.get(players.size() - 1);
    }

    @Test
    public void theVoiceButtonOpensBothPagesWithTabsAndRecordingLocksThePager() throws Exception {
        ChatActivity chat = openChatWithAgent();
        VoiceFragment panel = openVoice(chat);
        // Both the message page and the recognition page are attached when both are enabled.
        assertEquals(2, panel.getChildFragmentManager().getFragments().size());
        View tab = view(panel, R.id.nt_tv_voice_recognition), edit = chat.findViewById(R.id.nt_chat_operator_edit);
        NoScrollViewPager pager = view(panel, R.id.nt_voice_pager);
        assertEquals(View.VISIBLE, tab.getVisibility());
        ImageView talk = view(page(panel, VoiceMessageFragment.class), R.id.btn_talk);
        assertEquals(R.drawable.nt_voice_btn_talking1, shadowOf(talk.getDrawable()).getCreatedFromResId());
        // For the whole press, the tab is hidden, pager swipes are ignored and the text input is
        // disabled; the release restores all three.
        touch(talk, ACTION_DOWN, 400);
        assertEquals(View.INVISIBLE, tab.getVisibility());
        assertFalse(pager.onTouchEvent(MotionEvent.obtain(0, 0, ACTION_DOWN, 300, 50, 0))); // no swiping
        assertFalse(edit.isEnabled());
        touch(talk, ACTION_UP, 400);
        assertEquals(View.VISIBLE, tab.getVisibility());
        // After the release, the pager consumes the same event again.
        assertTrue(pager.onTouchEvent(MotionEvent.obtain(0, 0, ACTION_DOWN, 300, 50, 0)));
        assertTrue(edit.isEnabled());
    }

    @Test
    public void pressToTalkRecordsAndReleaseSendsTheFileAsAVoiceMessage() throws Exception {
        Peer agent = new Peer(SITE, "Alice", 1);
        ChatActivity chat = openChatWithAgent();
        VoiceMessageFragment page = page(openVoice(chat), VoiceMessageFragment.class);
        ImageView talk = view(page, R.id.btn_talk);
        touch(talk, ACTION_DOWN, 400);
        // Looper time drives the on-screen timer and guide. The wall-clock sleep further down is
        // what makes the recording long enough to send.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4500));
        assertEquals(chat.getString(R.string.xn_sdk_loosestop), text(page, R.id.tv_voice_guide));
        assertEquals("0 : 05", text(page, R.id.tv_voice_time));
        assertTrue(animating(talk));
        View wave = view(page, R.id.swv);
        waitFor("wave input", () -> (float) ReflectionHelpers.getField(wave, "mTarget") > 0);
        Thread.sleep(1600); // the recorder measures the length on the wall clock; over 1 s is sent
        // Releasing at y=300, close to the press point, sends the recording instead of cancelling
        // it.
        touch(talk, ACTION_UP, 300);
        assertEquals(chat.getString(R.string.xn_sdk_presstalk), text(page, R.id.tv_voice_guide));
        assertFalse(animating(talk));

        // The agent receives msgType 13 with a url, and reading that url back must give exactly
        // the bytes the Mic wrote.
        JSONObject sent = agent.awaitEvent("msg");
        assertEquals(13, sent.getInt("msgType"));
        assertArrayEquals(amr(), new URL(sent.getString("url")).openStream().readAllBytes());
        waitFor("sent voice row", () -> voices(chat).size() == 1 && voices(chat).get(0).sendStatus == 1);
        NMsg own = voices(chat).get(0);
        // The press lasts over 1.6 s of wall time, and the row's duration must be at least 2. The
        // message sent and the row's label carry the same whole number.
        assertTrue(own.duration >= 2);
        assertEquals((int) own.duration, sent.getInt("duration"));
        View row = rowView(chat, own);
        assertTrue(texts(row).contains((int) own.duration + "'"));
        // Tapping one's own row plays the local file at thumbPath.
        row.findViewById(R.id.nt_row_voice).performClick();
        assertEquals(DataSource.toDataSource(own.thumbPath), shadowOf(player()).getDataSource());
        assertTrue(player().isPlaying());
    }

    @Test
    public void deniedFastCancelledAndShortPressesSendNothing() throws Exception {
        Peer agent = new Peer(SITE, "Alice", 1);
        ChatActivity chat = openChatWithAgent();
        Application app = RuntimeEnvironment.getApplication();
        // With RECORD_AUDIO denied, the first press shows xn_toast_authority and the next press
        // shows xn_toast_mediate. Neither press records.
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO);
        VoiceMessageFragment page = page(openVoice(chat), VoiceMessageFragment.class); // asks for the permission
        View talk = view(page, R.id.btn_talk);
        touch(talk, ACTION_DOWN, 400);
        assertEquals(chat.getString(R.string.xn_toast_authority), ShadowToast.getTextOfLatestToast());
        touch(talk, ACTION_UP, 400);
        touch(talk, ACTION_DOWN, 400);
        assertEquals(chat.getString(R.string.xn_toast_mediate), ShadowToast.getTextOfLatestToast());
        touch(talk, ACTION_UP, 400);

        // Once the permission is granted, two more presses follow, each more than a second after
        // the previous one. The first moves to y=150, which switches the guide to
        // xn_releasetotalk, and sends nothing. The second is released at once.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        Thread.sleep(1100); // presses over 1 s apart (wall clock)
        touch(talk, ACTION_DOWN, 400);
        Thread.sleep(1600); // long enough to be sent
        touch(talk, ACTION_MOVE, 150);
        assertEquals(chat.getString(R.string.xn_releasetotalk), text(page, R.id.tv_voice_guide));
        touch(talk, ACTION_UP, 150);
        Thread.sleep(1100);
        touch(talk, ACTION_DOWN, 400);
        touch(talk, ACTION_UP, 400); // under a second

        // Sending text and waiting for its row gives any earlier voice send time to show up; no
        // voice row appears.
        typeAndSend(chat, "only text");
        assertEquals("only text", agent.awaitEvent("msg").getString("content"));
        waitFor("text row", () -> rows(chat).stream().anyMatch(m -> m.msgType == 11 && m.sendStatus == 1));
        assertEquals(0, voices(chat).size());
    }

    @Test
    public void aMicrophoneThatFailsToStartIsReleasedAndUnlocksTheInputAndThePager() throws Exception {
        ChatActivity chat = openChatWithAgent();
        VoiceFragment panel = openVoice(chat);
        VoiceMessageFragment page = page(panel, VoiceMessageFragment.class);
        ImageView talk = view(page, R.id.btn_talk);
        touch(talk, ACTION_DOWN, 400);
        // A short recording comes first, then a press over a second later with the microphone
        // busy.
        touch(talk, ACTION_UP, 400); // a short recording first
        Thread.sleep(1100);
        // With busy set, Mic.start throws. The window shows the authority toast and releases that
        // recorder, and after the release the input is enabled and the tab is visible again.
        Mic.busy = true;
        touch(talk, ACTION_DOWN, 400);
        assertEquals(chat.getString(R.string.xn_toast_authority), ShadowToast.getTextOfLatestToast());
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, Mic.last.getState());
        touch(talk, ACTION_UP, 400);
        assertTrue(chat.findViewById(R.id.nt_chat_operator_edit).isEnabled());
        assertEquals(View.VISIBLE, view(panel, R.id.nt_tv_voice_recognition).getVisibility());
    }

    @Test
    public void anErrorADeniedTapOrAHiddenPanelEndRecognitionAndTheNextTapStartsAgain() throws Exception {
        ChatActivity chat = openChatWithAgent();
        VoiceFragment panel = openVoice(chat);
        // Switches to the recognition page through its tab, then idles so the page change
        // completes.
        view(panel, R.id.nt_tv_voice_recognition).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ImageView talk = view(page(panel, VoiceRecoFragment.class), R.id.btn_talk);
        String listening = chat.getString(R.string.xn_sdk_voice_toast_recode);
        talk.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(animating(talk));
        // onError is called directly on the page. Code 20001 stops the animation and shows the
        // message tab again.
        page(panel, VoiceRecoFragment.class).onError(20001);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(animating(talk));
        assertEquals(View.VISIBLE, view(panel, R.id.nt_tv_voice_message).getVisibility());

        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO);
        // A tap while the permission is denied must leave recognition stopped. The toast is reset
        // so that the listening toast after granting can come only from this tap starting a
        // session.
        talk.performClick();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ShadowToast.reset();
        talk.performClick();
        assertEquals(listening, ShadowToast.getTextOfLatestToast());

        chat.findViewById(R.id.nt_chat_operator_voice).performClick(); // hides the panel while listening
        shadowOf(Looper.getMainLooper()).idle();
        // After the panel is hidden mid-session, reopening it and tapping starts listening again.
        openVoice(chat);
        ShadowToast.reset();
        talk.performClick();
        assertEquals(listening, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void agentVoiceRowsShowTheirLengthDownloadIntoTheAudioDirAndPlayUntilTappedAgain() throws Exception {
        Peer agent = new Peer(SITE, "Alice", 1);
        ChatActivity chat = openChatWithAgent();
        // Two agent voice messages share the uploaded AMR and a duration of 30. One has a plain
        // name and one a name with parent-directory steps.
        for (String name : new String[]{"hello.amr", "../../escape.amr"}) {
            agent.post("/send", new JSONObject().put("msgid", TestSupport.uniqueId("pm")).put("msgType", 13)
                    .put("content", name).put("url", upload(amr())).put("duration", 30));
        }
        waitFor("two voice rows", () -> voices(chat).size() == 2);

        View row = rowView(chat, voices(chat).get(0));
        assertTrue(texts(row).contains("30'"));
        DisplayMetrics dm = chat.getResources().getDisplayMetrics();
        // 60 dp + 30/60 of 40% of the screen width
        int dp = 60 + (int) (0.5f * 0.4f * Math.round(dm.widthPixels / dm.density));
        // Example: a screen 360 dp wide gives 60 + (int)(0.2 * 360) = 132 dp, which at density 2
        // is (int)(264.5) = 264 px.
        assertEquals((int) (dp * dm.density + 0.5f), row.findViewById(R.id.nt_row_voice).getLayoutParams().width);
        ImageView icon = row.findViewById(R.id.nt_row_voice_icon);
        row.findViewById(R.id.nt_row_voice).performClick();
        assertTrue(animating(icon));
        // The file is fetched before playback, so the test polls until the player exists and
        // plays.
        waitFor("playing", () -> !players.isEmpty() && player().isPlaying());
        // The download is stored in audiodir under the message's content name.
        File local = new File(GlobalUtilFactory.getGlobalUtil().audiodir, "hello.amr");
        assertEquals(DataSource.toDataSource(local.getPath()), shadowOf(player()).getDataSource());
        // A new agent message refreshes the list and rebuilds the row views. The row of the voice
        // that is playing must still animate.
        agent.send("did you hear it?");
        waitFor("a refresh", () -> rows(chat).stream().anyMatch(m -> m.msgType == 11 && m.superMsgType == 2));
        row = rowView(chat, voices(chat).get(0));
        icon = row.findViewById(R.id.nt_row_voice_icon);
        assertTrue(animating(icon));
        // A tap on the playing row stops both the player and the animation. The next tap makes a
        // new player, and by then the old one has reached END.
        row.findViewById(R.id.nt_row_voice).performClick();
        assertFalse(player().isPlaying());
        assertFalse(animating(icon));
        MediaPlayer first = player();
        row.findViewById(R.id.nt_row_voice).performClick();
        waitFor("playing again", () -> player() != first && player().isPlaying());
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());

        // The second row's name points outside audiodir. Tapping it starts no animation and
        // creates no file at that path.
        View escaping = rowView(chat, voices(chat).get(1));
        escaping.findViewById(R.id.nt_row_voice).performClick();
        assertFalse(animating((ImageView) escaping.findViewById(R.id.nt_row_voice_icon)));
        assertFalse(new File(GlobalUtilFactory.getGlobalUtil().audiodir, "../../escape.amr").exists());
    }

    @Test
    public void recognisedSpeechIsSentAndNoSpeechOrAnErrorShowTheirHints() throws Exception {
        Peer agent = new Peer(SITE, "Alice", 1);
        ChatActivity chat = openChatWithAgent();
        VoiceFragment panel = openVoice(chat);
        view(panel, R.id.nt_tv_voice_recognition).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        VoiceRecoFragment reco = page(panel, VoiceRecoFragment.class);
        View talk = view(reco, R.id.btn_talk);
        talk.performClick();
        assertEquals(chat.getString(R.string.xn_sdk_voice_toast_recode), ShadowToast.getTextOfLatestToast());
        // The two result pieces, the second flagged true, join into one text, which the next tap
        // sends.
        reco.onResult("where is ", false);
        reco.onResult("my parcel", true);
        talk.performClick();
        assertEquals("where is my parcel", agent.awaitEvent("msg").getString("content"));

        TextView guide = view(reco, R.id.tv_voice_guide);
        // Starting and then stopping with no result shows xn_sdk_voice_empty.
        talk.performClick();
        talk.performClick(); // nothing said
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(chat.getString(R.string.xn_sdk_voice_empty), guide.getText().toString());
        talk.performClick();
        // Error 10118 shows the same empty hint, while 20001 shows the failure hint in red.
        reco.onError(10118);
        assertEquals(chat.getString(R.string.xn_sdk_voice_empty), guide.getText().toString());
        reco.onError(20001);
        assertEquals(chat.getString(R.string.xn_sdk_voice_failt_recode), guide.getText().toString());
        assertEquals(Color.RED, guide.getCurrentTextColor());
    }

    @Test
    public void withRecognitionAloneThereAreNoTabsAndTheTextGoesToTheEditBox() throws Exception {
        // Opens with a template whose settings attach only the recognition page. The wait on the
        // title's ending shows that those settings have arrived.
        ChatActivity chat = openChat(null, "tpl_voice_reco", null);
        TextView title = chat.findViewById(R.id.nt_chat_title);
        waitFor("template settings", () -> title.getText().toString().endsWith("语音"));
        VoiceFragment panel = openVoice(chat);
        assertEquals(1, panel.getChildFragmentManager().getFragments().size());
        assertEquals(View.INVISIBLE, view(panel, R.id.nt_tv_voice_recognition).getVisibility());
        VoiceRecoFragment reco = page(panel, VoiceRecoFragment.class);
        TextView edit = chat.findViewById(R.id.nt_chat_operator_edit);
        edit.setText("my order ");
        // The recognised text is appended to what the box already holds, and no row with
        // superMsgType 1 is created.
        view(reco, R.id.btn_talk).performClick();
        reco.onResult("12345", true);
        view(reco, R.id.btn_talk).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("my order 12345", edit.getText().toString());
        assertTrue(rows(chat).stream().noneMatch(m -> m.superMsgType == 1));
    }
}
