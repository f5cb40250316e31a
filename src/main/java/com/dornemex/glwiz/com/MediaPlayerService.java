/*
 * Plays a stream URL through a SimpleVideoPlayer placed in an activity's frame, and drives play
 * and pause through a MediaSessionCompat whose callbacks control the player and post a media-style
 * notification with one toggle button. The public play, pause and resume methods and the
 * notification buttons (which restart this service through onStartCommand) all send an action
 * string to handleIntent. handleIntent passes it to the session's transport controls, and the
 * session callbacks do the work. The playback state is shared through Common.mPlaybackState
 * together with mIsBackgroundStarted. The session and notification channel are created lazily and
 * must exist before handleIntent runs, because it uses mController.
 */
package com.dornemex.glwiz.com;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaBrowserServiceCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.util.Log;
import android.widget.FrameLayout;

import com.google.android.libraries.mediaframework.exoplayerextensions.ExoplayerWrapper;
import com.google.android.libraries.mediaframework.exoplayerextensions.Video;
import com.google.android.libraries.mediaframework.layeredvideo.SimpleVideoPlayer;

import java.util.List;

public class MediaPlayerService extends MediaBrowserServiceCompat  {

    private static final String TAG = "mediaplayservice";
    /**
     * Created lazily by initMediaSessions and released and nulled in onUnbind, so the next play
     * request or start command builds a fresh one.
     */
    private MediaSessionCompat mSession;
    /**
     * Wraps mSession's token so handleIntent can reach the session callbacks through transport
     * controls.
     */
    private MediaControllerCompat mController;
    /**
     * Built on the main looper in playInBackground and nulled by clearMediaPlayer; null means
     * nothing is loaded.
     */
    public SimpleVideoPlayer exoPlayer;

    private final IBinder binder = new LocalBinder();

    /**
     * Set when the player becomes ready while the shared state is not PLAYING; cleared on stop, on
     * end of stream and on error.
     */
    public boolean mIsBackgroundStarted= false;

    private final String NOTIFICATION_CHANNEL_ID = "GLWiz";

    /**
     * May be null; every use checks it first.
     */
    private BackgroundServiceCallbacks serviceCallbacks;
    public String mContentURL= "";
    public String mChannelName= "";
    public Video mVideo;
    public FrameLayout mVideoFrame;
    public MainActivity mActivity;


    /**
     * Matched case-insensitively in handleIntent and carried by the notification's PendingIntents.
     */
    public static final String ACTION_PAUSE = "action_pause";
    public static final String ACTION_STOP = "action_stop";
    public static final String ACTION_PLAY = "action_play";

    public void setCallbacks(BackgroundServiceCallbacks callbacks) {
        serviceCallbacks = callbacks;
    }

    /**
     * Acts only while playing or after a background start. It sets PAUSED before dispatching so
     * later checks such as resumeBackgroundPlay see the new state. Any exception is logged and
     * swallowed.
     */
    public void pauseBackgroundPlay(){
        try {
            Log.i("pauseBackgroundPlay", " -------- mPlaybackState: " + Common.mPlaybackState.toString() + " mIsBackgroundStarted: " + mIsBackgroundStarted );


            if(Common.mPlaybackState == Common.PlaybackState.PLAYING ||  mIsBackgroundStarted ){

                Common.mPlaybackState = Common.PlaybackState.PAUSED;

                Intent intent = new Intent( getApplicationContext(), MediaPlayerService.class);
                intent.setAction(ACTION_PAUSE);
                this.handleIntent(intent);

            }

        }catch(Exception ex){
            Log.i("pauseBackgroundPlay", "error: " + ex.getMessage() );
        }
    }

    public void resumeBackgroundPlay(){
        try {

            Log.i("resumeBackgroundPlay", "------ isPlaybackPaused: " + Common.isPlaybackPaused  + " Common.mPlaybackState :" + Common.mPlaybackState.toString() );


            // Resumes only from PAUSED and only while Common.isPlaybackPaused is false.
            if(!Common.isPlaybackPaused  && Common.mPlaybackState == Common.PlaybackState.PAUSED ) {

                Common.mPlaybackState = Common.PlaybackState.PLAYING;

                Intent intent = new Intent(getApplicationContext(), MediaPlayerService.class);
                intent.setAction(ACTION_PLAY);
                this.handleIntent(intent);
            }
        }catch(Exception ex){
            Log.i("resumeBackgroundPlay", "------ error: " + ex.getMessage());
        }
    }

    /**
     * Releases the player and clears notifications but leaves the media session alive.
     */
    public void stopBackgroundPlay(){
        Log.i("stopBackgroundPlay", "stopBackgroundPlay ---------" );
        Common.mPlaybackState = Common.PlaybackState.STOPPED;
        mIsBackgroundStarted = false;

        clearMediaPlayer();
    }


    public void seekTo(int seekPosition){
        exoPlayer.seekTo(seekPosition);

    }

    /**
     * Returns 0 when no player exists and -1 if the player call throws.
     */
    public int getCurrentPosition(){
        int intPosition=-1;
        try {
            if(exoPlayer==null){
                intPosition=0;
            }else{
                intPosition = exoPlayer.getCurrentPosition();
            }
        }catch(Exception ex){
            Log.i("getCurrentPosition",ex.getMessage() + " --------" ) ;

        }

        return intPosition;

    }

    /**
     * Returns 0 when the player is null or the call fails, since the exception is swallowed.
     */
    public int getDuration(){
        int intDuration=0;
        try {
            intDuration = exoPlayer.getDuration();
        }catch(Exception ex){}

        return intDuration;
    }

    private void clearNotifications(){
        Log.i("clearNotifications", "clearNotifications ---------" );
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // cancelAll removes every notification of this app, not only the playback one posted with
        // id 1.
        notificationManager.cancelAll();
    }

    /**
     * The volume change is ignored unless the shared state is PLAYING.
     */
    public void setVolume(float fltVolume){
        if(Common.mPlaybackState == Common.PlaybackState.PLAYING ) {
            try {
                this.exoPlayer.setVolume(fltVolume);
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Needs mActivity, so it works only after playInBackground has assigned it; the runnable runs
     * later, not before this method returns.
     */
    private void runOnUiThread(Runnable codeToRun){
        Handler oHandler= new Handler(mActivity.getMainLooper());
        oHandler.post(codeToRun);
    }


    /**
     * Fields are stored first, and then there are three cases. From PAUSED it resumes. From
     * PLAYING nothing else happens, so the new URL is kept but not played. Any other state builds
     * a new player and sends ACTION_PLAY.
     */
    public void playInBackground(String strContentURL, MainActivity oActivity, FrameLayout videoFrame, String channelName ){

        if(mSession==null){
            createNotificationChannel();
            initMediaSessions();
        }

        Log.i("playInBackground","playInBackground -----------");

        this.mChannelName=channelName;

        mContentURL=strContentURL;
        mActivity = oActivity;
        mVideoFrame = videoFrame;

        if(Common.mPlaybackState == Common.PlaybackState.PAUSED) {
            this.resumeBackgroundPlay();
        }else if(Common.mPlaybackState != Common.PlaybackState.PLAYING) {

            Bundle playInfo = new Bundle();
            playInfo.putString("title", "Radio Javan");
            playInfo.putString("subTitle", "");
            playInfo.putString("playURL", strContentURL);

            Log.i("mContentURL", mContentURL +  " ----------------");


            Video.VideoType oVideoStreamType = Video.VideoType.MP4;

            if(mContentURL.toLowerCase().indexOf(".m3u8")>0){
                Log.i("mContentURL", " Video.VideoType.HLS ----------------");
                oVideoStreamType = Video.VideoType.HLS;
            }else{
                Log.i("mContentURL", "Video.VideoType.MP4 ----------------");
            }

            mVideo = new Video(mContentURL, oVideoStreamType);
            mVideo.mPlayMode = "Radio";
            mVideo.mChannelTag = "";


            // Releases any previous player before a new one replaces the field.
            this.clearMediaPlayer();

            // The player is constructed on the activity's main looper because it is given the
            // activity and its view frame.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    exoPlayer = new SimpleVideoPlayer(mActivity, mVideoFrame, mVideo, true);
                    exoPlayer.addPlaybackListener(contentPlaybackListener);

                }
            });


            Intent intent = new Intent(getApplicationContext(), MediaPlayerService.class);
            intent.setAction(ACTION_PLAY);
            this.handleIntent(intent);
        }
    }

    /**
     * Does nothing when no player exists. It removes the listener before releasing the player so
     * the released player reports no further state changes here, and nulls the field so position
     * queries return 0.
     */
    private void clearMediaPlayer(){

        if(exoPlayer!=null ){
            clearNotifications();

            exoPlayer.pause();
            exoPlayer.removePlaybackListener(contentPlaybackListener);
            exoPlayer.release();
            exoPlayer=null;

        }

    }

    /**
     * Null or action-less intents are ignored, as are unknown actions; the transport controls
     * deliver play, pause and stop to the session callbacks set in initMediaSessions.
     */
    private void handleIntent( Intent intent ) {
        if( intent == null || intent.getAction() == null )
            return;

        String action = intent.getAction();

        if( action.equalsIgnoreCase( ACTION_PLAY ) ) {
            Log.i("handleIntent","ACTION_PLAY --------");
            mController.getTransportControls().play();
        } else if( action.equalsIgnoreCase( ACTION_PAUSE ) ) {
            Log.i("handleIntent","ACTION_PAUSE --------");
            mController.getTransportControls().pause();
        }else if( action.equalsIgnoreCase( ACTION_STOP ) ) {
            mController.getTransportControls().stop();
        }
    }

    /**
     * The icon argument is not used: the play icon is chosen for ACTION_PLAY and the pause icon
     * for every other action. Tapping the button starts this service with that action.
     */
    private NotificationCompat.Action generateAction( int icon, String title, String intentAction ) {
        Log.i("generateAction",intentAction + " --------");

        Intent intent = new Intent( getApplicationContext(), MediaPlayerService.class );
        intent.setAction( intentAction );
        PendingIntent pendingIntent = PendingIntent.getService(getApplicationContext(), 1, intent, 0);
        int iconResID = android.R.drawable.ic_media_pause;
        if(intentAction.equalsIgnoreCase( ACTION_PLAY ) ){
            iconResID = android.R.drawable.ic_media_play;
        }
        NotificationCompat.Action oAction= new NotificationCompat.Action.Builder(iconResID, title, pendingIntent).build();
        return oAction ;
    }

    /**
     * Posts with the fixed id 1, so each call replaces the previous playback notification. The
     * single action sits at index 0, which is the index shown in the compact view. Requires
     * mSession to be non-null for its token.
     */
    private void buildNotification(NotificationCompat.Action action ) {
        Log.i("buildNotification",  action.title + "-------------------" );

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID );
        builder.setColorized(true).setSmallIcon(R.drawable.ic_launcher)
                .setBadgeIconType(NotificationCompat.BADGE_ICON_SMALL)
                .setColor(Color.RED)
                .setContentTitle(this.mChannelName).setTicker("").setContentText("")
                .setChannelId(NOTIFICATION_CHANNEL_ID)
                .setAutoCancel(true);

        builder.addAction( action );
        builder.setStyle(
                new android.support.v4.media.app.NotificationCompat.MediaStyle()
                        .setShowActionsInCompactView(0)
                        .setMediaSession(mSession.getSessionToken()));

        NotificationManagerCompat.from(this).notify(1, builder.build());

    }


    /**
     * Listens to the player built in playInBackground and feeds its events into the shared state.
     */
    private final ExoplayerWrapper.PlaybackListener contentPlaybackListener = new ExoplayerWrapper.PlaybackListener(){
        @Override
        public void onError(Exception e) {
            // On error the client is told first, then the state is marked stopped and the player
            // released; the catch still forces STOPPED if that cleanup throws.
            try {
                Log.i("onError", e.getMessage() + " ----------");
                if(serviceCallbacks !=null ) {
                    serviceCallbacks.onErrorPlayBackground();
                }

                Common.mPlaybackState = Common.PlaybackState.STOPPED;
                mIsBackgroundStarted=false;
                clearMediaPlayer();
            }catch(Exception ex) {
                Common.mPlaybackState = Common.PlaybackState.STOPPED;
                ex.printStackTrace();
            }

        }

        @Override
        public void onStateChanged(boolean playWhenReady, int playbackState) {

            // End of stream marks playback stopped and removes notifications but keeps the player
            // instance.
            if(playbackState==ExoplayerWrapper.STATE_ENDED){
                try {
                    mIsBackgroundStarted = false;
                    Common.mPlaybackState = Common.PlaybackState.STOPPED;
                    clearNotifications();
                }catch(Exception ex){
                    ex.printStackTrace();
                }

            }

            if(playbackState==ExoplayerWrapper.STATE_READY){

                Log.i("playbackState", "ExoPlayer.STATE_READY ------------");

                // Reports a background start only when readiness arrives while the shared state is
                // not already PLAYING; the shared state itself is left unchanged here.
                if(Common.mPlaybackState != Common.PlaybackState.PLAYING ){
                    mIsBackgroundStarted = true;
                    if(serviceCallbacks !=null )  {
                        serviceCallbacks.onStartAudioBackground();
                    }
                }

            }

        }

        @Override
        public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {

        }
    };




    @Nullable
    @Override
    public BrowserRoot onGetRoot(@NonNull String clientPackageName, int clientUid, @Nullable Bundle rootHints) {
        // A null root makes MediaBrowserServiceCompat reject every browser connection.
        return null;
    }

    @Override
    public void onLoadChildren(@NonNull String parentId, @NonNull Result<List<MediaBrowserCompat.MediaItem>> result) {
        // Sends an empty (null) child list for any parent id.
        result.sendResult( null );
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent arrives when the system restarts a sticky service; nothing is dispatched
        // then.
        if( intent == null )
            return START_STICKY;

        String action = intent.getAction();

        Log.i("onStartCommand", "-------- action: " + action );

        // Notification button intents can arrive after onUnbind released the session, so the
        // session is rebuilt before dispatching.
        if(mSession==null){
            Log.i("onStartCommand", "mManager is null initializing NotificationChannel and MediaSession -------------" );
            createNotificationChannel();
            initMediaSessions();
        }

        handleIntent( intent );

        return super.onStartCommand(intent, flags, startId);

    }

    private void createNotificationChannel(){
        // Channels exist only from API 26; on older versions notifications are posted without one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            String description = "GLWiz";
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel mChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID , "GLWiz Notifications", importance);
            mChannel.setDescription(description);
            mChannel.enableLights(false);
            mChannel.setLightColor(Color.RED);
            mChannel.enableVibration(false);
            mNotificationManager.createNotificationChannel(mChannel);
        }
    }

    /**
     * onPlay and onPause each toggle the player and then post a notification offering the opposite
     * action; onStop asks the system to stop this service. If construction throws, the error is
     * logged and mSession or mController may remain null.
     */
    private void initMediaSessions() {
        try {
            mSession = new MediaSessionCompat(this, "simple player session");
            mController = new MediaControllerCompat(this, mSession.getSessionToken());


            mSession.setCallback(new MediaSessionCompat.Callback() {
                @Override
                public void onPlay() {
                    super.onPlay();

                    Log.i("MediaPlayerService", "onPlay -----------" + Common.mPlaybackState.toString() );


                    if(exoPlayer!=null){
                        Log.i("onPlay", "exoPlayer is not null -----------" );
                        exoPlayer.play();
                        if(serviceCallbacks !=null ) {
                            serviceCallbacks.onResumeBackground();
                        }
                    }


                    // The notification is posted even when no player exists.
                    buildNotification(
                            generateAction(android.R.drawable.ic_media_pause, "Pause", ACTION_PAUSE ) );
                }

                @Override
                public void onPause() {
                    super.onPause();
                    Log.i("onPause", " onPlay ------------" );

                    if(exoPlayer!=null){
                        exoPlayer.pause();
                        if(serviceCallbacks !=null ) {
                            serviceCallbacks.onPauseBackground();
                        }
                    }

                    buildNotification(
                            generateAction(android.R.drawable.ic_media_play, "Play", ACTION_PLAY ) );
                }

                @Override
                public void onStop() {
                    super.onStop();

                    Log.e("MediaPlayerService", "onStop ----------------");

                    Intent intent = new Intent(getApplicationContext(), MediaPlayerService.class);
                    // A started service stops here, but it stays alive while clients remain bound.
                    stopService(intent);


                }

            });

        }catch(Exception ex){
            Log.i("Initsesseion", "------ error: " + ex.getMessage());
        }
    }


    @Override
    public IBinder onBind(Intent intent){
        Log.i("onBind", "onBind -------------" );
        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent){
        Log.i("onUnbind", "onUnbind -------------" );


        // Nulling the session makes the next playInBackground or onStartCommand recreate it along
        // with the channel.
        if(mSession!=null){
            mSession.release();
            mSession = null;
        }

        return super.onUnbind(intent);
    }


    /**
     * Lets clients in the same process obtain this service instance directly.
     */
    public class LocalBinder extends Binder {
        MediaPlayerService getService(){
            Log.i("getService", "getService -------------" );
            return MediaPlayerService.this;
        }
    }

}
