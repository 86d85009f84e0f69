/*
 * Centered hyper-media row: the constructor builds the CENTER frame around nt_row_web and finds
 * its WebView, and setData hands that WebView and the message to loadHyper.
 */
package cn.xiaoneng.newchatwindow.adapter.itemview;

import android.content.Context;
import android.webkit.WebView;

import cn.xiaoneng.utils.entity.NMsg;

import com.xiaoneng.xnchatui.R;

/**
 * 居中的超媒体消息
 */
public class CenterHyperMediaView extends ChatRowView {

    public WebView wv_center;

    public CenterHyperMediaView(Context context, MsgTools msgTools) {
        super(context, msgTools, CENTER, R.layout.nt_row_web);
        wv_center = (WebView) findViewById(R.id.nt_row_web);
    }

    public void setData(NMsg msg) {
        loadHyper(wv_center, msg);
    }
}
