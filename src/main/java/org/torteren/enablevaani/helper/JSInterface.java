/*
 * Bridge object for a WebView page that exposes the device id and a fixed version string to
 * JavaScript; only methods marked @JavascriptInterface are callable from the page.
 */
package org.torteren.enablevaani.helper;

import android.content.Context;
import android.webkit.JavascriptInterface;

public class JSInterface {
    // interface between app and web page
    Context context;
    public JSInterface(Context context){
        this.context = context;
    }

    @JavascriptInterface
    public String getDeviceId(){
        return AppUtil.getDeviceId(context);
    }

    @JavascriptInterface
    public String getAppVersion(){
        return "1.0.2";
    }
}
