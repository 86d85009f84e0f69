/*
 * Base row that every message row here extends: the constructor inflates one of three frame
 * layouts into this vertical LinearLayout and fills its content slot, and subclasses then call
 * bindFrame (directly or through bindImage or loadHyper) to fill the time line, head, name and
 * send state. Which frame views exist depends on the side, so the null checks on pbSending, ivHead
 * and tvName tell the sides apart at bind time. Shared helpers load pictures through MsgTools,
 * copy a template bubble and set up a WebView with a JavaScript bridge, and onMeasure resizes
 * ivPicture from its current drawable before each measure.
 */
package cn.xiaoneng.newchatwindow.adapter.itemview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.json.JSONObject;

import java.io.File;
import java.util.Map;

import cn.xiaoneng.api.inf.outer.OnHyperMsgListener;
import cn.xiaoneng.chatuicore.NSDKMsgUtils;
import cn.xiaoneng.conversation.NConversationManager;
import cn.xiaoneng.uiview.XNCustomImageView;
import cn.xiaoneng.utils.MD5Util;
import cn.xiaoneng.utils.base.GlobalUtilFactory;
import cn.xiaoneng.utils.entity.NMsg;

import com.xiaoneng.xnchatui.R;

/**
 * 各消息行共用的外框: 左(nt_row_left)、右(nt_row_right)或居中(nt_row_center),
 * 内容布局填进 nt_row_content. 外框里有时间轴、头像、名字、发送状态.
 */
abstract class ChatRowView extends LinearLayout {

    /**
     * Side codes chosen in the constructor; any value other than LEFT or RIGHT selects the center
     * frame.
     */
    static final int LEFT = 0;
    static final int RIGHT = 1;
    static final int CENTER = 2;

    final MsgTools msgTools;
    final TextView tvTime;
    /** 左右两侧才有 */
    final XNCustomImageView ivHead;
    /** 左侧才有 */
    final TextView tvName;
    /** 右侧才有 */
    final ProgressBar pbSending;
    final ImageView ivFailed;
    /** 居中才有 */
    final TextView tvTip;
    final FrameLayout flContent;
    /** 图片类的行: 按图片比例把长边限制为 chat_image_size */
    ImageView ivPicture;
    /**
     * The message last bound by bindFrame (or by RightTextView.refreshStatus); null until then.
     */
    NMsg msg;

    ChatRowView(Context context, MsgTools msgTools, int side, int contentLayout) {
        super(context);
        this.msgTools = msgTools;
        setOrientation(VERTICAL);
        int frame = side == LEFT ? R.layout.nt_row_left : side == RIGHT ? R.layout.nt_row_right : R.layout.nt_row_center;
        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflating with this row as root attaches the frame's views directly as its children.
        inflater.inflate(frame, this);
        // findViewById returns null for ids the chosen frame lacks, which is why some of these
        // fields stay null on a given side.
        tvTime = (TextView) findViewById(R.id.nt_row_time);
        ivHead = (XNCustomImageView) findViewById(R.id.nt_row_head);
        tvName = (TextView) findViewById(R.id.nt_row_name);
        pbSending = (ProgressBar) findViewById(R.id.nt_row_sending);
        ivFailed = (ImageView) findViewById(R.id.nt_row_failed);
        tvTip = (TextView) findViewById(R.id.nt_row_tip);
        flContent = (FrameLayout) findViewById(R.id.nt_row_content);
        // A content layout of 0 leaves nt_row_content empty.
        if (contentLayout != 0) {
            inflater.inflate(contentLayout, flContent);
        }
    }

    /**
     * 时间轴, 头像(右侧: 访客头像或默认; 左侧: 客服头像或默认), 名字, 发送状态
     */
    void bindFrame(int headIcon, int position, NMsg msg) {
        this.msg = msg;
        msgTools.initTimeStampShow(tvTime, msg, position);
        // Only the right frame has a progress bar, so this branch handles own messages with a
        // fixed head icon, a click listener and send state; a frame with a head but no progress
        // bar loads the agent head and name, and the center frame gets only the time line.
        if (pbSending != null) {
            ivHead.setImageResource(headIcon);
            msgTools.setUserIconClickListener(ivHead);
            showSendState(msg);
        } else if (ivHead != null) {
            showAgentHead(headIcon);
            showName();
        }
    }

    void showAgentHead(int headIcon) {
        // The head URL comes from the conversation manager, not the message, so rows bound here
        // show the current agent's icon; the cache path is picthumbdir plus the MD5 of the URL
        // plus .jpg.
        String url = NSDKMsgUtils.getInstance().getConversationManager().waiterIconUrl;
        msgTools.loadPicture(1, msgTools.globalUtil.picthumbdir + MD5Util.encode(url) + ".jpg", url, ivHead, headIcon);
    }

    /**
     * 消息的发送者名字, 没有时用当前客服的名字
     */
    void showName() {
        // Returns early for frames without a name view and before any message is bound.
        if (tvName == null || msg == null) {
            return;
        }
        NConversationManager manager = NSDKMsgUtils.getInstance().getConversationManager();
        tvName.setText(TextUtils.isEmpty(msg.uname) ? manager.waitername : msg.uname);
    }

    /**
     * 发送中显示进度, 失败显示可点击重发的图标
     */
    void showSendState(NMsg msg) {
        // sendStatus 0 shows the spinner and any other value hides it, before MsgTools applies its
        // own status handling to both views.
        pbSending.setVisibility(msg.sendStatus == 0 ? VISIBLE : GONE);
        msgTools.showSendStatus(msg, pbSending, ivFailed);
    }

    /**
     * 本地文件存在时显示它, 否则把 url 下载到缩略图目录再显示
     */
    void showPicture(ImageView iv, String local, String url) {
        // A local file wins; otherwise the cache path is derived from the URL, so URL u maps to
        // picthumbdir + MD5(u) + .jpg and the same URL reuses one file.
        if (exists(local)) {
            msgTools.loadPicture(2, local, null, iv, R.drawable.nt_pic_download_default);
        } else {
            msgTools.loadPicture(2, msgTools.globalUtil.picthumbdir + MD5Util.encode(url) + ".jpg", url, iv,
                    R.drawable.nt_pic_download_default);
        }
    }

    /**
     * 图片行: 缩略图 (本地缩略图或原图, 否则网络图), 点击看大图
     */
    void bindImage(int headIcon, int position, NMsg msg) {
        bindFrame(headIcon, position, msg);
        // Prefers an existing thumbnail file and falls back to the full file path, which
        // showPicture checks again; thumbUrl is used unless it is empty, then sourceUrl.
        String local = exists(msg.thumbPath) ? msg.thumbPath : msg.filePath;
        showPicture(ivPicture, local, TextUtils.isEmpty(msg.thumbUrl) ? msg.sourceUrl : msg.thumbUrl);
        msgTools.showBigPicture(ivPicture, msg);
    }

    static boolean exists(String path) {
        return !TextUtils.isEmpty(path) && new File(path).exists();
    }

    /**
     * 按模板行设置气泡背景和文字颜色
     */
    void copyBubble(ChatRowView template, TextView templateText, TextView text) {
        // getConstantState().newDrawable() gives this row its own drawable instance rather than
        // the template's; a background without constant state leaves this row's background as it
        // was.
        Drawable bg = template.flContent.getBackground();
        if (bg != null && bg.getConstantState() != null) {
            flContent.setBackground(bg.getConstantState().newDrawable());
        }
        text.setTextColor(templateText.getTextColors());
    }

    /**
     * 超媒体: 消息内容是网址(http开头)或HTML; 页面通过 "chatsdk" 对象调用宿主的 OnHyperMsgListener,
     * 并取得 setHyperMediaData 设置的数据
     */
    @SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface", "AddJavascriptInterface"})
    void loadHyper(WebView wv, NMsg msg) {
        // Position is the message's index in the shared list, or -1 when there is no list or the
        // message is not in it.
        bindFrame(R.drawable.nt_icon_portait_kefu_default, msgTools._coll == null ? -1 : msgTools._coll.indexOf(msg), msg);
        wv.getSettings().setJavaScriptEnabled(true);
        // The bridge methods read the listener and hyperdata at call time, so values set after the
        // page loads are still seen by it.
        wv.addJavascriptInterface(new Object() {

            @JavascriptInterface
            public void openUrl(String functionId) {
                OnHyperMsgListener listener = NSDKMsgUtils.getInstance()._hyperMsgListener;
                if (listener != null) {
                    listener.OnOpenHyperUrl(functionId);
                }
            }

            @JavascriptInterface
            public void openPage(String functionId) {
                OnHyperMsgListener listener = NSDKMsgUtils.getInstance()._hyperMsgListener;
                if (listener != null) {
                    listener.OnOpenHyperPage(functionId);
                }
            }

            @JavascriptInterface
            public String getHyperData() {
                Map<String, String> data = GlobalUtilFactory.getGlobalUtil().hyperdata;
                return data == null ? "{}" : new JSONObject(data).toString();
            }
        }, "chatsdk");
        String content = msg.msgContent == null ? "" : msg.msgContent;
        // Any content starting with http, https included, is loaded as a URL; everything else,
        // including empty content, is rendered as HTML with no base URL.
        if (content.startsWith("http")) {
            wv.loadUrl(content);
        } else {
            wv.loadDataWithBaseURL(null, content, "text/html", "utf-8", null);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Runs before measuring so the picture's layout params follow the drawable's intrinsic
        // size on every pass; rows without a picture or drawable skip it.
        if (ivPicture != null && ivPicture.getDrawable() != null) {
            Drawable d = ivPicture.getDrawable();
            msgTools.limitWidthHeight(d.getIntrinsicWidth(), d.getIntrinsicHeight(), ivPicture.getLayoutParams());
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
