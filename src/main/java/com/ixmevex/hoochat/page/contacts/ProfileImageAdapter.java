/*
 * Pager adapter for profile photos. It inflates one page view per photo in the constructor and
 * binds each view when the pager instantiates it. Tapping a photo opens the full-screen viewer
 * with the tapped image and the whole photo list. The page count is fixed when the adapter is
 * constructed.
 */
package com.ixmevex.hoochat.page.contacts;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import com.ixmevex.hoochat.R;
import com.ixmevex.hoochat.baseui.BaseActivity;
import com.ixmevex.hoochat.common.Constants;
import com.ixmevex.hoochat.entity.ImagePhoto;
import com.ixmevex.hoochat.page.common.WholeImageActivity;
import com.ixmevex.hoochat.utils.ImageUtils;
import com.ixmevex.hoochat.utils.Logger;
import com.ixmevex.hoochat.utils.ScreenUtils;

import java.util.ArrayList;
import java.util.List;

public class ProfileImageAdapter extends PagerAdapter {
    private Context context;
    /**
     * Holds one inflated view per photo, at the same index as list. Views are reused each time a
     * page is instantiated.
     */
    private List<View> viewList = new ArrayList<>();
    private List<ImagePhoto> list;

    public void setViewPager() {

    }

    public ProfileImageAdapter(Context context, List<ImagePhoto> photos) {
        this.context = context;
        list = photos;
        createViews();
    }

    private void createViews() {
        for (int i = 0; i < list.size(); i++) {
            View v = View.inflate(context, R.layout.item_profile_image, null);
            viewList.add(v);
        }
    }

    /**
     * The photo is stored in the tag so the click handler reads the one this view was last bound
     * to.
     */
    public void bindData(View itemView, ImagePhoto photo) {
        ImageView imageView = itemView.findViewById(R.id.profile_img);
        imageView.setTag(photo);
        imageView.setOnClickListener(v -> {
            Uri photo1 = Uri.parse(((ImagePhoto) v.getTag()).location);
            Bundle bundle = new Bundle();
            // The tapped URI goes under DATA_KEY and all photo URIs, in list order, under
            // GROUPKD_KEY. The context must be a BaseActivity for the launch.
            bundle.putParcelable(Constants.DATA_KEY, photo1);
            ArrayList<Uri> list1 = new ArrayList<>();
            for (int i = 0; i < list.size(); i++) {
                list1.add(Uri.parse(list.get(i).location));
            }
            bundle.putParcelableArrayList(Constants.GROUPKD_KEY, list1);
            ((BaseActivity) context).lunchActivity(WholeImageActivity.class, bundle);
        });
        ImageUtils.loadRoundImage(context, imageView, ScreenUtils.dp2px(context, 4.0f), photo.location);
    }

    @Override
    public int getCount() {
        return viewList.size();
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object o) {
        // A page's key object is its view itself, because instantiateItem returns the view.
        return view == o;
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        container.addView(viewList.get(position));
        // The photo is rebound every time the page is instantiated, so a reused view always shows
        // its own photo.
        bindData(viewList.get(position), list.get(position));
        return viewList.get(position);
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        try {
            // A failed removal is logged instead of thrown, so the pager keeps working.
            container.removeView(viewList.get(position));
        } catch (Exception e) {
            Logger.i("ProfileImageAdapter", "current page count is less then previous count");
        }
    }
}
