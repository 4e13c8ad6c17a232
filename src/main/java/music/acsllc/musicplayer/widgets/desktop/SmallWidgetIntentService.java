/*
 * Renders the small widget from a queued job. It binds the previous, next, play/pause and cover
 * taps and fills the title, artist and play state from the extras, then publishes. It then loads,
 * crops, blurs and rounds the artwork and publishes again. Every path, whether the intent is
 * empty, the extras are missing or an exception is caught, ends with dispatchNext on the shared
 * IntentJobQueue.
 */
package music.acsllc.musicplayer.widgets.desktop;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.JobIntentService;
import android.view.View;
import android.widget.RemoteViews;

import com.bumptech.glide.Glide;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.obrobex.funnyad.effects.DensityUtils;

import music.acsllc.musicplayer.MusicService;
import music.acsllc.musicplayer.R;
import music.acsllc.musicplayer.activities.MainActivity;
import music.acsllc.musicplayer.model.Song;
import music.acsllc.musicplayer.utils.ActivityHelper;
import music.acsllc.musicplayer.utils.BitmapUtils;
import music.acsllc.musicplayer.utils.IntentJobQueue;

public class SmallWidgetIntentService extends JobIntentService {

    @Override
    protected void onHandleWork(@Nullable Intent intent) {
        if (intent == null) {
            // The queue is advanced even when there is nothing to draw.
            IntentJobQueue.getInstance().dispatchNext(SmallWidgetIntentService.this);
            return;
        }

        Bundle extras = intent.getExtras();
        if (extras == null) {
            IntentJobQueue.getInstance().dispatchNext(SmallWidgetIntentService.this);
            return;
        }

        Bitmap artwork = null;

        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);

        try {
            RemoteViews views = new RemoteViews(
                    getPackageName(), R.layout.widget_small);

            final Intent intentPrev = new Intent(this, MusicService.class)
                    .setAction("music.acsllc.musicplayer.previous.force");
            intentPrev.putExtra("Sender", "SmallWidget");

            // Each button has its own request code: 2 previous, 1 next, 3 play/pause, 4 cover.
            // With flag 0, an existing matching PendingIntent is reused unchanged. On O and later
            // a foreground-service PendingIntent is used to start the service.
            views.setOnClickPendingIntent(R.id.image_prev, Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                    ? PendingIntent.getForegroundService(this, 2, intentPrev, 0)
                    : PendingIntent.getService(this, 2, intentPrev, 0));

            final Intent intentNext = new Intent(this, MusicService.class)
                    .setAction("music.acsllc.musicplayer.next");
            intentNext.putExtra("Sender", "SmallWidget");

            views.setOnClickPendingIntent(R.id.image_next, Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                    ? PendingIntent.getForegroundService(this, 1, intentNext, 0)
                    : PendingIntent.getService(this, 1, intentNext, 0));

            final Intent intentTogglePause = new Intent(this, MusicService.class)
                    .setAction("music.acsllc.musicplayer.togglepause");
            intentTogglePause.putExtra("Sender", "SmallWidget");

            views.setOnClickPendingIntent(R.id.image_playpause, Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                    ? PendingIntent.getForegroundService(this, 3, intentTogglePause, 0)
                    : PendingIntent.getService(this, 3, intentTogglePause, 0));

            final Intent intent1 = new Intent(this, MainActivity.class);
            intent1.putExtra("Sender", "SmallWidget");
            intent1.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

            views.setOnClickPendingIntent(R.id.imageView_cover, PendingIntent.getActivity(this, 4,
                    intent1, PendingIntent.FLAG_UPDATE_CURRENT));

            // A missing title or artist leaves the layout's default text, because each publish
            // sends a fresh RemoteViews.
            String track = extras.getString("track");
            if (track != null) {
                views.setTextViewText(R.id.textView_title, track);
            }

            String artist = extras.getString("artist");
            if (artist != null) {
                views.setTextViewText(R.id.textView_subtitle, artist);
            }

            // A missing flag reads as false, so the play icon is shown.
            boolean isPlaying = extras.getBoolean("playing");

            ActivityHelper.setTintedIcon(this, views, R.id.image_playpause, isPlaying
                    ? R.drawable.icon_pause_vector
                    : R.drawable.icon_play_vector);
            ActivityHelper.setTintedIcon(this, views, R.id.image_prev, R.drawable.icon_pre_vector);
            ActivityHelper.setTintedIcon(this, views, R.id.image_next, R.drawable.icon_next_vector);

            views.setViewVisibility(R.id.image_prev, View.VISIBLE);
            views.setViewVisibility(R.id.image_next, View.VISIBLE);
            views.setViewVisibility(R.id.image_playpause, View.VISIBLE);

            // The first publish shows controls and text right away, before the blocking artwork
            // load below.
            appWidgetManager.updateAppWidget(new ComponentName(this, SmallWidget.class), views);

            // getLong returns 0 for a missing key, so only an explicit -1 skips the artwork and a
            // missing id still tries a load.
            long albumId = extras.getLong("albumid");
            if (albumId != -1) {
                final Song emptySong = extras.getParcelable("song");
                try {
                    // get() blocks this worker thread until Glide delivers the bitmap. Any failure
                    // is printed and leaves artwork null, which falls back to the default
                    // background.
                    artwork = Glide.with(this)
                            .load(emptySong)
                            .asBitmap()
                            .into(DensityUtils.dp2px(this, 140), DensityUtils.dp2px(this, 100))
                            .get();
                } catch (Exception e) {
                    ThrowableExtension.printStackTrace(e);
                }

                // The same 140 by 100 dp target is passed to load, crop and rounding so the stages
                // match. Each intermediate is recycled after the next stage's bitmap has been
                // produced.
                if (BitmapUtils.isValidBitmap(artwork)) {
                    Bitmap croppedBitmap = BitmapUtils.centerCropBitmap(artwork,
                            DensityUtils.dp2px(this, 140),
                            DensityUtils.dp2px(this, 100));

                    Bitmap blurredBitmap = BitmapUtils.blurBitmap(croppedBitmap, 10);
                    BitmapUtils.recycleBitmap(croppedBitmap);

                    artwork = BitmapUtils.createRoundedBitmap(blurredBitmap,
                            DensityUtils.dp2px(this, 140),
                            DensityUtils.dp2px(this, 100),
                            DensityUtils.dp2px(this, 4));

                    BitmapUtils.recycleBitmap(blurredBitmap);
                }
            }

            // Skipped, failed or invalid artwork falls back to the bundled small-widget
            // background.
            if (BitmapUtils.isValidBitmap(artwork)) {
                views.setImageViewBitmap(R.id.imageView_cover, artwork);

            } else {
                views.setImageViewResource(R.id.imageView_cover, R.drawable.widget_small_bg);
            }

            // The second publish sends the same controls plus the cover.
            appWidgetManager.updateAppWidget(new ComponentName(this, SmallWidget.class), views);

        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }

        IntentJobQueue.getInstance().dispatchNext(SmallWidgetIntentService.this);
    }
}
