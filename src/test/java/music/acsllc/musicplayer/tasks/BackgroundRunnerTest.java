package music.acsllc.musicplayer.tasks;

import static org.junit.Assert.assertFalse;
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
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import host.AppDriver;
import io.reactivex.disposables.Disposable;
import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.TestScheduler;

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

    /** Disposing the handed-back Disposable before the work has started cancels it; other work still runs. */
    @Test
    public void disposingBeforeTheWorkStartsCancelsIt() {
        TestScheduler io = new TestScheduler();
        RxJavaPlugins.setIoSchedulerHandler(scheduler -> io);
        AtomicBoolean cancelled = new AtomicBoolean();
        AtomicBoolean kept = new AtomicBoolean();
        BackgroundRunner.submit(() -> cancelled.set(true)).dispose();
        BackgroundRunner.submit(() -> kept.set(true));
        io.triggerActions();
        assertFalse(cancelled.get());
        assertTrue(kept.get());
    }
}
