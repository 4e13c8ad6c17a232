/*
 * Keeps a foreground notification with playback controls for the online player while a
 * power-saving or floating mode is active, and stops the service when that mode ends or playback
 * finishes. A start action with a current track registers the service as a PlaybackManager
 * listener, posts the custom notification and registers a receiver for the notification's button
 * broadcasts. The stop action, or a start action with no current track, stops the service after
 * one second. Each play-state or song change rebuilds the whole notification under one ID, and
 * Glide then loads the track thumbnail into it. onDestroy removes the receiver, the listener and
 * any pending image load.
 */
package music.acsllc.musicplayer.youtube.service;

import android.annotation.TargetApi;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.graphics.drawable.VectorDrawableCompat;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.NotificationTarget;
import com.obrobex.funnyad.effects.DensityUtils;

import music.acsllc.musicplayer.activities.MainActivity;
import music.acsllc.musicplayer.utils.AnalyticsUtils;
import music.acsllc.musicplayer.utils.MusicUtils;
import music.acsllc.musicplayer.youtube.R;
import music.acsllc.musicplayer.youtube.model.YoutubeSong;
import music.acsllc.musicplayer.youtube.media.ThumbnailUrls;
import music.acsllc.musicplayer.youtube.media.YoutubeNavigator;
import music.acsllc.musicplayer.youtube.playback.PlaybackManager;
import music.acsllc.musicplayer.youtube.playback.YoutubePlayerManager;

public class FloatPlayerService extends Service implements PlaybackManager.PlaybackListener {
    /**
     * The placeholder in startInitialForeground passes the same literal value, so every
     * startForeground call replaces the one notification instead of adding a second.
     */
    private static final int NOTIFICATION_ID = 10010;
    /**
     * Bound to the main looper, so the delayed stopSelf calls run on the main thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Glide target for the newest notification's thumbnail, kept so its load can be cancelled on
     * rebuild or destroy.
     */
    private NotificationTarget notificationTarget;

    /**
     * When true, startInitialForeground does nothing. onCreate sets it after posting the
     * placeholder and onStartCommand clears it, so the first command after creation skips the
     * placeholder while later commands post it again.
     */
    private boolean foregroundReady;
    /**
     * Null whenever no receiver is registered; register and unregister both test this to avoid
     * doing their work twice.
     */
    private BroadcastReceiver controlReceiver;
    private NotificationManager notificationManager;

    @Override
    public void onCreate() {
        super.onCreate();
        notificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        startInitialForeground();
        foregroundReady = true;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startInitialForeground();
        // A null intent returns before foregroundReady is cleared, so the flag keeps its value.
        if (intent == null) return super.onStartCommand(intent, flags, startId);

        String action = intent.getAction();
        if ("music.acsllc.musicplayer.power_saving_start".equals(action)) {
            // Without a current track the notification cannot be built, because buildNotification
            // reads the track directly, so the service only stops itself a second later.
            if (YoutubePlayerManager.getInstance().getCurrentTrack() == null){
                handler.postDelayed(() -> stopSelf(),1000);
                return super.onStartCommand(intent, flags, startId);
            }

            AnalyticsUtils.logPageView(this, "Online\u60ac\u6d6e\u7a97\u53e3\u64ad\u653e");
            // From here on, play-state and song changes rebuild the notification and the end of
            // playback stops the service.
            PlaybackManager.getInstance().addListener(this);
            refreshNotification();
            // A repeated start action does not add a second receiver, because the method returns
            // when one already exists.
            registerControlReceiver();
        } else if ("music.acsllc.musicplayer.power_saving_stop".equals(action)){
            // onDestroy, reached after stopSelf, removes the notification, the receiver and the
            // listener.
            handler.postDelayed(() -> stopSelf(),1000);
        }

        // Cleared on every non-null intent, so the next start command runs startInitialForeground
        // again and briefly replaces the rich notification with the placeholder.
        foregroundReady = false;
        return super.onStartCommand(intent, flags, startId);
    }
    /**
     * On Android O and later this posts a minimal notification (app name, empty text, tap opens
     * MainActivity), so the service is in the foreground before any track details are used. On
     * older versions it does nothing.
     */
    private void startInitialForeground(){
        if (foregroundReady) return;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createNotificationChannel();
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "music_player_music");
            Intent intent = new Intent(this, MainActivity.class);
            // Brings an existing MainActivity to the front instead of stacking a new one. NEW_TASK
            // is required because the activity is started from a service context.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("Sender", "Notification");
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            builder.setSmallIcon(music.acsllc.musicplayer.R.drawable.ic_notification)
                    .setContentTitle((CharSequence) this.getString(R.string.app_name)).setContentText("").setContentIntent(pendingIntent)
                    .setWhen(System.currentTimeMillis())
                    .setPriority(0);

            startForeground(10010, builder.build());
        }
    }
    /**
     * startForeground with an ID already in use updates the posted notification in place. Because
     * the content is built from the current track, this must only run when a track exists.
     */
    private void refreshNotification() {
        startForeground(NOTIFICATION_ID, buildNotification(NOTIFICATION_ID));
    }

    private void registerControlReceiver() {
        if (controlReceiver != null){
            return;
        }

        IntentFilter filter = new IntentFilter();
        filter.addAction("music.acsllc.musicplayer.youtube.toggle");
        filter.addAction("music.acsllc.musicplayer.youtube.previous");
        filter.addAction("music.acsllc.musicplayer.youtube.next");
        filter.addAction("music.acsllc.musicplayer.youtube.delete_notification");

        controlReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Ignore controls while the lock screen is shown
                if (isKeyguardLocked()) return;
                String action = intent.getAction();
                if ("music.acsllc.musicplayer.youtube.previous".equals(action)) {
                    YoutubePlayerManager.getInstance().playPrevious();
                } else if ("music.acsllc.musicplayer.youtube.next".equals(action)) {
                    YoutubePlayerManager.getInstance().playNext();
                } else if ("music.acsllc.musicplayer.youtube.toggle".equals(action)) {
                    YoutubePlayerManager.getInstance().togglePlayPause();
                } else if ("music.acsllc.musicplayer.youtube.delete_notification".equals(action)){
                    // The close button and swiping the notification away both send this action
                    // (see setDeleteIntent below).
                    PlaybackManager.getInstance().dismissNotification(true);
                }
            }
        };

        // Stays registered until unregisterControlReceiver runs in onDestroy.
        registerReceiver(controlReceiver, filter);
    }

    private boolean isKeyguardLocked(){
        KeyguardManager keyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
        // True while the lock screen is showing, so button presses made there are dropped by the
        // receiver.
        return keyguardManager.inKeyguardRestrictedInputMode();
    }

    private void unregisterControlReceiver() {
        if (controlReceiver != null) {
                unregisterReceiver(controlReceiver);
                // Cleared so a later register call works again and a second unregister call skips
                // unregisterReceiver, which throws for a receiver that is not registered.
                controlReceiver = null;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Start-only service: binding is refused by returning null.
        return null;
    }

    @Override
    public void onDestroy() {
        // Passing true also removes the notification when the service leaves the foreground.
        stopForeground(true);
        unregisterControlReceiver();
        PlaybackManager.getInstance().removeListener(this);
        if(notificationTarget != null){
            // Cancels a pending thumbnail load so it cannot post to the notification after the
            // service is gone.
            Glide.clear(notificationTarget);
        }
        super.onDestroy();
    }

    @Override
    public void onPlaybackReady() {

    }

    @Override
    public void onPlayStateChanged(boolean isPlaying) {
        refreshNotification();
    }

    @Override
    public void onSongChanged() {
        refreshNotification();
    }

    @Override
    public void onPlaybackEnded() {
        // stopSelf leads to onDestroy, which performs all cleanup.
        stopSelf();
    }

    @TargetApi(Build.VERSION_CODES.O)
    private void createNotificationChannel() {
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        String channelId = "music_player_music";
        int importance = NotificationManager.IMPORTANCE_LOW;
        NotificationChannel mChannel = notificationManager.getNotificationChannel(channelId);
        if (mChannel != null) {
            return;
        }
        String channelName = getString(R.string.app_name);
        mChannel = new NotificationChannel(channelId, channelName, importance);

        // Configure the notification channel.
        mChannel.enableLights(false);
        mChannel.enableVibration(false);
        notificationManager.createNotificationChannel(mChannel);
    }

    /**
     * From Lollipop the resource ID is passed as is. Earlier, the vector is drawn onto a bitmap at
     * the drawable's intrinsic width and height, with bounds covering the whole canvas.
     */
    private void setIconResource(Context context, RemoteViews remoteViews, int iconId, int resId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            remoteViews.setImageViewResource(iconId, resId);
        } else {
            // Vector drawables are rendered into a bitmap before Lollipop
            final Resources res = context.getResources();
            final Drawable d = VectorDrawableCompat.create(res, resId, null);
            Bitmap iconBitmap = Bitmap.createBitmap(d.getIntrinsicWidth(), d.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(iconBitmap);
            d.setBounds(0, 0, c.getWidth(), c.getHeight());
            d.draw(c);
            remoteViews.setImageViewBitmap(iconId, iconBitmap);
        }
    }

    /**
     * Builds a fresh custom notification on every call. The id is handed to the Glide target, so
     * the thumbnail, once loaded, is posted to the notification with that ID. It requires a
     * current track, since the title, artist and id are read from it without a check.
     */
    private Notification buildNotification(int id) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Repeating this is cheap because it returns when the channel already exists.
            createNotificationChannel();
        }

        Intent newIntent = YoutubeNavigator.createPlayerIntent(this);
        newIntent.putExtra("Sender", "Notification");
        PendingIntent notificationIntent = PendingIntent.getActivity(this, 0, newIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        YoutubeSong song = YoutubePlayerManager.getInstance().getCurrentTrack();
        RemoteViews remoteViews = new RemoteViews(getPackageName(), music.acsllc.musicplayer.R.layout.notification_layout);

        remoteViews.setOnClickPendingIntent(music.acsllc.musicplayer.R.id.iv_play_pause,
                createControlIntent("music.acsllc.musicplayer.youtube.toggle"));
        remoteViews.setOnClickPendingIntent(music.acsllc.musicplayer.R.id.iv_next,
                createControlIntent("music.acsllc.musicplayer.youtube.next"));
        remoteViews.setOnClickPendingIntent(music.acsllc.musicplayer.R.id.iv_close,
                createControlIntent("music.acsllc.musicplayer.youtube.delete_notification"));
        remoteViews.setOnClickPendingIntent(music.acsllc.musicplayer.R.id.iv_pre,
                createControlIntent("music.acsllc.musicplayer.youtube.previous"));

        remoteViews.setTextViewText(music.acsllc.musicplayer.R.id.tv_text1, song.getTitle());
        remoteViews.setTextViewText(music.acsllc.musicplayer.R.id.tv_text2, song.getArtist());

        // The icon shows the action a tap will perform: pause while playing, play while paused.
        if (YoutubePlayerManager.getInstance().getPlayerView(this).isPlaying()) {
            setIconResource(this, remoteViews, music.acsllc.musicplayer.R.id.iv_play_pause,
                    music.acsllc.musicplayer.R.drawable.icon_pause_vector);
        } else {
            setIconResource(this, remoteViews, music.acsllc.musicplayer.R.id.iv_play_pause,
                    music.acsllc.musicplayer.R.drawable.icon_play_vector);
        }

        setIconResource(this, remoteViews, music.acsllc.musicplayer.R.id.iv_pre,
                music.acsllc.musicplayer.R.drawable.icon_pre_vector);
        setIconResource(this, remoteViews, music.acsllc.musicplayer.R.id.iv_next,
                music.acsllc.musicplayer.R.drawable.icon_next_vector);
        setIconResource(this, remoteViews, music.acsllc.musicplayer.R.id.iv_close,
                music.acsllc.musicplayer.R.drawable.icon_close_vector);
        // A transparent placeholder fills the icon until the thumbnail arrives.
        setIconResource(this, remoteViews, music.acsllc.musicplayer.R.id.iv_icon,
                music.acsllc.musicplayer.R.drawable.ic_default_transparent_song_icon);

        NotificationCompat.Builder builder = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder = new NotificationCompat.Builder(this, "music_player_music");

        } else {
            builder = new NotificationCompat.Builder(this);
        }

        // The delete intent makes a swipe-away send the same broadcast as the close button.
        builder.setSmallIcon(music.acsllc.musicplayer.R.drawable.ic_notification)
                .setContent(remoteViews).setContentIntent(notificationIntent)
                .setWhen(System.currentTimeMillis())
                .setDeleteIntent(createControlIntent("music.acsllc.musicplayer.youtube.delete_notification"))
                .setPriority(0);

        if (MusicUtils.isAtLeastJellyBeanMr1()) {
            builder.setShowWhen(false);
        }

        Notification notification = builder.build();
        // Clearing the previous target stops a slower earlier load from overwriting this
        // notification with the previous track's thumbnail.
        if (notificationTarget != null) {
            Glide.clear(notificationTarget);
        }
        // When the bitmap arrives, the target sets it into iv_icon of these RemoteViews and
        // re-posts the notification under id.
        notificationTarget = new NotificationTarget(this, remoteViews, music.acsllc.musicplayer.R.id.iv_icon, notification, id);

        // The thumbnail is scaled and centre-cropped to a square of 70 dp converted to pixels.
        int size = DensityUtils.dp2px(this, 70.0F);

        // The thumbnail is loaded asynchronously into the notification's icon view
        Glide.with(this).load(ThumbnailUrls.getDefaultThumbnailUrl(song.getId()))
                .asBitmap().override(size, size)
                .centerCrop().into(notificationTarget);


        // Returned before the image loads, so the notification first appears with the transparent
        // icon.
        return notification;
    }

    private PendingIntent createControlIntent(String action) {
        // setPackage limits delivery of these broadcasts to this app.
        Intent intent = new Intent(action);
        intent.setPackage(getPackageName());
        // Using the action's hash as the request code gives each action its own PendingIntent, and
        // FLAG_UPDATE_CURRENT reuses it on each rebuild.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(
                this, action.hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT);

        return pendingIntent;
    }
}
