/*
 * Checks ad pacing in adParams and source choice in glAdManager by setting public fields and
 * static settings in Common, then asserting the decisions. Common keeps whatever a test sets, so
 * the last test turns useDFPVideo off again.
 */
package com.dornemex.glwiz.com.adplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dornemex.glwiz.com.Common;
import com.dornemex.glwiz.com.adParams;
import com.google.android.libraries.mediaframework.exoplayerextensions.Video;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.util.Calendar;

/** The pacing of ads (adParams) and the order and tags of their sources (glAdManager). */
@RunWith(RobolectricTestRunner.class)
public class AdRulesTest {
    /**
     * JUnit makes a new test instance per method, so each test starts from a fresh adParams on the
     * Robolectric application.
     */
    private final adParams params = new adParams(RuntimeEnvironment.getApplication());

    private static long secondsAgo(double seconds) {
        // The cast drops anything below a millisecond: secondsAgo(60.5) is 60,500 ms before now.
        return System.currentTimeMillis() - (long) (seconds * 1000);
    }

    @Test
    public void prerollAndInterstitialWaitForMoreDisplaysOrSecondsThanTheSkip() {
        params.prerollSkip = 2;
        params.prerollSkipSeconds = 60;
        // With a skip of 2, two displays fail and three pass. With 60 s set, 60.5 s still fails
        // and 61.5 s passes, so the elapsed time must go past 60.5 s.
        params.resetPreroll();
        params.prerollDisplays = 2;
        assertFalse(params.isPrerollOK());
        params.prerollDisplays = 3;
        assertTrue(params.isPrerollOK());
        params.resetPreroll();
        params.prerollMillis = secondsAgo(60.5);
        assertFalse(params.isPrerollOK());
        params.prerollMillis = secondsAgo(61.5);
        assertTrue(params.isPrerollOK());

        params.interstitialSkip = 2;
        params.interstitialSkipSeconds = 60;
        params.interstitialDisplays = 3;
        assertTrue(params.isInterstitialOK());
        // After resetInterstitial, neither the count nor the time passes until 61.5 s have gone
        // by.
        params.resetInterstitial();
        assertFalse(params.isInterstitialOK());
        params.interstitialMillis = secondsAgo(61.5);
        assertTrue(params.isInterstitialOK());
    }

    @Test
    public void midrollIntervalFollowsTheVODFormulaOrThePlayMode() {
        Common.useVODFormula = 1;
        Common.vodYIntercept = 1;
        Common.vodYSlope = 0.1;
        params.midrollSkipSeconds = 600;
        params.midrollSkipSecondsMovies = 900;
        params.vodLengthSeconds = 1800;
        // With the formula on and a 1800 s video, the Movies interval lies between 449.5 and 450.5
        // s.
        params.midrollMillis = secondsAgo(449.5);
        assertFalse(params.isMidRollOk("Movies"));
        params.midrollMillis = secondsAgo(450.5);
        assertTrue(params.isMidRollOk("Movies"));

        // For a 600 s video, 700 s is enough for LiveTV, whose skip is 600 s, but not for Movies.
        // With the formula off, 700 s is also short of the 900 s set for movies.
        params.vodLengthSeconds = 600;
        params.midrollMillis = secondsAgo(700);
        assertTrue(params.isMidRollOk("LiveTV"));
        assertFalse(params.isMidRollOk("Movies"));
        Common.useVODFormula = 0;
        params.vodLengthSeconds = 1800;
        assertFalse(params.isMidRollOk("Movies"));
    }

    @Test
    public void skipDayLastsUntilTheDayOfTheMonthChanges() throws Exception {
        assertTrue(params.isSkipTimeExpired());
        params.saveSkipTime();
        assertFalse(params.isSkipTimeExpired());
        // today % 28 + 1 never equals today: day 10 gives 11, day 28 gives 1 and day 31 gives 4.
        // Saving that day makes the skip expire again; mode 0 replaces the file.
        int today = Calendar.getInstance().get(Calendar.DATE);
        try (OutputStream out = RuntimeEnvironment.getApplication().openFileOutput(params.fileSaveTime, 0)) {
            out.write(("" + (today % 28 + 1)).getBytes());
        }
        assertTrue(params.isSkipTimeExpired());
    }

    @Test
    public void sourcesFollowTheirPriorityAndReplacementTriesGoogleOnly() {
        glAdManager manager = new glAdManager(new Video("http://127.0.0.1/live.m3u8?group_id=3", Video.VideoType.HLS));
        // With equal priorities Google is tried first, then glad, then resume once both have had
        // their turn. Lowering googleAdPriority to 1 puts glad first.
        Common.googleAdPriority = 2;
        Common.glAdPriority = 2;
        assertEquals("google", manager.getAdProvider());
        manager.hasGoogleAd = true;
        assertEquals("glad", manager.getAdProvider());
        manager.hasGLAd = true;
        assertEquals("resume", manager.getAdProvider());

        manager.reset();
        Common.googleAdPriority = 1;
        assertEquals("glad", manager.getAdProvider());
        manager.hasGLAd = true;
        assertEquals("google", manager.getAdProvider());

        manager.reset();
        // A replacement tries only Google and then resumes; the 3 of group_id=3 reappears in the
        // error URL as reperr=3.
        manager.adType = "replacement";
        assertEquals("google", manager.getAdProvider());
        manager.hasGoogleAd = true;
        assertEquals("resume", manager.getAdProvider());
        assertEquals("http://127.0.0.1/live.m3u8?reperr=3", manager.strErrorVideoURL);
    }

    @Test
    public void adTagURLsFollowTheAdTypeAndDFP() {
        Video video = new Video("http://127.0.0.1/movie.mp4", Video.VideoType.MP4);
        video.mChannelTag = "ch7";
        glAdManager manager = new glAdManager(video);
        Common.useDFPVideo = 0;
        manager.adType = "midroll";
        // Asking for the tag URL sets hasGoogleAd. Without DFP the channel is vodMidroll for
        // midroll and the video's channel tag for replacement, or midrollDefault when that tag is
        // empty.
        assertEquals(Common.AdSenseURL + "&channel=" + Common.vodMidroll, manager.getAdTagURL());
        assertTrue(manager.hasGoogleAd);
        manager.adType = "replacement";
        assertEquals(Common.AdSenseURL + "&channel=ch7", manager.getAdTagURL());
        video.mChannelTag = "";
        assertEquals(Common.AdSenseURL + "&channel=" + Common.midrollDefault, manager.getAdTagURL());

        Common.useDFPVideo = 1;
        // With DFP, the [crltr] placeholder of AdSenseURLDFP must not remain, and any other ad
        // type gets the plain AdSenseURL.
        manager.adType = "preroll";
        String preroll = manager.getAdTagURL();
        assertTrue(preroll.startsWith(Common.AdSenseURLDFP.replace("[crltr]", "")));
        assertFalse(preroll.contains("[crltr]"));
        manager.adType = "other";
        assertEquals(Common.AdSenseURL, manager.getAdTagURL());
        Common.useDFPVideo = 0;
    }
}
