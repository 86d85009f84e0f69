/*
 * Runs the example host end to end under Robolectric. Without chat.server it first logs an agent
 * in over HTTP. It then starts HostActivity with the site, server and visitor extras, waits for
 * the login result in its status text, clicks the contact button and builds the ChatActivity that
 * the click started. It types and sends each configured line, then polls the chat list until no
 * row has send status 0 and there are at least as many own rows as lines. Finally it prints every
 * row and renders the window's decor view into a 720 by 1280 PNG.
 */
package cn.xiaoneng.example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import cn.xiaoneng.TestSupport;
import cn.xiaoneng.newchatwindow.ChatActivity;
import cn.xiaoneng.utils.entity.NMsg;
import com.xiaoneng.xnchatui.R;

/**
 * Runs the example host under Robolectric (not a unit test; surefire's patterns leave it out):
 *   mvn -B test -Dtest=ExampleRun [-Dchat.server=http://127.0.0.1:8080] [-Dexample.lines="你好|我想查询订单"]
 * Without chat.server it starts the chat server stand-in in-process and logs an agent in over HTTP.
 * The host opens the chat window, types the lines, sends them, prints the rows and saves target/example/chat.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ExampleRun {

    @Test
    public void run() throws Exception {
        String server = TestSupport.serverUrl();
        // The agent is logged in only when chat.server is unset, so against an external server
        // this run creates no agent itself.
        if (System.getProperty("chat.server") == null) {
            TestSupport.http("POST", "/login", new JSONObject().put("siteid", "kf_demo").put("uid", "agent_example")
                    .put("name", "客服小美").put("clientType", 1));
        }
        // Robolectric then reports these permissions as granted, so the SDK's permission checks
        // pass without any prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA, Manifest.permission.READ_PHONE_STATE);
        TestSupport.setOnline(true);
        Intent start = new Intent(RuntimeEnvironment.getApplication(), HostActivity.class)
                .putExtra("siteId", "kf_demo").putExtra("server", server)
                .putExtra("uid", "example_visitor").putExtra("name", "示例访客");
        // setup() runs create, start and resume, so initSDK and login have been called before
        // get() returns. The login result arrives through a callback, hence the wait.
        HostActivity host = Robolectric.buildActivity(HostActivity.class, start).setup().get();
        // Both callbacks in HostActivity set non-empty text, so this wait ends on success or on
        // failure; the printed status tells which.
        TestSupport.waitFor("login", () -> host.status.getText().length() > 0);
        System.out.println("host: " + host.status.getText());

        host.contact.performClick();
        // Robolectric records the Intent fired by startChat but does not launch it, so the chat
        // activity is built here from that Intent.
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, shadowOf(host).getNextStartedActivity()).setup().get();
        ListView list = chat.findViewById(R.id.nt_chat_listview);
        // The first row is whatever the server posts first, such as an agent greeting or a queue
        // notice.
        TestSupport.waitFor("an agent or the queue", () -> list.getAdapter().getCount() > 0);
        // The pipe is escaped because a bare | in a regex is an alternation of empty patterns,
        // which would split between every character; the default yields two lines.
        String[] lines = System.getProperty("example.lines", "你好|我想查询订单").split("\\|");
        // Each line goes through the real send button, so ChatOperatorControl trims it, skips it
        // if blank, sends it and clears the field.
        for (String line : lines) {
            ((EditText) chat.findViewById(R.id.nt_chat_operator_edit)).setText(line);
            chat.findViewById(R.id.nt_chat_operator_send).performClick();
        }
        // The predicate returns false as soon as any row still has sendStatus 0; otherwise it
        // counts rows with superMsgType 1. With the two default lines it needs two such rows.
        TestSupport.waitFor("sent", () -> {
            int own = 0;
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                NMsg m = (NMsg) list.getAdapter().getItem(i);
                if (m.sendStatus == 0) {
                    return false;
                }
                own += m.superMsgType == 1 ? 1 : 0;
            }
            return own >= lines.length;
        });
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            NMsg m = (NMsg) list.getAdapter().getItem(i);
            // superMsgType 0 prints as system with its msgID, 1 prints as me, and any other value
            // prints the sender's uname.
            String side = m.superMsgType == 0 ? "system " + m.msgID : m.superMsgType == 1 ? "me" : m.uname;
            System.out.println("row " + i + " [" + side + "] " + m.msgContent + (m.superMsgType == 1 ? " (status " + m.sendStatus + ")" : ""));
        }

        View screen = chat.getWindow().getDecorView();
        // Exact specs fix the view tree at 720 by 1280, so the layout matches the bitmap it is
        // drawn into.
        screen.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        screen.layout(0, 0, 720, 1280);
        Bitmap bitmap = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The path is relative to the working directory; mkdirs creates target/example when it is
        // missing.
        File png = new File("target/example/chat.png");
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality argument of 100 has no effect for this format.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen saved to " + png.getAbsolutePath());
    }
}
