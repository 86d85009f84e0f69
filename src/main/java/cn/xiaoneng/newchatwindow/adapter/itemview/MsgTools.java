/*
 * Helper routines that chat list rows call to render a message and wire up its interactions: time
 * headers, rich or plain text with clickable links and phone numbers, pictures, resending failed
 * messages, a long-press copy popup, and voice playback. The adapter passes the message list in
 * through refreshData. TimeStamp2Date, getCurrentFistLineMsg and getShowMsgNum all read that list.
 * Voice playback shares one MediaPlayer and a set of fields (_playState, _anim, _iv_Playing,
 * playingLeftOrRight, _playingDirTag), so starting a clip first stops whatever clip is still
 * marked as playing and restores its icon. The long-press handler sets haslongclick, and
 * textUrlClick reads that flag. destroy is meant to be the last call on an instance.
 */
package cn.xiaoneng.newchatwindow.adapter.itemview;

import android.annotation.SuppressLint;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.net.Uri;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.webkit.URLUtil;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.xiaoneng.chatoperator.voice.voicemessage.LoadVoice;
import cn.xiaoneng.chatoperator.voice.voicemessage.LoadVoice.OnPostLoad;
import cn.xiaoneng.chatuicore.NSDKMsgUtils;
import cn.xiaoneng.dbcenter.NDbManger;
import cn.xiaoneng.emoji.XNEmotion;
import cn.xiaoneng.newchatwindow.adapter.bubble.BubbleTool;
import cn.xiaoneng.picture.ShowPictureActivity;
import cn.xiaoneng.uiview.NPhoneEmoji;
import cn.xiaoneng.uiview.XNCustomImageView;
import cn.xiaoneng.uiview.XNListView;
import cn.xiaoneng.utils.MD5Util;
import cn.xiaoneng.utils.NtLog;
import cn.xiaoneng.utils.base.GlobalUtil;
import cn.xiaoneng.utils.base.GlobalUtilFactory;
import cn.xiaoneng.utils.common.ObserverTools;
import cn.xiaoneng.utils.common.XNExplorerActivity;
import cn.xiaoneng.utils.common.XNUIUtils;
import cn.xiaoneng.utils.entity.NMsg;
import cn.xiaoneng.utils.entity.ObMsgBean;
import cn.xiaoneng.utils.imageutil.ImageShow;

import com.xiaoneng.xnchatui.R;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class MsgTools {
    /**
     * Shared settings object from the factory. This class reads picture and audio directories,
     * cached portraits and clientType from it.
     */
    public final GlobalUtil globalUtil;
    /**
     * Used to inflate views, read resources and start activities. destroy sets it to null, so
     * methods that touch it cannot run after that.
     */
    public Context _context;
    /**
     * The single copy popup. showCopyPop dismisses the previous one before creating a new one, so
     * at most one is on screen.
     */
    private PopupWindow menuWindow;
    /**
     * Message list supplied by refreshData. Positions passed to TimeStamp2Date index into this
     * list.
     */
    public List<NMsg> _coll;
    /**
     * Written only when the plain-text copy button is pressed. They record which row and view were
     * copied last.
     */
    public int lastcopyposition = 0;
    public TextView lastTextView;
    /**
     * Side codes for text rows. startXNexplorer treats any value other than LEFT_TEXT as a
     * right-side row.
     */
    public final int LEFT_TEXT = 0;
    public final int RIGHT_TEXT = 1;
    /**
     * Holds -1 until the first voice click. The click handler compares it with the row position to
     * decide between stopping and starting playback.
     */
    public int lastplayposition = -1;
    /**
     * Side codes for voice rows. They choose the left or right animation and idle icon; any other
     * value skips the icon changes.
     */
    public final int LEFT_VOICE = 4;
    public final int RIGHT_VOICE = 5;
    /**
     * _displaymsgnum is recomputed by getShowMsgNum as the smaller of _setDisplaymsgnum and the
     * list size. _setDisplaymsgnum is the requested count.
     */
    public int _displaymsgnum = 20;
    public int _setDisplaymsgnum = 20;
    /**
     * Set to true by the long-press runnable. It is cleared at the next ACTION_DOWN or when
     * textUrlClick consumes it.
     */
    public boolean haslongclick = false;
    /**
     * Becomes 1 when a right-side message containing "text" is about to be parsed as a JSON array.
     * It is assigned before parsing, so it stays 1 even if parsing fails.
     */
    public int msgSYS = 0;
    /**
     * Created on the constructing thread, so it binds to that thread's Looper, and the long-press
     * polling runnables run there.
     */
    private Handler mHander = new Handler();
    /**
     * Screen position of the top-left corner of the text view that was pressed last. All rows
     * share these two fields; ACTION_DOWN writes them and showCopyPop reads them.
     */
    float y, x;

    // 点击播放声音
    private String _playingDirTag = ""; // 正在播放的语音的标志
    private int playingLeftOrRight = RIGHT_VOICE; // 正在播放声音所在的位置 5对方 4客服
    private AnimationDrawable _anim;
    /**
     * Replaced by a new instance for every clip that playVoice starts.
     */
    private MediaPlayer _mediaPlayer = new MediaPlayer();
    /**
     * True while a clip counts as playing. stopVoice returns immediately when this is false.
     */
    public boolean _playState = false;
    public OnToolListener mListener;
    /**
     * Image view whose animation and idle icon are restored by stopVoice and by the completion
     * listener.
     */
    private ImageView _iv_Playing;
    /**
     * Maps a remote voice URL to the local path it was downloaded to. A later click then plays the
     * file without downloading it again, for as long as this object lives.
     */
    private Map<String, String> _voiceMap = new HashMap<String, String>();

    public MsgTools(Context context) {
        this._context = context;
        globalUtil = GlobalUtilFactory.getGlobalUtil();
    }

    private boolean isIntercreptTouch;

    /**
     * Callback slot through which the adapter can be told to refresh; setOnToolListener stores it
     * in mListener.
     */
    public interface OnToolListener {
        public void T_NotifyDataSetChanged();
    }

    // 复制功能
    public void initCopyFunction(final XNListView listView, final TextView tv, final int leftOrRight, final int position,
                                 final NMsg msgentity) {
        if (tv == null) {
            return;
        }
        // Detects a long press by polling instead of using the view's own long-click handling.
        tv.setOnTouchListener(new View.OnTouchListener() {
            private boolean isCanLongClick;
            private long downTime;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        isCanLongClick = true;
                        haslongclick = false;
                        downTime = System.currentTimeMillis();
                        //初始化按下的位置
                        y = event.getRawY() - event.getY();
                        x = event.getRawX() - event.getX();

                        // postDelay()修改这个时间可以调节长按的速度
                        //不停的派发runnable
                        mHander.postDelayed(new Runnable() {


                            @Override
                            public void run() {
                                // After the finger lifts, isCanLongClick is false. That, or a
                                // scrolling list, ends the chain without rescheduling.
                                if (isCanLongClick && !listView.isScrolling()) {
                                    // The press counts as long only after more than 1000 ms. With
                                    // 100 ms steps, the check first passes on about the eleventh
                                    // run, at roughly 1100 ms.
                                    if (System.currentTimeMillis() - downTime > 1000) {
                                        // 设置长按事件监听器的接口定义
                                        haslongclick = true;
                                        // A long-click listener registered by the host replaces
                                        // the built-in popup. It receives the side and the raw
                                        // msgContent.
                                        if (NSDKMsgUtils.getInstance()._OnMsgLongClickListener != null) {
                                            NSDKMsgUtils.getInstance()._OnMsgLongClickListener
                                                    .onMsgLongClick(leftOrRight, msgentity.msgContent);
                                        } else {
                                            // Empty url and content with isCards false gives the
                                            // single-button popup, which copies the text view's
                                            // current text.
                                            showCopyPop(_context, tv, "", "", leftOrRight, position, false, x, y);
                                        }

                                    } else {
                                        mHander.postDelayed(this, 100);
                                    }
                                }
                            }
                        }, 100);
                        break;
                    case MotionEvent.ACTION_UP:
                        // Clearing the flag makes the next pending run stop the polling chain.
                        isCanLongClick = false;
                        break;
                    default:
                        break;
                }
                // Returning false leaves the event to the TextView, so ordinary clicks and
                // clickable link spans still work.
                return false;
            }
        });
    }

    /**
     * Builds and shows the copy popup above the pressed view. For cards, two buttons copy the
     * passed content and url; otherwise one button copies the view's own text.
     */
    public void showCopyPop(final Context context, final TextView view, final String url, final String content, final
    int leftOrRight, final int
                                    position, boolean isCards, float x, float y) {
        // 获取布局文件
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View popupView = inflater.inflate(R.layout.nt_popupwindow_copy_linkcard, null);

        TextView mMainbtn, mCopyUrl;
        // Both branches look up the same two buttons. isCards only decides whether the URL button
        // is visible.
        if (isCards) {
            mMainbtn = (TextView) popupView.findViewById(R.id.btn_copytext);
            mCopyUrl = (TextView) popupView.findViewById(R.id.btn_copyurl);
            mCopyUrl.setVisibility(View.VISIBLE);
        } else {
            mMainbtn = (TextView) popupView.findViewById(R.id.btn_copytext);
            mCopyUrl = (TextView) popupView.findViewById(R.id.btn_copyurl);
            mCopyUrl.setVisibility(View.GONE);
        }

        // Dismissing the previous popup first keeps a long press on another row from stacking
        // popups.
        if (menuWindow != null) {
            menuWindow.dismiss();
        }
        menuWindow = new PopupWindow(popupView, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

        // Outside-touchable together with a non-null background drawable lets a tap outside the
        // popup dismiss it.
        menuWindow.setOutsideTouchable(true);
        menuWindow.update();
        menuWindow.setBackgroundDrawable(new BitmapDrawable());
        // Measuring with UNSPECIFIED specs makes the popup report its natural size before it is
        // shown, which the offsets below need.
        int w = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        int h = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);

        popupView.measure(w, h);

        int height = popupView.getMeasuredHeight();
        int width = popupView.getMeasuredWidth();
        int offsetX = 0;
        // Centres the popup horizontally over the view. For example, x = 100, view width 400 and
        // popup width 200 give 100 - 100 + 200 = 200. Both sides use the same formula, and integer
        // division drops odd halves.
        if (leftOrRight == LEFT_TEXT) {
            //view.getWidth()/2用于算出textview的一半高度,然后减去Popupwindow布局的一半宽度+textview的半宽就是居中位置了
            offsetX = (int) (x - width / 2 + view.getWidth() / 2);// 在控件上方显示
        } else if (leftOrRight == RIGHT_TEXT) {
            offsetX = (int) (x - width / 2 + view.getWidth() / 2);
        }
        NtLog.e_logic("x=" + x + "width=" + width + "getwidth=" + view.getWidth() + "offsetX" + offsetX);
        // Places the popup's bottom edge at the view's top. For example, y = 500 and a popup
        // height of 120 give 380.
        int offsetY = (int) (y - height);
        menuWindow.showAtLocation(view, Gravity.TOP + Gravity.LEFT, offsetX, offsetY);

        if (!isCards) {
            mMainbtn.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Copies the view's text with surrounding whitespace trimmed, then records the
                    // row position and view.
                    String text = view.getText().toString();
                    SpannableStringBuilder builder = new SpannableStringBuilder(text);
                    ForegroundColorSpan spn = new ForegroundColorSpan(R.color.xn_red);
                    builder.setSpan(spn, 0, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    ClipboardManager cmb = (ClipboardManager) context.getApplicationContext()
                            .getApplicationContext().getSystemService(Context.CLIPBOARD_SERVICE);
                    cmb.setText(text.trim());

                    lastcopyposition = position;
                    lastTextView = view;

                    menuWindow.dismiss();
                }
            });
        } else {
            // Card popup: the main button copies the trimmed content string and the second button
            // the trimmed url.
            if (isCards) {
                mMainbtn.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ClipboardManager cmb = (ClipboardManager) context.getApplicationContext()
                                .getSystemService(Context.CLIPBOARD_SERVICE);
                        cmb.setText(content.trim());
                        menuWindow.dismiss();
                    }
                });
                mCopyUrl.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ClipboardManager cmb = (ClipboardManager) context.getApplicationContext()
                                .getSystemService(Context.CLIPBOARD_SERVICE);
                        cmb.setText(url.trim());
                        menuWindow.dismiss();
                    }
                });
            }
        }
    }

    /**
     * Tears down the UI state this object holds: the popup, any playing clip and the player.
     */
    public void destroy() {
        if (menuWindow != null) {
            menuWindow.dismiss();
        }
        // Stopping first restores the playing row's icon and animation before the player is
        // released.
        stopVoice();
        _mediaPlayer.release();
        _context = null;
    }

    /**
     * @param imagetype
     * @param localdir
     * @param thumburl
     * @param iv_picture
     * @param defaultpic
     */
    public void loadPicture(int imagetype, String localdir, String thumburl, ImageView iv_picture, int defaultpic) {
        // With no thumbnail URL, the local path is used as the source too.
        if (thumburl == null) {
            thumburl = localdir;
        }

        // For the agent-avatar default, a cached waiterIcon bitmap is used directly and the image
        // loader is skipped.
        if (R.drawable.nt_icon_portait_kefu_default == defaultpic && globalUtil.waiterIcon != null) {
            iv_picture.setImageBitmap(globalUtil.waiterIcon);
            return;
        }

        ImageShow.getInstance(_context).DisplayImageNoPlace(localdir, thumburl, iv_picture, defaultpic, defaultpic, imagetype);
    }

    // 设置上方时间轴
    public void initTimeStampShow(TextView tv, NMsg bmsg, int position) {
        if (tv == null) {
            return;
        }
        if (bmsg == null) {
            return;
        }
        // The time header is shown only when TimeStamp2Date returns non-blank text for this
        // position in _coll.
        String time = TimeStamp2Date(bmsg.msgTime + "", position, _coll);

        if (time == null || time.trim().length() == 0) {
            tv.setVisibility(View.GONE);
        } else {
            tv.setVisibility(View.VISIBLE);
            tv.setText(time);

        }
    }

    /**
     * <p>
     * Description:时间戳转化成日期
     * </p>
     */
    @SuppressLint("SimpleDateFormat")
    public String TimeStamp2Date(String timestampString, int position, List<NMsg> msgList) {

        // Returns null when there is no list, the list is empty or the position is negative, which
        // hides the header.
        if (msgList == null) {
            return null;
        }
        if (msgList.size() == 0) {
            return null;
        }
        if (position < 0) {
            return null;
        }
        NMsg entity = null;
        // The first row has no predecessor, so its previous time stays 0.
        if (position == 0) {
            entity = null;
        } else {
            entity = msgList.get(position - 1);
        }

        long date = 0;
        if (entity != null) {
            date = entity.msgTime;
        }
        long mdate = Long.parseLong(timestampString);
        // The header is hidden unless the row is the first displayed one or at least a minute has
        // passed since the previous message. For example, times 1,000 and 50,000 differ by 49,000
        // ms, so the header is hidden. Position 0 has a previous time of 0 and shows a header only
        // when it is also the first displayed row.
        if ((position != getCurrentFistLineMsg()) && (date == Long.parseLong("0") || mdate - date < 1000 * 60)) {
            return null;
        } else {
            Long timestamp = Long.parseLong(timestampString);
            String dateString = new SimpleDateFormat("MM-dd HH:mm").format(new Date(timestamp));

            String time = null;
            // The first 6 characters of "MM-dd HH:mm" are the month, day and a space. A message
            // from the current day is then shown as "HH:mm" only; for example "03-14 09:05"
            // becomes "09:05".
            String msgDay = dateString.substring(0, 6);

            try {

                // XNUIUtils.getTime is parsed as a millisecond timestamp. If that fails, the full
                // "MM-dd HH:mm" string is kept.
                time = XNUIUtils.getTime();
                long mdates = Long.parseLong(time);
                String nowString = new SimpleDateFormat("MM-dd HH:mm").format(new Date(mdates));
                String today = nowString.substring(0, 6);
                if (msgDay.equals(today)) {
                    dateString = new SimpleDateFormat("HH:mm")
                            .format(new Date(timestamp));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return dateString;
        }
    }

    /**
     * Index of the first displayed row. For example, 35 messages with _displaymsgnum 20 give 15.
     * The result depends on getShowMsgNum having refreshed _displaymsgnum for the current list.
     */
    public int getCurrentFistLineMsg() {
        int position = 0;
        if (_coll != null) {
            position = _coll.size() - _displaymsgnum;
        }
        return position;
    }

    public void setOnToolListener(OnToolListener listener) {
        mListener = listener;
    }

    public void setShowMsgNum(int setdisplaymsgnum) {
        _setDisplaymsgnum = setdisplaymsgnum;
    }

    /**
     * Clamps the requested count to the list size. For example, a request of 20 with 12 messages
     * gives 12, and _displaymsgnum is updated as a side effect.
     */
    public int getShowMsgNum() {
        if (_coll == null) {
            return 0;
        }
        if (_setDisplaymsgnum <= _coll.size()) {
            _displaymsgnum = _setDisplaymsgnum;
        } else {
            _displaymsgnum = _coll.size();
        }
        return _displaymsgnum;
    }

    /**
     * Entry point for text rows; it passes the message content on to startXNexplorer.
     */
    public void startAPPactivity(Object textRow, NMsg textEntity, int leftorright) {
        if (textRow == null) {
            return;
        }
        if (textEntity == null) {
            return;
        }
        startXNexplorer(textRow, textEntity.msgContent, leftorright);
    }


    // 处理消息文字/链接/网址
    public void startXNexplorer(Object textRow, String textmsg, int leftorright) {

        if (textRow == null) {
            return;
        }
        if (TextUtils.isEmpty(textmsg)) {
            return;
        }
        TextView tv = null;
        LeftTextView lt = null;
        RightTextView rt = null;
        // Callers pass LEFT_TEXT with a LeftTextView and RIGHT_TEXT with a RightTextView; the cast
        // follows that value.
        if (leftorright == LEFT_TEXT) {
            lt = (LeftTextView) textRow;
            lt.ll_child.setVisibility(View.GONE);
            lt.tvContent.setVisibility(View.VISIBLE);
            tv = lt.tvContent;
        } else {
            rt = (RightTextView) textRow;
            tv = rt.sdk_tvContent;

        }
        // Phone emoji codes are decoded before the JSON and keyword checks below, so those checks
        // see the decoded text.
        textmsg = NPhoneEmoji.decode(textmsg);
        tv.setVisibility(View.VISIBLE);
		
		/*
         * 文字信息样式
		 */
        SpannableStringBuilder textinfo = null;
        // Right-side rows: with clientType 1, content mentioning imgUrl or fileUrl is drawn as an
        // image or a file icon instead of text.
        if (leftorright == RIGHT_TEXT) {

			/*
             * 主动获取中返回的数据
			 */
            if (globalUtil.clientType == 1 && textmsg.contains("imgUrl")) {
                tv.setVisibility(View.GONE);
                rt.iv_child.setVisibility(View.VISIBLE);
                String url;
                try {
                    // First tries the content as one JSON object with an imgUrl field.
                    JSONObject json = new JSONObject(textmsg);
                    url = json.optString("imgUrl");
                    ImageShow.getInstance(_context)
                            .DisplayImage(4, globalUtil.picthumbdir, url, rt.iv_child, null,
                                    R.drawable.nt_pic_download_default, R.drawable.nt_pic_download_default, null);
                } catch (Exception e) {
                    try {
                        // Fallback: a JSON array whose elements each hold a "text" field that is
                        // itself a JSON object with imgUrl. Every element is loaded into the same
                        // iv_child, one after another.
                        JSONArray richjsa = new JSONArray(textmsg);
                        int j = richjsa.length();
                        for (int i = 0; i < j; i++) {
                            JSONObject textjso = richjsa.getJSONObject(i);
                            String text = textjso.getString("text");
                            JSONObject textJson = new JSONObject(text);
                            url = textJson.optString("imgUrl");
                            ImageShow.getInstance(_context)
                                    .DisplayImage(4, globalUtil.picthumbdir, url, rt.iv_child,
                                            null, R.drawable.nt_pic_download_default,
                                            R.drawable.nt_pic_download_default, null);
                        }
                    } catch (Exception e2) {
                        e2.printStackTrace();
                    }

                }

            } else if (globalUtil.clientType == 1 && textmsg.contains("fileUrl")) {
                // File messages show only the generic file icon; the URL is not opened here.
                tv.setVisibility(View.GONE);
                rt.iv_child.setVisibility(View.VISIBLE);
                rt.iv_child.setImageResource(R.drawable.nt_img_file);
            } else {
				/*
				 * 主动发起中，主动发送
				 */
                tv.setVisibility(View.VISIBLE);
                rt.iv_child.setVisibility(View.GONE);
                msgSYS = 0;
                // Content containing "text" is tried as a JSON array. If the first element has a
                // "text" field, it replaces the content; otherwise optString keeps the original.
                if (textmsg.contains("text")) {
                    try {
                        msgSYS = 1;
                        JSONArray sw = new JSONArray(textmsg);
                        JSONObject textjso = sw.getJSONObject(0);
                        //把文字信息设置进去
                        textmsg = textjso.optString("text", textmsg);
                        try {
                            String url = textjso.optString("data");
                            // A non-empty "data" field turns the row into an image. The text is
                            // still built below but stays on the hidden view.
                            if (!TextUtils.isEmpty(url)) {
                                tv.setVisibility(View.GONE);
                                rt.iv_child.setVisibility(View.VISIBLE);
                                ImageShow.getInstance(_context)
                                        .DisplayImage(4, globalUtil.picthumbdir, url,
                                                rt.iv_child, null, R.drawable.nt_pic_download_default,
                                                R.drawable.nt_pic_download_default, null);

                            }
                        } catch (Exception e) {
                        }
                    } catch (Exception e) {
                    }

                }
                textinfo = new SpannableStringBuilder(textmsg);
                // Link and phone spans are added to the plain text first; XNEmotion then converts
                // emotion codes in the same builder.
                matchUrl(tv, textinfo, textmsg);
                SpannableStringBuilder spannableString = XNEmotion.getInstance()
                        .getExpressionString(_context, textinfo);
                tv.setText(spannableString);

            }

        } else {
			/*
			 * 主动获取中返回的数据
			 */
            textinfo = new SpannableStringBuilder();
            SpannableStringBuilder richinfo = null;
            boolean isHavePic = false;// 是否有图片
            boolean isHaveText = false;// 是否有文字
            // The localized "message expired" text is shown as-is, without JSON parsing.
            if (textmsg != null && textmsg.equals(_context.getResources().getString(R.string.xn_sdk_msgoutdate))) {
                textinfo.append(textmsg);
            } else {
                try {
                    // 解析richjsa = {text,html,richtype,data,cataMapId}
                    JSONArray richjsa = new JSONArray(textmsg);
                    int j = richjsa.length();
                    for (int i = 0; i < j; i++) {// 批量循环解析
                        JSONObject textjso = richjsa.getJSONObject(i);

                        String text = textjso.optString("text");
                        int textsize = textjso.optInt("textSize");

                        String richtype = textjso.optString("richType", "");
                        final String richdata = textjso.optString("data", "");

                        // Exactly "image" loads the picture into iv_child from a cache file named
                        // by the MD5 of the URL, and makes the child layout open the full picture.
                        if (richtype.equals("image")) {
                            isHavePic = true;

                            loadPicture(2, globalUtil.picthumbdir + MD5Util
                                    .encode(richdata) + ".jpg", richdata, lt.iv_child,
                                    R.drawable.nt_pic_download_default);

                            lt.ll_child.setOnClickListener(new OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                    // 进入查看大图
                                    Intent intent = new Intent(
                                            _context,
                                            ShowPictureActivity.class);
                                    intent.putExtra(
                                            "pictureextension",
                                            "unknown");
                                    intent.putExtra(
                                            "picturesource",
                                            richdata);
                                    // The big-picture screen gets its local path under picdir,
                                    // using the same MD5-based name as the thumbnail.
                                    intent.putExtra(
                                            "picturelocal",
                                            globalUtil.picdir
                                                    + MD5Util.encode(
                                                    richdata)
                                                    + ".jpg");
                                    _context.startActivity(
                                            intent);

                                }
                            });
                        } else if (richtype.equalsIgnoreCase("link")) {// 链接
                            isHaveText = true;
                            richinfo = new SpannableStringBuilder(text);
                            if (richdata.length() == 0) {
                                matchUrl(tv, richinfo, text);
                            } else {
                                richinfo.setSpan(new ClickableSpan() {

                                    @Override
                                    public void onClick(View widget) {
                                        Intent intent = new Intent(_context,
                                                XNExplorerActivity.class);
                                        intent.putExtra("urlintextmsg", richdata);
                                        _context.startActivity(intent);
                                    }
                                }, 0, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            }
                        } else if (richtype.equals("IMAGE")) {// 图片
                            // Uppercase "IMAGE" only contributes its text; no picture is loaded.
                            richinfo = new SpannableStringBuilder(text);

                        } else if (TextUtils.isEmpty(richtype)) {//文字
                            // A piece with no richType is styled text. Two spaces are appended so
                            // consecutive pieces do not run together.
                            isHaveText = true;
                            String textStyles = textjso.optString("textStyles", "");
                            richinfo = new SpannableStringBuilder(text + "  ");
                            lt.tvContent.setVisibility(View.VISIBLE);
                            if (!TextUtils.isEmpty(textStyles)) {
                                JSONArray jsaStyle = new JSONArray(textStyles);
                                if (jsaStyle.length() != 0) {

                                    // Each style entry covers offset to offset+length. For
                                    // example, {"style":"BOLD","offset":2,"length":3} bolds
                                    // characters 2 to 4. A style starting with "#" is parsed as a
                                    // colour.
                                    for (int k = 0; k < jsaStyle.length(); k++) {
                                        JSONObject jsoStyles = jsaStyle.getJSONObject(k);
                                        String textstyle = jsoStyles.optString("style");
                                        int offset = jsoStyles.optInt("offset");
                                        int length = jsoStyles.optInt("length");
                                        // 颜色
                                        if (!TextUtils.isEmpty(textstyle) && textstyle.startsWith("#")) {
                                            richinfo.setSpan(new ForegroundColorSpan(Color.parseColor(textstyle)), offset,
                                                    offset + length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                        }
                                        // 加粗
                                        if (!TextUtils.isEmpty(textstyle) && textstyle.equals("BOLD")) {
                                            richinfo.setSpan(new StyleSpan(Typeface.BOLD), offset, offset + length,
                                                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                        }

                                        // 倾斜
                                        if (!TextUtils.isEmpty(textstyle) && textstyle.equals("ITALIC")) {
                                            richinfo.setSpan(new StyleSpan(Typeface.ITALIC), offset, offset + length,
                                                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                        }

                                        // 下划线
                                        if (!TextUtils.isEmpty(textstyle) && textstyle.equals("UNDERLINE")) {
                                            richinfo.setSpan(new UnderlineSpan(), offset, offset + length,
                                                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                        }
                                        // A non-zero textSize is applied in dp to each style
                                        // range. Without style entries, no size span is added.
                                        if (textsize != 0) {
                                            richinfo.setSpan(new AbsoluteSizeSpan(textsize, true), offset, offset + length,
                                                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                                        }
                                    }
                                }
                            }

                            matchUrl(tv, richinfo, text);

                        }


                        // Appends the piece and clears richinfo for the next element. A richType
                        // matching no branch leaves it null, so nothing is appended.
                        if (richinfo != null) {
                            textinfo.append(richinfo);
                            richinfo = null;
                        }

                    }


                    // The picture area and text view visibility reflect the whole array. An
                    // exception inside the loop skips this step.
                    if (isHavePic) {
                        lt.ll_child.setVisibility(View.VISIBLE);
                    } else {
                        lt.ll_child.setVisibility(View.GONE);
                    }

                    if (isHaveText) {
                        lt.tvContent.setVisibility(View.VISIBLE);
                    } else {
                        lt.tvContent.setVisibility(View.GONE);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            SpannableStringBuilder spannableString = XNEmotion.getInstance()
                    .getExpressionString(_context, textinfo);
            tv.setText(spannableString);
        }
    }


    /**
     * 设置点击链接和网址其他的事件
     *
     * @param richinfo
     * @param textmsg
     */
    public void matchUrl(final TextView tv, SpannableStringBuilder richinfo, final String textmsg) {
        // 获取链接
        List<String> findUrl = findUrl(tv, richinfo.toString());
        List<String> telephoneno = findTelephoneno(textmsg);
        if (findUrl != null && findUrl.size() != 0) {
            for (final String url : findUrl) {
                richinfo.setSpan(new ClickableSpan() {

                    @Override
                    public void updateDrawState(TextPaint ds) {
                        super.updateDrawState(ds);
                        // URL spans are drawn blue and underlined. The click goes through
                        // textUrlClick, which applies the long-press and listener rules.
                        ds.setColor(Color.BLUE);
                        ds.setUnderlineText(true);
                    }

                    @Override
                    public void onClick(View widget) {
                        Context context = widget.getContext();
                        textUrlClick(context, url);
                    }
                }, textmsg.indexOf(url), textmsg.indexOf(url) + url.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }

        if (telephoneno.size() != 0) {
            for (final String no : telephoneno) {
                richinfo.setSpan(new ClickableSpan() {
                    @Override
                    public void updateDrawState(TextPaint ds) {
                        super.updateDrawState(ds);
                        ds.setColor(Color.BLUE);
                        ds.setUnderlineText(false);
                    }

                    @Override
                    public void onClick(View widget) {
                        Context context = widget.getContext();
                        // A phone span opens the dialer with the number filled in rather than
                        // calling directly.
                        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + no));
                        context.startActivity(intent);
                    }
                }, textmsg.indexOf(no), textmsg.indexOf(no) + no.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

        }
    }

    // 匹配电话号码
    public List<String> findTelephoneno(String target) {
        // Anchored at both ends, so only a target that is entirely one number matches. It accepts
        // a landline with a 010, 02x or 0xxx area code, up to three spaces or dashes, and 7 to 8
        // digits, or an 11-digit number starting 13, 15, 18 or 14, optionally preceded by 0. For
        // example, "13812345678" matches, but the same digits inside a sentence do not.
        String regexp = "^(0(10|2\\d|[3-9]\\d\\d)[- ]{0,3}\\d{7,8}|0?1[3584]\\d{9})$";
        Pattern p = Pattern.compile(regexp, Pattern.CASE_INSENSITIVE);
        Matcher matcher = p.matcher(target);
        List<String> mList = new ArrayList<String>();
        while (matcher.find()) {
            String str = matcher.group();
            mList.add(str);

        }
        return mList;
    }

    // UrL正则匹配
    public List<String> findUrl(TextView tv, String mText) {
        // Empty text yields null rather than an empty list; matchUrl checks for both.
        if (TextUtils.isEmpty(mText)) {
            return null;
        }
        // Matches an http, https or ftp address, or one starting with www, with a host, a 2 to 4
        // letter suffix, an optional port and an optional path. Matching is case-insensitive.
        String regexp = "((http[s]{0,1}|ftp)://[a-zA-Z0-9\\.\\-]+\\.([a-zA-Z]{2,4})(:\\d+)?(/[a-zA-Z0-9\\.\\-~!@#$%^&*+?:_/=<>]*)?)|(www.[a-zA-Z0-9\\.\\-]+\\.([a-zA-Z]{2,4})(:\\d+)?(/[a-zA-Z0-9\\.\\-~!@#$%^&*+?:_/=<>]*)?)";
        Pattern p = Pattern.compile(regexp, Pattern.CASE_INSENSITIVE);
        Matcher matcher = p.matcher(mText);

        List<String> mList = new ArrayList<String>();
        while (matcher.find()) {
            String str = matcher.group();
            mList.add(str);

        }
        return mList;
    }

    // 文字内容url点击事件
    public void textUrlClick(Context context, String url) {
        if (url == null || url.trim().length() == 0) {
            return;
        }
        // The click that ends a long press is consumed here and the flag is reset, so the link
        // does not open under the copy popup. The next press clears it too, so a long press that
        // ends without a link click does not swallow a later tap.
        if (haslongclick) {
            haslongclick = false;
            return;
        }
        // A URL-click listener registered by the host takes the click, and no browser is opened.
        if (outPutUrlClickEvent(url)) {
            return;
        }
		/*
		 * true:系统内置浏览器 false:自定义浏览器
		 */
        if (URLUtil.isNetworkUrl(url) || url.contains("www.") || url.contains("cg.")) {// 自带浏览器
            Intent intent = new Intent(context, XNExplorerActivity.class);
            intent.putExtra("urlintextmsg", url);
            context.startActivity(intent);
        } else {// 第三方浏览器
            Uri uri = Uri.parse(url);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            // When no app can handle the URI, the method returns instead of calling startActivity,
            // which would throw ActivityNotFoundException.
            if (intent.resolveActivity(context.getPackageManager()) == null) {
                return;
            }

            // The browser application-id extra lets a browser reuse the window it opened for this
            // package.
            intent.putExtra("com.android.browser.application_id", context.getPackageName());
            context.startActivity(intent);
        }
    }

    /**
     * <p>
     * Description:将链接消息点击返回给监听器
     * </p>
     */
    public boolean outPutUrlClickEvent(String url) {
        // Returns true when the host registered a URL listener and has been handed the URL, which
        // tells the caller to stop.
        if (NSDKMsgUtils.getInstance().onUrlMsgClickListener != null) {
            NSDKMsgUtils.getInstance().onUrlMsgClickListener.onUrlMsgClick(url);
            return true;
        } else {
            return false;
        }
    }

    /**
     * 设置对话框个人头像
     *
     * @param userhead
     */
    public void setUserIconClickListener(XNCustomImageView userhead) {
        // Only sets the cached visitor portrait when one exists; otherwise the view's current
        // image is left in place. No click listener is attached here.
        if (GlobalUtilFactory.getGlobalUtil().vistorPortrait != null) {
            userhead.setImageBitmap(GlobalUtilFactory.getGlobalUtil().vistorPortrait);
        }
    }

    // 消息发送状态
    public void showSendStatus(final NMsg bmsg, ProgressBar pb_sending, final View iv_sendfailed) {
        if (bmsg == null || pb_sending == null || iv_sendfailed == null) {
            return;
        }

        // Only status 2 shows the failure icon and makes it clickable; values outside 0 to 2 leave
        // the icon unchanged.
        int sendStatus = bmsg.sendStatus;

        switch (sendStatus) {
            case 0:// 发送中
                iv_sendfailed.setVisibility(View.INVISIBLE);
                break;
            case 1: // 发送成功
                iv_sendfailed.setVisibility(View.INVISIBLE);
                break;
            case 2:// 发送失败
                iv_sendfailed.setVisibility(View.VISIBLE);
                // 点击事件
                iv_sendfailed.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Resends first, then posts code 1000 with the message id to the chat
                        // adapter observer, then hides the icon until the next status update.
                        sendFailed(bmsg);
                        ObserverTools.getInstance(ObMsgBean.CHAT_ADAPTER)
                                .setMsg(1000, bmsg.msgID);
                        iv_sendfailed.setVisibility(View.INVISIBLE);
                    }
                });
                break;

            default:
                break;
        }
    }

    public void sendFailed(NMsg bmsg) {

        // The message is removed from the pending channel and the database before it is sent again
        // under the same msgID.
        NSDKMsgUtils.getInstance().removeSameMsg(bmsg.msgID);
        // 从通道消息中移除 和从数据库中移除
        if (NDbManger.getInstance().getNDBHelper() == null) {
            // Without a database helper, the method returns before resending anything.
            return;
        }
        NDbManger.getInstance().getNDBHelper().deleteMsg(bmsg.msgID);

        // Types 11 to 14 are resent as text, picture, voice and video; other types are removed but
        // not resent.
        if (bmsg.msgType == 11) {// 发送文字
            // Text wrapped as a JSON array with "notText" is unwrapped to the first element's
            // "text" before resending.
            if (bmsg.msgContent.contains("notText")) {
                try {
                    JSONArray sw = new JSONArray(bmsg.msgContent);
                    JSONObject textjso = sw.getJSONObject(0);
                    bmsg.msgContent = textjso.optString("text");
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

            NSDKMsgUtils.getInstance().sendTextMsg(bmsg.msgContent, bmsg.msgID);
        } else if (bmsg.msgType == 12) {
            NSDKMsgUtils.getInstance().sendPicMsg(bmsg.filePath, bmsg.thumbPath, 0, bmsg.msgID);
        } else if (bmsg.msgType == 13) {
            NSDKMsgUtils.getInstance().sendVoiceMsg(bmsg.filePath, bmsg.duration, bmsg.msgID);
        } else if (bmsg.msgType == 14) {
            NSDKMsgUtils.getInstance().sendVideoMsg(bmsg.picPath,
                    bmsg.videoPath,
                    bmsg.duration, bmsg.msgID);
        }
    }

    /**
     * <p>
     * Description:根据录音时长显示对话框的长度
     * </p>
     *
     * @param rl_voice         表示得到长度的bar
     * @param tv_voicelength   表示时长的textview
     * @param chatVoiceMsg
     */
    public void setVoiceLength2UI(RelativeLayout rl_voice, TextView tv_voicelength, NMsg chatVoiceMsg) {
        if (rl_voice == null || tv_voicelength == null || chatVoiceMsg == null) {
            return;
        }

        ViewGroup.LayoutParams lp = rl_voice.getLayoutParams();
		
		/*
		 * 设置对话框的长度60dp+(时长/60秒)*(屏幕宽度*8/20)
		 */
        if (chatVoiceMsg.duration != 0) {
            // The clamp writes 60 back into the message, so later calls and the label see the
            // clamped value.
            if (chatVoiceMsg.duration > 60) {
                chatVoiceMsg.duration = 60;
            }
            // The bubble is 60 dp plus duration/60 of 8/20 of the first value from
            // getDevicePixelInfo in dp. For example, if that value is 360 dp, a 60-second clip
            // gets 144 + 60 = 204 dp.
            int dipmax = XNUIUtils.px2dip(_context, XNUIUtils.getDevicePixelInfo(_context)[0]);
            int diptouse = (int) (chatVoiceMsg.duration / 60 * ((dipmax * 8f) / 20f)) + 60;
            lp.width = XNUIUtils.dip2px(_context, diptouse);
            rl_voice.setLayoutParams(lp);
        }
        if (chatVoiceMsg.duration == 0) {
            tv_voicelength.setText("");
        } else {
            // Non-zero durations show as whole seconds followed by an apostrophe, for example 12'.
            tv_voicelength.setText((int) chatVoiceMsg.duration + "'");
        }
    }

    // 播放声音
    private void playVoice(final int UIType, String voicePath, final ImageView imageview) {
        if (imageview == null || voicePath == null) {
            return;
        }
		
		/*
		 * 停止上一个声音播放 2
		 */
        stopVoice(playingLeftOrRight, 2);
		
		/*
		 * 停止背景音乐
		 */
        XNUIUtils.stopBackMusic(_context);
		
		/*
		 * 播放声音动画
		 */
        if (UIType == RIGHT_VOICE) {
            imageview.setImageResource(R.drawable.nt_chat_voice_anim_right);
        } else if (UIType == LEFT_VOICE) {
            imageview.setImageResource(R.drawable.nt_chat_voice_anim_left);
        }
        // The animation resources set above are expected to be frame animations. _anim now points
        // at this row's animation for later stop calls.
        _anim = (AnimationDrawable) imageview.getDrawable();
        _anim.start();

        // 播放
        try {
            File voicefile = new File(voicePath);
            // A missing or empty file marks the state as playing on this view only so that the
            // next stopVoice call passes its early return and immediately stops the animation and
            // restores the icon.
            if (!voicefile.exists() || voicefile.length() == 0) {
                _playState = true;
                _iv_Playing = imageview;
                playingLeftOrRight = UIType;
                // 停止背景音乐播放，暂停动画
                stopVoice(UIType, 10);
                return;
            }
			
			/*
			 * 初始化播放器
			 */
            _mediaPlayer.release();
            _mediaPlayer = new MediaPlayer();

            // A fresh player is made for every clip after the last one is released, and prepare()
            // runs synchronously on the calling thread.
            _mediaPlayer.setDataSource(voicePath);
            _mediaPlayer.prepare();
            _mediaPlayer.start();
            _playState = true;
            // Recording the path lets a reused row view recognise this clip in clickToPlayVoice.
            _playingDirTag = voicePath;
            _iv_Playing = imageview;
            playingLeftOrRight = UIType;
            // On normal completion, the flag is cleared and the view stored in _iv_Playing at that
            // moment gets the idle icon.
            _mediaPlayer.setOnCompletionListener(new OnCompletionListener() {

                @Override
                public void onCompletion(MediaPlayer mp) {
                    // 播放完毕
                    if (_playState) {
                        _playState = false;
                    }
                    _anim.stop();
                    if (UIType == RIGHT_VOICE) {
                        _iv_Playing.setImageResource(R.drawable.nt_voice_anim_right_3);
                    } else if (UIType == LEFT_VOICE) {
                        _iv_Playing.setImageResource(R.drawable.nt_voice_anim_left_3);
                    }
                }
            });

        } catch (Exception e) {
            // If setting up the player fails, the animation stops and the idle icon is restored.
            // _playState keeps the value stopVoice left, which is false when a previous clip was
            // playing.
            try {
                if (_anim != null) {
                    _anim.stop();
                }
                if (_iv_Playing != null) {
                    if (UIType == RIGHT_VOICE) {
                        _iv_Playing.setImageResource(R.drawable.nt_voice_anim_right_3);
                    } else if (UIType == LEFT_VOICE) {
                        _iv_Playing.setImageResource(R.drawable.nt_voice_anim_left_3);
                    }
                }
            } catch (Exception e1) {
            }

        }

    }

    /**
     * <p>
     * Description:停止播放 1 播放完毕停止 2 手动停止 3停止点击到当前item 4换首音乐 10声音文件为空直接停止背景音乐
     * </p>
     */
    public void stopVoice(int UIType, int location) {
		/*
		 * 没有播放
		 */
        if (_playState == false) {
            return;
        }
		
		/*
		 * 正在播放
		 */
        if (_mediaPlayer.isPlaying()) {
            _mediaPlayer.stop();
        }

        _playState = false;
        _anim.stop();
        // RIGHT_VOICE restores the right-side icon and LEFT_VOICE the left one; other values leave
        // the image as it is.
        if (UIType == RIGHT_VOICE) {
            _iv_Playing.setImageResource(R.drawable.nt_voice_anim_right_3);
        } else if (UIType == LEFT_VOICE) {
            _iv_Playing.setImageResource(R.drawable.nt_voice_anim_left_3);
        }

    }

    /**
     * Stops whatever clip is marked playing, using the side recorded when it started.
     */
    public void stopVoice() {
        stopVoice(playingLeftOrRight, 1);
    }

    /**
     * <p>
     * Description:点击事件及播放
     * </p>
     *
     * @param UIType         4左边的为客服的，5右边的为我的
     * @param rl_voice       当前播放触发的view
     * @param imageview      对话框的动画
     * @param chatVoiceMsg   当前得到的实体
     * @param position       当前item索引
     */
    public void clickToPlayVoice(final int UIType, RelativeLayout rl_voice,
                                 final ImageView imageview, final NMsg chatVoiceMsg, final int position) {
        if (rl_voice == null || imageview == null || chatVoiceMsg == null) {
            return;
        }
        // thumbUrl is the remote address and msgContent is used as the download file name.
        final String voiceurl = chatVoiceMsg.thumbUrl;// 网络地址
        final String voicename = chatVoiceMsg.msgContent;
        // 判断应该下载的地址，网络地址优先
        String downloaddir = null;
        // With no remote URL, the existing thumbPath is the target path. Otherwise the file goes
        // into the audio directory under msgContent, for example audiodir + "a.amr".
        if (voiceurl == null || voiceurl.trim().length() == 0) {
            downloaddir = chatVoiceMsg.thumbPath;
        } else {
            downloaddir = globalUtil.audiodir + voicename;
        }

        final String downloadlocaldir = downloaddir;
		
		/*
		 * 初始UI显示
		 */
        if (!_playingDirTag.equals(chatVoiceMsg.thumbPath)) {
            if (UIType == RIGHT_VOICE) {
                imageview.setImageResource(R.drawable.nt_voice_anim_right_3);
            } else if (UIType == LEFT_VOICE) {
                imageview.setImageResource(R.drawable.nt_voice_anim_left_3);
            }

        } else {
            if (_playState) {
                if (UIType == RIGHT_VOICE) {
                    imageview.setImageResource(R.drawable.nt_chat_voice_anim_right);
                } else if (UIType == LEFT_VOICE) {
                    imageview.setImageResource(R.drawable.nt_chat_voice_anim_left);
                }
                AnimationDrawable an = (AnimationDrawable) imageview.getDrawable();
                an.start();
                this._anim = an;
                _iv_Playing = imageview;
            }
        }

		/*
		 * 按钮点击事件
		 */
        rl_voice.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
				/*
				 * 区别是否点击的是同一个ittem，三：只有item一致并正在播放时才停止播放
				 */
                if (_playState && lastplayposition == position) {
                    stopVoice(UIType, 3);
                    return;
                }
                // 点击的是不同的item

                lastplayposition = position;

				/*
				 * 本地地址存在直接播放
				 */
                if (chatVoiceMsg.thumbPath != null && chatVoiceMsg.thumbPath.trim().length() != 0
                        && new File(chatVoiceMsg.thumbPath).exists()) {
                    playVoice(UIType, chatVoiceMsg.thumbPath,
                            imageview);
                    return;
                }
				
				/*
				 * 本地地址不存在，集合存在时检索后直接播放
				 */
                if (_voiceMap.containsKey(voiceurl)) {
                    playVoice(UIType, _voiceMap.get(voiceurl),
                            imageview);

					/*
					 * 本地不存在，集合中也不存在，从网络下载
					 */
                } else {
                    // Downloads only when the target resolves inside the audio directory;
                    // otherwise the click does nothing.
                    if (!isInsideDir(globalUtil.audiodir, globalUtil.audiodir + voicename)) {
                        return;
                    }
                    // 停止现在播放
                    stopVoice(playingLeftOrRight, 4);
                    // 进度条显示
                    if (UIType == RIGHT_VOICE) {
                        imageview.setImageResource(R.drawable.nt_chat_voice_anim_right);
                    } else if (UIType == LEFT_VOICE) {
                        imageview.setImageResource(R.drawable.nt_chat_voice_anim_left);
                    }
                    AnimationDrawable an = (AnimationDrawable) imageview.getDrawable();
                    an.start();
                    // 网络开始下载
                    LoadVoice lv = new LoadVoice(new OnPostLoad() {

                        @Override
                        public void onPost() {
                            // 下载成功，存入集合，供之后使用
                            _voiceMap.put(voiceurl, downloadlocaldir);
                            // 播放刚才下载下来的声音
                            playVoice(UIType, downloadlocaldir,
                                    imageview);
                        }
                    });
                    // On completion the URL-to-path entry is cached and the downloaded file is
                    // played on this row's view.
                    lv.execute(voiceurl, voicename);
                }
            }
        });
    }

    /**
     * Compares canonical paths, so ".." segments are resolved first. For example, base
     * "/data/audio/" and name "../x" resolve to "/data/x", which is rejected. The base itself is
     * also rejected because the target must be longer. A trailing separator on baseDir is restored
     * after canonicalisation.
     */
    private boolean isInsideDir(String baseDir, String path) {
        try {
            String dir = String.valueOf(baseDir);
            String base = new File(dir).getCanonicalPath();
            if ((dir.endsWith(File.separator) || dir.endsWith("/")) && !base.endsWith(File.separator)) {
                base = base + File.separator;
            }
            String target = new File(path).getCanonicalPath();
            return target.startsWith(base) && target.length() > base.length();
        } catch (IOException e) {
            return false;
        }
    }

    // 图片显示大图
    public void showBigPicture(ImageView iv_picture, final NMsg chatPictureMsg) {

        if (iv_picture == null || chatPictureMsg == null) {
            return;
        }
        iv_picture.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // 进入查看大图
                Intent intent = new Intent(_context, ShowPictureActivity.class);
                // Missing or blank fields are sent as "unknown"; picName is passed through
                // unchanged.
                if (chatPictureMsg.baseName == null || chatPictureMsg.baseName.trim().length() == 0) {
                    intent.putExtra("pictureextension", "unknown");
                } else {
                    intent.putExtra("pictureextension", chatPictureMsg.baseName);
                }
                if (chatPictureMsg.sourceUrl == null || chatPictureMsg.sourceUrl.trim().length() == 0) {
                    intent.putExtra("picturesource", "unknown");
                } else {
                    intent.putExtra("picturesource", chatPictureMsg.sourceUrl);
                }
                if (chatPictureMsg.filePath == null || chatPictureMsg.filePath.trim().length() == 0) {
                    intent.putExtra("picturelocal", "unknown");
                } else {
                    intent.putExtra("picturelocal", chatPictureMsg.filePath);
                }
                intent.putExtra("picName", chatPictureMsg.picName);
                _context.startActivity(intent);

            }
        });

    }

    public void refreshData(List<NMsg> coll) {
        // Later time-header and display-count calls read this list.
        this._coll = coll;
    }

    /**
     * <p>
     * Description: view数量超过50个时删除最早加入的view
     * </p>
     */
    public void removeMoreView(LinkedHashMap<String, View> map) {
        // Removes only the oldest key per call. In insertion order, the first key is the earliest
        // added, so 52 entries become 51.
        if (map.size() > 50) {
            final Iterator<String> iterator = map.keySet().iterator();
            if (iterator.hasNext()) {
                String key = iterator.next();
                map.remove(key);
            }

        }
    }

    /**
     * 长图操作，修改宽高
     *
     * @param imageWidth
     * @param imageHeight
     * @param layoutParams
     */
    public void limitWidthHeight(int imageWidth, int imageHeight, ViewGroup.LayoutParams layoutParams) {
        // The larger side decides the fixed side. The wider case gets chat_image_size width and
        // wrapped height; otherwise the height is fixed.
        if (imageWidth > imageHeight) {
            layoutParams.width = (int) _context.getResources().getDimension(R.dimen.chat_image_size);
            layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        } else {
            // Equal sides also land here; for example, 600 by 600 gets a fixed height and wrapped
            // width.
            layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
            layoutParams.height = (int) _context.getResources().getDimension(R.dimen.chat_image_size);
        }
    }


    /**
     * Bubble helper stored for the row views; set and read through the accessors below.
     */
    private BubbleTool bubbleTool;

    public void setBubbleTool(BubbleTool bubbleTool) {
        this.bubbleTool = bubbleTool;
    }

    public BubbleTool getBubbleTool() {
        return bubbleTool;
    }
}
