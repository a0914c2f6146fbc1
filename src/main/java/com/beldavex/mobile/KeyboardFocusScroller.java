/*
 * Watches the screen position of a container's bottom edge after one of its text fields gains
 * focus, and reports when that edge starts moving and when it returns to where it was. The
 * constructor hooks every EditText under the container and starts a background worker thread. A
 * focus gain records the current bottom edge and wakes the worker. The worker polls until the edge
 * moves, then until it rises above the recorded value, then every 500 ms until it returns to that
 * value. It then notifies the listener and posts a message that clears the field's focus.
 * setScrollListener must run before the first focus change, because the worker calls the listener
 * without a null check.
 */
package com.beldavex.mobile;

import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class KeyboardFocusScroller implements View.OnFocusChangeListener {

    /**
     * Fields found by the recursive walk in attachFocusListeners, in depth-first order.
     */
    private List<EditText> editTexts;
    private ViewGroup container;
    private View focusedView;
    private InputMethodManager inputManager;
    private int[] location;
    /**
     * Screen y of the container's bottom edge when focus arrived, which the worker compares each
     * new reading against.
     */
    private int lastPosition;
    /**
     * Blocks new focus events from re-recording lastPosition or waking the worker again until the
     * worker resets it after a cycle.
     */
    private boolean scrolling;
    private ScrollWorker worker;

    /**
     * The no-argument Handler binds to the looper of the thread that builds this object, so
     * clearFocus runs there and not on the worker thread.
     */
    private final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            if (message.what == 0 && focusedView != null) {
                focusedView.clearFocus();
                focusedView = null;
            }
        }
    };

    /**
     * The ordering matters: the container is made focusable before the listeners are attached, and
     * the worker is created and started last.
     */
    public KeyboardFocusScroller(ViewGroup container, InputMethodManager manager) {
        this.container = container;
        makeFocusable();
        attachFocusListeners(container);
        inputManager = manager;
        location = new int[2];
        scrolling = false;
        worker = new ScrollWorker();
        worker.start();
    }

    public void setScrollListener(ScrollListener listener) {
        worker.setListener(listener);
    }

    public void stop() {
        worker.cancel();
    }

    /**
     * Returns the on-screen y of the container's top plus its height, reusing the location array,
     * e.g. top 200 and height 1600 give 1800.
     */
    private int getScreenBottom() {
        container.getLocationOnScreen(location);
        return location[1] + container.getHeight();
    }

    private void makeFocusable() {
        container.setFocusable(true);
        container.setFocusableInTouchMode(true);
    }

    private void attachFocusListeners(ViewGroup parent) {
        if (editTexts == null) {
            editTexts = new ArrayList<>();
        }

        int childCount = parent.getChildCount();
        // The condition is the same as i < childCount, so a group with no children is skipped.
        for (int i = 0; i <= childCount - 1; i++) {
            View child = parent.getChildAt(i);

            if (child instanceof ViewGroup) {
                attachFocusListeners((ViewGroup) child);
            }

            if (child instanceof EditText) {
                EditText editText = (EditText) child;
                editText.setOnFocusChangeListener(this);
                editText.setCursorVisible(true);
                editTexts.add(editText);
            }
        }
    }

    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        // Focus loss is ignored, and a focus gain during a cycle only updates focusedView, so the
        // view that gets cleared is the last one focused.
        if (hasFocus) {
            focusedView = view;

            if (!scrolling) {
                lastPosition = getScreenBottom();

                worker.wake();
                scrolling = true;
            }
        }
    }

    public interface ScrollListener {
        void onScrollStarted();
        void onScrollSettled();
    }

    private class ScrollWorker extends Thread {

        private ScrollListener listener;
        private AtomicBoolean running = new AtomicBoolean(true);

        public ScrollWorker() {
        }

        public void setListener(ScrollListener listener) {
            this.listener = listener;
        }

        @Override
        public void run() {
            // Each pass is one cycle: sleep until woken by wake or cancel, then track one move
            // away from lastPosition and back.
            while (running.get()) {
                synchronized (this) {
                    try {
                        wait();
                    } catch (InterruptedException e) {
                        // An interrupt is only printed, and the worker then goes on polling as if
                        // it had been woken.
                        e.printStackTrace();
                    }
                }

                // Get the current position
                int currentPosition = getScreenBottom();

                // Wait for the position to differ from the last one
                // by polling continuously
                while (currentPosition == lastPosition && running.get()) {
                    // Busy-polls with no pause, so this loop keeps one core busy until the edge
                    // moves or cancel is called.
                    currentPosition = getScreenBottom();
                }

                // As soon as this it's not currently the same position,
                // we can consider the scroll started
                if (running.get()) {
                    listener.onScrollStarted();
                }

                // Wait for the position to go higher than the last one
                // in relation to the top of the screen
                while (currentPosition >= lastPosition && running.get()) {
                    // A smaller y means the bottom edge sits higher on screen. For example, with
                    // lastPosition 1800, a reading of 1100 ends this loop, but a reading of 1900
                    // does not.
                    currentPosition = getScreenBottom();
                }

                // Wait for the position to return to the last one
                while (currentPosition != lastPosition && running.get()) {
                    synchronized (this) {
                        try {
                            // The timed wait paces the polling; cancel's notify also ends it
                            // early.
                            wait(500);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }

                    // Take the new position
                    currentPosition = getScreenBottom();
                }

                // The position is settled
                if (running.get()) {
                    listener.onScrollSettled();
                }

                // scrolling is read and written from both threads without synchronization.
                if (scrolling && running.get()) {
                    scrolling = false;
                }
                
                // Finally, we need to clear the text focus of the element
                if (running.get()) {
                    // Sends message 0 to the handler, which clears the last focused view and
                    // forgets it.
                    handler.obtainMessage(0).sendToTarget();
                }
            }
        }

        /**
         * notify only wakes a thread that is already waiting on this monitor; a call made while
         * the worker is polling has no effect.
         */
        public void wake() {
            synchronized (this) {
                notify();
            }
        }

        /**
         * Setting the flag and notifying under the monitor wakes a sleeping worker. Each loop then
         * sees running false and exits without calling the listener.
         */
        public void cancel() {
            synchronized (this) {
                running.set(false);
                notify();
            }
        }
    }
}
