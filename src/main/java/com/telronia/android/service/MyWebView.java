package com.telronia.android.service;

import android.content.Context;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.telronia.android.Configs;

/** Sets up a WebView for the college page. */
public class MyWebView {

	/** JavaScript on; links open inside the view, their host mapped like every server address. */
	public static void inintWebView(WebView webView, final Context context) {
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				view.loadUrl(Configs.mapUrl(context, url));
				return true;
			}
		});
	}
}
