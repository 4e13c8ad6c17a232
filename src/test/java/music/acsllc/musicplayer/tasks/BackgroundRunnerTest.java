package music.acsllc.musicplayer.tasks;

import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import host.AppDriver;
import io.reactivex.disposables.Disposable;
import io.reactivex.plugins.RxJavaPlugins;

@RunWith(RobolectricTestRunner.class)
public class BackgroundRunnerTest {

    @After
    public void resetPlugins() {
        RxJavaPlugins.reset();
    }

    /**
     * Work runs off the main thread; a failing action is only printed: it reaches neither Rx's
     * global handler (which would end the app's process) nor the work queued after it.
     */
    @Test
    public void runsOffTheMainThreadAndKeepsAFailureToItself() throws Exception {
        List<Throwable> undelivered = new CopyOnWriteArrayList<>();
        RxJavaPlugins.setErrorHandler(undelivered::add);
        Disposable failing = BackgroundRunner.submit(() -> {
            throw new IllegalStateException("disk full");
        });
        AtomicReference<Thread> ran = new AtomicReference<>();
        CountDownLatch done = new CountDownLatch(1);
        Disposable work = BackgroundRunner.submit(() -> {
            ran.set(Thread.currentThread());
            done.countDown();
        });

        assertTrue(done.await(5, TimeUnit.SECONDS));
        assertNotSame(Looper.getMainLooper().getThread(), ran.get());
        // A finished task's Disposable reports itself disposed, whether it failed or not.
        AppDriver.waitFor(() -> failing.isDisposed() && work.isDisposed(), 5000);
        assertTrue(undelivered.toString(), undelivered.isEmpty());
    }
}
