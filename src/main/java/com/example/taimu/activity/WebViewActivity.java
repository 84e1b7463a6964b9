/*
 * Opens the page named by the "url" extra in a WebView with JavaScript enabled, and uses each
 * page's title as the activity title. It clears pending notifications from both push services
 * every time it resumes.
 */
package com.example.taimu.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.example.taimu.R;
import com.tencent.android.tpush.XGPushManager;
import com.xiaomi.mipush.sdk.MiPushClient;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;

@ContentView(R.layout.activity_web_view)
public class WebViewActivity extends BaseActivity {
    @ViewInject(R.id.webview)
    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Finishes before touching any view when there is no intent or the url extra is null or
        // empty.
        if (getIntent() == null || TextUtils.isEmpty(getIntent().getStringExtra("url"))) {
            finish();
            return;
        }
        getLeftImageView().setVisibility(View.VISIBLE);
        // 设置WebView属性，能够执行Javascript脚本
        webView.getSettings().setJavaScriptEnabled(true);
        String httpUrl = getIntent().getStringExtra("url");
        webView.loadUrl(httpUrl);
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);

                setTitle(title);
            }
        });
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Both the XG and the Xiaomi push notifications are cleared on each resume, not only on
        // first open.
        XGPushManager.clearLocalNotifications(this);
        MiPushClient.clearNotification(this);
    }
}
