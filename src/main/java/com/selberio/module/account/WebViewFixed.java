package com.selberio.module.account;

import android.content.Context;
import android.webkit.WebView;

/**
 * The WebView that shows the sign-in page.
 */
public class WebViewFixed extends WebView {

    /**
     * Only the Context constructor is declared, so this view cannot be inflated from XML.
     */
    public WebViewFixed(Context context) {
        super(context);
    }
}
