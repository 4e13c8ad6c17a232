package music.acsllc.musicplayer;

import android.app.Application;

import music.acsllc.musicplayer.utils.ActivityLifecycleTracker;
import music.acsllc.musicplayer.utils.AppContext;

/**
 * Process start-up: the shared application context and the activity tracker must be in place
 * before any activity, service or receiver reads them.
 */
public class App extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        AppContext.init(this);
        ActivityLifecycleTracker.getInstance().register(this);
    }
}
