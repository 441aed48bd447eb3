// Stand-in for CountDownTimers of erehmi's countdowntask library (io.github.erehmi.countdown),
// which isn't available here: only the listener interface that CountDownTask.until calls.
package io.github.erehmi.countdown;

import android.view.View;

/**
 * Callbacks of a count down started with CountDownTask.until, each given the view it runs for.
 */
public final class CountDownTimers {

    private CountDownTimers() {}

    public interface OnCountDownListener {
        void onTick(View view, long millisLeft);

        void onFinish(View view);
    }
}
