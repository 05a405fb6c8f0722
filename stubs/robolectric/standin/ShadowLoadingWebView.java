/*
 * Stand-in for the device's WebView renderer, which Robolectric leaves out (its WebView loads nothing).
 * loadUrl of an http(s) page fetches the page, then the stylesheets, scripts, images and frames that its tags name,
 * over HTTP through the proxy that the process's proxy properties name (what utils/ProxySetter sets; direct when none
 * is set), with the WebView's user agent, and tells the WebViewClient and WebChromeClient on the main thread what a
 * renderer tells them: onPageStarted, onLoadResource and onProgressChanged as the fetches end, then
 * onProgressChanged(100) and onPageFinished (at once for a page that can't be fetched).
 * getProgress answers the load's progress; stopLoading ends the load. Named in src/test/resources/robolectric.properties.
 */
package standin;

import android.os.Handler;
import android.os.Looper;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import java.io.IOException;
import java.io.InputStream;
import java.io.ByteArrayOutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

@Implements(WebView.class)
public class ShadowLoadingWebView extends ShadowWebView {

  private static final Pattern TAG =
      Pattern.compile("<(img|script|link|iframe|embed|source)\\b[^>]*>", Pattern.CASE_INSENSITIVE);
  private static final Pattern ATTR =
      Pattern.compile("\\s(src|href)\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)'|([^\\s>]+))", Pattern.CASE_INSENSITIVE);

  @RealObject private WebView view;
  private final Handler main = new Handler(Looper.getMainLooper());
  /** the number of the current load; a load whose number is no longer current reports nothing more */
  private final AtomicInteger loads = new AtomicInteger();
  private volatile int progress = 100;

  @Implementation
  @Override
  protected void loadUrl(String url, Map<String, String> headers) {
    super.loadUrl(url, headers);
    if (url == null || !(url.startsWith("http://") || url.startsWith("https://"))) {
      return;   // javascript: and the like run nothing here
    }
    int load = loads.incrementAndGet();
    progress = 0;
    main.post(() -> {
      if (load != loads.get()) {
        return;
      }
      WebViewClient client = getWebViewClient();
      if (client != null) {
        client.onPageStarted(view, url, null);
      }
      progress(load, 10);
      String agent = view.getSettings().getUserAgentString();
      // Headers given to loadUrl are never sent; the device's WebView sends them with the page
      // request.
      Thread t = new Thread(() -> render(load, url, agent), "webview-standin");
      t.setDaemon(true);
      t.start();
    });
  }

  @Implementation
  protected void stopLoading() {
    loads.incrementAndGet();
  }

  @Implementation
  protected int getProgress() {
    return progress;
  }

  private void render(int load, String url, String agent) {
    String page;
    try {
      // Always decoded as UTF-8, whatever charset the response or page declares, unlike the
      // device.
      page = new String(fetch(url, agent), StandardCharsets.UTF_8);
    } catch (IOException e) {
      // Unlike the device, no onReceivedError precedes onPageFinished.
      finish(load, url);
      return;
    }
    Set<String> resources = new LinkedHashSet<>();
    Matcher tag = TAG.matcher(page);
    // Only this page's tags are followed, not resources that its stylesheets, scripts or frames
    // name, as a device's renderer would fetch.
    while (tag.find()) {
      String t = tag.group();
      if (tag.group(1).equalsIgnoreCase("link") && !t.toLowerCase().matches("(?s).*\\srel\\s*=\\s*[\"']?(stylesheet|icon)\\b.*")) {
        continue;
      }
      Matcher a = ATTR.matcher(t);
      if (a.find()) {
        String ref = a.group(2) != null ? a.group(2) : a.group(3) != null ? a.group(3) : a.group(4);
        try {
          URL u = new URL(new URL(url), ref.trim());
          if (u.getProtocol().startsWith("http")) {
            resources.add(u.toString());
          }
        } catch (IOException ignored) {
          // not a URL a renderer fetches
        }
      }
    }
    progress(load, 30);
    AtomicInteger done = new AtomicInteger();
    ExecutorService pool = Executors.newFixedThreadPool(4);
    for (String r : resources) {
      pool.execute(() -> {
        if (load != loads.get()) {
          return;
        }
        try {
          fetch(r, agent);
        } catch (IOException ignored) {
          // a missing resource leaves the page loading on
        }
        int n = done.incrementAndGet();
        post(load, () -> {
          if (getWebViewClient() != null) {
            getWebViewClient().onLoadResource(view, r);
          }
        });
        // Its own scale, not the renderer's: with 3 resources the steps after 30 are 50, 70 and
        // 90.
        progress(load, 30 + 60 * n / resources.size());
      });
    }
    pool.shutdown();
    try {
      pool.awaitTermination(60, TimeUnit.SECONDS);
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }
    finish(load, url);
  }

  private void finish(int load, String url) {
    progress(load, 100);
    post(load, () -> {
      if (getWebViewClient() != null) {
        getWebViewClient().onPageFinished(view, url);
      }
    });
  }

  private void progress(int load, int value) {
    post(load, () -> {
      progress = value;
      WebChromeClient chrome = getWebChromeClient();
      if (chrome != null) {
        chrome.onProgressChanged(view, value);
      }
    });
  }

  private void post(int load, Runnable r) {
    main.post(() -> {
      if (load == loads.get()) {
        r.run();
      }
    });
  }

  private static byte[] fetch(String url, String agent) throws IOException {
    URL u = new URL(url);
    String scheme = u.getProtocol().equals("https") ? "https" : "http";
    String host = System.getProperty(scheme + ".proxyHost");
    Proxy proxy = Proxy.NO_PROXY;
    if (host != null && !host.isEmpty()) {
      int port = Integer.parseInt(System.getProperty(scheme + ".proxyPort", "80"));
      proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(host, port));
    }
    HttpURLConnection c = (HttpURLConnection) u.openConnection(proxy);
    c.setConnectTimeout(15000);
    c.setReadTimeout(15000);
    c.setRequestProperty("User-Agent", agent);
    c.setRequestProperty("Accept", "*/*");
    try {
      // An error status's body is taken as the page, with no onReceivedHttpError as on the device.
      InputStream in = c.getResponseCode() >= 400 ? c.getErrorStream() : c.getInputStream();
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      if (in != null) {
        try (InputStream i = in) {
          i.transferTo(out);
        }
      }
      return out.toByteArray();
    } finally {
      c.disconnect();
    }
  }
}
