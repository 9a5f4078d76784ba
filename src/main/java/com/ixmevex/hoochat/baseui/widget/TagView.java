package com.ixmevex.hoochat.baseui.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * One tag of a TagContainerLayout. Its background is the container's image (the selected one
 * while selected); with setNoImage(true) it is a rounded border instead, filled with the selected
 * background colour while selected. setImage(true) adds the selected image as an icon before the
 * text. Changes show at forceSelectView or setSelected.
 */
public class TagView extends AppCompatTextView {

    public interface OnTagClickListener {
        void onTagClick(int position, String text);

        void onTagCrossClick(int position);

        void onTagLongClick(int position, String text);

        void onSelectedTagDrag(int position, String text);
    }

    private final int selectedImageResId, normalImageResId;
    private boolean noImage, image;
    private int borderColor = Color.GRAY;
    private int selectedBackgroundColor = Color.TRANSPARENT;

    public TagView(Context context, String text, int selectedImageResId, int normalImageResId) {
        super(context);
        this.selectedImageResId = selectedImageResId;
        this.normalImageResId = normalImageResId;
        setText(text);
        setGravity(Gravity.CENTER);
        int padding = (int) (8 * getResources().getDisplayMetrics().density);
        setPadding(2 * padding, padding, 2 * padding, padding);
        forceSelectView();
    }

    public void setNoImage(boolean noImage) {
        this.noImage = noImage;
    }

    public void setImage(boolean image) {
        this.image = image;
    }

    public void setTagTextColor(int color) {
        setTextColor(color);
    }

    public void setTagBorderColor(int color) {
        this.borderColor = color;
    }

    public void setTagSelectedBackgroundColor(int color) {
        this.selectedBackgroundColor = color;
    }

    @Override
    public void setSelected(boolean selected) {
        super.setSelected(selected);
        forceSelectView();
    }

    /**
     * Redraws the tag from its current settings.
     */
    public void forceSelectView() {
        if (noImage) {
            GradientDrawable background = new GradientDrawable();
            background.setCornerRadius(16 * getResources().getDisplayMetrics().density);
            background.setStroke((int) getResources().getDisplayMetrics().density, borderColor);
            background.setColor(isSelected() ? selectedBackgroundColor : Color.TRANSPARENT);
            setBackground(background);
        } else {
            setBackgroundResource(isSelected() ? selectedImageResId : normalImageResId);
        }
        setCompoundDrawablesWithIntrinsicBounds(image ? selectedImageResId : 0, 0, 0, 0);
    }
}
