/*
 * Builds a labelled field in code: a grey title, then a row holding an EditText that takes all
 * spare width and, when hcTips is set, a padded tips label at the row's end. The constructor reads
 * every attribute once and recycles the TypedArray, and the setters afterwards work on the field
 * or the title directly. The error helpers put a message on the field and move focus to it.
 */
package com.ixmevex.hoochat.baseui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatEditText;

import com.ixmevex.hoochat.R;

/**
 * Labelled text input: a title above the field, and an optional tips button beside it. Attributes:
 * hcTitle, hcHint, hcInputType (text, email, password, number, or none: not editable, the field
 * only takes clicks), hcTips (the tips button's label; no label, no button), hcMultiLine.
 */
public class CommonInput extends LinearLayout {

    /**
     * Indexed by the hcInputType value, 0 to 4 in the order text, email, password, number, none;
     * none uses plain text and is made read-only in the constructor.
     */
    private static final int[] INPUT_TYPES = {
            InputType.TYPE_CLASS_TEXT,
            InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS,
            InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD,
            InputType.TYPE_CLASS_NUMBER,
            InputType.TYPE_CLASS_TEXT};
    /**
     * The hcInputType value that turns editing off; it has to stay the index of the last
     * INPUT_TYPES entry.
     */
    private static final int TYPE_NONE = 4;

    private final TextView titleView;
    private final EditText editText;
    private final TextView tipsBtn;

    public CommonInput(Context context) {
        this(context, null);
    }

    public CommonInput(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.CommonInput);
        titleView = new TextView(context);
        titleView.setTextColor(Color.GRAY);
        titleView.setText(typedArray.getString(R.styleable.CommonInput_hcTitle));
        addView(titleView);

        LinearLayout row = new LinearLayout(context);
        row.setGravity(Gravity.CENTER_VERTICAL);
        addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        editText = new AppCompatEditText(context);
        editText.setHint(typedArray.getString(R.styleable.CommonInput_hcHint));
        // A missing hcInputType reads as 0, plain text.
        int type = typedArray.getInt(R.styleable.CommonInput_hcInputType, 0);
        boolean multiLine = typedArray.getBoolean(R.styleable.CommonInput_hcMultiLine, false);
        // The multi-line flag is ORed onto the chosen type; for example, email with hcMultiLine
        // gives the text class, the email variation and multi-line together.
        editText.setInputType(INPUT_TYPES[type] | (multiLine ? InputType.TYPE_TEXT_FLAG_MULTI_LINE : 0));
        if (type == TYPE_NONE) {
            // With no key listener and no focus the field cannot be typed into, but it still takes
            // clicks through setContentClickListener.
            editText.setKeyListener(null);
            editText.setFocusable(false);
            editText.setCursorVisible(false);
        }
        // A width of 0 with weight 1 lets the field fill whatever the tips label leaves of the
        // row.
        row.addView(editText, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));

        String tips = typedArray.getString(R.styleable.CommonInput_hcTips);
        tipsBtn = tips == null ? null : new TextView(context);
        if (tipsBtn != null) {
            tipsBtn.setText(tips);
            // 8 dp on every side, turned into pixels by the screen density.
            int padding = (int) (8 * getResources().getDisplayMetrics().density);
            tipsBtn.setPadding(padding, padding, padding, padding);
            row.addView(tipsBtn);
        }
        typedArray.recycle();
    }

    public void setTitle(String title) {
        titleView.setText(title);
    }

    /**
     * The input has one tips button, index 0 (null without hcTips).
     */
    public View getTipsBtn(int index) {
        return tipsBtn;
    }

    public void setOnTipsClickListener(View.OnClickListener listener) {
        tipsBtn.setOnClickListener(listener);
    }

    public void setContentClickListener(View.OnClickListener listener) {
        editText.setOnClickListener(listener);
    }

    public Editable getText() {
        return editText.getText();
    }

    public void setText(CharSequence text) {
        editText.setText(text);
    }

    public void setTextWatcher(TextWatcher watcher) {
        // Adds rather than replaces, so each call stacks another watcher on the field.
        editText.addTextChangedListener(watcher);
    }

    public void setEditorActionEventListener(TextView.OnEditorActionListener listener) {
        editText.setOnEditorActionListener(listener);
    }

    /**
     * Marks the field as wrong; the mark clears when the user types.
     */
    public void setErrorHint() {
        CharSequence title = titleView.getText();
        // The title builds the message: a title of Email gives Invalid Email, and an empty title
        // gives Invalid input.
        setErrorHint(TextUtils.isEmpty(title) ? "Invalid input" : "Invalid " + title);
    }

    public void setErrorHint(String message) {
        editText.setError(message);
        // Focus moves to the field so that its error popup shows.
        editText.requestFocus();
    }
}
