package com.ixmevex.hoochat.baseui.widget.wheel.dialog;

import android.content.Context;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.ixmevex.hoochat.R;

import java.util.Calendar;
import java.util.Date;

/**
 * Dialog with year, month, day, hour and minute wheels, kept inside the date area. OK hands the
 * selected date to the callback, and the dialog closes unless the callback returns true.
 */
public class DateTimeWheelDialog extends WheelDialog {

    public interface OnClickCallBack {
        boolean onClick(View view, Date date);
    }

    private static final int[] FIELDS = {Calendar.YEAR, Calendar.MONTH, Calendar.DAY_OF_MONTH, Calendar.HOUR_OF_DAY, Calendar.MINUTE};

    private final NumberPicker[] pickers = new NumberPicker[FIELDS.length];
    private final Calendar selected = Calendar.getInstance();
    private Calendar start, end;

    public DateTimeWheelDialog(Context context) {
        super(context);
        for (int i = 0; i < FIELDS.length; i++) {
            final int field = FIELDS[i];
            NumberPicker picker = addWheel();
            // Months are 0-based in Calendar and shown from 1.
            picker.setFormatter(value -> field == Calendar.YEAR ? "" + value
                    : String.format("%02d", field == Calendar.MONTH ? value + 1 : value));
            picker.setOnValueChangedListener((p, oldValue, newValue) -> select(field, newValue));
            pickers[i] = picker;
        }
        refresh();
    }

    /**
     * Shows the wheels from the year up to the given one: 0 year, 1 month, 2 day, 3 hour, 4 minute.
     */
    public void configShowUI(int lastWheel) {
        for (int i = 0; i < pickers.length; i++) {
            pickers[i].setVisibility(i <= lastWheel ? View.VISIBLE : View.GONE);
        }
    }

    public void setOKButton(CharSequence text, OnClickCallBack callBack) {
        TextView ok = findViewById(R.id.w_wheel_ok);
        ok.setText(text);
        ok.setOnClickListener(v -> {
            if (callBack == null || !callBack.onClick(v, selected.getTime())) {
                dismiss();
            }
        });
    }

    /**
     * Limits the wheels to the dates from start to end. With moveSelected the current selection
     * is moved into the area at once; else it moves on the next change.
     */
    public void setDateArea(Date startDate, Date endDate, boolean moveSelected) {
        start = Calendar.getInstance();
        start.setTime(startDate);
        end = Calendar.getInstance();
        end.setTime(endDate);
        if (moveSelected) {
            keepInArea();
        }
        refresh();
    }

    public void updateSelectedDate(Date date) {
        selected.setTime(date);
        keepInArea();
        refresh();
    }

    private void select(int field, int value) {
        // The day is kept where the new month allows it, e.g. 31 January to February gives the 28th or 29th.
        int day = selected.get(Calendar.DAY_OF_MONTH);
        if (field != Calendar.DAY_OF_MONTH) {
            selected.set(Calendar.DAY_OF_MONTH, 1);
        }
        selected.set(field, value);
        if (field != Calendar.DAY_OF_MONTH) {
            selected.set(Calendar.DAY_OF_MONTH, Math.min(day, selected.getActualMaximum(Calendar.DAY_OF_MONTH)));
        }
        keepInArea();
        refresh();
    }

    private void keepInArea() {
        if (start != null && selected.before(start)) {
            selected.setTime(start.getTime());
        }
        if (end != null && selected.after(end)) {
            selected.setTime(end.getTime());
        }
    }

    /**
     * A wheel's range is the field's range, narrowed to the area's bound while every wheel before
     * it shows the bound's value.
     */
    private void refresh() {
        for (int i = 0; i < FIELDS.length; i++) {
            int min = selected.getActualMinimum(FIELDS[i]);
            int max = selected.getActualMaximum(FIELDS[i]);
            if (start != null && sameBefore(start, i)) {
                min = Math.max(min, start.get(FIELDS[i]));
            }
            if (end != null && sameBefore(end, i)) {
                max = Math.min(max, end.get(FIELDS[i]));
            }
            pickers[i].setMinValue(min);
            pickers[i].setMaxValue(max);
            pickers[i].setValue(selected.get(FIELDS[i]));
        }
    }

    private boolean sameBefore(Calendar bound, int wheel) {
        for (int i = 0; i < wheel; i++) {
            if (selected.get(FIELDS[i]) != bound.get(FIELDS[i])) {
                return false;
            }
        }
        return true;
    }
}
