package com.ixmevex.hoochat.baseui.widget.button;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The app's progress button: com.dd.CircularProgressButton (setProgress 0 idle, 50 spinning in
 * indeterminate mode, 100 done, -1 error). Its texts come from the cpb_text* attributes.
 */
public class CircularProgressButton extends com.dd.CircularProgressButton {

    public CircularProgressButton(Context context) {
        super(context);
    }

    public CircularProgressButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CircularProgressButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
