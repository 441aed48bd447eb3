package org.torteren.enablevaani;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.provider.Settings;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.robolectric.shadows.ShadowWebView;
import org.torteren.enablevaani.activity.HomeActivity;
import org.torteren.enablevaani.activity.WebviewActivity;
import org.torteren.enablevaani.helper.JSInterface;

/** The web page screen, from Home's Help and About. */
public class WebTest extends HomeFlowTest {

    private WebviewActivity openFromMenu(int item) throws Exception {
        HomeActivity home = openHome();
        home.onOptionsItemSelected(menu(home, androidx.appcompat.R.id.action_bar).findItem(item));
        return launch(nextScreen());
    }

    @Test
    public void helpLoadsThePageWithTheLoadingIndicatorAndTheJsInterface() throws Exception {
        WebviewActivity web = openFromMenu(R.id.menu_help);
        WebView page = web.findViewById(R.id.webview);
        ShadowWebView shadow = shadowOf(page);
        assertEquals("http://localhost:8765/media/tutorial.html", shadow.getLastLoadedUrl());
        assertEquals(View.GONE, web.findViewById(R.id.enablevaaniHeading).getVisibility());
        assertEquals(View.GONE, web.findViewById(R.id.mv_logo).getVisibility());

        View loading = web.findViewById(R.id.avi);
        assertEquals(View.GONE, loading.getVisibility());
        WebViewClient client = shadow.getWebViewClient();
        client.onPageStarted(page, shadow.getLastLoadedUrl(), null);
        assertEquals(View.VISIBLE, loading.getVisibility());
        client.onPageFinished(page, shadow.getLastLoadedUrl());
        assertEquals(View.GONE, loading.getVisibility());

        JSInterface js = (JSInterface) shadow.getJavascriptInterface("Android");
        assertEquals("1.0.2", js.getAppVersion());
        assertEquals(Settings.Secure.getString(app.getContentResolver(), Settings.Secure.ANDROID_ID), js.getDeviceId());
    }

    @Test
    public void aboutShowsHeadingVersionAndLogoWithoutAPage() throws Exception {
        WebviewActivity web = openFromMenu(R.id.menu_about);
        assertEquals(View.VISIBLE, web.findViewById(R.id.enablevaaniHeading).getVisibility());
        assertEquals(View.VISIBLE, web.findViewById(R.id.mv_logo).getVisibility());
        assertEquals(app.getString(R.string.app_version), find(web, app.getString(R.string.app_version)).getText().toString());
        ShadowWebView shadow = shadowOf((WebView) web.findViewById(R.id.webview));
        assertNull(shadow.getLastLoadedUrl());
        assertNull(shadow.getJavascriptInterface("Android"));
    }
}
