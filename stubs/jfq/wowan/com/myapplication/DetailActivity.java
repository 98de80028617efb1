/*
 * Stand-in for the Wowan task SDK's jfq.wowan.com.myapplication.DetailActivity (proprietary, not
 * served): shows the detail URL in the SDK's one static WebView, which carries the page's JS
 * interface "android" (its close() ends the page, as the SDK's back button does).
 */
package jfq.wowan.com.myapplication;

import android.app.Activity;
import android.os.Bundle;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

public class DetailActivity extends Activity {
  static final String EXTRA_URL = "url";
  static final String EXTRA_CHANNEL_ID = "channelId";

  public static WebView mWebViewSingleInstance;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    if (mWebViewSingleInstance == null) {
      mWebViewSingleInstance = new WebView(getApplicationContext());
      mWebViewSingleInstance.getSettings().setJavaScriptEnabled(true);
    }
    WebView webView = mWebViewSingleInstance;
    if (webView.getParent() instanceof ViewGroup) ((ViewGroup) webView.getParent()).removeView(webView);
    webView.addJavascriptInterface(new Bridge(), "android");
    setContentView(webView);
    webView.loadUrl(getIntent().getStringExtra(EXTRA_URL));
  }

  @Override
  protected void onDestroy() {
    WebView webView = mWebViewSingleInstance;
    if (webView != null && webView.getParent() instanceof ViewGroup) ((ViewGroup) webView.getParent()).removeView(webView);
    super.onDestroy();
  }

  private final class Bridge {
    @JavascriptInterface
    public void close() {
      runOnUiThread(DetailActivity.this::finish);
    }
  }
}
