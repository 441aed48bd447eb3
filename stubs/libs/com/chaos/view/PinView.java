// Stand-in for PinView of ChaosLeong's PinView library (com.chaos.view), which isn't available
// here. It is a plain EditText for entering the OTP, inflatable from XML; it does not draw the
// separate digit boxes of the real view.
package com.chaos.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

public class PinView extends EditText {
    public PinView(Context context) {
        super(context);
    }

    public PinView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PinView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
