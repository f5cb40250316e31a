package com.dornemex.glwiz.com;

import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;

/** Keeps every URL the app loads into a WebView, so the javascript: calls into the page can be read back. */
@Implements(WebView.class)
public class RecordingWebView extends ShadowWebView {
    public static final List<String> loadedUrls = new ArrayList<>();

    @Implementation
    @Override
    protected void loadUrl(String url) {
        super.loadUrl(url);
        loadedUrls.add(url);
    }
}
