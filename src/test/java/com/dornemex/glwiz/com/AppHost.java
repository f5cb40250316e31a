package com.dornemex.glwiz.com;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import signin.SignInServer;

/**
 * The host's part: the sign-in stand-in on loopback with the app's server list pointed at it, the
 * media service bound for real, MainActivity built and shown, and the page's bridges at hand.
 */
public class AppHost extends ExternalResource {
    public final Application app = RuntimeEnvironment.getApplication();
    public SignInServer server;
    public MediaPlayerService service;
    public ActivityController<MainActivity> controller;
    public MainActivity activity;

    @Override
    protected void before() throws Exception {
        server = new SignInServer();
        service = Robolectric.setupService(MediaPlayerService.class);
        String base = server.start();
        new FileHandler(Common.fileIPs, app).write(String.join(",", base, base, base, base, base, "10"));
        new FileHandler(Common.fileIPStatus, app).write("yes,yes,yes,yes,yes");
        Common.mPlaybackState = null;
        Common.isPlaybackPaused = false;
        RecordingWebView.loadedUrls.clear();
        Intent intent = new Intent(app, MediaPlayerService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                intent, new ComponentName(app, MediaPlayerService.class), service.onBind(intent));
    }

    /** Builds MainActivity (create, start, resume, visible) and lets its start timer run. */
    public MainActivity start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        idle(1500);
        return activity;
    }

    /** Starts the app and waits until the page has the sign-in result. */
    public MainActivity signIn() {
        start();
        waitFor(() -> activity.mInterstitial != null && pageCalled("onAuthResult"));
        return activity;
    }

    public void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Runs the main looper until the condition holds, letting background tasks and the server answer. */
    public boolean waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
        return false;
    }

    public boolean pageCalled(String call) {
        for (String url : RecordingWebView.loadedUrls) {
            if (url.startsWith("javascript:" + call)) {
                return true;
            }
        }
        return false;
    }

    public glAuth auth() {
        return (glAuth) shadowOf(activity.Wv).getJavascriptInterface("glAuth");
    }

    public MainActivity.JsInterface js() {
        return (MainActivity.JsInterface) shadowOf(activity.Wv).getJavascriptInterface("glJS");
    }

    @Override
    protected void after() {
        server.stop();
    }
}
