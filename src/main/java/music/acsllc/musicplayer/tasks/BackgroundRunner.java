package music.acsllc.musicplayer.tasks;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import io.reactivex.Completable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Action;
import io.reactivex.schedulers.Schedulers;

/**
 * Runs work off the main thread, on Schedulers.io(). Errors are only printed. Disposing the result
 * cancels work that has not started yet.
 */
public class BackgroundRunner {

    private BackgroundRunner() {
    }

    public static Disposable submit(Action action) {
        return Completable.fromAction(action)
                .subscribeOn(Schedulers.io())
                .subscribe(() -> {
                }, ThrowableExtension::printStackTrace);
    }
}
