/*
 * Each test drives MainActivity end to end. AppHost starts the sign-in server and binds the media
 * service, the test calls the page bridges as the page would, and it checks the JavaScript loaded
 * back into RecordingWebView, the shadow system services, and the reported duration and position.
 * ShadowMediaPlayer needs each data source registered with a duration, so every stream, ad and
 * file is registered first. Distinct durations tell the players apart, for example 700000 for the
 * error video. Time moves only through idle and waitFor.
 */
package com.dornemex.glwiz.com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.session.MediaSession;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.support.v4.media.session.MediaSessionCompat;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebViewClient;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.lang.reflect.Field;

/** One test a job of the app, each through MainActivity as Robolectric builds it. */
@RunWith(RobolectricTestRunner.class)
public class JobsTest {
    /**
     * group_id is the part the error-video test rewrites to reperr=, so both URLs are registered
     * separately.
     */
    private static final String STREAM = "http://127.0.0.1/live/channel.m3u8?group_id=7";
    @Rule
    public final AppHost host = new AppHost();

    /**
     * The second MediaInfo argument, 10, is the preparation delay in milliseconds.
     */
    static void addMedia(String url, int durationMs) {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(durationMs, 10));
    }

    /**
     * Walks up the superclasses because the field may be declared in a parent class; it throws
     * NoSuchFieldException when no class in the chain has it.
     */
    private static Object field(Object owner, String name) throws Exception {
        for (Class<?> c = owner.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(owner);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }

    /** Stands in for the media controller's dispatch, which Robolectric drops, by calling the session's callback. */
    private MediaSession.Callback sessionCallback() throws Exception {
        // Each step reads a private field: the service's session, then its framework session's
        // callback holder, then the MediaSession.Callback inside that holder.
        MediaSessionCompat session = (MediaSessionCompat) field(host.service, "mSession");
        Object handler = field(session.getMediaSession(), "mCallback");
        return (MediaSession.Callback) field(handler, "mCallback");
    }

    private String notificationAction() {
        NotificationManager nm = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification id 1's first action shows the toggle: "Play" while paused and "Pause" while
        // playing.
        Notification n = shadowOf(nm).getNotification(1);
        return n.actions[0].title.toString();
    }

    @Test
    public void startOpensPageAddsBridgesBindsServiceAndAsksAudioFocus() {
        MainActivity activity = host.start();
        assertEquals("file:///android_asset/index.html", RecordingWebView.loadedUrls.get(0));
        assertNotNull(host.auth());
        assertNotNull(host.js());
        assertEquals(1, shadowOf(host.app).getBoundServiceConnections().size());
        AudioManager am = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        // Focus is requested as a lasting gain.
        assertEquals(AudioManager.AUDIOFOCUS_GAIN, shadowOf(am).getLastAudioFocusRequest().durationHint);
        assertTrue(activity.playerWidth >= activity.playerHeight);
        assertTrue(host.pageCalled("oPage.showAttempt(0)"));
        WebViewClient client = shadowOf(activity.Wv).getWebViewClient();
        // Links within the app's asset page stay in the WebView; any other URL is not loaded but
        // opened through an outside activity.
        client.shouldOverrideUrlLoading(activity.Wv, "file:///android_asset/index.html#menu");
        assertTrue(RecordingWebView.loadedUrls.contains("file:///android_asset/index.html#menu"));
        client.shouldOverrideUrlLoading(activity.Wv, "https://example.com/offer");
        assertFalse(RecordingWebView.loadedUrls.contains("https://example.com/offer"));
        assertEquals("https://example.com/offer", shadowOf(activity).getNextStartedActivity().getDataString());
        // After a full stop and restart, exactly four registrations of the activity's receiver
        // remain.
        host.controller.pause().stop().start().resume();
        assertEquals(4, shadowOf(host.app).getRegisteredReceivers().stream()
                .filter(r -> r.getBroadcastReceiver() == activity.broadcastReceiver).count());
    }

    @Test
    public void signInRegistersTheDeviceStoresSettingsAndSetsUpAds() throws Exception {
        // signIn waits for the interstitial and for onAuthResult, so the device record and
        // settings are already stored.
        MainActivity activity = host.signIn();
        assertTrue(host.pageCalled("onAuthResult({\"Error\":\"\",\"devicebox\":{\"deviceID\":\"101\""));
        assertEquals("101", Common.deviceJSON.getJSONObject("devicebox").getString("deviceID"));
        assertEquals(120, Common.interstitialSkipSeconds);
        assertFalse(new FileHandler(Common.fileKey, host.app).read().isEmpty());
        assertNotNull(activity.oBanner);
    }

    @Test
    public void pageServerCallAnswersIntoTheNamedCallback() {
        host.signIn();
        // The server's JSON goes to the success name, and an action the server does not know comes
        // back through the error name.
        host.auth().jsonCall("?f=getCurrentIP", "onIP", "onIPError");
        assertTrue(host.waitFor(() -> host.pageCalled("onIP({\"ip\":\"127.0.0.1\"})")));
        host.auth().jsonCall("?f=getChannels", "onChannels", "onChannelsError");
        assertTrue(host.waitFor(() -> host.pageCalled("onChannelsError({\"Error\":\"Unknown action: getChannels\"})")));
    }

    @Test
    public void setSubStoresTheDeviceAndSignsInAgain() throws Exception {
        MainActivity activity = host.signIn();
        glAuth auth = host.auth();
        assertTrue(auth.getImgRoot().equals(host.server.getBaseUrl() + "/web"));
        // setSub stores the MAC and signs in again; the new answer carries device ID 102.
        auth.setSub("AABBCCDDEEFF", "SERIAL1234");
        host.idle(10);
        assertFalse(activity.oBanner.isVisible);
        assertEquals("AABBCCDDEEFF", new FileHandler(Common.fileMac, host.app).read());
        assertTrue(host.waitFor(() -> host.pageCalled("onAuthResult({\"Error\":\"\",\"devicebox\":{\"deviceID\":\"102\"")));
        assertEquals("102", new JSONObject(auth.getDevice()).getJSONObject("devicebox").getString("deviceID"));
        // resetData empties the device file; setDevice then writes raw JSON that getDevice reads
        // back unchanged.
        auth.resetData();
        assertEquals("", new FileHandler(Common.fileDev, host.app).read());
        auth.setDevice("{}");
        assertEquals("{}", auth.getDevice());
    }

    @Test
    public void playPlaysTheStreamAndTheBridgesControlIt() {
        addMedia(STREAM, 600000);
        // Telephony is switched on so the call-state checks further down apply.
        shadowOf(host.app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        host.signIn();
        MainActivity.JsInterface js = host.js();
        js.Play("[{\"url\":\"" + STREAM + "\"}]", "true", "LiveTV", "0.5", "", "Channel");
        host.idle(1000);
        assertEquals(600000, js.getDuration());
        assertEquals("false", js.isAdPlaying());
        // While paused, the position stands still for a second; after Resume it moves on.
        js.Pause();
        int paused = js.getCurrentPosition();
        host.idle(1000);
        assertEquals(paused, js.getCurrentPosition());
        js.Resume();
        host.idle(1000);
        assertTrue(js.getCurrentPosition() > paused);
        js.seekTo(300000);
        host.idle(10);
        assertTrue(js.getCurrentPosition() >= 300000);
        // Turning to landscape and reporting the change resizes the video frame's first view to
        // the full display width.
        RuntimeEnvironment.setQualifiers("+land");
        host.activity.onConfigurationChanged(host.activity.getResources().getConfiguration());
        View surface = ((ViewGroup) host.activity.findViewById(R.id.video_frame)).getChildAt(0);
        assertEquals(host.activity.getResources().getDisplayMetrics().widthPixels, surface.getLayoutParams().width);
        TelephonyManager tm = (TelephonyManager) host.app.getSystemService(Context.TELEPHONY_SERVICE);
        // A ringing call holds playback and an idle call state lets it continue, both checked by
        // position.
        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_RINGING);
        int ringing = js.getCurrentPosition();
        host.idle(1000);
        assertEquals(ringing, js.getCurrentPosition());
        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_IDLE);
        host.idle(1000);
        assertTrue(js.getCurrentPosition() > ringing);
        // Back asks the page to switchBack().
        host.activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(host.pageCalled("switchBack();"));
        js.stopPlayer();
        // After stopPlayer the content player is gone, so the duration reads 0.
        assertEquals(0, js.getDuration());
    }

    @Test
    public void downloadedMp3PlaysOnceReadingIsAllowed() throws Exception {
        // The play_mp3_file_ prefix in the URL below points under the downloads folder, so this
        // path is registered before playing.
        File file = new File(Environment.getExternalStorageDirectory() + "/" + Environment.DIRECTORY_DOWNLOADS, "music/song.mp3");
        addMedia(file.getAbsolutePath(), 200000);
        host.signIn();
        host.js().Play("[{\"url\":\"play_mp3_file_music/song.mp3\"}]", "true", "Audio", "1", "", "Song");
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE,
                shadowOf(host.activity).getLastRequestedPermission().requestedPermissions[0]);
        // Before permission is granted nothing plays; granting it through request code 1 starts
        // the file, shown by its 200000 duration.
        assertEquals(0, host.js().getDuration());
        host.activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        host.idle(100);
        assertEquals(200000, host.js().getDuration());
    }

    @Test
    public void prerollAndMidrollPlayTheGoogleAdAroundTheStream() throws Exception {
        addMedia(STREAM, 600000);
        MainActivity activity = host.signIn();
        // With videoPrerollRatio at 1, the Play below requests a preroll.
        Common.videoPrerollRatio = 1;
        // The preroll URL and the midroll URL with the channel appended are both 5-second media,
        // so each break ends within the 6-second idle.
        addMedia(Common.AdSenseURL, 5000);
        addMedia(Common.AdSenseURL + "&channel=" + Common.vodMidroll, 5000);
        MainActivity.JsInterface js = host.js();
        js.Play("[{\"url\":\"" + STREAM + "\"}]", "false", "LiveTV", "1", "", "Channel");
        host.idle(100);
        assertEquals("true", js.isAdPlaying());
        // During the preroll the content player does not exist yet, so the duration reads 0.
        assertEquals(0, js.getDuration());
        host.idle(6000);
        assertEquals("false", js.isAdPlaying());
        assertEquals(600000, js.getDuration());
        host.idle(1000);
        ((adParams) field(activity, "mAdParams")).midrollMillis = 0;
        // midrollMillis was set to 0 just before, so checkForMidRoll starts a break right away.
        js.checkForMidRoll();
        host.idle(100);
        assertEquals("true", js.isAdPlaying());
        int position = js.getCurrentPosition();
        host.idle(6000);
        assertEquals("false", js.isAdPlaying());
        // Content continues from where the break paused it.
        assertTrue(js.getCurrentPosition() > position);
    }

    @Test
    public void failedGoogleAdFallsBackToTheGLAdsOfThePage() {
        addMedia(STREAM, 600000);
        // The GL ad lasts 3 seconds and so ends within the 4-second idle; the Google ad URL is not
        // registered here, so the break moves on to the page.
        addMedia("http://127.0.0.1/ads/gl.mp4", 3000);
        host.signIn();
        Common.videoPrerollRatio = 1;
        host.js().Play("[{\"url\":\"" + STREAM + "\"}]", "false", "LiveTV", "1", "", "Channel");
        host.idle(100);
        assertTrue(host.pageCalled("Player.requestGLAds('preroll');"));
        host.js().playGLAd("[\"http://127.0.0.1/ads/gl.mp4\"]");
        host.idle(100);
        assertEquals("true", host.js().isAdPlaying());
        host.idle(4000);
        assertEquals("false", host.js().isAdPlaying());
        assertEquals(600000, host.js().getDuration());
    }

    @Test
    public void liveBreakWithNoAdResumesFromTheErrorURL() {
        addMedia(STREAM, 600000);
        addMedia(STREAM.replace("group_id=", "reperr="), 700000);
        host.signIn();
        host.js().Play("[{\"url\":\"" + STREAM + "\"}]", "true", "LiveTV", "1", "", "Channel");
        host.idle(100);
        // A 30-second live break with no ad source left flags the error, so content restarts on
        // the reperr URL, recognised by its 700000 duration.
        host.js().onGetAdResolution("30");
        host.idle(100);
        assertEquals("false", host.js().isAdPlaying());
        assertEquals(700000, host.js().getDuration());
    }

    @Test
    public void bannerShowsAndHidesAndAnInterstitialFollowsAStop() throws Exception {
        MainActivity activity = host.signIn();
        ViewGroup adPlace = activity.findViewById(R.id.adPlace);
        host.js().hideBanner();
        host.idle(10);
        assertEquals(View.GONE, adPlace.getChildAt(0).getVisibility());
        host.js().showBanner();
        host.idle(10);
        assertEquals(View.VISIBLE, adPlace.getChildAt(0).getVisibility());
        assertTrue(activity.oBanner.isVisible);
        activity.oBanner.hide();
        ((adParams) field(activity, "mAdParams")).interstitialDisplays = Common.interstitialSkip + 1;
        host.js().stopPlayer();
        host.idle(10);
        assertTrue(shadowOf(host.app).getBroadcastIntents().stream().anyMatch(i -> "INTERSTITIAL_CLOSED".equals(i.getAction())));
        assertTrue(activity.oBanner.isVisible);
        activity.oBanner.hide();
        activity.oBanner.showTransparent();
        // With mSkipAds set, show() leaves the banner view gone.
        activity.oBanner.mSkipAds = true;
        activity.oBanner.show();
        host.idle(10);
        assertEquals(View.GONE, adPlace.getChildAt(0).getVisibility());
    }

    @Test
    public void radioMovesToTheServiceAndPausesAndResumes() throws Exception {
        String radio = "http://127.0.0.1/radio/stream.mp3";
        addMedia(radio, 3600000);
        MainActivity activity = host.signIn();
        host.js().Play("[{\"url\":\"" + radio + "\"}]", "true", "Radio", "1", "", "Radio");
        // refreshRadioPlayback moves the stream into the media service, and the page is told
        // through setupRadioBackground.
        host.js().refreshRadioPlayback(radio);
        host.idle(100);
        assertTrue(host.pageCalled("Player.setupRadioBackground();"));
        assertTrue(host.js().isPlayingBackground());
        AudioManager am = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        // Losing audio focus pauses background play.
        shadowOf(am).getLastAudioFocusRequest().listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertTrue(host.js().isPausedBackground());
        // A pause from the session reaches the page, the notification and the service's player.
        sessionCallback().onPause();
        assertTrue(host.pageCalled("oDS.setPaused();"));
        assertEquals("Play", notificationAction());
        assertFalse(host.service.exoPlayer.isPlaying());
        // A Bluetooth connection puts the state back to PLAYING and makes the page call btResume.
        Intent connected = new Intent(BluetoothDevice.ACTION_ACL_CONNECTED);
        host.app.sendBroadcast(connected);
        host.idle(10);
        assertEquals(Common.PlaybackState.PLAYING, Common.mPlaybackState);
        assertTrue(host.pageCalled("Player.btResume();"));
        sessionCallback().onPlay();
        assertTrue(host.pageCalled("oDS.setPlaying();"));
        assertEquals("Pause", notificationAction());
        assertTrue(host.service.exoPlayer.isPlaying());
        // Even after unbinding, stopping the activity's player and pausing the service,
        // refreshRadioPlayback starts the service's player again.
        host.service.onUnbind(new Intent());
        host.js().stopPlayerOnly();
        host.idle(10);
        host.service.pauseBackgroundPlay();
        host.js().refreshRadioPlayback(radio);
        host.idle(100);
        assertTrue(host.service.exoPlayer.isPlaying());
        sessionCallback().onPause();
        assertEquals("Play", notificationAction());
        // ExitApp finishes the activity.
        host.js().ExitApp();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void finishedDownloadIsReportedListedAndDeleted() throws Exception {
        host.start();
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // downloadTS queues a request. Marking it successful and sending the completion broadcast
        // makes the activity report success to the page.
        host.js().downloadTS("http://127.0.0.1/archive/part1.ts", "part1", "archive");
        DownloadManager dm = (DownloadManager) host.app.getSystemService(Context.DOWNLOAD_SERVICE);
        shadowOf(shadowOf(dm).getRequest(host.activity.downloadID)).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        host.app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        host.idle(10);
        assertTrue(host.pageCalled("oGlobal.showErrMsgImage('skin/images/live/download-succ-msg.png')"));
        assertTrue(host.pageCalled("oArchive.onPartDownloaded()"));
        // The test creates the finished file itself; the page names it part1, and it is listed as
        // part1.mp4.
        File part = new File(Environment.getExternalStorageDirectory() + "/" + Environment.DIRECTORY_DOWNLOADS, "archive/part1.mp4");
        part.getParentFile().mkdirs();
        assertTrue(part.createNewFile());
        assertEquals("[\"part1.mp4\"]", host.js().getDownloadedFiles("archive"));
        assertTrue(host.js().doesFileExist("part1", "archive"));
        host.js().deleteFile("part1", "archive");
        assertFalse(part.exists());
    }

    @Test
    public void connectivityChangeTellsThePageAndAsksRadioForANewURL() {
        MainActivity activity = host.start();
        // In Radio mode a connectivity change also asks the page for a new radio URL.
        activity.mPlayMode = "Radio";
        ConnectivityManager cm = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        // With Wi-Fi active, the page shows 'wifi', the bridge reports a network, and a
        // CONNECTED_WIFI broadcast is sent.
        shadowOf(cm).setActiveNetworkInfo(wifi);
        host.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        host.idle(10);
        assertTrue(host.pageCalled("oPage.showNetworkStatus('wifi');"));
        assertTrue(host.pageCalled("Player.getNewRadioURL();"));
        assertTrue(host.js().isNetworkAvailable());
        assertTrue(shadowOf(host.app).getBroadcastIntents().stream().anyMatch(i -> "CONNECTED_WIFI".equals(i.getAction())));
    }

    @Test
    public void pageHelpersAnswer() {
        MainActivity activity = host.start();
        MainActivity.JsInterface js = host.js();
        // The advertising ID reads as empty under the test runner.
        assertEquals("", js.getDeviceGAID());
        assertEquals(activity.playerWidth, js.getPlayerWidth());
        assertEquals(activity.playerHeight, js.getPlayerHeight());
        // The width arrives as a string and is stored as an int.
        js.setBrowserWidth("1024");
        assertEquals(1024, activity.browserWidth);
        js.hideSystemButtonsJS();
        // Only the hide-navigation bit of the decor view's flags is checked.
        assertTrue((activity.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) != 0);
        js.checkReadPermissionsOnLoad();
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        js.LogEvent("opened");
        assertFalse(js.isNoExceptionStop());
    }
}
