/*
 * Drives a chat window opened through the SDK against a scripted agent peer, and checks how rich
 * message content is shown and how it reacts. Emoji picked from the panel become codes in the edit
 * box and images in rows, and links become underlined clickable spans whose taps start an activity
 * or reach a host listener. A long press shows a copy menu or goes only to the host, rich JSON
 * becomes styled spans, hypermedia loads into row WebViews with a page bridge, and goods info
 * appears as a single goods row. Each test calls chatWithAgent first, then uses agentSends, which
 * returns only once the new row is bound.
 */
package cn.xiaoneng.newchatwindow.adapter.itemview;

import static cn.xiaoneng.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import cn.xiaoneng.ChatTestBase;
import cn.xiaoneng.TestSupport;
import cn.xiaoneng.TestSupport.Peer;
import cn.xiaoneng.api.inf.outer.OnHyperMsgListener;
import cn.xiaoneng.chatoperator.EmojiFragment;
import cn.xiaoneng.funcplus.FunctionSettingsBody;
import cn.xiaoneng.newchatwindow.ChatActivity;
import cn.xiaoneng.picture.ShowPictureActivity;
import cn.xiaoneng.utils.common.XNExplorerActivity;
import cn.xiaoneng.utils.entity.NMsg;
import com.xiaoneng.xnchatui.R;

/**
 * Emoji, links, long press, rich text, hypermedia and goods in the chat window as startChat opens it.
 */
public class RichContentTest extends ChatTestBase {

    /**
     * Set by chatWithAgent and null until a test calls it, so agentSends and every helper built on
     * it need that call first.
     */
    private Peer agent;
    private ChatActivity chat;

    /**
     * Runs after every test, including failed ones, so listeners and callbacks that one test sets
     * on sdk are not left registered for the next test.
     */
    @After
    public void removeHostListeners() {
        sdk.removeUrlClickListener();
        sdk.removeMsgLongClickListener();
        sdk.removeHyperMsgListener();
        sdk.removeXNGoodsListenerCallback();
        sdk.removeCustomGoodsUICallback();
    }

    /**
     * Creates the agent peer before the window opens, then blocks until the row with id "logo"
     * exists, which the tests take as the conversation being ready; goodsId may be null.
     */
    private void chatWithAgent(String goodsId) throws Exception {
        agent = new Peer(SITE, "Alice", 1);
        chat = openChat(goodsId, null, null);
        waitFor("conversation", () -> rowWithId(chat, "logo") != null);
    }

    /**
     * Posts as the agent with a fresh unique id, so repeated sends in one test give separate rows,
     * then waits for that row and returns its NMsg. These tests use type 11 for text and type 15
     * for hypermedia; position 0 gives left rows and position 1 gives the centre hypermedia row.
     */
    private NMsg agentSends(int msgType, int position, String content) throws Exception {
        String id = TestSupport.uniqueId("pm");
        agent.post("/send", new JSONObject().put("msgid", id).put("msgType", msgType).put("position", position).put("content", content));
        waitFor("row " + id, () -> rowWithId(chat, id) != null);
        return rowWithId(chat, id);
    }

    /**
     * Each call sends a new type 11 message at position 0 and returns the text view of its
     * LeftTextView row, so a test may call it several times.
     */
    private TextView leftText(String content) throws Exception {
        return ((LeftTextView) rowView(chat, agentSends(11, 0, content))).tvContent;
    }

    /**
     * Covers the whole text; the cast holds only once the row has set styled (Spanned) text.
     */
    private static <T> T[] spans(TextView tv, Class<T> type) {
        return ((Spanned) tv.getText()).getSpans(0, tv.length(), type);
    }

    /** Taps the (first) link of the text, as LinkMovementMethod does. */
    private static void tapLink(TextView tv) {
        // Throws if the text has no clickable span.
        spans(tv, ClickableSpan.class)[0].onClick(tv);
    }

    /**
     * Each call consumes one recorded intent and returns null when nothing was started since the
     * last call.
     */
    private Intent nextStarted() {
        return shadowOf(chat).getNextStartedActivity();
    }

    @Test
    public void theEmojiPanelEditsCodesAndTextShowsThemAsImages() throws Exception {
        chatWithAgent(null);
        GridView bar = chat.findViewById(R.id.nt_chat_operator_bottom_grid);
        // Scans every bottom bar entry and clicks the radio of the entry named like the emoji
        // function; the radio view comes from the adapter's getView, not from the grid's children.
        for (int i = 0; i < bar.getAdapter().getCount(); i++) {
            if (((FunctionSettingsBody) bar.getAdapter().getItem(i)).functionName.equals(chat.getString(R.string.xn_function_emoji))) {
                bar.getAdapter().getView(i, null, bar).findViewById(R.id.nt_item_chat_operator_radio).performClick();
            }
        }
        // Lets the fragment transaction started by the click run before the visible EmojiFragment
        // is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        View panel = chat.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof EmojiFragment && f.isVisible()).findFirst().get().getView();
        ViewPager pager = panel.findViewById(R.id.vp_contains);
        ViewGroup dots = panel.findViewById(R.id.iv_image);
        assertEquals(2, dots.getChildCount());
        assertEquals(R.drawable.nt_emoji_point_2, shadowOf(((ImageView) dots.getChildAt(0)).getDrawable()).getCreatedFromResId());
        GridView page = (GridView) pager.getChildAt(0);

        EditText edit = chat.findViewById(R.id.nt_chat_operator_edit);
        edit.setText("ok");
        // The caret goes to the end so the picked code is inserted after "ok".
        edit.setSelection(2);
        // Cell 13 inserts its code plus a trailing space at the caret and an ImageSpan over it,
        // giving "ok[呲牙] ".
        page.performItemClick(null, 13, 13);
        assertEquals("ok[呲牙] ", edit.getText().toString());
        assertEquals(1, edit.getText().getSpans(0, edit.length(), ImageSpan.class).length);
        page.performItemClick(null, 20, 20); // 删除格: 整个代码
        assertEquals("ok", edit.getText().toString());
        page.performItemClick(null, 20, 20); // 一个字
        assertEquals("o", edit.getText().toString());

        // Cell 0 appends its code after "o"; the agent receives the raw bracket code as text, not
        // the image.
        page.performItemClick(null, 0, 0);
        chat.findViewById(R.id.nt_chat_operator_send).performClick();
        assertEquals("o[微笑]", agent.awaitEvent("msg").getString("content").trim());
        // superMsgType 1 marks the visitor's own rows, which render as RightTextView, so the sent
        // row is found by side rather than by id.
        waitFor("own row", () -> rows(chat).stream().anyMatch(m -> m.superMsgType == 1));
        NMsg own = rows(chat).stream().filter(m -> m.superMsgType == 1).findFirst().get();
        assertEquals(1, spans(((RightTextView) rowView(chat, own)).sdk_tvContent, ImageSpan.class).length);

        // The hex between [e] tags turns into the Unicode character itself, while only the bracket
        // code becomes an ImageSpan, so exactly one image span is expected.
        TextView received = leftText("[e]1f604[/e][微笑] hi");
        assertEquals("\uD83D\uDE04[微笑] hi", received.getText().toString().trim());
        assertEquals(1, spans(received, ImageSpan.class).length);
    }

    @Test
    public void aLinkInTextIsUnderlinedAndOpensInTheBuiltInExplorer() throws Exception {
        chatWithAgent(null);
        TextView text = leftText("see http://shop.example.com/a1 now");
        ClickableSpan link = spans(text, ClickableSpan.class)[0];
        // Offset 4 is just after "see ", so the span covers only the url and not the surrounding
        // words.
        assertEquals(4, ((Spanned) text.getText()).getSpanStart(link));
        TextPaint paint = new TextPaint();
        link.updateDrawState(paint);
        assertTrue(paint.isUnderlineText());
        // The started intent is handed to start, which brings up XNExplorerActivity; its WebView
        // must have loaded the tapped url.
        tapLink(text);
        XNExplorerActivity explorer = start(XNExplorerActivity.class, nextStarted());
        WebView page = explorer.findViewById(R.id.nt_explorer_webview);
        assertEquals("http://shop.example.com/a1", shadowOf(page).getLastLoadedUrl());
    }

    @Test
    public void otherLinksGoToABrowserTheDialerOrOnlyToTheHost() throws Exception {
        // Registers an outside activity for ACTION_VIEW with the ftp scheme before the chat opens,
        // so an ftp link has a handler that can resolve it.
        ComponentName browser = new ComponentName(host, "cn.xiaoneng.example.Browser");
        shadowOf(host.getPackageManager()).addActivityIfNotPresent(browser);
        IntentFilter ftp = new IntentFilter(Intent.ACTION_VIEW);
        ftp.addCategory(Intent.CATEGORY_DEFAULT);
        ftp.addDataScheme("ftp");
        shadowOf(host.getPackageManager()).addIntentFilterForActivity(browser, ftp);
        chatWithAgent(null);

        // An ftp link goes to that outside ACTION_VIEW activity with the url as data, not to the
        // built-in explorer.
        tapLink(leftText("ftp://files.example.com/a.txt"));
        Intent intent = nextStarted();
        assertEquals(Intent.ACTION_VIEW + " ftp://files.example.com/a.txt", intent.getAction() + " " + intent.getDataString());
        // A text made only of the number becomes a dial link with a tel: uri, while the same
        // number inside other words gets no clickable span.
        tapLink(leftText("13812345678"));
        intent = nextStarted();
        assertEquals(Intent.ACTION_DIAL + " tel:13812345678", intent.getAction() + " " + intent.getDataString());
        assertEquals(0, spans(leftText("call 13812345678"), ClickableSpan.class).length);

        // With a url listener set, a tapped www link reaches the host unchanged and starts no
        // activity.
        List<String> urls = new ArrayList<>();
        sdk.setOnUrlClickListener(urls::add);
        tapLink(leftText("www.example.com/x"));
        assertEquals(Collections.singletonList("www.example.com/x"), urls);
        assertNull(nextStarted());
    }

    /** Holds a finger on the text for that long (real time: the long press compares wall clock times). */
    private static void press(TextView tv, long millis) throws Exception {
        // Down and up share t as their down time. The sleep lets real time pass for the clock
        // comparison, and idleFor advances the main looper by millis plus 100 ms so callbacks
        // posted at the down event run before the up.
        long t = SystemClock.uptimeMillis();
        tv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        Thread.sleep(millis);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis + 100));
        tv.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 5, 5, 0));
        // Runs what the up event posted, such as a link click or showing the popup.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aLongPressCopiesTheTextOrOnlyTellsTheHost() throws Exception {
        chatWithAgent(null);
        NMsg msg = agentSends(11, 0, "http://shop.example.com/order/42");
        ViewGroup list = list(chat);
        waitFor("row on screen", () -> list.getChildAt(list.getChildCount() - 1) instanceof LeftTextView);
        LeftTextView row = (LeftTextView) list.getChildAt(list.getChildCount() - 1);
        // A 300 ms press is short: no menu window is set, and the release taps the link, which
        // starts an activity.
        press(row.tvContent, 300);
        assertNull(ReflectionHelpers.getField(row.msgTools, "menuWindow"));
        assertNotNull("a short press taps the link", nextStarted());

        // 1100 ms counts as a long press; it shows the menu and the release opens no link.
        press(row.tvContent, 1100);
        assertNull("the release after a long press opens no link", nextStarted());
        PopupWindow popup = ReflectionHelpers.getField(row.msgTools, "menuWindow");
        assertTrue(popup.isShowing());
        // The copy button puts the row's text on the clipboard and dismisses the popup.
        popup.getContentView().findViewById(R.id.btn_copytext).performClick();
        ClipboardManager clip = (ClipboardManager) chat.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("http://shop.example.com/order/42", clip.getText().toString());
        assertFalse(popup.isShowing());

        // With a long click listener set, a long press reports the index (0 here) and the message
        // content to the host; the menu field still holds the earlier popup object.
        List<String> pressed = new ArrayList<>();
        sdk.setOnMsgLongClickListener((index, content) -> pressed.add(index + " " + content));
        press(row.tvContent, 1100);
        assertEquals(Collections.singletonList("0 " + msg.msgContent), pressed);
        assertEquals(popup, ReflectionHelpers.getField(row.msgTools, "menuWindow"));
    }

    @Test
    public void anAgentsRichTextShowsItsStylesLinksAndImages() throws Exception {
        chatWithAgent(null);
        String image = TestSupport.serverUrl() + "/static/goods.png";
        // Each style covers offset to offset + length in the first segment: colour and bold cover
        // "Hello" (0 to 5), while italic and underline cover "world" (6 to 11).
        JSONArray styles = new JSONArray("[{style:'#FF0000',offset:0,length:5},{style:BOLD,offset:0,length:5},"
                + "{style:ITALIC,offset:6,length:5},{style:UNDERLINE,offset:6,length:5}]");
        // Three segments are sent: styled text at size 20, a link whose text is "help", and an
        // image with empty text. The image is not part of the joined text and shows in ll_child
        // instead.
        JSONArray rich = new JSONArray()
                .put(new JSONObject().put("text", "Hello world").put("textSize", 20).put("textStyles", styles.toString()))
                .put(new JSONObject().put("text", "help").put("richType", "link").put("data", "http://shop.example.com/help"))
                .put(new JSONObject().put("text", "").put("richType", "image").put("data", image));
        LeftTextView row = (LeftTextView) rowView(chat, agentSends(11, 0, rich.toString()));
        TextView tv = row.tvContent;
        Spanned text = (Spanned) tv.getText();
        assertEquals("Hello world  help", text.toString());
        ForegroundColorSpan colour = spans(tv, ForegroundColorSpan.class)[0];
        StyleSpan[] style = spans(tv, StyleSpan.class);
        AbsoluteSizeSpan size = spans(tv, AbsoluteSizeSpan.class)[0];
        // All values sit in one list so a mismatch shows them together: colour ending at 5, bold
        // then italic with italic starting at 6, underline from 6 to 11, and size 20 in dip.
        assertEquals(List.of(0xFFFF0000, 5, Typeface.BOLD, Typeface.ITALIC, 6, 6, 11, 20, true),
                List.of(colour.getForegroundColor(), text.getSpanEnd(colour), style[0].getStyle(), style[1].getStyle(),
                        text.getSpanStart(style[1]), text.getSpanStart(spans(tv, UnderlineSpan.class)[0]),
                        text.getSpanEnd(spans(tv, UnderlineSpan.class)[0]), size.getSize(), size.getDip()));

        // The help link starts an activity that carries its url in the urlintextmsg extra.
        tapLink(tv);
        assertEquals("http://shop.example.com/help", nextStarted().getStringExtra("urlintextmsg"));
        assertEquals(View.VISIBLE, row.ll_child.getVisibility());
        // The image area opens ShowPictureActivity with the image url as picturesource.
        row.ll_child.performClick();
        Intent picture = nextStarted();
        assertEquals(ShowPictureActivity.class.getName() + " " + image,
                picture.getComponent().getClassName() + " " + picture.getStringExtra("picturesource"));
    }

    /** A call of the page through the row WebView's JavaScript interface. */
    private static Object callPage(WebView wv, String method, String... args) throws Exception {
        // Looks up the object registered under "chatsdk" and picks the method taking no parameters
        // or one String, so only zero or one argument is supported. The method must carry the
        // JavascriptInterface annotation a page needs in order to reach it.
        Object bridge = shadowOf(wv).getJavascriptInterface("chatsdk");
        Method m = bridge.getClass().getMethod(method, args.length == 0 ? new Class<?>[0] : new Class<?>[]{String.class});
        assertNotNull(m.getAnnotation(JavascriptInterface.class));
        // Lets invoke go through even when the bridge class itself is not public.
        m.setAccessible(true);
        return m.invoke(bridge, (Object[]) args);
    }

    @Test
    public void hypermediaShowsInAWebViewWhosePageReachesTheHost() throws Exception {
        List<String> calls = new ArrayList<>();
        sdk.setOnHyperMsgListener(new OnHyperMsgListener() {
            @Override
            public void OnOpenHyperUrl(String functionId) {
                calls.add("url " + functionId);
            }

            @Override
            public void OnOpenHyperPage(String funcionId) {
                calls.add("page " + funcionId);
            }
        });
        // The page reads this map back through getHyperData as a JSON string.
        sdk.setHyperMediaData(Collections.singletonMap("member", "gold"));
        chatWithAgent(null);

        // At position 0 the content is loaded as HTML data into a left row; at position 1 it is
        // loaded as a url into the centre row.
        WebView left = ((LeftHyperMediaView) rowView(chat, agentSends(15, 0, "<p>Spring offer</p>"))).wv_left;
        assertEquals("<p>Spring offer</p>", shadowOf(left).getLastLoadDataWithBaseURL().data);
        callPage(left, "openUrl", "f1");
        callPage(left, "openPage", "f2");
        assertEquals(List.of("url f1", "page f2"), calls);
        assertEquals("gold", new JSONObject((String) callPage(left, "getHyperData")).getString("member"));

        NMsg offer = agentSends(15, 1, "http://127.0.0.1/offer.html");
        View centre = rowView(chat, offer);
        assertEquals("http://127.0.0.1/offer.html", shadowOf(((CenterHyperMediaView) centre).wv_center).getLastLoadedUrl());

        // Closes the first window and logs in again, so a new window reads the centre row back
        // from the store.
        chat.onBackPressed();
        waitFor("closed", chat::isFinishing);
        sdk.logout(); // a returning user reads the messages back from the store
        sdk.login(visitor, "Vic", null);
        ChatActivity again = openChat(null, null, null);
        waitFor("stored hypermedia", () -> rowWithId(again, offer.msgID) != null);
        WebView shown = ((CenterHyperMediaView) rowView(again, rowWithId(again, offer.msgID))).wv_center;
        // The first window is destroyed only after the new window shows its row, so the new row's
        // WebView must not be destroyed along with it.
        destroy(chat);
        assertFalse("the closed window destroys only its own pages", shadowOf(shown).wasDestroyCalled());
    }

    @Test
    public void theHostsGoodsInfoShowsOnceAsTheGoodsRow() throws Exception {
        List<String> asked = new ArrayList<>();
        // Answers with the same goods JSON for any id and records each id asked for, so the test
        // can check it was asked exactly once, for host_g7.
        sdk.setXNGoodsListenerCallback(goodsId -> {
            asked.add(goodsId);
            return "{name:'Trail shoe',price:'88.00'}";
        });
        chatWithAgent("host_g7"); // 服务器没有这个商品
        waitFor("goods row", () -> rowWithId(chat, "goodsinfo") != null);
        View row = rowView(chat, rowWithId(chat, "goodsinfo"));
        // The row shows name and price joined by "|", and exactly one row with id goodsinfo may
        // exist.
        assertTrue(texts(row).contains("Trail shoe|88.00"));
        assertEquals(1, rows(chat).stream().filter(m -> m.msgID.equals("goodsinfo")).count());
        assertEquals(Collections.singletonList("host_g7"), asked);
    }

    @Test
    public void theGoodsRowIsDrawnWithTheHostsViewWhenSet() throws Exception {
        TextView custom = new TextView(host);
        custom.setText("my goods card");
        // With a custom UI callback set, the goods row shows the host's view, and the built-in
        // layout's price text 199.00 is absent.
        sdk.setCustomGoodsUICallback(() -> custom);
        chatWithAgent("g1001");
        waitFor("goods row", () -> rowWithId(chat, "goodsinfo") != null);
        View row = rowView(chat, rowWithId(chat, "goodsinfo"));
        assertTrue(texts(row).contains("my goods card"));
        assertFalse(texts(row).contains("199.00"));
    }
}
