/*
 * Redraws every StandardWidget in two passes from one queued intent. It builds fresh RemoteViews
 * with click targets, texts and tinted icons and pushes them at once. It then blocks on a Glide
 * load of the song's cover, crops and rounds it, and pushes the same views again with the picture
 * or a default. Work arrives one intent at a time through IntentJobQueue, and dispatchNext is
 * called exactly once per intent, even when the intent or its extras are missing or drawing
 * throws.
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

/**
 * Draws StandardWidget from playback extras (track, artist, playing, albumid, song): previous,
 * play/pause and next buttons, title and artist, and the album cover as a square with rounded
 * corners. Like the other widget services it hands the queue on with dispatchNext on every path.
 */
public class StandardWidgetIntentService extends JobIntentService {

    @Override
    protected void onHandleWork(@Nullable Intent intent) {
        // A null intent, like missing extras below, draws nothing but still hands the queue on
        // before returning.
        if (intent == null) {
            IntentJobQueue.getInstance().dispatchNext(StandardWidgetIntentService.this);
            return;
        }

        Bundle extras = intent.getExtras();
        if (extras == null) {
            IntentJobQueue.getInstance().dispatchNext(StandardWidgetIntentService.this);
            return;
        }

        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);

        try {
            // The views are built from the layout each time, so anything not set below shows the
            // layout's own default rather than what an earlier update drew.
            RemoteViews views = new RemoteViews(getPackageName(), R.layout.widget_standard);

            final Intent intentPrev = new Intent(this, MusicService.class).setAction("music.acsllc.musicplayer.previous.force");
            intentPrev.putExtra("Sender", "StandardWidget");
            // From Android O the buttons start MusicService through getForegroundService, since
            // plain service starts from the background are restricted there; older versions use
            // getService. The Sender extra tags each command with the widget it came from.
            views.setOnClickPendingIntent(R.id.image_prev, Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? PendingIntent.getForegroundService(this, 2, intentPrev, 0) : PendingIntent.getService(this, 2, intentPrev, 0));

            final Intent intentNext = new Intent(this, MusicService.class).setAction("music.acsllc.musicplayer.next");
            intentNext.putExtra("Sender", "StandardWidget");
            views.setOnClickPendingIntent(R.id.image_next, Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? PendingIntent.getForegroundService(this, 1, intentNext, 0) : PendingIntent.getService(this, 1, intentNext, 0));

            final Intent intentTogglePause = new Intent(this, MusicService.class).setAction("music.acsllc.musicplayer.togglepause");
            intentTogglePause.putExtra("Sender", "StandardWidget");
            views.setOnClickPendingIntent(R.id.image_playpause, Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? PendingIntent.getForegroundService(this, 3, intentTogglePause, 0) : PendingIntent.getService(this, 3, intentTogglePause, 0));

            // Request code 4 with a MainActivity intent is the cover PendingIntent all widgets share.
            final Intent intentOpen = new Intent(this, MainActivity.class);
            intentOpen.putExtra("Sender", "StandardWidget");
            intentOpen.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // FLAG_UPDATE_CURRENT puts this intent's extras into an existing PendingIntent with
            // the same request code. CLEAR_TOP with SINGLE_TOP brings an existing MainActivity
            // forward and clears the screens above it, instead of stacking a new one.
            views.setOnClickPendingIntent(R.id.imageView_cover, PendingIntent.getActivity(this, 4, intentOpen, PendingIntent.FLAG_UPDATE_CURRENT));

            String track = extras.getString("track");
            // A missing title or artist leaves the layout's default text rather than clearing the
            // field.
            if (track != null) {
                views.setTextViewText(R.id.textView_title, track);
            }
            String artist = extras.getString("artist");
            if (artist != null) {
                views.setTextViewText(R.id.textView_subtitle, artist);
            }

            // getBoolean reads false when the key is absent, so a missing flag shows the play
            // icon.
            boolean isPlaying = extras.getBoolean("playing");
            ActivityHelper.setTintedIcon(this, views, R.id.image_playpause, isPlaying ? R.drawable.icon_pause_big_vector : R.drawable.icon_play_big_vector);
            ActivityHelper.setTintedIcon(this, views, R.id.image_prev, R.drawable.icon_pre_vector);
            ActivityHelper.setTintedIcon(this, views, R.id.image_next, R.drawable.icon_next_vector);

            views.setViewVisibility(R.id.image_prev, View.VISIBLE);
            views.setViewVisibility(R.id.image_next, View.VISIBLE);
            views.setViewVisibility(R.id.image_playpause, View.VISIBLE);

            // Controls first, so the widget answers before the cover has loaded.
            appWidgetManager.updateAppWidget(new ComponentName(this, StandardWidget.class), views);

            Bitmap artwork = null;
            // The cover is requested at 120dp converted to pixels, and later cropped and rounded
            // to that same square, so all three steps agree on size.
            int coverSize = DensityUtils.dp2px(this, 120);
            // Only an explicit -1 skips the artwork.
            if (extras.getLong("albumid") != -1) {
                try {
                    Song song = extras.getParcelable("song");
                    // get() blocks until Glide finishes, which is acceptable because onHandleWork
                    // runs off the main thread. Any load failure is logged and leaves artwork
                    // null.
                    artwork = Glide.with(this).load(song).asBitmap().into(coverSize, coverSize).get();
                } catch (Exception e) {
                    ThrowableExtension.printStackTrace(e);
                }

                if (BitmapUtils.isValidBitmap(artwork)) {
                    // Cropping first means the rounded corners are cut from a square of the target
                    // size. The crop is recycled once createRoundedBitmap has used it.
                    Bitmap croppedBitmap = BitmapUtils.centerCropBitmap(artwork, coverSize, coverSize);
                    artwork = BitmapUtils.createRoundedBitmap(croppedBitmap, coverSize, coverSize,
                            DensityUtils.dp2px(this, 4));
                    BitmapUtils.recycleBitmap(croppedBitmap);
                }
            }

            // This also covers albumid -1 and failed loads: the default picture replaces any cover
            // shown by an earlier update.
            if (BitmapUtils.isValidBitmap(artwork)) {
                views.setImageViewBitmap(R.id.imageView_cover, artwork);
            } else {
                views.setImageViewResource(R.id.imageView_cover, R.drawable.ic_music_default_big);
            }

            // The second push resends the whole view set, buttons included, now with the cover
            // set.
            appWidgetManager.updateAppWidget(new ComponentName(this, StandardWidget.class), views);

        } catch (Exception e) {
            // A failure while drawing is only logged, so control still reaches dispatchNext below.
            ThrowableExtension.printStackTrace(e);
        }

        IntentJobQueue.getInstance().dispatchNext(StandardWidgetIntentService.this);
    }
}
