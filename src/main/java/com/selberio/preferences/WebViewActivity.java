/*
 * A full-screen WebView activity that loads a local file, whose path arrives as the intent's
 * action string. Page load progress drives the window's progress bar, and load errors appear as a
 * short toast. The activity's pause, resume and destroy are passed on to the WebView.
 */
package com.selberio.preferences;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

public class WebViewActivity extends Activity {

	private WebView mView = null;

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mView = new WebView(this);
		mView.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT,
				LayoutParams.FILL_PARENT));
		// requestFeature has to come before setContentView, or Android throws once content has
		// been added.
		getWindow().requestFeature(Window.FEATURE_PROGRESS);

		setContentView(mView);
		mView.getSettings().setJavaScriptEnabled(true);

		mView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int progress) {
				// The WebView reports 0 to 100, while the window progress bar runs 0 to 10000, so
				// 50 becomes 5000.
				setProgress(progress * 1000);
			}
		});

		mView.setWebViewClient(new WebViewClient() {
			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				Toast.makeText(WebViewActivity.this, "Oh no! " + description,
						Toast.LENGTH_SHORT).show();
			}
		});
		// the intent action carries the local file path to show
		String path = getIntent().getAction();
		mView.loadUrl("file://" + path);
		System.out.println("devuser " + path);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The WebView is destroyed last, and it must not be used again after this.
		mView.destroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
		mView.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		mView.onResume();
	}
}
