/*
 * Opens the URL passed in the intent in a WebView with JavaScript on, and shows the URL itself as
 * the title. The on-screen back button and the system back both go through onBackPressed, which
 * walks back the page history before closing.
 */
package cn.xiaoneng.utils.common;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import cn.xiaoneng.base.NBaseActivity;

import com.xiaoneng.xnchatui.R;

/**
 * 内置浏览器: 在WebView中打开消息里的链接 (extra "urlintextmsg")
 */
public class XNExplorerActivity extends NBaseActivity {

    private WebView webView;

    @Override
    protected int initLayout() {
        return R.layout.nt_activity_explorer;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing extra yields null, which is then used both as the title text and as the
        // address to load.
        String url = getIntent().getStringExtra("urlintextmsg");
        TextView title = (TextView) findViewById(R.id.nt_explorer_title);
        title.setText(url);
        webView = (WebView) findViewById(R.id.nt_explorer_webview);
        webView.getSettings().setJavaScriptEnabled(true);
        // 页面内的跳转留在本页面
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(url);
        findViewById(R.id.nt_explorer_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    @Override
    public void onBackPressed() {
        // 先在网页中后退, 退到第一页后关闭
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        // The WebView is destroyed before the base class teardown, so it must not be used after
        // this point.
        webView.destroy();
        super.onDestroy();
    }
}
