/*
 * Checks how the chat window sends and shows pictures, files and short videos. It covers pictures
 * picked from the album panel or album screen, photos and clips from the camera screen, failed
 * uploads that are resent, and agent media rows that are downloaded and opened in a viewer or
 * player. FakeMedia supplies the device's recent pictures, JpegCamera makes taken photos
 * decodable, and HeldDecode can pause the off-thread thumbnail decode so a test can act while a
 * photo is still being saved. Sends are checked by comparing the agent's downloaded bytes with the
 * local files, and saved media is located through the GlobalUtil directories.
 */
package cn.xiaoneng.picture;

import static cn.xiaoneng.TestSupport.serverUrl;
import static cn.xiaoneng.TestSupport.uniqueId;
import static cn.xiaoneng.TestSupport.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.*;
import android.database.*;
import android.graphics.*;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.*;
import android.view.*;
import android.widget.*;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.*;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.*;
import java.net.*;
import java.nio.file.Files;
import java.time.Duration;
import java.util.*;
import java.util.concurrent.CountDownLatch;

import cn.xiaoneng.ChatTestBase;
import cn.xiaoneng.TestSupport;
import cn.xiaoneng.TestSupport.Peer;
import cn.xiaoneng.album.ShowAlbumActivity;
import cn.xiaoneng.http.NtThreadPools;
import cn.xiaoneng.newchatwindow.ChatActivity;
import cn.xiaoneng.utils.MD5Util;
import cn.xiaoneng.utils.base.GlobalUtil;
import cn.xiaoneng.utils.base.GlobalUtilFactory;
import cn.xiaoneng.utils.entity.NMsg;
import cn.xiaoneng.video.RecordVideoActivity;
import cn.xiaoneng.video.camera.MediaPlayerManager;
import com.xiaoneng.xnchatui.R;

/** Pictures, files and short videos, against the chat server stand-in and Robolectric's device. */
public class MediaTest extends ChatTestBase {

    /** The device's media store: the test's pictures, newest first. */
    public static class FakeMedia extends ContentProvider {
        /**
         * Static and shared by every provider instance, so openChatWithPictures clears it before
         * filling it.
         */
        static final List<File> pictures = new ArrayList<>();

        /**
         * Ignores selection and order and walks the list from its end, so the newest file comes
         * first. Each row is the path plus an id of 1000 + index; with a then b added, b comes
         * first with 1001 and a follows with 1000. A projection that does not name exactly two
         * columns makes addRow throw.
         */
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor c = new MatrixCursor(projection);
            for (int i = pictures.size() - 1; i >= 0; i--) {
                c.addRow(new Object[]{pictures.get(i).getPath(), 1000 + i});
            }
            return c;
        }

        public boolean onCreate() { return true; }
        public String getType(Uri uri) { return null; }
        /**
         * Writes change nothing: insert returns null, and delete and update report 0 rows.
         */
        public Uri insert(Uri uri, ContentValues values) { return null; }
        public int delete(Uri uri, String s, String[] a) { return 0; }
        public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /** A camera giving real 640 x 480 JPEGs (Robolectric's are empty). */
    @Implements(Camera.class)
    public static class JpegCamera extends ShadowCamera {
        @RealObject private Camera real;

        @Implementation
        protected void takePicture(Camera.ShutterCallback s, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
            // Skips the shutter and raw callbacks and passes a quality 90 JPEG of a blank 640 x
            // 480 bitmap straight to the jpeg callback on the calling thread.
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
            jpeg.onPictureTaken(out.toByteArray(), real);
        }
    }

    /** Holds decoding a file (the photo's thumbnail) off the main thread while hold is closed. */
    @Implements(value = BitmapFactory.class, callNativeMethodsByDefault = true, isInAndroidSdk = false)
    public static class HeldDecode extends ShadowNativeBitmapFactory {
        /**
         * Starts open (count 0) so other tests never block; a test swaps in a latch of 1 before
         * the decode it wants paused.
         */
        static CountDownLatch hold = new CountDownLatch(0);
        /**
         * Volatile because the decoding thread sets it while the test thread polls it.
         */
        static volatile boolean held;

        @Implementation
        protected static Bitmap decodeFileDescriptor(FileDescriptor fd, Rect pad, BitmapFactory.Options o) {
            try {
                // Only a thread without a Looper is held; decodes on the main thread pass straight
                // through.
                if (Looper.myLooper() == null) {
                    held = true;
                    hold.await();
                }
            } catch (InterruptedException e) {
                // Restores the interrupt flag and still decodes instead of failing.
                Thread.currentThread().interrupt();
            }
            // Runs the real decode after the hold, so the bitmap is the same as without the
            // shadow.
            return Shadow.directlyOn(BitmapFactory.class, "decodeFileDescriptor", ClassParameter.from(FileDescriptor.class, fd),
                    ClassParameter.from(Rect.class, pad), ClassParameter.from(BitmapFactory.Options.class, o));
        }
    }

    /**
     * A 40 x 30 and a 30 x 40 PNG written by openChatWithPictures; a is added first, so the media
     * query lists b first.
     */
    private File a, b;
    private Peer agent;
    private ChatActivity chat;

    /**
     * The shared GlobalUtil, whose serverHeader and directory fields the tests read and change.
     */
    private static GlobalUtil g() {
        return GlobalUtilFactory.getGlobalUtil();
    }

    private void openChatWithPictures() throws Exception {
        FakeMedia.pictures.clear();
        // The provider is registered under the "media" authority after the list is cleared, so it
        // lists only this test's two files.
        Robolectric.setupContentProvider(FakeMedia.class, "media");
        a = new File(host.getFilesDir(), uniqueId("a") + ".png");
        b = new File(host.getFilesDir(), uniqueId("b") + ".png");
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(40, 30, 1), "png", a);
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(30, 40, 1), "png", b);
        FakeMedia.pictures.addAll(Arrays.asList(a, b));
        agent = new Peer(SITE, "Alice", 1);
        chat = openChatWithAgent();
    }

    /**
     * Runs queued main looper work after the click so the panel change or activity start takes
     * effect.
     */
    private void tapBottom(int name) {
        barEntry(chat, chat.getString(name)).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Waits until the strip shows both recent pictures before clicking; index 0 is the newest
     * file, b, and index 1 is a.
     */
    private void sendFromPanel(int... picks) throws Exception {
        tapBottom(R.string.xn_function_album);
        LinearLayout strip = chat.findViewById(R.id.nt_mp_select_strip);
        waitFor("recent pictures", () -> strip.getChildCount() == 2);
        for (int i : picks) {
            strip.getChildAt(i).performClick();
        }
        chat.findViewById(R.id.nt_mp_select_send).performClick();
    }

    /** One message of the type per file reaches the agent, in any order, its url giving the file's bytes. */
    private JSONObject receives(int msgType, File... files) throws Exception {
        // Files and downloads are compared as sorted lists of byte strings. The last message is
        // returned, which identifies a single message only when one file is passed.
        List<String> sent = new ArrayList<>(), got = new ArrayList<>();
        JSONObject msg = null;
        for (File f : files) {
            msg = agent.awaitEvent("msg");
            assertEquals(msgType, msg.getInt("msgType"));
            sent.add(Arrays.toString(Files.readAllBytes(f.toPath())));
            got.add(Arrays.toString(new URL(msg.getString("url")).openStream().readAllBytes()));
        }
        Collections.sort(sent);
        Collections.sort(got);
        assertEquals(sent, got);
        return msg;
    }

    /** The file (or "res" + resource id) the shown picture was decoded from. */
    private static String shown(ImageView iv) {
        ShadowBitmap bm = shadowOf(((BitmapDrawable) iv.getDrawable()).getBitmap());
        // Bitmaps not decoded from a path give "res" plus their resource id, for example a
        // placeholder drawable; a drawable that is not a BitmapDrawable makes the cast throw.
        return bm.getCreatedFromPath() != null ? bm.getCreatedFromPath() : "res" + bm.getCreatedFromResId();
    }

    /**
     * Returns the new id without waiting for the row, so callers wait for it themselves.
     */
    private String agentSends(int msgType, String url, String name) throws Exception {
        String id = uniqueId("pm");
        agent.post("/send", new JSONObject().put("msgid", id).put("msgType", msgType).put("url", url).put("filename", name));
        return id;
    }

    /**
     * Side 1 means the visitor's own rows and side 2 the agent's; returns null while no such row
     * exists, so it can be polled from waitFor.
     */
    private static NMsg row(ChatActivity chat, int msgType, int side) {
        return rows(chat).stream().filter(m -> m.msgType == msgType && m.superMsgType == side).findFirst().orElse(null);
    }

    /**
     * Starts the activity from the chat's next recorded intent and returns one of its views by id.
     */
    private <T extends View> T started(Class<? extends android.app.Activity> type, int id) {
        return start(type, shadowOf(chat).getNextStartedActivity()).findViewById(id);
    }

    @Test
    public void theAlbumPanelSendsPickedPicturesAndStartsCameraAndAlbum() throws Exception {
        openChatWithPictures();
        sendFromPanel(0, 1);
        // Both strip pictures were picked, so two type 12 messages carrying a and b must arrive.
        receives(12, a, b);
        // The camera button starts RecordVideoActivity with isSupportRecord false, the same extra
        // that lanuchForPhoto sets.
        chat.findViewById(R.id.nt_mp_select_camera).performClick();
        Intent camera = shadowOf(chat).getNextStartedActivity();
        assertEquals(RecordVideoActivity.class.getName(), camera.getComponent().getClassName());
        assertFalse(camera.getBooleanExtra("isSupportRecord", true));
        RecordVideoActivity.lanuchForPhoto(chat);
        assertFalse(shadowOf(chat).getNextStartedActivity().getBooleanExtra("isSupportRecord", true));
        chat.findViewById(R.id.nt_mp_select_album).performClick();
        assertTrue(shadowOf(chat).getNextStartedActivity().getComponent().getClassName().endsWith("ShowAlbumActivity"));
    }

    @Test
    public void theAlbumScreenSendsPickedPicturesAndBackClosesIt() throws Exception {
        openChatWithPictures();
        tapBottom(R.string.xn_function_album);
        chat.findViewById(R.id.nt_mp_select_album).performClick();
        Intent intent = shadowOf(chat).getNextStartedActivity();
        ShowAlbumActivity album = start(ShowAlbumActivity.class, intent);
        GridView grid = album.findViewById(R.id.nt_mp_album_grid);
        waitFor("album grid", () -> grid.getAdapter().getCount() == 2);
        // Item 1 of the grid is clicked with a freshly built item view; confirm then closes the
        // screen and the picture arrives as a.
        grid.performItemClick(grid.getAdapter().getView(1, null, grid), 1, 1);
        album.findViewById(R.id.nt_mp_album_confirm).performClick();
        assertTrue(album.isFinishing());
        receives(12, a);
        // The same intent starts a second album screen to check that back alone closes it.
        ShowAlbumActivity again = start(ShowAlbumActivity.class, intent);
        again.findViewById(R.id.nt_mp_album_back).performClick();
        assertTrue(again.isFinishing());
    }

    @Test
    public void pictureRowsShowTheirThumbnailAndOpenTheBigPicture() throws Exception {
        openChatWithPictures();
        sendFromPanel(0);
        waitFor("own picture sent", () -> row(chat, 12, 1) != null && row(chat, 12, 1).sendStatus == 1);
        ImageView own = rowView(chat, row(chat, 12, 1)).findViewById(R.id.nt_row_image);
        // The visitor's picture is copied into picdir under a folder named by the message id,
        // keeping its file name, and both the thumbnail and the big picture are decoded from that
        // copy.
        String copy = new File(g().picdir + row(chat, 12, 1).msgID, b.getName()).getPath();
        waitFor("own thumbnail", () -> shown(own).equals(copy));
        own.performClick();
        ImageView ownBig = started(ShowPictureActivity.class, R.id.nt_mp_picture_image);
        waitFor("own big picture", () -> shown(ownBig).equals(copy));

        // The url has no file behind it, so this row is expected to keep the download placeholder
        // drawable.
        agentSends(12, serverUrl() + "/files/0/gone.png", "gone.png");
        waitFor("agent picture not on the server", () -> row(chat, 12, 2) != null);
        ImageView gone = rowView(chat, row(chat, 12, 2)).findViewById(R.id.nt_row_image);
        // Uploads a's bytes to the server to get a real url for the agent's second picture.
        URLConnection c = new URL(serverUrl() + "/upload?siteid=" + SITE + "&name=c.png").openConnection();
        c.setDoOutput(true);
        c.getOutputStream().write(Files.readAllBytes(a.toPath()));
        String url = new JSONObject(new String(c.getInputStream().readAllBytes())).getString("url");
        String id = agentSends(12, url, "c.png");
        waitFor("agent picture", () -> rowWithId(chat, id) != null);
        ImageView left = rowView(chat, rowWithId(chat, id)).findViewById(R.id.nt_row_image);
        // Thumbnails downloaded for a url are named by the url's MD5 in picthumbdir; the big
        // picture uses the same name in picdir and holds the uploaded bytes.
        waitFor("downloaded thumbnail", () -> shown(left).equals(g().picthumbdir + MD5Util.encode(url) + ".jpg"));
        assertEquals("res" + R.drawable.nt_pic_download_default, shown(gone));
        left.performClick();
        ImageView big = started(ShowPictureActivity.class, R.id.nt_mp_picture_image);
        File local = new File(g().picdir + MD5Util.encode(url) + ".jpg");
        waitFor("big picture from its url", () -> shown(big).equals(local.getPath()));
        assertArrayEquals(Files.readAllBytes(a.toPath()), Files.readAllBytes(local.toPath()));
    }

    @Test
    public void aPictureWhoseUploadFailsIsResentFromItsFailedIcon() throws Exception {
        openChatWithPictures();
        String server = g().serverHeader;
        // With serverHeader set to a local address, the upload fails and the row reaches
        // sendStatus 2; the original value is restored before the resend.
        g().serverHeader = "http://127.0.0.1:9";
        sendFromPanel(1);
        waitFor("failed", () -> row(chat, 12, 1) != null && row(chat, 12, 1).sendStatus == 2);
        String id = row(chat, 12, 1).msgID;
        g().serverHeader = server;
        // Clicking the failed icon resends under the same message id, as the msgid the agent
        // receives shows.
        rowView(chat, row(chat, 12, 1)).findViewById(R.id.nt_row_failed).performClick();
        assertEquals(id, receives(12, a).getString("msgid"));
    }

    @Test
    public void fileRowsShowTheFileIconAndNameAndAnAgentsVideoIsUnsupported() throws Exception {
        agent = new Peer(SITE, "Alice", 1);
        chat = openChatWithAgent();
        agent.awaitEvent("conversation");
        // Posted with the site and the visitor's uid, this creates the visitor's own type 17 file
        // message, which is checked only after history is read back.
        TestSupport.http("POST", "/send", new JSONObject().put("siteid", SITE).put("uid", visitor).put("msgid", uniqueId("f"))
                .put("msgType", 17).put("url", "u").put("filename", "invoice.pdf"));
        agentSends(17, "u", "manual.pdf");
        waitFor("agent file", () -> row(chat, 17, 2) != null);
        agentSends(14, "u", "clip.mp4");
        waitFor("agent video", () -> row(chat, 14, 2) != null);
        // An agent's type 14 video shows the unsupported text instead of a player.
        assertTrue(texts(rowView(chat, row(chat, 14, 2))).contains(chat.getString(R.string.nt_row_unsupported)));
        chat.onBackPressed();
        // The reopened window loads history, where both the visitor's and the agent's file rows
        // show their file names.
        ChatActivity again = openChat(null, null, null);
        waitFor("own file from history", () -> row(again, 17, 1) != null && row(again, 17, 2) != null);
        assertTrue(texts(rowView(again, row(again, 17, 1))).contains("invoice.pdf"));
        assertTrue(texts(rowView(again, row(again, 17, 2))).contains("manual.pdf"));
    }

    /** Opens the camera screen from a bottom entry and gives it its surface, as the system does. */
    private RecordVideoActivity camera(int entry) throws Exception {
        // Each call makes a new agent and chat, so a test calls it once.
        agent = new Peer(SITE, "Alice", 1);
        chat = openChatWithAgent();
        tapBottom(entry);
        RecordVideoActivity screen = start(RecordVideoActivity.class, shadowOf(chat).getNextStartedActivity());
        newSurface(screen);
        return screen;
    }

    private static void newSurface(RecordVideoActivity screen) {
        TextureView texture = screen.findViewById(R.id.mTextureView);
        SurfaceTexture surface = new SurfaceTexture(0);
        // Setting the private mSurface makes the TextureView report a surface; the screen's
        // listener, already set at startup, is then told it is available at 720 x 1280.
        ReflectionHelpers.setField(texture, "mSurface", surface);
        texture.getSurfaceTextureListener().onSurfaceTextureAvailable(surface, 720, 1280);
    }

    private static void touch(View v, int action, long thenMs) {
        // Dispatches at point (1, 1) with down time 0, then advances the main looper by thenMs so
        // timers started by the event fire, for example 2000 ms of recording.
        v.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, 1, 1, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(thenMs));
    }

    private static File[] files(String dir) {
        // Null when the directory does not exist.
        return new File(dir).listFiles();
    }

    /** The saved photo, once saved, with its 160 px thumbnail. */
    private File saved(RecordVideoActivity screen) throws Exception {
        // Polls the private saveFinish flag, then takes the first file in picdir, which these
        // tests expect to be the only one. Only the bounds of its thumbnail are decoded, and the
        // longer side must be 160.
        waitFor("photo saved", () -> ReflectionHelpers.<Boolean>getField(screen, "saveFinish"));
        File photo = files(g().picdir)[0];
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(g().picthumbdir + photo.getName(), bounds);
        assertEquals(160, Math.max(bounds.outWidth, bounds.outHeight));
        return photo;
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(shadows = {JpegCamera.class, HeldDecode.class})
    public void photoModeTakesRetakesAndSendsAPicture() throws Exception {
        RecordVideoActivity screen = camera(R.string.xn_function_camera);
        Button shutter = screen.findViewById(R.id.btn_shoot);
        // The next background decode now waits until countDown.
        HeldDecode.hold = new CountDownLatch(1);
        touch(shutter, MotionEvent.ACTION_DOWN, 0);
        waitFor("photo saved, thumbnail held", () -> HeldDecode.held);
        // Tried while the decode is held, that is, while the photo is still being saved.
        screen.findViewById(R.id.btn_re).performClick(); // ignored while the photo is being saved
        HeldDecode.hold.countDown();
        File photo = saved(screen);
        // to the background and back: the texture's surface is made anew
        android.app.Instrumentation in = androidx.test.platform.app.InstrumentationRegistry.getInstrumentation();
        in.callActivityOnPause(screen);
        in.callActivityOnStop(screen);
        // mSurface is cleared while the screen is stopped, so it has no surface after the restart
        // until newSurface gives it one.
        ReflectionHelpers.setField(screen.findViewById(R.id.mTextureView), "mSurface", null);
        in.callActivityOnRestart(screen);
        in.callActivityOnStart(screen);
        in.callActivityOnResume(screen);
        newSurface(screen);
        // After the return from the background, the shutter still shows the label it has for a
        // saved photo.
        assertEquals("发送", shutter.getText().toString());
        screen.findViewById(R.id.btn_re).performClick();
        // Retake deletes both the photo and its thumbnail.
        assertFalse(photo.exists() || new File(g().picthumbdir + photo.getName()).exists());
        touch(shutter, MotionEvent.ACTION_DOWN, 0);
        assertEquals("发送", shutter.getText().toString()); // the retake opened the camera again
        photo = saved(screen);
        byte[] bytes = Files.readAllBytes(photo.toPath());
        CountDownLatch uploadsWait = new CountDownLatch(1);
        // Occupies the serial thread until countDown, so work queued behind it runs only after the
        // screen is destroyed and its photo file deleted; the bytes read beforehand are what the
        // agent must receive.
        NtThreadPools.getInstance().getSerialThread().execute(() -> {
            try {
                uploadsWait.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        // The third shutter press sends the photo and closes the screen.
        touch(shutter, MotionEvent.ACTION_DOWN, 0);
        assertTrue(screen.isFinishing());
        destroy(screen);
        File deleted = photo;
        waitFor("photo deleted by the closed screen", () -> !deleted.exists());
        uploadsWait.countDown();
        assertArrayEquals(bytes, new URL(agent.awaitEvent("msg").getString("url")).openStream().readAllBytes());
    }

    @Test
    public void videoModeRecordsDiscardsShortClipsAndSendsAVideo() throws Exception {
        RecordVideoActivity screen = camera(R.string.xn_function_video);
        View button = screen.findViewById(R.id.btn_shoot);
        // Holding for 2000 ms creates one clip file; releasing early shows a toast and deletes it.
        touch(button, MotionEvent.ACTION_DOWN, 2000);
        assertEquals(1, files(g().videodir).length);
        touch(button, MotionEvent.ACTION_UP, 0);
        assertEquals("录制时间不可小于3秒", ShadowToast.getTextOfLatestToast());
        assertEquals(0, files(g().videodir).length);

        // Every MediaPlayer source now reports 4000 ms, which applies to the clip recorded next.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(4000, 0));
        touch(button, MotionEvent.ACTION_DOWN, 0);
        File clip = files(g().videodir)[0];
        // Gives the retriever a frame for the clip's path; the row's frame image is expected to
        // come from it.
        ShadowMediaMetadataRetriever.addFrame(clip.getPath(), 1, Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888));
        // Four seconds of recording give progress 200, one step per 20 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4000));
        assertEquals("00:04.00", ((TextView) screen.findViewById(R.id.tv_count_down)).getText().toString());
        assertEquals(200, ((ProgressBar) screen.findViewById(R.id.pb_loading)).getProgress());
        // Releasing after 4 s keeps the clip and starts playing it in the MediaPlayerManager
        // player.
        touch(button, MotionEvent.ACTION_UP, 0);
        assertTrue(ReflectionHelpers.<MediaPlayer>getField(MediaPlayerManager.getInstance(), "player").isPlaying());
        touch(button, MotionEvent.ACTION_UP, 0); // sends at once: the record press does not hold the send back
        assertTrue(screen.isFinishing());
        // The 4000 ms reported for the clip reaches the agent as a duration of 4.
        assertEquals(4, receives(14, clip).getInt("duration"));

        waitFor("video row sent", () -> row(chat, 14, 1) != null && row(chat, 14, 1).sendStatus == 1);
        View row = rowView(chat, row(chat, 14, 1));
        ImageView frame = row.findViewById(R.id.nt_row_video_frame);
        // The row's frame image is decoded from the message's picPath.
        waitFor("first frame", () -> shown(frame).equals(row(chat, 14, 1).picPath));
        // Clicking the content sets the player's path to the local clip and starts playback.
        row.findViewById(R.id.nt_row_content).performClick();
        VideoView player = row.findViewById(R.id.nt_row_video_player);
        assertEquals(clip.getPath(), shadowOf(player).getVideoPath());
        assertTrue(player.isPlaying());
        rowView(chat, row(chat, 14, 1), row); // a refresh binds the row again
        // Binding the same row view again leaves playback running.
        assertTrue(player.isPlaying());
    }
}
