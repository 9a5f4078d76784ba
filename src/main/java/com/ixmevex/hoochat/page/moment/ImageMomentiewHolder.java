/*
 * Renders the image strip of a moment: one inflated image item per URL in a LinearLayout, each
 * loaded as a rounded image with a placeholder. refreshImageViewHolder rebuilds the items only
 * when their count differs from the URL count, and otherwise reuses them and just reloads the
 * images. Tapping an image opens a full-screen viewer with the tapped image and all images of the
 * moment.
 */
package com.ixmevex.hoochat.page.moment;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixmevex.hoochat.R;
import com.ixmevex.hoochat.baseui.BaseActivity;
import com.ixmevex.hoochat.common.Constants;
import com.ixmevex.hoochat.entity.Moment;
import com.ixmevex.hoochat.page.common.WholeImageActivity;
import com.ixmevex.hoochat.utils.ImageUtils;
import com.ixmevex.hoochat.utils.ScreenUtils;

import java.util.ArrayList;
import java.util.List;

class ImageMomentiewHolder extends MomentViewHolder {
    protected LinearLayout imageListView;
    protected TextView content;

    // Finds the moment image by descending through first children.
    private ImageView getMomentImageView(View view) {
        // Returns null when the first-child chain ends in an empty group or in a view other than
        // moment_img.
        if (view instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) view;
            if (vg.getChildCount() > 0) {
                return getMomentImageView(vg.getChildAt(0));
            }
        } else if (view instanceof ImageView) {
            ImageView iv = (ImageView) view;
            if (iv.getId() == R.id.moment_img) {
                return iv;
            }
        }
        return null;
    }

    public void refreshImageViewHolder() {
        List<String> momentImgUrls = getMoment().imgs;
        // Items are reused when the counts match: 3 items for 3 URLs are only reloaded, while 2
        // items for 3 URLs are all removed and 3 new ones inflated.
        if (imageListView.getChildCount() != momentImgUrls.size()) {
            imageListView.removeAllViews();
            for (int i = 0; i < momentImgUrls.size(); i++) {
                View v = LayoutInflater.from(getContext()).inflate(R.layout.moment_image_item, null, false);
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                ImageView momentImg = v.findViewById(R.id.moment_img);
                // The index is stored as a string tag. The listener reads getMoment() at click
                // time, so a holder rebound to another moment with the same image count opens that
                // moment's images.
                momentImg.setTag("" + i);
                momentImg.setOnClickListener(view -> {
                    Moment moment = getMoment();
                    Bundle bundle = new Bundle();
                    Uri uri = Uri.parse(moment.imgs.get(Integer.parseInt((String) view.getTag())));
                    bundle.putParcelable(Constants.DATA_KEY, uri);
                    ArrayList<Parcelable> uris = new ArrayList<Parcelable>();
                    for (int j = 0; j < moment.imgs.size(); j++) {
                        uris.add(Uri.parse(moment.imgs.get(j)));
                    }
                    bundle.putParcelableArrayList(Constants.GROUPKD_KEY, uris);
                    ((BaseActivity) getContext()).lunchActivity(WholeImageActivity.class, bundle);
                });
                imageListView.addView(v, layoutParams);
            }
        }
        for (int i = 0; i < momentImgUrls.size(); i++) {
            ImageView momentImageView = getMomentImageView(imageListView.getChildAt(i));
            if (momentImageView != null) {
                ImageUtils.loadRoundImage(getContext(),
                        momentImageView,
                        R.mipmap.moment_img_bg,
                        ScreenUtils.dp2px(getContext(), 10),
                        momentImgUrls.get(i));
            }
        }
        imageListView.requestLayout();
    }

    /**
     * Looks up the image list and content views once, when the holder is created.
     */
    public ImageMomentiewHolder(Context context, LayoutInflater inflater, int viewType, View itemView, OnMomentItemClickListener clickListener) {
        super(context, inflater, viewType, itemView, clickListener);
        imageListView = (LinearLayout) getView(R.id.moment_img_list);
        content = getTextView(R.id.moment_content);
    }
}
