/*
 * Hosts a full-screen WebView that loads the bundled HTML app and exposes two JavaScript bridges,
 * glAuth and glJS, through which the page drives native playback, ads, volume, downloads and exit.
 * Foreground video runs in an ImaPlayer placed in videoFrame, while background audio runs in the
 * bound MediaPlayerService; mIsBackgroundPlayBack decides which of the two receives pause, resume,
 * seek and position calls. A Play call from the page stores mode, channel and URL, stops all
 * playback, then checkForPrerollAds picks a preroll interstitial, a video preroll or no ad before
 * playerLoadVideo builds the player. Audio focus, call state, Bluetooth, connectivity, download
 * and interstitial-close events become player calls or javascript: URLs run in the page. State is
 * shared through this activity's fields and static values on Common.
 */
package com.dornemex.glwiz.com;

import android.app.ActionBar;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.libraries.mediaframework.exoplayerextensions.Video;
import com.dornemex.glwiz.com.adplayer.ImaPlayer;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Random;

import org.json.JSONArray;

/**
 * The bound MediaPlayerService receives this activity through setCallbacks once connected and
 * calls back into it, for example onErrorPlayBackground.
 */
public class MainActivity extends Activity implements BackgroundServiceCallbacks {

    //region Properties

    public MainActivity mActivity;
    /**
     * Set in setBrowser from the layout; every javascript: call to the page goes through it, so it
     * must be set before any receiver or bridge method fires.
     */
    public  WebView Wv;
    private glAuth oAuth;
    /**
     * Current foreground player, or null when none exists; playerLoadVideo replaces it, and
     * playerGoBackground and playerStopAllPlayback set it back to null.
     */
    private ImaPlayer mIma;
    private FrameLayout videoFrame;
    private AudioManager mAudioManager;
    /**
     * Comes from the first entry of the Play JSON or from refreshRadioPlayback; playerLoadVideo
     * may rewrite it in place, for example into a local file path.
     */
    private String mContentURL;
    private RelativeLayout videoFrameWrapper;
    /**
     * Holds ad counters and skip timings; created in setActivity, filled from Common in setUpAds
     * and consulted for every preroll, midroll and interstitial decision.
     */
    private adParams mAdParams;

    /**
     * Set by Play through Boolean.parseBoolean, so only the text true in any letter case turns ads
     * off; any other value leaves them on.
     */
    private boolean mSkipAds = false;
    /**
     * Values compared in this class are LiveTV, TVSeries, Movies, Radio, Audio and Archive; only
     * the last three use the background audio path and its first-preroll skip.
     */
    public String mPlayMode = "LiveTV";
    public String mChannelTag = "";
    public String mChannelName = "";

    public glBanner  oBanner;
    public interstitialAd mInterstitial;

    /**
     * Reported by the page through setBrowserWidth and passed to the banner and interstitial
     * constructors, so it should arrive before setUpAds runs or those get 0.
     */
    public int browserWidth = 0;
    /**
     * Decided once in onCreate from FEATURE_TELEPHONY; gates the call-state listener in onResume
     * and onPause and its handling in phoneStateListener.
     */
    public boolean isPhoneEnabled = false;
    /**
     * Last Archive position read from the background service, pushed to the page by
     * playerStopAllPlayback.
     */
    public int mArchivePosition = 0;

    /**
     * Last connection type seen by checkNetworkState; starts as notKnown, so the first
     * connectivity broadcast always counts as a change.
     */
    public String networkState = "notKnown";
    public String deviceGAID = "";
    /**
     * Defaults used until populateScreenParams replaces them with the landscape size of the
     * screen; read by the page through getPlayerWidth and getPlayerHeight.
     */
    public int playerWidth = 720;
    public int playerHeight = 405;

    /**
     * True after stopPlayerNoException and cleared by playerLoadVideo; while true, closing an
     * interstitial does not resume background audio.
     */
    private boolean isNoExceptionStop = false;
    /**
     * Lets the first-preroll skip in shouldPlayPreroll happen at most once for this activity
     * instance.
     */
    private boolean didSkipFirstAd = false;
    /**
     * Marks an interstitial that was opened in place of a video preroll, so INTERSTITIAL_CLOSED
     * starts the content with no preroll instead of showing the banner.
     */
    private boolean isInPrerollInterstitial = false;
    /**
     * True between onPause or onStop and the next onResume; stopPlayer uses it to avoid showing
     * ads while the app is in the background.
     */
    private boolean isAppPaused = false;

    /**
     * Staged by downloadTS and read later by startDownLoad, which may run only after the write
     * permission is granted in onRequestPermissionsResult.
     */
    public String downloadItemName = "";
    public String downloadURL = "";
    public String downloadSubFolder = "";

    //handling focus & call state
    private PlaybackStateCompat.Builder mStateBuilder;
    /**
     * Only acts while background playback is active: a gain resumes the service, and a permanent
     * or transient loss goes through playBackPause, which pauses both the foreground and the
     * background player.
     */
    private AudioManager.OnAudioFocusChangeListener focusChangeListener =
            new AudioManager.OnAudioFocusChangeListener() {
                public void onAudioFocusChange(int focusChange) {

                    switch (focusChange) {
                        case AudioManager.AUDIOFOCUS_GAIN:
                            //your loss of focus is over -- resume playback
                            if(mIsBackgroundPlayBack){
                                backgroundService.resumeBackgroundPlay();
                            }
                            break;
                        case AudioManager.AUDIOFOCUS_LOSS:
                            //our focus channel has been hijacked by someone else
                            if(mIsBackgroundPlayBack){
                                playBackPause();
                            }
                            break;
                        case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                            //wait just a second here, i'll tell you when we can play again
                            if(mIsBackgroundPlayBack){
                                playBackPause();
                            }
                            break;
                    }

                }
            };

    /**
     * Reacts to call state only on devices with telephony; the isInPhonecall flag it sets on the
     * player is read again in onPause and onStop.
     */
    private MyPhoneStateListener phoneStateListener = new MyPhoneStateListener(){
        public void onCallStateChanged(int state, String ignored){
            super.onCallStateChanged(state, ignored);
            // Any exception in the handler is swallowed, so a missing player or service never
            // escapes into the telephony callback.
            try{
                if(isPhoneEnabled){
                    switch(state){
                        // Back to idle after a call: resumes the foreground player before clearing
                        // its in-call flag, then resumes background audio if that mode is active.
                        case TelephonyManager.CALL_STATE_IDLE:
                            if(mIma!=null){
                                playBackResume();
                                mIma.isInPhonecall = false;
                            }
                            if(mIsBackgroundPlayBack){
                                backgroundService.resumeBackgroundPlay();
                            }
                            break;
                        // The in-call flag is set before pausing so onPause and onStop, which may
                        // follow while ringing, see it; OFFHOOK falls to the default branch and
                        // changes nothing.
                        case TelephonyManager.CALL_STATE_RINGING:
                            if(mIma!=null){
                                mIma.isInPhonecall = true;
                            }
                            playBackPause();
                            break;
                        default:
                    }

                }
            }catch(Exception ex){
            }
        }
    };

    /**
     * Runs for completion broadcasts but looks up only the stored downloadID, shows a success or
     * failure image in the page, and then tells the archive page that a part finished.
     */
    public BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                String strMessage = "";
                Log.i("downloadReceiver"," onReceive ----------------------------------------");
                DownloadManager.Query q = new DownloadManager.Query();
                q.setFilterById(downloadID);
                Cursor cursor = downloadManager.query(q);

                // An empty cursor, for example after the id was removed, skips the message but
                // still closes the cursor and notifies the page.
                if (cursor.moveToFirst()) {
                    int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
                    if (status == DownloadManager.STATUS_SUCCESSFUL) {
                        strMessage = "skin/images/live/download-succ-msg.png";
                    }else if (status == DownloadManager.STATUS_FAILED) {
                        strMessage = "skin/images/live/download-fail-msg.png";
                        try{
                            //remove from downloads, enable retry!!
                            downloadManager.remove(downloadID);
                            // Clearing the manager makes startDownLoad fetch the system service
                            // again for the next attempt.
                            downloadManager = null;
                        }catch(Exception ex){}
                    }
                    Wv.loadUrl("javascript:oGlobal.showErrMsgImage('" + strMessage + "')");
                }
                cursor.close();
                Wv.loadUrl("javascript:oArchive.onPartDownloaded()");

            } catch (Exception ex) {
                Log.i("onDownload",ex.getMessage() + " ----------");
            }
        }
    };

    /**
     * Obtained on first use in startDownLoad rather than in onCreate.
     */
    private DownloadManager downloadManager;
    /**
     * Id of the most recent enqueue; a new download replaces it, so only the latest one is matched
     * by downloadReceiver.
     */
    long downloadID;

    //endregion Properties

    //region Methods

    public long radioRefreshMillis = 0;
    /**
     * One receiver registered in onStart for four actions: two custom Bluetooth actions, the
     * interstitial-closed action and the platform connectivity change.
     */
    BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(final Context context, Intent intent) {
            String action = intent.getAction( );
            switch (action) {
                case "BLUETOOTH_CONNECTED":    //bluetooth connected
                    // On reconnect, the background service is resumed when it is active, otherwise
                    // the foreground content player.
                    if(mIsBackgroundPlayBack){
                        backgroundService.resumeBackgroundPlay();
                    }else{
                        if(mIma!=null){
                            mIma.resumeContent();
                        }
                    }
                    // Radio mode also asks the page to resume through its own player logic.
                    if(mPlayMode.equals("Radio")){
                        Wv.loadUrl("javascript:Player.btResume();");
                    }
                    break;
                case "android.net.conn.CONNECTIVITY_CHANGE":
                    // TVSeries and Movies skip the network badge and quality switching; every
                    // other mode refreshes the badge and lets checkNetworkState react.
                    if(!mPlayMode.equals("TVSeries") && !mPlayMode.equals("Movies")){
                        String strNetworkState = getNetworkStatus();
                        Wv.loadUrl( "javascript:oPage.showNetworkStatus('" + strNetworkState + "');" );
                        checkNetworkState(strNetworkState);
                    }
                    break;
                case "BLUETOOTH_LOST":    //bluetooth disconnected
                    if(mIma!=null){
                    }
                    break;
                case "INTERSTITIAL_CLOSED":
                    if(isInPrerollInterstitial){
                        isInPrerollInterstitial = false;
                        playerLoadVideo(false);
                    }else{
                        showBanner();
                        //resume playback
                        if(!isNoExceptionStop){
                            // Background audio is resumed only for the audio modes and only when
                            // the stop that led to the interstitial was not a no-exception stop.
                            if(mPlayMode.equals("Audio") || mPlayMode.equals("Radio") || mPlayMode.equals("Archive")){
                                backgroundService.resumeBackgroundPlay();
                            }
                        }
                    }
            }
        }
    };
    /**
     * True from onServiceConnected until unbinding or disconnection; guards bindService in onStart
     * and unbindService on exit and destroy.
     */
    private boolean bound = false;
    /**
     * Set by playerGoBackground and cleared by playerStopAllPlayback; routes pause, resume, seek,
     * duration and position calls to the service.
     */
    private boolean mIsBackgroundPlayBack = false;
    /**
     * Called when the background service starts audio: stops the foreground player, shows the
     * banner except in Archive mode, and asks the page on the UI thread to set up its radio
     * background view.
     */
    public void onStartAudioBackground(){
        Log.i("startAudioBackground","startAudioBackground ---------------------");
        if(mIma!=null){
            mIma.stopPlayBack();
        }
        try{
            Log.i("mArchivePosition", mArchivePosition + " ---------");
            // Showing first and then hiding for Archive leaves Archive with no banner and every
            // other mode with one.
            oBanner.show();// show it
            if(mPlayMode.equals("Archive")){
                oBanner.hide();
                Log.i("mArchivePosition", mArchivePosition + " --------");
            }
            this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // update UI here
                    Wv.loadUrl("javascript:Player.setupRadioBackground();");
                }
            });
        }catch(Exception ex){}

    }

    public void onStopAudioBackground(){
    }

    /**
     * Mirrors the service's paused and playing states into the page's oDS object.
     */
    public void onPauseBackground(){
        Wv.loadUrl("javascript:oDS.setPaused();");
    }

    public void onResumeBackground(){
        Wv.loadUrl("javascript:oDS.setPlaying();");
    }

    //global
    public float mInitialVolume;
    /**
     * Order matters: the handler must exist before setTimeout, the content view before the WebView
     * lookup in setBrowser, and both bridges must be added before the page loads so its scripts
     * can find them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActivity = this;
        // Handler on the main looper; setTimeout posts delayed work through it.
        mHandler = new Handler(getMainLooper());
        setActivity();
        setBrowser();
        //assign auth
        oAuth =  new glAuth(this, Wv);
        //assign JS interface
        JsInterface oJS = new JsInterface(this);
        //add bridges
        Wv.addJavascriptInterface(oAuth, "glAuth");//every function is being called go to this name and call the function in here...
        Wv.addJavascriptInterface(oJS, "glJS");

        Wv.loadUrl("file:///android_asset/index.html");
        Wv.bringToFront();

        //SET INITIAL AUTH HEADINGS
        Runnable startApp = new Runnable() {
            @Override
            public void run() {
                oAuth.startAuth();
            }
        };
        // Auth start is posted 1500 ms later on the main thread, after the page has had time to
        // load.
        setTimeout(startApp, 1500);//1500ms

        //save in global variable
        PackageManager pm = this.getPackageManager();
        if (pm.hasSystemFeature(PackageManager.FEATURE_TELEPHONY)) {
            isPhoneEnabled = true;
        } else {
            isPhoneEnabled = false;
        }

        // Focus is requested again in onResume and in playerLoadVideo, each time with the same
        // listener.
        getAudioFocus();

        //get device GAID
        try{
            // The advertising id is fetched off the main thread; deviceGAID stays at its initial
            // value until onPostExecute stores the result.
            new GetGAIDTask().execute();
        }catch(Exception ex){}

        //get dimensions of the screen
        populateScreenParams();

    }
    /**
     * Stores the longer screen side as width and the shorter as height, whatever the current
     * orientation; a 1080x1920 portrait screen gives 1920x405 replaced by 1920x1080.
     */
    private void populateScreenParams(){
        Display mDisplay = ((WindowManager) (mActivity.getSystemService(Activity.WINDOW_SERVICE))).getDefaultDisplay();
        DisplayMetrics oDispMetrics = new DisplayMetrics();
        mDisplay.getMetrics(oDispMetrics);
        int screenWidth  = oDispMetrics.widthPixels;
        int screenHeight = oDispMetrics.heightPixels;
        if(screenHeight > screenWidth){
            playerWidth = screenHeight;
            playerHeight = screenWidth;
        }else{
            playerWidth = screenWidth;
            playerHeight = screenHeight;
        }
    }
    /**
     * Requests lasting music focus with the shared listener, then starts a Bluetooth SCO link and
     * routes audio over it.
     */
    private void getAudioFocus(){

        AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        am.requestAudioFocus(focusChangeListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        am.startBluetoothSco();
        am.setBluetoothScoOn(true);

    }
    /**
     * Window flags and requestWindowFeature are applied before setContentView, as Android requires
     * a window feature to be requested before content is added; the views are inflated here so
     * videoFrame and its wrapper can be kept in fields.
     */
    private void setActivity(){

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Inflated with no parent and then set as the content view, so later findViewById calls on
        // the activity find views from this layout.
        View view = getLayoutInflater().inflate(R.layout.activity_main,null);
        videoFrame = (FrameLayout) view.findViewById(R.id.video_frame);
        videoFrameWrapper = (RelativeLayout)view.findViewById(R.id.video_frame_wrapper);

        ActionBar actionBar = getActionBar();
        if(actionBar!=null){
            actionBar.hide();
        }
        setContentView(view);

        //AD INIT
        MobileAds.initialize(this, "ca-app-pub-0000000000000000~0000000000");
        //AD PARAMS
        mAdParams = new adParams(this);

    }

    /**
     * Configures the WebView for the bundled page; any exception is swallowed, which can leave Wv
     * null or only partly configured.
     */
    private void setBrowser(){

        try{
            Wv = (WebView) findViewById(R.id.glWebView);

            // A fully transparent background lets views placed behind the WebView show through
            // where the page draws nothing.
            Wv.setBackgroundColor(0x00000000);
            Wv.getSettings().setJavaScriptEnabled(true);
            Wv.getSettings().setAllowContentAccess(true);
            // Lets pages loaded from file URLs read other file URLs and reach any origin, which
            // the asset-based page relies on for its requests.
            Wv.getSettings().setAllowFileAccessFromFileURLs(true);
            Wv.getSettings().setAllowUniversalAccessFromFileURLs(true);
            Wv.getSettings().setDomStorageEnabled(true);
            Wv.getSettings().setDatabaseEnabled(true);
            Wv.setWebChromeClient(new WebChromeClient());
            // Returning true for every URL means the WebView never navigates on its own: asset
            // URLs are loaded here, and anything else is handed to another app.
            Wv.setWebViewClient(new WebViewClient(){
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    // Only the app's own pages get the bridges; other links open outside the app.
                    if(url.startsWith("file:///android_asset/")){
                        view.loadUrl(url);
                    }else{
                        try{
                            // If no app can open the link, the exception is dropped and nothing
                            // happens.
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                        }catch(Exception ex){}
                    }
                    return true;
                }
            });

        }catch(Exception ex){

        }

    }
    //endregion

    //region Button Blocker
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back never reaches super, so the activity is not finished by the key; the page's
        // switchBack handles it instead, except while an ad is playing, when Back does nothing.
        boolean ret = false;

        try{
            switch(keyCode) {
                case KeyEvent.KEYCODE_BACK:
                    if(mIma != null){
                        if(!mIma.mIsAdPlaying){
                            Wv.loadUrl( "javascript:switchBack();" );
                        }
                    }else{
                        Wv.loadUrl( "javascript:switchBack();" );
                    }

                    break;
                case KeyEvent.KEYCODE_MENU:
                    // Menu is handed to the default handler as if it were Back.
                    ret = super.onKeyDown(KeyEvent.KEYCODE_BACK, event);
                    break;
                case KeyEvent.KEYCODE_HOME:
                    ret = super.onKeyDown(keyCode, event);
                    break;
                default:
                    ret = super.onKeyDown(keyCode, event);
            }



        }catch(Exception ex){
            Log.i("onKeyDown error: ",ex.getMessage());
        }
        return ret;
    }

    /**
     * Callbacks are cleared before unbinding so the service no longer calls into an activity that
     * is finishing.
     */
    public void ExitAppMain(){
        if(bound){
            backgroundService.setCallbacks(null); // unregister

            unbindService(serviceConnection);
            bound = false;
        }
        mActivity.finish();
    }

    /**
     * Example: mInitialVolume 0.5 with a maximum of 15 gives 7.5, which the cast truncates to 7;
     * the flag 0 sets the volume without showing the system volume panel.
     */
    private void setDeviceVolume(){

        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        float volIX = (mInitialVolume * maxVolume);
        int  intVolIX = (int)volIX;
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, intVolIX, 0);

    }

    /**
     * Sticky immersive mode hides the status and navigation bars, which come back only briefly
     * after a swipe from the edge.
     */
    private void hideSystemButtons(){
        View decorView = getWindow().getDecorView();
        int uiOptions =  View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        decorView.setSystemUiVisibility(uiOptions);
    }

    private Handler mHandler;
    //run in UI thread
    private void setTimeout(Runnable codeToRun, int intDelay){
        mHandler.removeCallbacks(codeToRun);
        mHandler.postDelayed(codeToRun, intDelay);
    }

    /**
     * Copies skip settings from Common into mAdParams and creates the banner and interstitial;
     * oBanner and mInterstitial stay null until this runs, and any failure is only printed.
     */
    public void setUpAds(){
        try{

            mAdParams.interstitialSkip = Common.interstitialSkip;
            mAdParams.interstitialSkipSeconds = Common.interstitialSkipSeconds;
            mAdParams.prerollSkip = Common.prerollSkip;
            mAdParams.prerollSkipSeconds = Common.prerollSkipSeconds;
            mAdParams.midrollSkipSeconds = Common.midrollSkipSeconds;
            mAdParams.midrollSkipSecondsMovies = Common.midrollSkipSecondsMovies;

            //BANNER
            setUpBannerAd();
            //INTERSTITIAL
            setupInterstitialAD();

        }catch(Exception ex1){
            ex1.printStackTrace();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Only a foreground player that is currently playing is resized after a rotation or size
        // change.
        try{
            if(mIma != null){
                if(mIma.mIsPlaying){
                    mIma.setPlayerSizes();
                }
            }
        }catch(Exception ex){}

    }

    @Override
    protected void onDestroy() {
        // The foreground player is released before the service is unbound.
        if(mIma != null){
            mIma.release();
        }
        if(bound){
            backgroundService.setCallbacks(null);
            unbindService(serviceConnection);
            bound = false;
        }
        super.onDestroy();
    }

    /**
     * Pauses the ad when an ad is on screen, otherwise the content, then also pauses the
     * background service when that mode is active; errors are printed and not rethrown.
     */
    public void playBackPause(){

        try
        {
            if(mIma != null){
                if(mIma.mIsAdPlaying){
                    mIma.videoAdPlayer.pauseAd();
                }else{
                    mIma.pause();
                }
            }
            if(mIsBackgroundPlayBack){
                backgroundService.pauseBackgroundPlay();
            }
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }

    }
    /**
     * Resumes the ad when one is playing, otherwise the content, then the background service if
     * active; onResume calls it, so returning to the app resumes whatever was paused.
     */
    public void playBackResume(){

        if(mIma!=null){
            boolean isAdPlayerNull = mIma.adPlayer==null;
            boolean isContentPlayerNull = mIma.contentPlayer ==null;
            Log.i("playBackResume","isAdPlayerNull: " + isAdPlayerNull + " isContentPlayerNull: " + isContentPlayerNull  + "  ---------------------");
            if(mIma.mIsAdPlaying){
                mIma.videoAdPlayer.resumeAd();
            }
            if(!mIma.mIsAdPlaying){
                mIma.resumeContentPlayback();
            }
        }
        if(mIsBackgroundPlayBack){
            backgroundService.resumeBackgroundPlay();
        }

    }
    /**
     * From Android 6 on, the write permission is checked at run time; without it a request is made
     * and onRequestPermissionsResult starts the download if it is granted.
     */
    private void fileDownload(){

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if(hasWritePermission()){
                startDownLoad();
            }else{
                requestWritePermission();
            }

        }else{
            startDownLoad();
        }
    }
    /**
     * Saves to Downloads/<downloadSubFolder>/<downloadItemName>.mp4; for item ep1 and subfolder
     * series that is Downloads/series/ep1.mp4.
     */
    private void startDownLoad(){

        try{

            String saveItemName = downloadItemName + ".mp4";
            Log.i("downloadURL",downloadURL + " --------");
            Log.i("saveItemName",saveItemName + " --------");
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(downloadURL));
            request.setDescription(downloadItemName + "_download");
            request.setTitle(downloadItemName + "_download");


            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                request.allowScanningByMediaScanner();
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            }

            // The return value is not used: the call only checks the path, and an IOException for
            // a path outside Downloads is caught below so nothing is enqueued.
            getDownloadsFile(downloadSubFolder + "/" + saveItemName);
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, downloadSubFolder + "/" + saveItemName);
            request.setVisibleInDownloadsUi(true);
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);

            if (downloadManager == null) {
                downloadManager= (DownloadManager)getSystemService(Context.DOWNLOAD_SERVICE);
            }

            //lets start
            downloadID = downloadManager.enqueue(request);



        }catch(Exception ex){
            Log.i("startDownLoad","error: " + ex.getMessage() + " --------");
            ex.printStackTrace();
        }
    }
    private boolean hasWritePermission() {
        int result = ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return result == PackageManager.PERMISSION_GRANTED;
    }
    private boolean hasReadPermission() {
        int result = ContextCompat.checkSelfPermission(this, android.Manifest.permission.READ_EXTERNAL_STORAGE);
        return result == PackageManager.PERMISSION_GRANTED;
    }
    /**
     * Read and write requests share this code, so onRequestPermissionsResult tells them apart by
     * permission name.
     */
    private static final int PERMISSION_REQUEST_CODE = 1;
    private void requestWritePermission() {
        ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERMISSION_REQUEST_CODE);
    }
    private void requestReadPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if(!hasReadPermission()){
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE},
                        PERMISSION_REQUEST_CODE);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Log.i("onReqPermissiResult", Arrays.toString(permissions) + " --------------------------------------------");
        switch (requestCode) {
            case PERMISSION_REQUEST_CODE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(this, "Permission Granted ...", Toast.LENGTH_LONG).show();
                    if(permissions[0].indexOf("READ_EXTERNAL")>0){
                        // A granted read permission starts the player that playerLoadVideo built
                        // but held back for a local file.
                        if(mIma!=null){
                            mIma.play();
                        }
                    }
                    if(permissions[0].indexOf("WRITE_EXTERNAL")>0){
                        // A granted write permission starts the download with the values staged
                        // earlier by downloadTS.
                        startDownLoad();
                    }

                } else {
                    Toast.makeText(this, "Permission Denied ...", Toast.LENGTH_LONG).show();
                }
                break;
            }
        }
    }
    /**
     * True only when there is an active network and it reports as connected.
     */
    private boolean isNetworkAvailableCheck() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }
    //endregion

    //region Banner Ad
    private void setUpBannerAd(){
        oBanner = new glBanner(mActivity, browserWidth);
    }
    //endregion Banner Ad

    //region Interstitial Ad
    private void setupInterstitialAD(){
        mInterstitial = new interstitialAd(mActivity, browserWidth);
    }
    /**
     * When mAdParams allows it, opens the interstitial and resets its counter; otherwise, and also
     * on any exception, shows the banner and preloads a new interstitial.
     */
    public void showInterStitialAd(){
        try{
            //OK TO SHOW?
            if(mAdParams.isInterstitialOK()){
                mInterstitial.open();
                mAdParams.resetInterstitial();
            }else{
                showBanner();
                mInterstitial.requestNew();
            }

        }catch(Exception ex){
            showBanner();
            mInterstitial.requestNew();
        }
    }
    //endregion Interstitial Ad

    //region IMA Player
    private String getNetworkStatus() {
        ConnectivityManager connMgr = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI );
        NetworkInfo mobile = connMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE );

        boolean isConnectedWifi=false;
        boolean isConnectedMobile=false;

        if (wifi!=null) {
            isConnectedWifi = wifi.isConnected();
        }
        if (mobile!=null) {
            isConnectedMobile = mobile.isConnected();
        }

        String strNetworkState = "noConnection";
        if(isConnectedWifi){
            strNetworkState = "wifi";
        }else{
            if(isConnectedMobile){
                strNetworkState = "lte";
            }
        }
        return strNetworkState;
    }
    /**
     * Sets a null Common.mPlaybackState to STOPPED, then acts only when the connection type
     * differs from the last one recorded; in Radio mode, wifi or lte makes the page fetch a new
     * stream URL.
     */
    private void checkNetworkState(String networkStateParam){

        try{
            if(Common.mPlaybackState == null){
                Common.mPlaybackState = Common.PlaybackState.STOPPED;
            }
            //if playing now .. make sure you switch it
            if(!networkState.equals(networkStateParam)){

                if(mPlayMode.equals("Radio")){
                    if(networkStateParam.equals("noConnection")){}
                    if(networkStateParam.equals("wifi")){
                        //switch to hi quality
                        Wv.loadUrl("javascript:Player.getNewRadioURL();");
                    }
                    if(networkStateParam.equals("lte")){
                        //switch to low quality
                        Wv.loadUrl("javascript:Player.getNewRadioURL();");
                    }
                }

                // The new state is recorded only after the page has been told, so a repeat
                // broadcast with the same type does nothing.
                networkState = networkStateParam;
            }
        }catch(Exception ex){
            Log.i("checkNetworkState",ex.getMessage() + "   --------------------");
        }
    }
    /**
     * Expects the service to be bound: stops the foreground player, hands the current URL, video
     * frame and channel name to the service, and shows the page's now-playing header.
     */
    public void playerGoBackground(){
        if(mIma!=null){
            mIma.stopPlayBack();
            mIma = null;
        }
        mIsBackgroundPlayBack = true;
        backgroundService.playInBackground(mContentURL, mActivity, videoFrame, mChannelName);
        Wv.loadUrl("javascript:oHeader.showNowPlaying();");
    }
    @Override
    public void onErrorPlayBackground(){
        Wv.loadUrl("javascript:oHeader.hideNowPlaying();");
    }
    /**
     * Brings the adPlace container above the other views before showing the banner; oBanner must
     * already exist.
     */
    private void showBanner(){
        RelativeLayout viewBanner = (RelativeLayout)mActivity.findViewById(R.id.adPlace);
        viewBanner.bringToFront();
        oBanner.show();
    }
    /**
     * In Archive mode, the position is read from the service before it is stopped, because
     * stopping would lose it; the background service must be bound, since it is used here without
     * a null check.
     */
    public void playerStopAllPlayback(){

        if(mPlayMode.equals("Archive")){
            if(backgroundService!=null){
                mArchivePosition = backgroundService.getCurrentPosition();
                Wv.loadUrl("javascript:Player.setArchiveStopTime(" + mArchivePosition + ");");
            }
        }

        if(mIma!=null){
            mIma.stopPlayBack();
            mIma.release();
            mIma = null;
        }
        //stop background
        backgroundService.stopBackgroundPlay();
        mIsBackgroundPlayBack = false;

    }
    /**
     * Audio modes skip their first preroll and save the skip time; other modes skip the first one
     * only when Common asks for it and the skip time has expired, and after the first decision
     * isPrerollOK decides.
     */
    private boolean shouldPlayPreroll(){
        boolean shouldPlay = true;

        //for audio/radio/archive skip first preroll
        if(mSkipAds){
            shouldPlay = false;
        }else{
            if((mPlayMode.equals("Audio") || mPlayMode.equals("Radio") || mPlayMode.equals("Archive")) && !didSkipFirstAd){
                didSkipFirstAd = true;
                //update skipSecond
                mAdParams.saveSkipTime();
                shouldPlay = false;
            }else{
                // With shouldSkipFirstPreroll set to YES but an unexpired skip time, shouldPlay
                // stays true, so that first preroll plays without consulting isPrerollOK.
                if(Common.shouldSkipFirstPreroll.equals("YES") && !didSkipFirstAd){
                    didSkipFirstAd = true;
                    if(mAdParams.isSkipTimeExpired()){
                        mAdParams.saveSkipTime();
                        shouldPlay = false;
                    }
                }else{
                    shouldPlay = mAdParams.isPrerollOK();
                }
            }

        }
        return shouldPlay;
    }
    /**
     * When a preroll is due, a loaded interstitial is used in its place if the random value is
     * above Common.videoPrerollRatio; otherwise the video preroll is requested through
     * playerLoadVideo(true).
     */
    public void checkForPrerollAds(){
        try{
            boolean shouldPreroll = shouldPlayPreroll();
            Log.i("checkForPrerollAds","shouldPreroll: " + shouldPreroll + " ----------");
            if(shouldPreroll){
                Random rand = new Random();
                // nextInt(100) gives 0 to 99, so dblRandom runs from 0.00 to 0.99; with a ratio of
                // 0.7, values 0.71 to 0.99 pick the interstitial, 29 out of 100.
                int intRandom = rand.nextInt(100);
                double dblRandom = intRandom/100.0;
                if(mInterstitial.isInterstitialLoaded() && (dblRandom>Common.videoPrerollRatio)){
                    mAdParams.resetPreroll();
                    isInPrerollInterstitial = true;
                    mInterstitial.open();
                }else{
                    isInPrerollInterstitial = false;
                    //get the ads
                    playerLoadVideo(true);
                }
            }else{
                isInPrerollInterstitial = false;
                // With no preroll, the WebView is raised before the content loads.
                Wv.bringToFront();
                playerLoadVideo(false);
            }
        }catch(Exception ex){
            ex.printStackTrace();
        }
    }
    /**
     * Returns a JSON array string of the plain file names in the Downloads subfolder; a rejected
     * path or an unreadable folder gives an empty array.
     */
    private String getFiles(String subFolderName){
        File rootDirectory;
        try {
            rootDirectory = getDownloadsFile(subFolderName);
        } catch (IOException ex) {
            return new JSONArray().toString();
        }
        File[] arFiles = rootDirectory.listFiles();
        JSONArray jsonFiles = new JSONArray();
        if( arFiles != null)
            for( int i = 0; i < arFiles.length; i++)
            {
                if( arFiles[i].isDirectory() )
                    continue;
                else
                    jsonFiles.put(arFiles[i].getName());
            }

        return jsonFiles.toString();
    }
    /**
     * Checks for <itemName>.mp4 under the subfolder; a path rejected by getDownloadsFile counts as
     * not existing.
     */
    private boolean isFileExist(String itemName, String subFolder){
        try {
            File file = getDownloadsFile(subFolder + "/" + itemName + ".mp4");
            return file.exists();
        } catch (IOException ex) {
            return false;
        }
    }
    /**
     * Resolves a path relative to Downloads and compares canonical paths, so parts like .. or
     * symlinks that end outside Downloads throw IOException; the folder itself or anything under
     * it is returned.
     */
    private File getDownloadsFile(String relativePath) throws IOException {
        File baseDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + Environment.DIRECTORY_DOWNLOADS);
        File target = new File(baseDir.getAbsolutePath() + "/" + relativePath);
        String basePath = baseDir.getCanonicalPath();
        String targetPath = target.getCanonicalPath();
        if (!targetPath.equals(basePath) && !targetPath.startsWith(basePath + File.separator)) {
            throw new IOException("Path outside downloads folder");
        }
        return target;
    }
    /**
     * Rebuilds the foreground player from mContentURL: releases the old one, sorts the URL into
     * HLS or MP4, resets ad counters, then plays at once or waits for the read permission for a
     * local file.
     */
    public void playerLoadVideo(boolean shouldPlayVideoPreroll){

        try{

            boolean shouldCheckForPermissions = false;
            if(mIma != null){
                // The previous player is released before a new one takes over videoFrame.
                mIma.release();
            }
            isNoExceptionStop = false;
            //read URL, if start with file_ play from file
            //Always bring the video to front
            videoFrameWrapper.bringToFront();
            videoFrame.removeAllViews();

            Video.VideoType oVideoStreamType = Video.VideoType.HLS;

            // A URL containing mp3 after its first character loses the stream suffix and plays as
            // MP4; the play_mp3_file_ marker turns the remainder into a local path under
            // Downloads, such as music/a.mp3 into the absolute path of Downloads/music/a.mp3.
            if(mContentURL.toLowerCase().indexOf("mp3")>0){
                mContentURL = mContentURL.replace("/;stream.mp3","");
                oVideoStreamType = Video.VideoType.MP4;
                if(mContentURL.indexOf("play_mp3_file_")>=0){
                    shouldCheckForPermissions = true;
                    mContentURL = mContentURL.replace("play_mp3_file_","");
                    mContentURL = getDownloadsFile(mContentURL).getAbsolutePath();
                }
            }

            // Progressive or segment formats, namely .mp4 or .ts at the end, or .ts?UID or .m4a
            // anywhere after the start, also play as MP4; everything else stays HLS.
            if(mContentURL.toLowerCase().endsWith(".mp4") || mContentURL.toLowerCase().endsWith(".ts") || mContentURL.indexOf(".ts?UID")>0
                    || mContentURL.indexOf(".m4a")>0){
                Log.i("oVideoStreamType","Video.VideoType.MP4 " + mPlayMode + " ---------" );
                oVideoStreamType = Video.VideoType.MP4;
            }

            Log.i("mContentURL",oVideoStreamType.toString() + " " + mContentURL + " ------------------------------");
            Video oVideo = new Video(mContentURL,oVideoStreamType);
            oVideo.mPlayMode = mPlayMode; //required for finding ad URLs
            oVideo.mChannelTag = mChannelTag; //required for finding ad URLs
            // The midroll counter restarts with every load, but the preroll counter only when a
            // preroll is actually requested.
            mAdParams.resetMidRoll();
            if(shouldPlayVideoPreroll){
                mAdParams.resetPreroll();
            }else{
                oVideo.hasPreroll = false;
                Wv.bringToFront();
            }
            mIma = new ImaPlayer(this, videoFrame,oVideo);

            //play or ask
            if(shouldCheckForPermissions){
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if(hasReadPermission()){
                        mIma.play();
                    }else{
                        requestReadPermission();
                    }
                }else{
                    mIma.play();
                }
            }else{
                mIma.play();
            }
            // After playback starts, focus is taken again, system bars are hidden and the stream
            // volume is set from mInitialVolume.
            getAudioFocus();
            hideSystemButtons();
            setDeviceVolume();
            //showNetworkStatus
            if(!mPlayMode.equals("TVSeries") && !mPlayMode.equals("Movies")){
                String strNetworkState = getNetworkStatus();
                Wv.loadUrl( "javascript:oPage.showNetworkStatus('" + strNetworkState + "');" );
            }
        }catch(Exception ex){
            ex.printStackTrace();
        }

    }

    @Override
    protected void onStart() {
        super.onStart();
        // Binding happens only when not already bound; the service instance arrives later in
        // onServiceConnected, so backgroundService is null until then.
        if(!bound){
            Intent intent = new Intent(this, MediaPlayerService.class);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        //register receiver for bluetooth, interstitial and network events
        IntentFilter filterBTLost = new IntentFilter("BLUETOOTH_LOST");
        // The same receiver is registered once per action with a separate filter; onStop removes
        // all of these registrations in one unregisterReceiver call.
        registerReceiver(broadcastReceiver, filterBTLost);
        IntentFilter filterBTOn = new IntentFilter("BLUETOOTH_CONNECTED");
        registerReceiver(broadcastReceiver, filterBTOn);
        IntentFilter intentInterstitial = new IntentFilter("INTERSTITIAL_CLOSED");
        registerReceiver(broadcastReceiver, intentInterstitial);
        IntentFilter intentNetwork = new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE");
        registerReceiver(broadcastReceiver, intentNetwork);

    }

    @Override
    public void onResume() {
        super.onResume();
        isAppPaused = false;
        //register for download complete broadcast
        registerReceiver(downloadReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        // Listen for call state changes
        if(isPhoneEnabled)
        {
            TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
        }
        // Resuming here restarts any ad, content or background audio that onPause or a call
        // paused.
        playBackResume();
        getAudioFocus();

    }

    @Override
    protected void onStop() {
        super.onStop();
        isAppPaused = true;
        try{
            Log.i("onStop","mPlayMode: " + mPlayMode + "  --------------------------------");
            // During a call on the foreground player, the receiver stays registered, so Bluetooth,
            // network and interstitial events keep arriving while stopped.
            if(mIma == null || !mIma.isInPhonecall){
                unregisterReceiver(broadcastReceiver); //unregister broadcast receiver
            }

        }catch(Exception ex){}

    }

    @Override
    public void onPause() {
        super.onPause();
        isAppPaused = true;
        try
        {

            Log.i("onPause","onPauseActivity ----------------");
            // Ads and calls pause the player; otherwise playing content keeps running, but video
            // modes ask the page to switch back and Archive saves its position in the page.
            if(mIma != null){

                if(mIma.mIsAdPlaying){
                    playBackPause();
                }else{

                    if(mIma.isInPhonecall){
                        playBackPause();
                    }else{
                        //keeping vid player on .. for now
                        if(mIma.mIsPlaying){
                            if(mPlayMode.equals("LiveTV") || mPlayMode.equals("TVSeries") || mPlayMode.equals("Movies")){
                                Wv.loadUrl("javascript:switchBack();");
                            }
                            if(mPlayMode.equals("Archive")){
                                Wv.loadUrl("javascript:Player.setArchiveStopTime(" + mIma.getCurrentPosition() +");");
                            }

                        }
                    }

                }

            }

            // Paired with the registration in onResume; call-state listening is turned off the
            // same way.
            unregisterReceiver(downloadReceiver);
            // Stop listening for call state changes while paused
            if(isPhoneEnabled)
            {
                TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
            }

        }
        catch(Exception ex)
        {
            Log.i("onPause","onPause Error" + ex.getMessage() + " ----------------");
        }
    }
    /**
     * Null until onServiceConnected; several methods call it without checking, so they depend on
     * the binding from onStart having completed.
     */
    private MediaPlayerService backgroundService;
    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // cast the IBinder and get MyService instance
            MediaPlayerService.LocalBinder binder = (MediaPlayerService.LocalBinder) service;
            backgroundService = binder.getService();
            bound = true;
            // Registers this activity for service callbacks; ExitAppMain and onDestroy clear it
            // again before unbinding.
            backgroundService.setCallbacks(MainActivity.this); // register
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared, so the old service reference stays in backgroundService.
            bound = false;
        }
    };
    //endregion

    //region JS Interface
    public class JsInterface {

        Context mContext;

        /** Instantiate the interface and set the context */
        JsInterface(Context c) {
            mContext = c;
        }

        @JavascriptInterface
        public void refreshRadioPlayback(String strNewURL)
        {
            Log.i("refreshRadioPlayback","strNewURL: " + strNewURL + " ----------------------------------");
            mContentURL = strNewURL;
            runOnUiThread(new Runnable() {@Override public void run() { playerGoBackground(); }});
        }
        @JavascriptInterface
        public String getDeviceGAID(){
            return deviceGAID;
        }
        @JavascriptInterface
        public int getPlayerWidth(){
            return playerWidth;
        }
        @JavascriptInterface
        public int getPlayerHeight(){
            return playerHeight;
        }
        @JavascriptInterface
        public String getDownloadedFiles(String subFolder){

            //assuming the path is given
            String strFiles = getFiles(subFolder);
            return strFiles;
        }
        @JavascriptInterface
        public void onGetAdResolution(final String adDuration){

            try{
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        int intDuration = Integer.parseInt(adDuration);
                        mIma.onGetAdResolution(intDuration);
                    }
                });

            }catch(Exception ex){

            }

        }
        @JavascriptInterface
        public boolean isNetworkAvailable(){
            return isNetworkAvailableCheck();
        }
        @JavascriptInterface
        public void setBrowserWidth(String strBrowserWidth){
            int intBrowserWidth = 0;
            try{
                intBrowserWidth = Integer.parseInt(strBrowserWidth);
            }catch(Exception ex){
                ex.printStackTrace();
            }
            browserWidth = intBrowserWidth;
        }
        @JavascriptInterface
        public int getDuration(){
            int intDuration = 0;
            try
            {
                if(mIsBackgroundPlayBack){
                    intDuration = backgroundService.getDuration();
                }else{
                    intDuration = mIma.getDuration();
                }

            }
            catch(Exception ex)
            {
            }
            return intDuration;
        }
        @JavascriptInterface
        public int getCurrentPosition(){

            int currentPosition = 0;
            try
            {
                if(mIsBackgroundPlayBack){
                    currentPosition = backgroundService.getCurrentPosition();
                }else{
                    currentPosition = mIma.getCurrentPosition();
                }

            }
            catch(Exception ex)
            {
            }
            return currentPosition;
        }
        @JavascriptInterface
        public void seekTo(int seekPosition){
            try
            {
                if(mIsBackgroundPlayBack){
                    backgroundService.seekTo(seekPosition);
                }else{
                    mIma.seekTo(seekPosition);
                }
            }
            catch(Exception ex)
            {
            }
        }
        @JavascriptInterface
        public void Pause(){
            Common.isPlaybackPaused = true;
            Log.i("Pause","Common.isPlaybackPaused: " + Common.isPlaybackPaused + " ----------------");
            if(mIma!=null){
                mIma.pauseContent();
            }
            if(mIsBackgroundPlayBack){
                backgroundService.pauseBackgroundPlay();
            }
        }
        @JavascriptInterface
        public void Resume(){
            Log.i("Resume","JavascriptInterface isPlaybackPaused = false; -----------------");
            Common.isPlaybackPaused = false;
            if(mIma!=null){
                mIma.resumeContentPlayback();
            }
            if(mIsBackgroundPlayBack){
                backgroundService.resumeBackgroundPlay();
            }

        }
        @JavascriptInterface
        public void checkForMidRoll(){

            if((mAdParams.vodLengthSeconds<=100)){
                mAdParams.vodLengthSeconds = getDuration()/1000;
            }
            // A midroll needs mAdParams to allow one for the mode, ads not skipped and playback
            // not paused; the counter is reset and the ad requested on the UI thread.
            if((mAdParams.isMidRollOk(mPlayMode) && !mSkipAds && !Common.isPlaybackPaused)){
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mAdParams.resetMidRoll();
                        if(mIma!=null){
                            mIma.requestAd("midroll");
                        }
                    }
                });
            }
        }
        @JavascriptInterface
        public void playGLAd(final String strAdURL){

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        JSONArray jsonAdUrls = new JSONArray(strAdURL);
                        mIma.playGLAds(jsonAdUrls);
                        // The WebView is shown and raised above the video after the ads start.
                        Wv.setVisibility(View.VISIBLE);
                        Wv.bringToFront();
                    }catch(Exception ex){
                        if(mIma!=null){
                            mIma.onGLAdError();
                        }
                    }
                }
            });

        }
        @JavascriptInterface
        public void onGLAdError(){
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try{
                        mIma.onGLAdError();
                    }catch(Exception ex){}
                }
            });
        }
        @JavascriptInterface
        public void onGLAdSkip(){
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try{
                        mIma.onGLAdSkip();
                    }catch(Exception ex){}
                }
            });
        }
        @JavascriptInterface
        public void resumeContent(){
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try{
                        mIma.resumeContent();
                    }catch(Exception ex){}
                }
            });
        }
        @JavascriptInterface
        public void refreshBanner(){
            try{
                oBanner.hide();
                oBanner.show();
            }catch(Exception ex){}

        }
        @JavascriptInterface
        public void showBanner(){
            oBanner.show();
        }
        @JavascriptInterface
        public void hideBanner(){
            oBanner.hide();
        }
        @JavascriptInterface
        public void LogEvent(String sEvent)
        {
            Log.v("LogEvent",sEvent + " --------");
        }
        @JavascriptInterface
        public void ExitApp(){
            ExitAppMain();
        }
        @JavascriptInterface
        public void checkReadPermissionsOnLoad(){
            requestReadPermission();//provide permission in advance when page loads
        }
        @JavascriptInterface
        public void lockPortraitNoStop(){
            Log.i("lockPortraitNoStop", "lockPortraitNoStop --------------------------");
            runOnUiThread(new Runnable() {@Override public void run() {

                mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

                // Unqualified showBanner here resolves to the bridge's own showBanner, which calls
                // oBanner.show without raising the adPlace view.
                showBanner();

                Log.i("stopPlayer","mSkipAds: " + mSkipAds + " -----------------");
                if(!mSkipAds && mAdParams.isInterstitialOK()){
                    showInterStitialAd();
                }

            }});
        }
        @JavascriptInterface
        public String isAdPlaying()
        {
            return mIma != null ? (mIma.mIsAdPlaying ? "true" : "false") : "false";
        }
        @JavascriptInterface
        public void stopPlayerOnly(){
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    playerStopAllPlayback();
                    oBanner.show();
                }
            });
        }
        @JavascriptInterface
        public void stopPlayer(){

            Log.i("stopPlayer", "stopPlayer --------------------------");
            // Ignored while an ad is playing; otherwise stops everything, locks portrait, and
            // shows an interstitial if allowed or else the banner, both only while the app is in
            // the foreground.
            if(mIma == null || !mIma.mIsAdPlaying){
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        playerStopAllPlayback();
                        // Stuff that updates the UI
                        mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT );
                        Log.i("stopPlayer","mSkipAds: " + mSkipAds + " -----------------");
                        if(!mSkipAds && mAdParams.isInterstitialOK()){
                            if(!isAppPaused){
                                showInterStitialAd();
                            }
                        }else{
                            if(!isAppPaused){
                                showBanner();
                            }
                        }
                    }
                });
            }

        }
        @JavascriptInterface
        public void stopPlayerNoException(){
            if(mIma == null || !mIma.mIsAdPlaying){
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        playerStopAllPlayback();
                        isNoExceptionStop = true;
                        mActivity.setRequestedOrientation(ActivityInfo. SCREEN_ORIENTATION_PORTRAIT );
                        if(!mSkipAds && mAdParams.isInterstitialOK()){
                            showInterStitialAd();
                        }else{
                            showBanner();
                        }
                    }
                });

            }
        }
        @JavascriptInterface
        public boolean isPlayingBackground(){
            return (Common.mPlaybackState == Common.PlaybackState.PLAYING || mIsBackgroundPlayBack);
        }
        @JavascriptInterface
        public boolean isPausedBackground(){
            return (Common.mPlaybackState == Common.PlaybackState.PAUSED || Common.isPlaybackPaused);
        }
        @JavascriptInterface
        public void setVolume(String strVolume){
            try{
                mInitialVolume = Float.parseFloat(strVolume);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        setDeviceVolume();
                    }
                });
            }catch(Exception ex){
                ex.printStackTrace();
            }

        }
        @JavascriptInterface
        public void hideSystemButtonsJS(){
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    hideSystemButtons();
                }
            });
        }
        @JavascriptInterface
        public void downloadTS(String strURL, String itemName, String subFolder){
            try{
                downloadItemName = itemName;
                downloadURL = strURL;
                downloadSubFolder = subFolder;
            }catch(Exception ex){}

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    fileDownload();
                }
            });

        }
        @JavascriptInterface
        public void deleteFile(String itemName, String subFolder){
            try{

                // The item name all deletes every entry in the folder, and entries are removed one
                // File.delete call at a time; a missing folder ends in the catch and is only
                // logged.
                if(itemName.equals("all")){//itemName passed as "all", then delete all from subFolder
                    File file = getDownloadsFile(subFolder);
                    String[] files = file.list();
                    for (int i = 0; i < files.length; i++) {
                        File myFile = new File(file, files[i]);
                        myFile.delete();
                    }

                }else{//delete provided itemName
                    // A single item is deleted as <itemName>.mp4 in the subfolder;
                    // getDownloadsFile throws first if the path leaves Downloads.
                    File file = getDownloadsFile(subFolder + "/" + itemName + ".mp4");
                    boolean isExist = file.exists();

                    Log.i("isFileExist",isExist + " --------");
                    if(file.exists())
                    {
                        file.delete();
                    }

                }
            }catch(Exception ex){
                Log.i("deleteFile",ex.getMessage() + " --------");
            }
        }
        @JavascriptInterface
        public boolean doesFileExist(String itemName, String subFolder){
            boolean doesExist = false;
            try{
                doesExist = isFileExist(itemName,subFolder);

            }catch(Exception ex){}
            return doesExist;
        }
        @JavascriptInterface
        public boolean isNoExceptionStop(){
            return isNoExceptionStop;
        }

        @JavascriptInterface
        public void Play(String strPlayURLs, String skipAds, String playMode, String initialVolume, String channelTag, String channelName){
            try
            {
                Log.i("Play", "JavascriptInterface isPlaybackPaused = false; -----------------");
                Common.isPlaybackPaused = false;
                mChannelTag    = channelTag;
                mChannelName = channelName;
                // Playback always starts in landscape; the stop methods return the screen to
                // portrait.
                mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                mPlayMode   = playMode;//TVSeries, Movies, LiveTV
                mSkipAds    = false;
                mAdParams.vodLengthSeconds = -1;
                try{
                    mSkipAds = Boolean.parseBoolean(skipAds);
                    oBanner.mSkipAds = mSkipAds;
                }catch(Exception ex){}
                //Initial Volume
                mInitialVolume = 1;
                try{
                    mInitialVolume = Float.parseFloat(initialVolume);
                }catch(Exception ex){}

                // Malformed JSON or an empty array throws here, so nothing is stopped or started
                // and only the stack trace is printed.
                JSONArray arURLs = new JSONArray(strPlayURLs);

                mContentURL = arURLs.getJSONObject(0).getString("url");

                try{
                    //hide banner
                    oBanner.hide();
                    // Counting each Play request lets mAdParams space out interstitials and
                    // prerolls by number of plays.
                    mAdParams.interstitialDisplays++;
                    mAdParams.prerollDisplays++;
                }catch(Exception ex1){}

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Stuff that updates the UI
                        playerStopAllPlayback();
                        //load video based on prams
                        checkForPrerollAds();
                    }
                });

            }
            catch(Exception ex)
            {
                ex.printStackTrace();
            }
        }

    }

    //Get GAID
    private class GetGAIDTask extends AsyncTask<String, Integer, String> {
        protected String doInBackground(String... config)
        {
            AdvertisingIdClient.Info ai = null;
            try {
                ai = AdvertisingIdClient.getAdvertisingIdInfo(getApplicationContext());

                if (ai.isLimitAdTrackingEnabled()) {
                    return "did not found GAID... sorry";
                }
            } catch (IOException e) {
                // Unrecoverable error connecting to Google Play services (e.g.,
                // the old version of the service doesn't support getting AdvertisingId).
                e.printStackTrace();
            } catch (GooglePlayServicesNotAvailableException e) {
                // Google Play services is not available entirely.
                e.printStackTrace();
            } catch (GooglePlayServicesRepairableException e) {
                e.printStackTrace();
            }
            if (ai == null) {
                return "";
            }
            return ai.getId();
        }

        /**
         * Runs on the main thread, so the stored value is read by getDeviceGAID after the task
         * completes.
         */
        protected void onPostExecute(String strGaid)
        {
            deviceGAID = strGaid;
        }


    }

    //endregion

}
