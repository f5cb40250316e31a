package com.dornemex.glwiz.com;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: Robolectric hosts the app. The sign-in stand-in runs on loopback, MainActivity opens
 * and signs in, and the calls the app makes into its page are printed. Not part of the test run:
 * mvn -B test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Rule
    public final AppHost host = new AppHost();

    @Test
    public void run() {
        System.out.println("Sign-in stand-in at " + host.server.getBaseUrl());
        MainActivity activity = host.signIn();
        for (String url : RecordingWebView.loadedUrls) {
            System.out.println("page <- " + url);
        }
        System.out.println("banner set up: " + (activity.oBanner != null));
        System.out.println("interstitial set up: " + (activity.mInterstitial != null));
    }
}
