/*
 * Base activity for screens that use the playback service, built on the themed base class. When
 * storage permission is held it binds through PlaybackController and keeps the returned token
 * until it unbinds. Playback events arrive two ways: from PlayerBroadcastRelay.intentSubject,
 * observed on the main thread, and as handler messages passed to onBroadcastMessage. Both paths
 * map the same action strings to onStop2, onError or onComplete, and each of those forwards the
 * event to every registered PlaybackCallbacks listener. onResume and onServiceConnected also push
 * a refresh through onStop2, and onDestroy unbinds, disposes the subscription and drops the
 * listeners.
 */
package music.acsllc.musicplayer.activities;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.bumptech.glide.Glide;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;

import java.util.ArrayList;

import music.acsllc.musicplayer.R;
import music.acsllc.musicplayer.PlaybackController;
import music.acsllc.musicplayer.ads.AdManager;
import music.acsllc.musicplayer.ads.AlbumCardAd;
import music.acsllc.musicplayer.ads.ListenerRegistry;
import music.acsllc.musicplayer.callback.PlaybackCallbacks;
import music.acsllc.musicplayer.fragments.ToastHelper;
import music.acsllc.musicplayer.helpers.WeakHandler;
import music.acsllc.musicplayer.permission.PermissionChecker;
import music.acsllc.musicplayer.slidinguppanel.SlidingUpPanelLayout;
import music.acsllc.musicplayer.utils.AnalyticsUtils;
import music.acsllc.musicplayer.utils.LanguageUtils;
import music.acsllc.musicplayer.utils.Logger;
import music.acsllc.musicplayer.utils.MusicUtils;
import music.acsllc.musicplayer.utils.NavigationUtils;
import music.acsllc.musicplayer.utils.PermissionUtils;
import music.acsllc.musicplayer.utils.AppPreferences;
import music.acsllc.musicplayer.utils.PlayerBroadcastRelay;
import music.acsllc.musicplayer.utils.Logger2;
import music.acsllc.musicplayer.utils.ThemeUtils;

public class BaseActivity extends BaseThemedActivity implements ServiceConnection, WeakHandler.MessageListener, PlaybackCallbacks {

    /**
     * Token from PlaybackController.bind; null means not bound, which is how bindToService avoids
     * binding twice and unbindFromService avoids unbinding twice.
     */
    private PlaybackController.ServiceBinding serviceToken;
    /**
     * Listeners are notified in the order they were added; the list may hold the same listener
     * more than once and is emptied in onDestroy.
     */
    private final ArrayList<PlaybackCallbacks> playerListeners = new ArrayList<>();
    private Messenger messenger;
    /**
     * Stays null until onCreate reaches its end; the restart path returns before that, so
     * sendDelayedMessage has to handle a null handler.
     */
    private WeakHandler<BaseActivity> handler = null;
    /**
     * Holds the relay subscription so onDestroy can dispose it in one clear call.
     */
    private CompositeDisposable subscriptions = new CompositeDisposable();

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // From Android M on, storage permission is granted at runtime and must be checked here; on
        // older versions it is granted at install, so binding goes ahead directly.
        if (MusicUtils.isAtLeastM()) {
            if (PermissionChecker.hasPermission((Context) this, android.Manifest.permission.READ_EXTERNAL_STORAGE)) {
                bindToService();
            } else if (savedInstanceState != null) {
                Log.d("BaseActivity", "restart activity due to recreate without permission");
                finish();
                startActivity(new Intent(this, MainActivity.class));
                return;
            }
        } else {
            bindToService();
        }
        // The messenger wraps this handler, so the handler has to exist first.
        handler = new WeakHandler<>(this);
        messenger = new Messenger(handler);
        subscribeToBroadcasts();
    }

    protected void bindToService() {
        if (serviceToken == null) {
            serviceToken = PlaybackController.bind(this, this);
        }
    }

    private void subscribeToBroadcasts() {
        // The relay is initialised before its subject is read on the next line.
        PlayerBroadcastRelay.init();
        // observeOn moves delivery to the main thread, so listener callbacks and the toast run on
        // the UI thread whichever thread emits the intent.
        subscriptions.add(PlayerBroadcastRelay.intentSubject.observeOn(AndroidSchedulers.mainThread()).subscribe(
                intent -> {
                    String action = intent.getAction();
                    Log.d("BaseActivity", "receive action:" + action);
                    // Same action mapping as onBroadcastMessage: meta and play-state changes go to
                    // onStop2, refresh to onError, playlist change to onComplete.
                    if (action.equals("music.acsllc.musicplayer.metachanged")) {
                        onStop2();
                    } else if (action.equals("music.acsllc.musicplayer.playstatechanged")) {
                        onStop2();
                    } else if (action.equals("music.acsllc.musicplayer.refresh")) {
                        onError();
                    } else if (action.equals("music.acsllc.musicplayer.playlistchanged")) {
                        onComplete();
                    } else if (action.equals("music.acsllc.musicplayer.trackerror")) {
                        // The "trackname" extra fills the error_playing_track string shown in the
                        // toast.
                        ToastHelper.makeCheckedToast(this, getString(R.string.error_playing_track, intent.getStringExtra("trackname")), false, 0).show2();
                    }
                }, throwable -> {
                    // Under RxJava an error ends this subscription, so later relay intents are not
                    // received by this activity.
                    Logger.error("BaseActivity", "PlayerPresenter: Error sending broadcast", throwable);
                }));
    }

    /**
     * With no handler the message is recycled back to the pool rather than sent; otherwise it is
     * delivered after delay milliseconds.
     */
    public void sendDelayedMessage(Message msg, long delay) {
        final WeakHandler h = handler;
        if (h == null) {
            msg.recycle();
            Log.d("BaseActivity", "msg dropped");
        } else h.sendMessageDelayed(msg, delay);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // The activity is attached to the context LanguageUtils.applyLanguage builds from the
        // stored language, not to newBase itself.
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
        // Binding again on resume covers permission granted after onCreate; the null token check
        // stops a second bind.
        if (PermissionUtils.hasStoragePermissions((Context) this)) {
            bindToService();
        }
        // Refreshes listeners 100 ms after resuming, posted through the handler rather than called
        // inline.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                onStop2();
            }
        }, 100);
    }

    @Override
    public void onServiceConnected(final ComponentName name, final IBinder iBinder) {
        // On connection, listeners get onStop2 first and then onStart2.
        onStop2();
        onStart2();
    }

    @Override
    public void onServiceDisconnected(final ComponentName name) {
        // Clearing the token on disconnect lets the next onResume bind again.
        unbindFromService();
    }

    @Override
    public void onStart2() {
        for (final PlaybackCallbacks listener : playerListeners) {
            if (listener != null) listener.onStart2();
        }
    }

    @Override
    protected void onDestroy() {
        // Unbinding and disposing happen before super.onDestroy, so no relay event or callback
        // reaches listeners of a destroyed activity.
        unbindFromService();
        subscriptions.clear();
        playerListeners.clear();
        super.onDestroy();
        MusicUtils.requestGc();
    }

    private void unbindFromService() {
        if (serviceToken != null) {
            PlaybackController.unbind(serviceToken);
            serviceToken = null;
        }
    }

    @Override
    public void onStop2() {
        for (PlaybackCallbacks listener : playerListeners) {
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

    public void addPlayerListener(final PlaybackCallbacks listener) {
        // Adding the activity to its own list would make onStop2 and the other fan-out methods
        // call themselves endlessly, so subclasses override those methods instead.
        if (listener == this) {
            throw new UnsupportedOperationException("Override the method, don't add a listener");
        }

        if (listener != null) {
            // Null is ignored; a listener added twice is notified twice.
            playerListeners.add(listener);
        }
    }

    public void removePlayerListener(final PlaybackCallbacks listener) {
        if (listener != null) {
            // ArrayList.remove drops only the first matching entry, so a listener added twice
            // needs two removals.
            playerListeners.remove(listener);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        // The theme key passed here comes from a().
        com.afollestad.appthemeengine.a_2.a(this, a(), menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            case android.R.id.home:
                // Home in the action bar behaves like the back button.
                super.onBackPressed();
                return true;
            case R.id.action_search:
                AnalyticsUtils.logEvent(this, "首页", "Search");
                NavigationUtils.openSearch(this);
                return true;

        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public String a() {
        return ThemeUtils.getThemeKey(this);
    }

    /**
     * Maps the panel's slide offset to the value pushed on volumeSubject: an offset of 0.25 gives
     * 0.75, and the two fixed callbacks below push 1.0 and 0.0.
     */
    public void setupPanelListener(SlidingUpPanelLayout slidingUpPanelLayout) {
        slidingUpPanelLayout.setPanelSlideListener(new SlidingUpPanelLayout.b_2() {
            @Override
            public void a(View panel, float slideOffset) {
                PlayerBroadcastRelay.volumeSubject.onNext(1.0f - slideOffset);
            }

            @Override
            public void a(View panel) {
                PlayerBroadcastRelay.volumeSubject.onNext(1.0f);
            }

            @Override
            public void b(View panel) {
                PlayerBroadcastRelay.volumeSubject.onNext(0.0f);
            }

            @Override
            public void c(View panel) {
            }

            @Override
            public void d(View panel) {
            }
        });
    }


    @Override
    public void onBroadcastMessage(Message msg) {
        // Only messages whose what is 256 are handled; their obj must be a Bundle with the action
        // under "MSG_ACTION_WHAT", and other messages are ignored.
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
                    ToastHelper.makeCheckedToast(this, getString(R.string.error_playing_track, data.getString("trackname")), false, 0).show2();
                    break;
            }
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        // On low memory, Glide's memory cache is cleared and the ad managers and listener registry
        // release what they hold for this activity.
        Glide.get(this).clearMemory();
        AdManager.getInstance().destroy(this);
        AlbumCardAd.getInstance().destroy(this);
        ListenerRegistry.getInstance().release(this);
    }
}
