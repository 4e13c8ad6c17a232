/*
 * Renders the 4x1 widget from a queued job. Besides previous, next, play/pause and cover, it binds
 * a favourite-toggle broadcast and a play-queue activity, and colours the favourite icon by the
 * playlist provider's answer for the track's path. It publishes once without artwork, then loads a
 * 300 by 80 dp cover, crops, blurs and rounds it, and publishes again. Every path ends with
 * dispatchNext on the shared IntentJobQueue. Exceptions in the drawing block are only printed.
 */
package music.acsllc.musicplayer.widgets.desktop;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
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
import music.acsllc.musicplayer.provider.PlaylistProvider;
import music.acsllc.musicplayer.receiver.ToggleFavouriteReceiver;
import music.acsllc.musicplayer.utils.ActivityHelper;
import music.acsllc.musicplayer.utils.BitmapUtils;
import music.acsllc.musicplayer.utils.IntentJobQueue;
import music.acsllc.musicplayer.utils.NavigationUtils;
import music.acsllc.musicplayer.utils.ThemeUtils;

public class StandardWidget4x1Service extends JobIntentService {

    @Override
    protected void onHandleWork(@Nullable Intent intent) {
        if (intent == null) {
            // The queue is advanced even when there is nothing to draw.
            IntentJobQueue.getInstance().dispatchNext(StandardWidget4x1Service.this);
            return;
        }

        Bundle extras = intent.getExtras();
        if (extras == null) {
            IntentJobQueue.getInstance().dispatchNext(StandardWidget4x1Service.this);
            return;
        }

        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);

        try {
            RemoteViews views = new RemoteViews(getPackageName(), R.layout.widget_standard_4x1);

            // A clone of the job extras is attached so the original bundle is left unchanged. The
            // JobId added by StandardWidget4x1 is then removed from the copy.
            final Intent intentFav = new Intent(StandardWidget4x1Service.this, ToggleFavouriteReceiver.class)
                    .setAction("music.acsllc.musicplayer.action.toggle_favourite").setPackage(getPackageName())
                    .putExtras((Bundle) extras.clone());
            intentFav.removeExtra("JobId");

            // Extras do not make PendingIntents distinct, so FLAG_UPDATE_CURRENT swaps in the
            // current track's extras on each redraw; request code 5 is unique to this button.
            views.setOnClickPendingIntent(R.id.image_favourite, PendingIntent.getBroadcast(this,5, intentFav, PendingIntent.FLAG_UPDATE_CURRENT));

            final Intent intentPrev = new Intent(this, MusicService.class).setAction("music.acsllc.musicplayer.previous.force");
            intentPrev.putExtra("Sender", "StandardWidget4x1");

            // Request codes follow the small widget's: 2 previous, 1 next, 3 play/pause. Flag 0
            // reuses an existing matching PendingIntent as it is.
            views.setOnClickPendingIntent(R.id.image_prev, Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? PendingIntent.getForegroundService(this, 2, intentPrev, 0) : PendingIntent.getService(this, 2, intentPrev, 0));

            final Intent intentNext = new Intent(this, MusicService.class).setAction("music.acsllc.musicplayer.next");
            intentNext.putExtra("Sender", "StandardWidget4x1");
            views.setOnClickPendingIntent(R.id.image_next, Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? PendingIntent.getForegroundService(this, 1, intentNext, 0) : PendingIntent.getService(this, 1, intentNext, 0));

            final Intent intentTogglePause = new Intent(this, MusicService.class).setAction("music.acsllc.musicplayer.togglepause");
            intentTogglePause.putExtra("Sender", "StandardWidget4x1");
            views.setOnClickPendingIntent(R.id.image_playpause, Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? PendingIntent.getForegroundService(this, 3, intentTogglePause, 0) : PendingIntent.getService(this, 3, intentTogglePause, 0));

            // Request code 6 with flag 0, so an existing matching queue PendingIntent keeps the
            // extras it was first given.
            final Intent intentPlayQueue = NavigationUtils.createQueueIntent(this);
            intentPlayQueue.putExtra("Sender", "StandardWidget4x1");
            views.setOnClickPendingIntent(R.id.image_playqueue, PendingIntent.getActivity(this, 6, intentPlayQueue, 0));

            final Intent intent1 = new Intent(this, MainActivity.class);
            intent1.putExtra("Sender", "StandardWidget4x1");
            intent1.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            views.setOnClickPendingIntent(R.id.imageView_cover, PendingIntent.getActivity(this, 4, intent1, PendingIntent.FLAG_UPDATE_CURRENT));

            // This layout shows only the title; no artist text is set.
            String track = extras.getString("track");
            if (track != null) {
                views.setTextViewText(R.id.textView_title, track);
            }

            // A missing flag reads as false and shows the big play icon.
            boolean isPlaying = extras.getBoolean("playing");

            ActivityHelper.setTintedIcon(this, views, R.id.image_playpause, isPlaying ? R.drawable.icon_pause_big_vector : R.drawable.icon_play_big_vector);
            ActivityHelper.setTintedIcon(this, views, R.id.image_prev, R.drawable.icon_pre_vector);
            ActivityHelper.setTintedIcon(this, views, R.id.image_next, R.drawable.icon_next_vector);
            ActivityHelper.setTintedIcon(this, views, R.id.image_playqueue, R.drawable.icon_play_queue_vector);

            // Favourite status is looked up by the path extra; a missing key passes null to the
            // provider.
            boolean inFav = PlaylistProvider.isFavourite(this, extras.getString("path"));

            // A favourite gets the filled icon tinted with a colour the theme engine derives from
            // the current theme key; otherwise the outline icon is filtered white.
            if (inFav ) {
                ActivityHelper.setTintedIcon(this, views, R.id.image_favourite, R.drawable.icon_favourite_added_vector);
                views.setInt(R.id.image_favourite, "setColorFilter", com.afollestad.appthemeengine.e_2.j(this, ThemeUtils.getThemeKey(this)));
            } else {
                ActivityHelper.setTintedIcon(this, views, R.id.image_favourite, R.drawable.icon_favourite_vector);
                views.setInt(R.id.image_favourite, "setColorFilter", Color.WHITE);
            }

            views.setViewVisibility(R.id.image_prev, View.VISIBLE);
            views.setViewVisibility(R.id.image_next, View.VISIBLE);
            views.setViewVisibility(R.id.image_playpause, View.VISIBLE);
            views.setViewVisibility(R.id.image_favourite, View.VISIBLE);
            views.setViewVisibility(R.id.image_playqueue, View.VISIBLE);

            // The first publish shows controls, title and favourite state before the blocking
            // artwork load.
            appWidgetManager.updateAppWidget(new ComponentName(this, StandardWidget4x1.class), views);

            Bitmap artwork = null;

            // A missing album id reads as 0, not -1, so a load is still attempted.
            long albumId = extras.getLong("albumid");
            if (albumId != -1) {
                try {
                    Song emptySong = extras.getParcelable("song");
                    // get() blocks until Glide returns the 300 by 80 dp bitmap; a failure leaves
                    // artwork null.
                    artwork = Glide.with(this).load(emptySong).asBitmap().into(DensityUtils.dp2px(this, 300), DensityUtils.dp2px(this, 80)).get();
                } catch (Exception e) {
                    ThrowableExtension.printStackTrace(e);
                }

                // Load, crop and rounding share one size so the stages agree. Each intermediate is
                // recycled after the next stage's bitmap has been produced.
                if (BitmapUtils.isValidBitmap(artwork)) {
                    Bitmap croppedBitmap = BitmapUtils.centerCropBitmap(artwork, DensityUtils.dp2px(this, 300),
                            DensityUtils.dp2px(this, 80));

                    Bitmap blurredBitmap = BitmapUtils.blurBitmap(croppedBitmap, 10);
                    BitmapUtils.recycleBitmap(croppedBitmap);

                    artwork = BitmapUtils.createRoundedBitmap(blurredBitmap, DensityUtils.dp2px(this, 300),
                            DensityUtils.dp2px(this, 80), DensityUtils.dp2px(this, 4));

                    BitmapUtils.recycleBitmap(blurredBitmap);
                }
            }

            // Skipped or invalid artwork falls back to the bundled 4x1 background.
            if (BitmapUtils.isValidBitmap(artwork)) {
                views.setImageViewBitmap(R.id.imageView_cover, artwork);
            } else {
                views.setImageViewResource(R.id.imageView_cover, R.drawable.stand_widget4x1_bg);
            }

            // The second publish sends everything from the first plus the cover.
            appWidgetManager.updateAppWidget(new ComponentName(this, StandardWidget4x1.class), views);

        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }

        IntentJobQueue.getInstance().dispatchNext(StandardWidget4x1Service.this);
    }
}
