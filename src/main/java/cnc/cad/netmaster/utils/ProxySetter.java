/*
 * One static call sets the proxy for the whole process, so every connection in this process that
 * reads these properties is affected, not only the given WebView.
 */
package cnc.cad.netmaster.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Proxy;
import android.net.ProxyInfo;
import android.webkit.WebView;

/**
 * Points a WebView at an HTTP proxy the way the platform allows an app to: the process's proxy
 * system properties, which the WebView's network stack reads, and the proxy-change broadcast that
 * makes it reload them, sent to this app's own receivers.
 */
public class ProxySetter {

    private static final String TAG = "ProxySetter";

    public static void setProxy(WebView webView, String host, int port) {
        // The same host and port serve both schemes, and they stay set for the process until set
        // again.
        String portText = String.valueOf(port);
        System.setProperty("http.proxyHost", host);
        System.setProperty("http.proxyPort", portText);
        System.setProperty("https.proxyHost", host);
        System.setProperty("https.proxyPort", portText);

        Context appContext = webView.getContext().getApplicationContext();
        Intent intent = new Intent(Proxy.PROXY_CHANGE_ACTION);
        intent.putExtra(Proxy.EXTRA_PROXY_INFO, ProxyInfo.buildDirectProxy(host, port));
        // setPackage limits delivery to receivers in this app.
        intent.setPackage(appContext.getPackageName());
        try {
            appContext.sendBroadcast(intent);
        } catch (SecurityException e) {
            // A refused broadcast only logs a warning; the system properties set above stay in
            // place.
            LogUtil.logWarning(TAG, "proxy change broadcast refused", e);
        }
    }
}
