/*
 * Fills a ChipGroup, which wraps the tags into rows. setTags copies the strings, replaces every
 * child with a new TagView and wires its clicks; the image ids are read at that moment, which is
 * why they have to be set first.
 */
package com.ixmevex.hoochat.baseui.widget;

import android.content.Context;
import android.util.AttributeSet;

import com.google.android.material.chip.ChipGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * Flowing rows of TagViews, one per tag. Clicks and long clicks on a tag go to the
 * OnTagClickListener with the tag's position and text.
 */
public class TagContainerLayout extends ChipGroup {

    private final ArrayList<String> tags = new ArrayList<>();
    private int selectedImageResId, normalImageResId;
    private TagView.OnTagClickListener onTagClickListener;

    public TagContainerLayout(Context context) {
        super(context);
    }

    public TagContainerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The tag backgrounds; set before setTags.
     */
    public void setDefaultImageResId(int selectedResId, int normalResId) {
        this.selectedImageResId = selectedResId;
        this.normalImageResId = normalResId;
    }

    public void setTags(List<String> tags) {
        this.tags.clear();
        this.tags.addAll(tags);
        removeAllViews();
        for (int i = 0; i < tags.size(); i++) {
            // Position and text are captured per tag, so a click reports the values the tag was
            // built with.
            final int position = i;
            final String text = tags.get(i);
            TagView tagView = new TagView(getContext(), text, selectedImageResId, normalImageResId);
            tagView.setOnClickListener(v -> {
                if (onTagClickListener != null) onTagClickListener.onTagClick(position, text);
            });
            tagView.setOnLongClickListener(v -> {
                if (onTagClickListener != null) onTagClickListener.onTagLongClick(position, text);
                // Without a listener the long press is reported as unhandled.
                return onTagClickListener != null;
            });
            addView(tagView);
        }
    }

    public List<String> getTags() {
        // A copy, so changes by the caller do not reach the stored list.
        return new ArrayList<>(tags);
    }

    public TagView getTagView(int position) {
        // Casts the child at that index; after setTags every child is a TagView in list order.
        return (TagView) getChildAt(position);
    }

    public void setOnTagClickListener(TagView.OnTagClickListener onTagClickListener) {
        this.onTagClickListener = onTagClickListener;
    }
}
