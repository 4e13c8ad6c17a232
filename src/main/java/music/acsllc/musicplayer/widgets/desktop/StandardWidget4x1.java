/*
 * Provider for the 4x1 player widget. Without storage permission it draws a layout whose cover
 * opens the main activity. With permission and non-null extras it queues the playback extras for
 * StandardWidget4x1Service. Adding and removing the widget log analytics events.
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

public class StandardWidget4x1 extends BaseWidget {

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);

        // The framework calls this when the first instance of this provider is placed.
        AnalyticsUtils.logEvent(context, "桌面小插件", "添加/StandardWidget4x1");
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);
        AnalyticsUtils.logEvent(context, "桌面小插件", "移除/StandardWidget4x1");
    }

    @Override
    void updateViews(final Context context, final Bundle extras) {
        Log.d("StandardWidget4x1", "update widget" + MusicUtils.bundleToString(extras));

        // Permission is checked first, so extras are ignored and no job is queued while it is
        // missing.
        if (!PermissionUtils.hasStoragePermissions(context)) {
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);

            final RemoteViews views = new RemoteViews(
                    context.getPackageName(), R.layout.widget_standard_4x1);

            final Intent intent = new Intent(context, MainActivity.class);
            intent.putExtra("Sender", "Standard4x1Widget");
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

            // Request code 4 with FLAG_UPDATE_CURRENT, so an existing matching PendingIntent takes
            // this Sender extra.
            views.setOnClickPendingIntent(R.id.imageView_cover, PendingIntent.getActivity(
                    context, 4, intent, PendingIntent.FLAG_UPDATE_CURRENT));

            appWidgetManager.updateAppWidget(new ComponentName(context, StandardWidget4x1.class), views);

        } else if (extras != null) {
            // Null extras skip this branch. The job carries JobId 10002 plus every playback extra,
            // and the service strips that id again from its favourite intent.
            Intent intent = new Intent();
            intent.setComponent(new ComponentName(context.getPackageName(), StandardWidget4x1Service.class.getName()));
            intent.putExtra("JobId", 10002);
            intent.putExtras(extras);

            IntentJobQueue.getInstance().enqueue(context, intent);
        }
    }
}
