/*
 * Base activity for screens without the theme engine, bound to the playback service and forwarding
 * playback events to a list of PlaybackCallbacks listeners. Without storage permission it finishes
 * at once and relaunches MainActivity, whatever the saved state. Handler messages with what 256
 * are mapped from their action string to onStop2, onError, onComplete or an error toast, the same
 * way as in BaseActivity. It keeps no relay subscription, refreshes through onStop2 inline on
 * every resume and on connection, ignores disconnection and does not forward onStart2.
 */
package music.acsllc.musicplayer.activities;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;

import java.util.ArrayList;

import music.acsllc.musicplayer.R;
import music.acsllc.musicplayer.PlaybackController;
import music.acsllc.musicplayer.callback.PlaybackCallbacks;
import music.acsllc.musicplayer.fragments.ToastHelper;
import music.acsllc.musicplayer.helpers.WeakHandler;
import music.acsllc.musicplayer.utils.DeviceUtils;
import music.acsllc.musicplayer.utils.AppPreferences;
import music.acsllc.musicplayer.utils.LanguageUtils;
import music.acsllc.musicplayer.utils.Logger2;
import music.acsllc.musicplayer.utils.NavigationUtils;
import music.acsllc.musicplayer.utils.PermissionUtils;

public class BaseNoThemeActivity extends AppCompatActivity implements ServiceConnection, WeakHandler.MessageListener, PlaybackCallbacks {
    /**
     * Null means not bound; bindToService and unbindFromService test it so neither runs twice.
     */
    private PlaybackController.ServiceBinding serviceToken;
    /**
     * Only created when storage permission was held in onCreate, so it stays null on the
     * finish-and-relaunch path.
     */
    private WeakHandler<BaseNoThemeActivity> handler;
    private final ArrayList<PlaybackCallbacks> playerListeners = new ArrayList<>();

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Unlike BaseActivity, a missing permission finishes the activity even on a fresh start,
        // not only on recreation.
        if (PermissionUtils.hasStoragePermissions((Context) this)) {
            bindToService();


            handler = new WeakHandler<>(this);

            // On non-tablets the hardware volume keys control the music stream while this activity
            // is in front.
            if (!DeviceUtils.isTablet()) {
                setVolumeControlStream(AudioManager.STREAM_MUSIC);
            }
        } else {
            finish();
            startActivity(new Intent(this, MainActivity.class));
        }

    }

    private void bindToService() {
        if (serviceToken == null) {
            serviceToken = PlaybackController.bind(this, this);
        }
    }



    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LanguageUtils.applyLanguage(newBase, (AppPreferences.getInstance(newBase).getLanguage())));
    }

    @Override
    protected void onStart() {
        super.onStart();
        Logger2.logStart(getClass().getSimpleName());
    }

    @Override
    protected void onStop() {
        super.onStop();

    }

    @Override
    public void onResume() {
        super.onResume();
        // Binds on resume if permission arrived after onCreate; the token check prevents a second
        // bind.
        if (PermissionUtils.hasStoragePermissions((Context) this)) {
            bindToService();
        }

        // Listeners are refreshed synchronously on every resume, with no delay.
        onStop2();
    }

    @Override
    public void onServiceConnected(final ComponentName name, final IBinder iBinder) {
        // Connection only sends onStop2; no onStart2 follows, unlike BaseActivity.
        onStop2();
    }

    @Override
    public void onServiceDisconnected(final ComponentName name) {
    }

    /**
     * Left empty, so onStart2 is never passed on to the listeners.
     */
    @Override
    public void onStart2() {
    }

    @Override
    protected void onDestroy() {
        // Unbinds before super.onDestroy; the token is cleared so a second call does nothing.
        unbindFromService();
        playerListeners.clear();
        super.onDestroy();

    }

    private void unbindFromService() {
        if (serviceToken != null) {
            PlaybackController.unbind(serviceToken);
            serviceToken = null;
        }
    }

    @Override
    public void onStop2() {

        for (final PlaybackCallbacks listener : playerListeners) {
            if (listener != null) listener.onStop2();
        }
    }

    @Override
    public void onError() {
        for (final PlaybackCallbacks listener : playerListeners) {
            if (listener != null) listener.onError();
        }
    }

    @Override
    public void onComplete() {
        for (final PlaybackCallbacks listener : playerListeners) {
            if (listener != null) listener.onComplete();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            case android.R.id.home:
                // Home goes through this activity's own onBackPressed, so any subclass override of
                // it applies.
                onBackPressed();
                return true;
            case R.id.action_search:
                NavigationUtils.openSearch(this);
                return true;

        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBroadcastMessage(Message msg) {
        // Only what 256 with a Bundle holding "MSG_ACTION_WHAT" is handled; other messages are
        // ignored.
        if (msg.what == 256) {
            Bundle data = (Bundle) msg.obj;
            final String act = data.getString("MSG_ACTION_WHAT");
            switch (act) {
                case "music.acsllc.musicplayer.metachanged":
                    onStop2();
                    break;
                case "music.acsllc.musicplayer.playstatechanged":
                    onStop2();
                    break;
                case "music.acsllc.musicplayer.refresh":
                    onError();
                    break;
                case "music.acsllc.musicplayer.playlistchanged":
                    onComplete();
                    break;
                case "music.acsllc.musicplayer.trackerror":
                    // The "trackname" entry fills the error_playing_track string in the toast.
                    ToastHelper.makeCheckedToast(this, getString(R.string.error_playing_track, data.getString("trackname")), false, 0).show2();
                    break;
            }
        }
    }
}
