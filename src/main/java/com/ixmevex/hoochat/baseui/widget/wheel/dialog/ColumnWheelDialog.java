/*
 * Builds five hidden NumberPicker wheels at construction. setItems then shows and fills each wheel
 * given an array, and the OK handler maps each wheel's current index back to its item. Call
 * setItems before setSelected, since a wheel's range comes from its items.
 */
package com.ixmevex.hoochat.baseui.widget.wheel.dialog;

import android.content.Context;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.ixmevex.hoochat.R;
import com.ixmevex.hoochat.baseui.widget.wheel.base.WheelItem;

/**
 * Dialog with up to five wheels; a wheel shows only when setItems gives it items. OK hands the
 * selected item of each wheel (null for a wheel without items) to the callback, and the dialog
 * closes unless the callback returns true.
 */
public class ColumnWheelDialog<T1 extends WheelItem, T2 extends WheelItem, T3 extends WheelItem, T4 extends WheelItem, T5 extends WheelItem> extends WheelDialog {

    public interface OnClickCallBack<T1, T2, T3, T4, T5> {
        boolean onClick(View v, T1 wheel1, T2 wheel2, T3 wheel3, T4 wheel4, T5 wheel5);
    }

    private final NumberPicker[] pickers = new NumberPicker[5];
    /**
     * Items last given to setItems for each wheel, read back by index when OK is pressed.
     */
    private final WheelItem[][] items = new WheelItem[5][];

    public ColumnWheelDialog(Context context) {
        super(context);
        for (int i = 0; i < pickers.length; i++) {
            pickers[i] = addWheel();
            pickers[i].setVisibility(View.GONE);
        }
    }

    @SuppressWarnings("unchecked")
    public void setOKButton(CharSequence text, OnClickCallBack<T1, T2, T3, T4, T5> callBack) {
        TextView ok = findViewById(R.id.w_wheel_ok);
        ok.setText(text);
        ok.setOnClickListener(v -> {
            // The casts hold because setItems takes each wheel's items as T1 to T5 arrays.
            if (callBack == null || !callBack.onClick(v, (T1) selected(0), (T2) selected(1), (T3) selected(2),
                    (T4) selected(3), (T5) selected(4))) {
                dismiss();
            }
        });
    }

    public void setItems(T1[] items1, T2[] items2, T3[] items3, T4[] items4, T5[] items5) {
        WheelItem[][] all = {items1, items2, items3, items4, items5};
        for (int i = 0; i < pickers.length; i++) {
            items[i] = all[i];
            NumberPicker picker = pickers[i];
            picker.setVisibility(all[i] == null ? View.GONE : View.VISIBLE);
            if (all[i] == null) {
                continue;
            }
            // An empty wheel shows one blank row.
            String[] texts = new String[Math.max(1, all[i].length)];
            // With items, the first item's text overwrites this blank; it stays only for an empty
            // array.
            texts[0] = "";
            for (int j = 0; j < all[i].length; j++) {
                texts[j] = all[i][j].getShowText();
            }
            // Clears the old texts before the range changes, so the picker never pairs a range
            // with a texts array of another length.
            picker.setDisplayedValues(null);
            picker.setMinValue(0);
            picker.setMaxValue(texts.length - 1);
            picker.setDisplayedValues(texts);
        }
    }

    /**
     * NumberPicker clamps indexes beyond a wheel's range, because addWheel turns wrapping off.
     * Hidden wheels take the value too.
     */
    public void setSelected(int selected1, int selected2, int selected3, int selected4, int selected5) {
        int[] selected = {selected1, selected2, selected3, selected4, selected5};
        for (int i = 0; i < pickers.length; i++) {
            pickers[i].setValue(selected[i]);
        }
    }

    private WheelItem selected(int column) {
        WheelItem[] columnItems = items[column];
        // Example: items {a, b, c} with the wheel on 2 give c. A null or empty array gives null,
        // matching the blank row.
        return columnItems == null || columnItems.length == 0 ? null : columnItems[pickers[column].getValue()];
    }
}
