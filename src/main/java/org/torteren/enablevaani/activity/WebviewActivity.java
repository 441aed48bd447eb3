/*
 * Shows either a built-in about screen or a web page given by the caller. When the "url" extra is
 * non-empty, onCreate hides the about views, enables JavaScript with a bridge named "Android" and
 * loads that URL. MyWebViewClient shows the loading indicator when a page starts and hides it when
 * the page finishes. Resume and pause are logged to the session record.
 */
package org.torteren.enablevaani.activity;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.wang.avi.AVLoadingIndicatorView;

import java.util.logging.Handler;

import org.torteren.enablevaani.App;
import org.torteren.enablevaani.R;
import org.torteren.enablevaani.helper.JSInterface;
import org.torteren.enablevaani.helper.LocalData;

public class WebviewActivity extends AppCompatActivity {
    private final String TAG = WebviewActivity.class.getSimpleName();
    private WebView mWebView = null;
    /**
     * Replaced in onCreate by the "url" extra; when there are no extras the lookup throws and this
     * asset path is not loaded.
     */
    private String url = "file:///android_asset/html/aboutUs.html";
    private WebView webView;
    private LinearLayout mlLayoutRequestError = null;
    private Handler mhErrorLayoutHide = null;
    private boolean mbErrorOccured = false;
    private boolean mbReloadPressed = false;
    private TextView enablevaaniHeading, appVersion, enablevaaniBody1, enablevaaniBody2,
            enablevaaniBody3;
    private ImageView mvLogo;
    private AVLoadingIndicatorView avi;

    @Override
    @SuppressLint("SetJavaScriptEnabled")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        enablevaaniHeading = findViewById(R.id.enablevaaniHeading);
        enablevaaniBody1 = findViewById(R.id.enablevaaniBody1);
        appVersion = findViewById(R.id.appVersion);
        appVersion.setText(R.string.app_version);
        webView = findViewById(R.id.webview);
        mvLogo = findViewById(R.id.mv_logo);
        avi = findViewById(R.id.avi);

        try {
            // A missing "url" key gives null, and url.equals then throws into the catch, leaving
            // the views in their layout state.
            url = getIntent().getExtras().getString("url");
            if (!url.equals("")) {
                enablevaaniHeading.setVisibility(View.GONE);
                enablevaaniBody1.setVisibility(View.GONE);
                appVersion.setVisibility(View.GONE);
                appVersion.setVisibility(View.GONE);
                mvLogo.setVisibility(View.GONE);
                // Page scripts can call the JSInterface methods through window.Android, while
                // pages loaded from file URLs may not read other files or origins.
                webView.getSettings().setJavaScriptEnabled(true);
                // LOAD_CACHE_ELSE_NETWORK serves a cached copy when one exists, even if stale, and
                // goes to the network only on a miss.
                webView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
                webView.setWebViewClient(new MyWebViewClient());
                webView.addJavascriptInterface(new JSInterface(this), "Android");
                webView.getSettings().setAllowFileAccessFromFileURLs(false);
                webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
                } else {
                    webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                }
                // Hidden before loading; onPageStarted shows it again as soon as the page begins.
                avi.setVisibility(View.GONE);
                webView.loadUrl(url);
            } else {
                avi.setVisibility(View.GONE);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * The up arrow just closes this screen rather than opening a parent activity.
     */
    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    private WebChromeClient getChromeClient() {
        ProgressDialog mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        mProgressDialog.setCancelable(false);
        return new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int progress) {
                super.onProgressChanged(view, progress);
            }
        };

    }

    /**
     * Returning the default from shouldOverrideUrlLoading keeps followed links inside this
     * WebView.
     */
    class MyWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return super.shouldOverrideUrlLoading(view, url);

        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            avi.setVisibility(View.VISIBLE);
            avi.smoothToShow();
        }

        @Override
        public void onLoadResource(WebView view, String url) {
            super.onLoadResource(view, url);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Each page load pairs onPageStarted with this call, so the indicator is hidden once
            // the page is done.
            super.onPageFinished(view, url);
            avi.smoothToHide();
            avi.setVisibility(View.GONE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        App.getApplication().localData.addJsonToSession(new LocalData.SessionJson().put("ACTIVITY", getClass().getSimpleName()).put("METHOD", "ONRESUME"));
    }

    @Override
    public void onPause() {
        super.onPause();
        App.getApplication().localData.addJsonToSession(new LocalData.SessionJson().put("ACTIVITY", getClass().getSimpleName()).put("METHOD", "ONPAUSE"));
    }

}
