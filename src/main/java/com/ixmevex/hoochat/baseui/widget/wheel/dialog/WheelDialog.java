/*
 * Base of the wheel dialogs. It loads the shared layout; subclasses call addWheel to append
 * NumberPicker columns and then wire the OK button themselves.
 */
package com.ixmevex.hoochat.baseui.widget.wheel.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.ixmevex.hoochat.R;

/**
 * The wheel dialogs' frame: a title, the wheels side by side, and the cancel and OK buttons.
 */
abstract class WheelDialog extends Dialog {

    WheelDialog(Context context) {
        super(context);
        // Must come before setContentView. The layout's own title view, filled by setTitle, takes
        // the window title's place.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.widget_wheel_dialog);
    }

    /** Adds a wheel after the others. */
    NumberPicker addWheel() {
        NumberPicker picker = new NumberPicker(getContext());
        // Without wrapping, setValue clamps to the wheel's range instead of wrapping around.
        picker.setWrapSelectorWheel(false);
        LinearLayout columns = findViewById(R.id.w_wheel_columns);
        // Zero width with weight 1 gives all wheels equal widths.
        columns.addView(picker, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        return picker;
    }

    @Override
    public void setTitle(CharSequence title) {
        ((TextView) findViewById(R.id.w_wheel_title)).setText(title);
    }

    public void setCancelButton(CharSequence text, View.OnClickListener listener) {
        TextView cancel = findViewById(R.id.w_wheel_cancel);
        cancel.setText(text);
        // The dialog closes after the listener runs, and also when no listener is given.
        cancel.setOnClickListener(v -> {
            if (listener != null) {
                listener.onClick(v);
            }
            dismiss();
        });
    }
}
