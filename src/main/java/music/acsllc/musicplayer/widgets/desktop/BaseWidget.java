/*
 * Shared base for the player's home-screen widget providers. It turns the app's own broadcasts
 * into view updates, and on system updates it starts the music service so that fresh state is
 * broadcast. Broadcasts whose action starts with the app prefix pass their extras to the
 * subclass's updateViews, but only while this provider has placed instances. Every other broadcast
 * calls updateViews with null extras and then the framework's dispatch to onUpdate. One static
 * handler, shared by all subclasses, limits how often onUpdate starts the service.
 */
package music.acsllc.musicplayer.widgets.desktop;

import android.Manifest;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import java.lang.ref.WeakReference;

import music.acsllc.musicplayer.MusicService;
import music.acsllc.musicplayer.PlaybackController;
import music.acsllc.musicplayer.tasks.BackgroundRunner;
import music.acsllc.musicplayer.permission.PermissionChecker;
import music.acsllc.musicplayer.utils.MusicUtils;

public abstract class BaseWidget extends AppWidgetProvider {

    /**
     * Static, so every widget subclass shares one throttle; it is created lazily in onUpdate and
     * never cleared.
     */
    private static RefreshHandler refreshHandler;

    static void requestRefresh(Context context) {
        startRefreshService(context);
    }

    private static void startRefreshService(Context context) {
        Intent i = new Intent(context, MusicService.class);
        i.setAction("music.acsllc.musicplayer.refresh");
        i.putExtra("Sender", "Widget");
        // From Android O a background start must use startForegroundService, which obliges the
        // service to call startForeground soon after starting.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(i);
        } else {
            context.startService(i);
        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        Log.d("Widget", "On enable widget:" + this.getClass().getName());
        if (refreshHandler == null) {
            refreshHandler = new RefreshHandler();
        }
        // Only the first live context is stored; later calls leave it in place until it is
        // collected.
        refreshHandler.setContext(context);

        // While the controller is connected no refresh is scheduled; a pause call is submitted to
        // the background runner instead.
        if (PlaybackController.isConnected()) {
            Log.d("Widget", "Refresh music player");
            BackgroundRunner.submit(() -> PlaybackController.pause());
        } else if (MusicUtils.isAtLeastM()) {
            if (PermissionChecker.hasPermission(context,
                    Manifest.permission.READ_EXTERNAL_STORAGE)) {
                scheduleRefresh(context);
            }
        } else {
            scheduleRefresh(context);
        }
    }

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
    }

    // Starts the service at most once while a delayed refresh is pending.
    private void scheduleRefresh(Context context) {
        // Example: three onUpdate calls within one second start the service once now and once when
        // the 1000 ms message fires; the other two calls return here.
        if (refreshHandler.hasMessages(0)) {
            return;
        }

        startRefreshService(context);
        refreshHandler.sendEmptyMessageDelayed(0, 1000);
    }

    private void updateWidgetSafely(final Context context, final AppWidgetManager appWidgetManager,
                                    final int[] appWidgetIds, Bundle extras) {
        try {
            // Exceptions are only printed, so a failed redraw does not escape the broadcast.
            updateViews(context, extras);
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (null == intent) {
            return;
        }
        Log.d("Widget", "receive intent:" + intent.getAction());

        String action = intent.getAction();
        // App broadcasts are rendered only if this concrete provider has at least one placed
        // instance.
        if (action != null && action.startsWith("music.acsllc.musicplayer.")) {
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context.getPackageName(), this.getClass().getName()));
            if (appWidgetIds != null && appWidgetIds.length != 0) {
                updateWidgetSafely(context, appWidgetManager, appWidgetIds, intent.getExtras());
            }
        } else {
            // With null extras, subclasses redraw only their no-permission layout. super.onReceive
            // then routes the standard widget actions to onUpdate, onEnabled and onDeleted.
            updateViews(context, null);
            super.onReceive(context, intent);
        }
    }

    /**
     * Gets an app broadcast's extras, or null for any other broadcast, so implementations must
     * accept null.
     */
    abstract void updateViews(Context context, Bundle extras);

    private static class RefreshHandler extends Handler {

        /**
         * Held weakly so the static handler does not keep a context alive; once it is collected,
         * the next onUpdate stores a new one.
         */
        private WeakReference<Context> contextRef;

        public void setContext(Context context) {
            if (contextRef == null || contextRef.get() == null) {
                contextRef = new WeakReference<>(context);
            }
        }

        @Override
        public void handleMessage(Message msg) {
            // If the context has been collected, the delayed refresh is dropped.
            if (contextRef == null || contextRef.get() == null) {
                return;
            }
            requestRefresh(contextRef.get());
            Log.e("Widget", "Start service to Refresh");
        }
    }
}
