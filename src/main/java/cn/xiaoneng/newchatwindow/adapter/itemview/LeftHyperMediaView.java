/*
 * Left hyper-media row: the constructor builds the LEFT frame around nt_row_web and finds its
 * WebView, and setData hands that WebView and the message to loadHyper.
 */
package cn.xiaoneng.newchatwindow.adapter.itemview;

import android.content.Context;
import android.webkit.WebView;

import cn.xiaoneng.utils.entity.NMsg;

import com.xiaoneng.xnchatui.R;

/**
 * 左侧气泡里的超媒体消息
 */
public class LeftHyperMediaView extends ChatRowView {

    public WebView wv_left;

    public LeftHyperMediaView(Context context, MsgTools msgTools) {
        super(context, msgTools, LEFT, R.layout.nt_row_web);
        wv_left = (WebView) findViewById(R.id.nt_row_web);
    }

    public void setData(NMsg msg) {
        loadHyper(wv_left, msg);
    }
}
