/*
 * Home-screen widget whose only action is opening the main activity when its image is tapped; no
 * playback state or service is involved.
 */
package music.acsllc.musicplayer.widgets.desktop;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import music.acsllc.musicplayer.R;
import music.acsllc.musicplayer.activities.MainActivity;

/**
 * Simple widget that opens the app when its icon is tapped.
 */
public class IconWidget extends AppWidgetProvider {

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        final RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_icon);

        final Intent intent = new Intent(context, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("Sender", "IconWidget");

        // Request code 0 with FLAG_UPDATE_CURRENT, so a reused PendingIntent picks up this Sender
        // extra.
        views.setOnClickPendingIntent(R.id.imageView_cover, PendingIntent.getActivity(context, 0,
                intent, PendingIntent.FLAG_UPDATE_CURRENT));

        // Updates every placed instance through the provider's ComponentName, so the passed ids
        // are not used.
        appWidgetManager.updateAppWidget(new ComponentName(context, IconWidget.class), views);
    }
}
