/*
 * Turns touch gestures on one attached view into playback commands. attach makes this the view's
 * touch listener and feeds each event to a GestureDetector whose inner listener classifies flings
 * by their dominant axis and handles double taps. Commands go to BackgroundRunner and their
 * disposables are collected so detach can dispose them. Horizontal swipes and double taps drive
 * playback; vertical swipes and single taps reach hooks with empty bodies.
 */
package music.acsllc.musicplayer.utils;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import music.acsllc.musicplayer.PlaybackController;
import music.acsllc.musicplayer.tasks.BackgroundRunner;

public class GestureHandler implements View.OnTouchListener {
    private View attachedView;
    private GestureDetector gestureDetector;
    private io.reactivex.disposables.CompositeDisposable disposables = new io.reactivex.disposables.CompositeDisposable();


    public void attach(View view) {
        attachedView = view;
        gestureDetector = new GestureDetector(view.getContext(), new GestureListener());
        view.setOnTouchListener(this);
    }

    public void detach() {
        // clear disposes pending commands but leaves the composite usable, so the handler can be
        // attached again.
        disposables.clear();
        if (attachedView != null) {
            attachedView.setOnTouchListener(null);
            attachedView = null;
        }
        gestureDetector = null;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return gestureDetector.onTouchEvent(event);
    }

    public void onSwipeRight() {
        disposables.add(BackgroundRunner.submit(() -> PlaybackController.playPrevious(attachedView.getContext(), true)));
    }

    public void onSwipeLeft() {
        disposables.add(BackgroundRunner.submit(PlaybackController::play));
    }

    public void onSwipeDown() {

    }

    public void onSingleTap() {

    }

    public void onSwipeUp() {

    }

    private class GestureListener extends GestureDetector.SimpleOnGestureListener {

        /**
         * Thresholds compare against raw MotionEvent pixel distances and GestureDetector
         * velocities in pixels per second, so the needed swipe length does not scale with screen
         * density.
         */
        private static final int SWIPE_MIN_DELTA = 200;
        private static final int SWIPE_MIN_VELOCITY = 100;

        @Override
        public boolean onDown(MotionEvent e) {
            // Returning true marks the down event as consumed through onTouch; otherwise the view
            // may stop receiving the rest of the gesture and no fling or double tap would be seen.
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            boolean result = false;
            try {
                float deltaY = e2.getY() - e1.getY();
                float deltaX = e2.getX() - e1.getX();
                // Example: dx -250, dy 40 and velocityX -300 is horizontal, passes both thresholds
                // and, being negative, triggers onSwipeLeft.
                if (Math.abs(deltaX) > Math.abs(deltaY)) {
                    if (Math.abs(deltaX) > SWIPE_MIN_DELTA && Math.abs(velocityX) > SWIPE_MIN_VELOCITY) {
                        if (deltaX > 0) {
                            onSwipeRight();
                        }
                        else onSwipeLeft();
                    }
                } else if (Math.abs(deltaY) > SWIPE_MIN_DELTA && Math.abs(velocityY) > SWIPE_MIN_VELOCITY) {
                    if (deltaY > 0)
                        onSwipeDown();
                    else onSwipeUp();
                }
                result = true;
            } catch (Exception exception) {
                ThrowableExtension.printStackTrace(exception);
            }
            return result;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            disposables.add(BackgroundRunner.submit(PlaybackController::togglePlayPause));
            return true;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            // GestureDetector confirms a single tap only after the double-tap window passes, so a
            // double tap does not also run onSingleTap.
            onSingleTap();
            return super.onSingleTapConfirmed(e);
        }
    }
}
