/*
 * An ImageView that shows the rules icon, adds a press effect through ImageUtils and opens the
 * rules dialog when clicked.
 */
package com.ixmevex.hoochat.baseui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.ixmevex.hoochat.R;
import com.ixmevex.hoochat.common.DialogManager;
import com.ixmevex.hoochat.utils.ImageUtils;

public class RulesBtn extends ImageView {

    /**
     * The boxed Boolean is set only by the attribute constructor and stays null for instances made
     * with the single-argument constructor.
     */
    private Boolean loveMode;

    /**
     * Instances built in code get the click behavior but no rules image.
     */
    public RulesBtn(Context context) {
        super(context);
        initView(context);
    }

    public RulesBtn(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RulesBtn(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.RulesBtn, defStyleAttr, 0);
        // loveMode comes from the hcLoveMode attribute and defaults to false.
        loveMode = typedArray.getBoolean(R.styleable.RulesBtn_hcLoveMode, false);

        setImageResource(R.mipmap.rules);

        // The TypedArray is recycled after both reads, as the Android API requires.
        typedArray.recycle();
        initView(context);
    }

    private void initView(Context context) {
        ImageUtils.buttonEffect(this);

        // The dialog is shown with the constructor's context.
        setOnClickListener(v->{
            DialogManager.showRuleDialog(context);
        });
    }
}
