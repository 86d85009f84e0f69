/*
 * Drives the chat window's bottom bar and plus panel under Robolectric, checking which function
 * entries the site settings put on the bar, what tapping them opens, and how host-added plus
 * functions, the plus-function click listener and the custom button reach the window. Each test
 * registers its entries or listeners through the shared sdk before calling openChatWithAgent, so
 * the window is built with them in place. The @After method clears those registrations so no test
 * carries them into the next. The helpers idle the main looper before inspecting fragments,
 * because clicks post their work to it.
 */
package cn.xiaoneng.chatoperator;

import static cn.xiaoneng.TestSupport.user;
import static cn.xiaoneng.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Switch;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import cn.xiaoneng.ChatTestBase;
import cn.xiaoneng.TestSupport.Peer;
import cn.xiaoneng.funcplus.FunctionSettingsBody;
import cn.xiaoneng.newchatwindow.ChatActivity;
import cn.xiaoneng.nsettings.NtSettingsActivity;
import cn.xiaoneng.utils.base.GlobalUtilFactory;
import com.xiaoneng.xnchatui.R;

/**
 * The input control's bottom bar and plus panel in the chat window, with the functions the site and the host add.
 */
public class ChatOperatorControlTest extends ChatTestBase {

    /**
     * Undoes the registrations the tests make (default and defined plus functions, the click
     * listener, the custom button), so the next test's window starts from site settings alone.
     */
    @After
    public void removeFunctions() throws Exception {
        sdk.clearAllDefaultPlusFunctions(host);
        sdk.getAllDefinePlusFunctions(host).clear();
        sdk.removePlusFunctionClickListener();
        sdk.removeCustomButton();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Appends the functionName of each bar check box's FunctionSettingsBody tag followed by '|'.
     * Comparing this one string checks both which entries show and their order.
     */
    private static String barNames(ChatActivity chat) {
        StringBuilder sb = new StringBuilder();
        for (CheckBox c : bar(chat)) {
            sb.append(((FunctionSettingsBody) c.getTag()).functionName).append('|');
        }
        return sb.toString();
    }

    /** The panel fragment of the type that shows, or null. */
    private static <T extends Fragment> T shown(ChatActivity chat, Class<T> type) {
        // Idles first so that a click's posted fragment transaction has been committed. Only a
        // visible fragment is returned, so a panel that is attached but hidden counts as not
        // shown.
        idle();
        for (Fragment f : chat.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f) && f.isVisible()) {
                return type.cast(f);
            }
        }
        return null;
    }

    /** The next screen of ours started from the context (skips permission requests), or null. */
    private static String started(ContextWrapper from) {
        // Permission requests also come out of getNextStartedActivity but carry no component. The
        // loop drops them until an intent names a class or the queue is empty.
        Intent intent;
        do {
            intent = shadowOf(from).getNextStartedActivity();
        } while (intent != null && intent.getComponent() == null);
        return intent == null ? null : intent.getComponent().getClassName();
    }

    @Test
    public void theBarShowsTheEnabledEntriesWithIconsAndStatesAtMostFive() throws Exception {
        // Adds a sixth default entry so there are more candidates than the bar holds. The expected
        // string has five names and no "sixth", so the extra entry stays off the bar.
        FunctionSettingsBody sixth = new FunctionSettingsBody();
        sixth.functionName = "sixth";
        sdk.getAllDefaultPlusFunctions(host).add(sixth);
        new Peer(SITE, "Alice", 1);
        ChatActivity chat = openChatWithAgent();
        // Polls because the bar fills only after the window has its settings. The expected order
        // is the order shown on the bar.
        waitFor("bar", () -> barNames(chat).equals("相册|拍照|小视频|评价|表情|"));
        assertTrue(barEntry(chat, "评价").isClickable());
        assertFalse(barEntry(chat, "评价").isChecked());
        // The button drawable is a state list, so getCurrent resolves it for the entry's present
        // state before its source resource is checked.
        Drawable camera = barEntry(chat, "拍照").getButtonDrawable();
        assertEquals(R.drawable.nt_chat_btn_camera_selected, shadowOf(camera.getCurrent()).getCreatedFromResId());
    }

    @Test
    public void anotherSitesSettingsLeaveEntriesOut() throws Exception {
        // Changing siteId and calling changeSiteId logs the visitor in again under the other site.
        // The wait holds the test until the visitor exists there, before a peer on that site is
        // created.
        GlobalUtilFactory.siteId = "kf_other";
        sdk.changeSiteId();
        waitFor("login on kf_other", () -> user("kf_other", visitor) != null);
        new Peer("kf_other", "Bob", 1);
        ChatActivity chat = openChatWithAgent();
        // That site's settings leave only three entries on the bar.
        waitFor("bar", () -> barNames(chat).equals("相册|拍照|评价|"));
    }

    @Test
    public void tappingAnEntryStartsItsScreenOrTogglesItsPanelOrToastsADeniedPermission() throws Exception {
        new Peer(SITE, "Alice", 1);
        ChatActivity chat = openChatWithAgent();
        // Each tap swaps the panel below the input. Opening one panel hides the emoji panel, and a
        // second tap on the same entry hides its own panel.
        barEntry(chat, "表情").performClick();
        assertNotNull(shown(chat, EmojiFragment.class));
        barEntry(chat, "相册").performClick();
        assertNotNull(shown(chat, CameraSelectFragment.class));
        assertNull(shown(chat, EmojiFragment.class));
        // The entry's checked state follows whether its panel is open.
        assertTrue(barEntry(chat, "相册").isChecked());
        barEntry(chat, "相册").performClick();
        assertNull(shown(chat, CameraSelectFragment.class));
        // The plus button toggles the function panel in the same way.
        chat.findViewById(R.id.nt_chat_operator_plus).performClick();
        assertNotNull(shown(chat, FuncFragment.class));
        chat.findViewById(R.id.nt_chat_operator_plus).performClick();
        assertNull(shown(chat, FuncFragment.class));

        // With CAMERA denied on the application, the camera entry only shows a toast. Because
        // started() skips permission requests, null here means that none of the app's own screens
        // opened.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        barEntry(chat, "拍照").performClick();
        assertEquals(chat.getString(R.string.xn_toast_storecamauthority), ShadowToast.getTextOfLatestToast());
        assertNull(started(chat));
    }

    @Test
    public void aHostsPlusFunctionShowsAndReachesItsListenerUntilRemoved() throws Exception {
        // A name of only whitespace returns 30 and never shows. A real name returns 0 and is the
        // only entry on the plus page.
        assertEquals(30, sdk.addPlusFunction(" ", R.drawable.nt_new_chat_emoji_style));
        assertEquals(0, sdk.addPlusFunction("优惠券", R.drawable.nt_new_chat_emoji_style));
        List<String> taps = new ArrayList<>();
        // The listener receives the tapped entry's name, so each delivery adds one element.
        sdk.setOnPlusFunctionClickListener(taps::add);
        new Peer(SITE, "Alice", 1);
        ChatActivity chat = openChatWithAgent();
        GridView page = plusPage(chat);
        assertEquals("优惠券|", texts(page));
        ImageView icon = page.getChildAt(0).findViewById(R.id.nt_item_func_plus_icon);
        assertEquals(R.drawable.nt_new_chat_emoji_style, shadowOf(icon.getDrawable()).getCreatedFromResId());
        tapPlusEntry(chat, "优惠券");
        assertEquals(List.of("优惠券"), taps);

        // Once the listener is removed, a tap no longer reaches it, so the list stays at one.
        sdk.removePlusFunctionClickListener();
        tapPlusEntry(chat, "优惠券");
        assertEquals(1, taps.size());
    }

    @Test
    public void theSettingsEntryAndTheDefaultListenerOpenTheSettingsScreenThatSwitchesPush() throws Exception {
        String name = host.getString(R.string.xn_function_setting);
        // The entry is named with the xn_function_setting string. Tapping it with no host listener
        // set starts NtSettingsActivity.
        sdk.addSystemPlusFunction(name, R.drawable.nt_new_chat_emoji_style, false);
        sdk.setPushEnable(false); // before the window, so that every push state sent says off
        new Peer(SITE, "Alice", 1);
        ChatActivity chat = openChatWithAgent();
        tapPlusEntry(chat, name);
        Intent intent = shadowOf(chat).getNextStartedActivity();
        assertEquals(NtSettingsActivity.class.getName(), intent.getComponent().getClassName());

        // The started intent is replayed into a real NtSettingsActivity, whose switch reflects the
        // push state set earlier.
        NtSettingsActivity settings = start(NtSettingsActivity.class, intent);
        Switch push = settings.findViewById(R.id.nt_settings_push);
        assertFalse(push.isChecked());
        push.performClick();
        // The toggle is checked through the server: the visitor's user record must show push
        // turned on.
        waitFor("push on", () -> user(SITE, visitor).getBoolean("push"));
        settings.findViewById(R.id.nt_settings_back).performClick();
        assertTrue(settings.isFinishing());

        // Called directly, outside any window, the default listener still starts the settings
        // screen, and it does so from the application context.
        new OnPlusFunctionClickListenerImp().onPlusFunctionClick(name);
        assertEquals(NtSettingsActivity.class.getName(), started(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void theCustomButtonShowsAndReachesItsListenerUntilRemoved() throws Exception {
        AtomicInteger clicks = new AtomicInteger();
        // clicks counts how many times the custom button's callback runs.
        sdk.setCustomButton(clicks::incrementAndGet);
        new Peer(SITE, "Alice", 1);
        ChatActivity chat = openChatWithAgent();
        View custom = chat.findViewById(R.id.nt_chat_custom);
        assertEquals(View.VISIBLE, custom.getVisibility());
        custom.performClick();
        assertEquals(1, clicks.get());

        // After removal the window is closed and a fresh one is opened. The fresh window keeps the
        // button GONE.
        sdk.removeCustomButton();
        chat.onBackPressed();
        waitFor("closed", chat::isFinishing);
        assertEquals(View.GONE, openChat(null, null, null).findViewById(R.id.nt_chat_custom).getVisibility());
    }
}
