/*
 * Plain WebView subclass with only the context constructor, so it can be built in code but not
 * inflated from a layout.
 */
package cnc.cad.netmaster.jsbridge;

import android.content.Context;
import android.webkit.WebView;

/**
 * The WebView type that job/FullPageLoadTest drives; it uses only WebView's own members.
 */
public class BridgeWebView extends WebView {

	public BridgeWebView(Context context) {
		super(context);
	}
}
