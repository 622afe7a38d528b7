package com.cyreno.mwx2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.cyreno.mwx2.internal.util.IntentUtil;

/**
 * In-app browser for ad click-throughs: one WebView showing the URL it was opened with. Web pages
 * stay in it; links with other schemes (store, app links) go to the app that takes them.
 */
public class MWXBrowser extends Activity {
	private static final String EXTRA_URL = "url";
	private WebView webView;

	public static void open(Context context, String url) {
		Intent intent = new Intent(context, MWXBrowser.class);
		intent.putExtra(EXTRA_URL, url);
		// Starting an activity from a context that is not an Activity needs
		// FLAG_ACTIVITY_NEW_TASK.
		if (!(context instanceof Activity))
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String url = getIntent().getStringExtra(EXTRA_URL);
		// With no URL there is nothing to show, so the screen closes at once.
		if (url == null) {
			finish();
			return;
		}
		webView = new WebView(this);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setDomStorageEnabled(true);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Returning false lets the WebView load http and https pages itself.
				if (IntentUtil.isHttpUrl(url))
					return false;
				// The browser closes once another app has taken the link.
				if (IntentUtil.openExternal(MWXBrowser.this, Uri.parse(url)) && !view.canGoBack())
					finish();
				// True keeps the WebView from loading the other-scheme link, whether or not an app
				// opened it.
				return true;
			}
		});
		setContentView(webView);
		webView.loadUrl(url);
	}

	@Override
	public void onBackPressed() {
		// Back walks the page history before it closes the browser.
		if (webView != null && webView.canGoBack())
			webView.goBack();
		else
			super.onBackPressed();
	}

	@Override
	protected void onDestroy() {
		// Null when onCreate finished early; nulled after destroy so a second pass does nothing.
		if (webView != null) {
			webView.destroy();
			webView = null;
		}
		super.onDestroy();
	}
}
