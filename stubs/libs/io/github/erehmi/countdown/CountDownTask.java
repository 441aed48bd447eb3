// Stand-in for CountDownTask of erehmi's countdowntask library (io.github.erehmi.countdown), which
// isn't available here. until() runs an android.os.CountDownTimer up to a stop time on the
// elapsedRealtime clock and reports each tick and the end to the listener with its view.
package io.github.erehmi.countdown;

import android.os.CountDownTimer;
import android.os.SystemClock;
import android.view.View;

/**
 * Counts down to a stop time on the elapsedRealtime clock, reporting each tick and the end to a
 * listener on the main thread. Starting a new count down cancels the running one.
 */
public final class CountDownTask {
    private CountDownTimer timer;

    private CountDownTask() {}

    public static CountDownTask create() {
        return new CountDownTask();
    }

    public static long elapsedRealtime() {
        return SystemClock.elapsedRealtime();
    }

    public CountDownTask until(final View view, long stopTime, long interval,
                               final CountDownTimers.OnCountDownListener listener) {
        if (timer != null) {
            timer.cancel();
        }
        timer = new CountDownTimer(stopTime - elapsedRealtime(), interval) {
            @Override
            public void onTick(long millisUntilFinished) {
                listener.onTick(view, millisUntilFinished);
            }

            @Override
            public void onFinish() {
                listener.onFinish(view);
            }
        }.start();
        return this;
    }
}
