package music.acsllc.musicplayer.receiver;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import java.util.Collections;

import music.acsllc.musicplayer.provider.PlaylistProvider;
import music.acsllc.musicplayer.widgets.desktop.StandardWidget4x1;

/**
 * Favourite button of the 4x1 widget. The broadcast carries the playback extras the widget was
 * drawn from; the song at "path" is added to or removed from the favourites playlist, and the
 * widget and the app's playlist screens are then told with playlistchanged, carrying the same
 * extras.
 */
public class ToggleFavouriteReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!"music.acsllc.musicplayer.action.toggle_favourite".equals(intent.getAction())) {
            return;
        }
        final String path = intent.getStringExtra("path");
        if (TextUtils.isEmpty(path)) {
            return;
        }
        final Context appContext = context.getApplicationContext();
        final PendingResult result = goAsync();
        // The playlist database is not touched on the main thread.
        new Thread(() -> {
            try {
                long favouriteId = PlaylistProvider.getFavouriteId(appContext);
                if (PlaylistProvider.isFavourite(appContext, path)) {
                    PlaylistProvider.removeFromPlaylist(path, favouriteId);
                } else {
                    PlaylistProvider.addSongs(favouriteId, Collections.singletonList(path));
                }
                Intent changed = new Intent("music.acsllc.musicplayer.playlistchanged");
                changed.putExtras(intent);
                appContext.sendBroadcast(new Intent(changed).setPackage(appContext.getPackageName()));
                appContext.sendBroadcast(new Intent(changed).setComponent(
                        new ComponentName(appContext, StandardWidget4x1.class)));
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                result.finish();
            }
        }).start();
    }
}
