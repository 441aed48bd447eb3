package io.github.quatenex.countdown;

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
