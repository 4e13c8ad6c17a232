/*
 * Standard player widget provider. Without storage permission it draws a layout whose cover opens
 * the main activity. With permission and non-null extras it queues the playback extras for
 * StandardWidgetIntentService. Adding and removing the widget log analytics events.
 */
package music.acsllc.musicplayer.widgets.desktop;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.RemoteViews;

import music.acsllc.musicplayer.R;
import music.acsllc.musicplayer.activities.MainActivity;
import music.acsllc.musicplayer.utils.AnalyticsUtils;
import music.acsllc.musicplayer.utils.IntentJobQueue;
import music.acsllc.musicplayer.utils.MusicUtils;
import music.acsllc.musicplayer.utils.PermissionUtils;

public class StandardWidget extends BaseWidget {

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
        // The framework calls this when the first instance of this provider is placed.
        AnalyticsUtils.logEvent(context, "桌面小插件", "添加/StandardWidget");
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);
        AnalyticsUtils.logEvent(context, "桌面小插件", "移除/StandardWidget");
    }

    @Override
    void updateViews(final Context context, final Bundle extras) {
        Log.e("StandardWidget", MusicUtils.bundleToString(extras));

        // Permission is checked before extras, so app broadcasts queue nothing while storage
        // access is missing.
        if (!PermissionUtils.hasStoragePermissions(context)) {
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);

            final RemoteViews views = new RemoteViews(
                    context.getPackageName(), R.layout.widget_standard);

            final Intent intent = new Intent(context, MainActivity.class);
            intent.putExtra("Sender", "StandardWidget");
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

            // Request code 4 with FLAG_UPDATE_CURRENT, so reuse replaces the stored Sender extra.
            views.setOnClickPendingIntent(R.id.imageView_cover, PendingIntent.getActivity(
                    context, 4, intent, PendingIntent.FLAG_UPDATE_CURRENT));

            appWidgetManager.updateAppWidget(new ComponentName(context, StandardWidget.class), views);

        } else if (extras != null) {
            // The component is set a second time to the same class; getCanonicalName equals
            // getName for this top-level class.
            Intent intent = new Intent(context, StandardWidgetIntentService.class);
            intent.setComponent(new ComponentName(context.getPackageName(), StandardWidgetIntentService.class.getCanonicalName()));
            // JobId 1003 travels alongside all the playback extras copied below.
            intent.putExtra("JobId", 1003);
            intent.putExtras(extras);

            IntentJobQueue.getInstance().enqueue(context, intent);
        }
    }
}
