package cn.xiaoneng;

import static cn.xiaoneng.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import cn.xiaoneng.api.impl.XNSDKUICore;
import cn.xiaoneng.funcplus.FunctionSettingsBody;
import cn.xiaoneng.newchatwindow.ChatActivity;
import cn.xiaoneng.utils.entity.NMsg;
import com.xiaoneng.xnchatui.R;

/**
 * A host activity with the SDK initialised against the chat server stand-in and a visitor logged in,
 * and the chat window opened the way startChat opens it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ChatTestBase {

    protected static final String SITE = "kf_demo";
    protected final XNSDKUICore sdk = XNSDKUICore.getInstance();
    protected Activity host;
    protected String visitor;
    private final List<ActivityController<?>> controllers = new ArrayList<>();

    @Before
    public void setUpSdk() throws Exception {
        Application app = org.robolectric.RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_PHONE_STATE);
        TestSupport.setOnline(true);
        host = Robolectric.buildActivity(Activity.class).setup().get();
        sdk.initSDK(host, SITE, TestSupport.serverUrl());
        visitor = TestSupport.uniqueId("v");
        AtomicReference<String> result = new AtomicReference<>();
        sdk.login(visitor, "Vic", TestSupport.recorder(result));
        waitFor("login", () -> result.get() != null);
        assertEquals("ok", result.get());
    }

    @After
    public void tearDownSdk() throws Exception {
        for (ActivityController<?> c : controllers) {
            if (!c.get().isDestroyed()) {
                c.pause().stop().destroy();
            }
        }
        sdk.destroySDK();
        TestSupport.logoutPeers();
    }

    /** Starts an activity from an intent another screen sent, as the system would. */
    protected <T extends Activity> T start(Class<T> type, Intent intent) {
        ActivityController<T> c = Robolectric.buildActivity(type, intent).setup();
        controllers.add(c);
        return c.get();
    }

    /** Ends a finished activity's life, as the system does. */
    protected void destroy(Activity activity) {
        for (ActivityController<?> c : controllers) {
            if (c.get() == activity) {
                c.pause().stop().destroy();
            }
        }
    }

    /** startChat's implicit intent, resolved to the chat window. */
    protected ChatActivity openChat(String goodsId, String templateId, String templateName) throws Exception {
        shadowOf(host).clearNextStartedActivities();
        sdk.startChat(host, goodsId, templateId, templateName);
        Intent intent = shadowOf(host).getNextStartedActivity();
        assertEquals("com.xiaoneng.xnchatui.chatwindow", intent.getAction());
        return start(ChatActivity.class, intent);
    }

    /** Opens the chat and waits until an agent (or the queue) has answered. */
    protected ChatActivity openChatWithAgent() throws Exception {
        ChatActivity chat = openChat(null, null, null);
        waitFor("conversation", () -> rowWithId(chat, "logo") != null);
        return chat;
    }

    protected static ListView list(ChatActivity chat) {
        return chat.findViewById(R.id.nt_chat_listview);
    }

    /** The messages the chat list shows, in order. */
    protected static List<NMsg> rows(ChatActivity chat) {
        ListView list = list(chat);
        List<NMsg> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            rows.add((NMsg) list.getAdapter().getItem(i));
        }
        return rows;
    }

    protected static NMsg rowWithId(ChatActivity chat, String msgID) {
        for (NMsg m : rows(chat)) {
            if (m.msgID.equals(msgID)) {
                return m;
            }
        }
        return null;
    }

    /** The row view the list adapter builds for the message. */
    protected static View rowView(ChatActivity chat, NMsg msg) {
        return rowView(chat, msg, null);
    }

    /** The row view the list adapter builds for the message, reusing the given row as a refresh does. */
    protected static View rowView(ChatActivity chat, NMsg msg, View convertView) {
        ListView list = list(chat);
        int i = rows(chat).indexOf(msg);
        list.getAdapter().getItemViewType(i); // as ListView does first: the adapter's getView reads the type it keeps
        return list.getAdapter().getView(i, convertView, list);
    }

    /** The bottom bar's entries as drawn. */
    protected static List<CheckBox> bar(ChatActivity chat) {
        shadowOf(Looper.getMainLooper()).idle();
        GridView grid = chat.findViewById(R.id.nt_chat_operator_bottom_grid);
        List<CheckBox> entries = new ArrayList<>();
        for (int i = 0; i < grid.getChildCount(); i++) {
            entries.add((CheckBox) grid.getChildAt(i).findViewById(R.id.nt_item_chat_operator_radio));
        }
        return entries;
    }

    protected static CheckBox barEntry(ChatActivity chat, String name) {
        for (CheckBox c : bar(chat)) {
            if (((FunctionSettingsBody) c.getTag()).functionName.equals(name)) {
                return c;
            }
        }
        throw new AssertionError("no " + name + " in the bar");
    }

    /** Opens the plus panel (unless open) and returns its page of entries. */
    protected static GridView plusPage(ChatActivity chat) {
        if (!chat.findViewById(R.id.nt_chat_operator_plus).isSelected()) {
            chat.findViewById(R.id.nt_chat_operator_plus).performClick();
        }
        shadowOf(Looper.getMainLooper()).idle();
        return (GridView) ((ViewGroup) chat.findViewById(R.id.vp_contains)).getChildAt(0);
    }

    protected static void tapPlusEntry(ChatActivity chat, String name) {
        GridView page = plusPage(chat);
        for (int i = 0; i < page.getAdapter().getCount(); i++) {
            if (((FunctionSettingsBody) page.getAdapter().getItem(i)).functionName.equals(name)) {
                page.performItemClick(page.getChildAt(i), i, i);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no " + name + " in the plus panel");
    }

    /** All texts shown inside a view tree, joined by '|'. */
    protected static String texts(View v) {
        StringBuilder sb = new StringBuilder();
        collect(v, sb);
        return sb.toString();
    }

    private static void collect(View v, StringBuilder sb) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            sb.append(((TextView) v).getText()).append('|');
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), sb);
            }
        }
    }

    /** Types into the chat's edit box and presses send. */
    protected static void typeAndSend(ChatActivity chat, String text) {
        EditText edit = chat.findViewById(R.id.nt_chat_operator_edit);
        edit.setText(text);
        chat.findViewById(R.id.nt_chat_operator_send).performClick();
    }

    protected static String kefuLine(ChatActivity chat) {
        return ((TextView) chat.findViewById(R.id.nt_chat_kefu)).getText().toString();
    }
}
