/*
 * Small player widget provider. Without storage permission it draws a bare layout whose cover only
 * opens the main activity. Otherwise it hands the playback extras through the shared job queue to
 * SmallWidgetIntentService, which builds the controls and artwork. Adding and removing the widget
 * each log an analytics event.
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

/**
 * Home Widget to show current album cover and a few controlling buttons.
 */
public class SmallWidget extends BaseWidget {

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
        // The framework calls this when the first instance of this provider is placed.
        AnalyticsUtils.logEvent(context, "桌面小插件", "添加/SmallWidget");
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);
        AnalyticsUtils.logEvent(context, "桌面小插件", "移除/SmallWidget");
    }

    @Override
    void updateViews(final Context context, final Bundle extras) {
        Log.d("SmallWidget", "update widget" + MusicUtils.bundleToString(extras));

        // Permission is checked first, so any extras are ignored while it is missing and no job is
        // queued.
        if (!PermissionUtils.hasStoragePermissions(context)) {
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);

            final RemoteViews views = new RemoteViews(
                    context.getPackageName(), R.layout.widget_small);

            final Intent intent = new Intent(context, MainActivity.class);
            intent.putExtra("Sender", "SmallWidget");
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

            // Request code 4 with FLAG_UPDATE_CURRENT, so an existing matching PendingIntent gets
            // this Sender extra.
            views.setOnClickPendingIntent(R.id.imageView_cover, PendingIntent.getActivity(
                    context, 4, intent, PendingIntent.FLAG_UPDATE_CURRENT));

            appWidgetManager.updateAppWidget(new ComponentName(context, SmallWidget.class), views);

        } else if (extras != null) {
            // Null extras from non-app broadcasts skip this branch. The job carries every playback
            // extra plus a JobId of 10001, which the service then sees among its own extras.
            Intent intent = new Intent();
            intent.setComponent(new ComponentName(context.getPackageName(), SmallWidgetIntentService.class.getName()));
            intent.putExtra("JobId", 10001);
            intent.putExtras(extras);

            IntentJobQueue.getInstance().enqueue(context, intent);

        }
    }
}
