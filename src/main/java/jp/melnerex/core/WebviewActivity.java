/*
 * Shows the page whose URL arrives in the intent extra, with a title bar and a loading overlay;
 * start() builds that intent. The WebViewClient hides the overlay once a page finishes or a load
 * or SSL error arrives, and passes completion on to the overridable onPageFinished hook. The
 * WebChromeClient copies each page title into the title text. The back button finishes the
 * activity, and onDestroy tears the WebView down.
 */
package jp.melnerex.core;

import android.content.Context;
import android.content.Intent;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.TextView;

import jp.melnerex.R;

public class WebviewActivity extends BaseActivity implements View.OnClickListener {
	protected static final String KEY_URL = "url";
	private WebView _webView = null;
	private ViewGroup _loading = null;
		
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sns);
		_loading = (ViewGroup)findViewById(R.id.snsLoading);
		
		Intent intent = getIntent();
		String url = intent.getStringExtra(KEY_URL);
		final TextView textView = (TextView) findViewById(R.id.snsTitle);
	    _webView = (WebView) findViewById(R.id.snsWebView);
	    _webView.setWebViewClient(new WebViewClient(){

	    	@Override
	    	public boolean shouldOverrideUrlLoading(WebView view, String url) {
	    		Debug.log("url = " + url);
	    		return super.shouldOverrideUrlLoading(view, url);
	    	}

	    	@Override
	    	public void onReceivedSslError(WebView view,
	    			SslErrorHandler handler, SslError error) {
	    		// The default handling cancels the load; the overlay is still hidden so the screen
	    		// does not stay on the loading view.
	    		super.onReceivedSslError(view, handler, error);
	    		closeLoading();
	    	}

	    	@Override
	    	public void onPageFinished(WebView view, String url) {
	    		closeLoading();
	    		WebviewActivity.this.onPageFinished(view, url);
	    	}

			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				super.onReceivedError(view, errorCode, description, failingUrl);
				closeLoading();
			}
	    	
	    });

	    _webView.setWebChromeClient(new WebChromeClient() {
	    	@Override
	    	public void onReceivedTitle(WebView view, String title) {
	    		super.onReceivedTitle(view, title);
	    		textView.setText(title);
	    	}
	    	@Override
	    	public void onProgressChanged(WebView view, int newProgress) {
	    		Debug.log(newProgress + "/100 url = " + view.getUrl());
	    	}
	    });
	    
	    WebSettings settings = _webView.getSettings();
	    // Scripts run but may not open windows by themselves, and multiple windows are off; wide
	    // viewport with overview mode zooms the page out to the view width.
	    settings.setJavaScriptEnabled(true);
	    settings.setJavaScriptCanOpenWindowsAutomatically(false);
	    settings.setSupportMultipleWindows(false);
	    settings.setUseWideViewPort(true);
	    settings.setLoadWithOverviewMode(true);

		_webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		
		ImageButton imageButtonBack = (ImageButton) findViewById(R.id.snsImageButtonBack);
		imageButtonBack.setOnClickListener(this);
	    
	    _webView.loadUrl(url);
	}

	/**
	 * Empty hook run after each page finishes, for subclasses to override.
	 */
	protected void onPageFinished(WebView view, String url) {
	}
	
	private void closeLoading() {
		_loading.setVisibility(View.GONE);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Loading is stopped and both clients are detached before destroy(), so the clients'
		// callbacks no longer point into this activity.
		_webView.stopLoading();
		_webView.setWebChromeClient(null);
		_webView.setWebViewClient(null);
		_webView.destroy();
		_webView = null;
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.snsImageButtonBack:
			finish();
			break;
		}
	}
	
	public static void start(Context ctx, String url) {
		// Explicit intent to this activity, with the URL under KEY_URL for onCreate to read.
		Intent intent = new Intent(ctx, WebviewActivity.class);
		intent.setAction(Intent.ACTION_VIEW);
		intent.putExtra(KEY_URL, url);
		ctx.startActivity(intent);
	}
}
