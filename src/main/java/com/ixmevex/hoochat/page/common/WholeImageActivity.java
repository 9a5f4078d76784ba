/*
 * Shows a set of image URIs full screen in a swipeable pager with a "current/total" title. The
 * intent supplies the list and the image to open first. When the list is missing or empty, the
 * starting image alone forms the list. PreviewImageAdapter inflates one PhotoView page per URI and
 * loads each one with Glide when the page is instantiated. saveImage decodes an image file,
 * rewrites it as a JPEG at quality 100 and asks the media scanner to index it.
 */
package com.ixmevex.hoochat.page.common;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.ixmevex.hoochat.R;
import com.ixmevex.hoochat.baseui.BaseActivity;
import com.ixmevex.hoochat.baseui.widget.TopBar;
import com.ixmevex.hoochat.baseui.widget.photoview.PhotoView;
import com.ixmevex.hoochat.baseui.widget.photoview.PhotoViewAttacher;
import com.ixmevex.hoochat.common.Constants;
import com.ixmevex.hoochat.utils.Logger;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class WholeImageActivity extends BaseActivity {

    TopBar topBar;
    List<Uri> imgs = new ArrayList<Uri>();

    @Override
    public int getRootLayoutId() {
        return R.layout.image_photo_preview;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void initView(Bundle savedInstanceState) {
        // The image the pager opens on. getCurrent matches it against the list to find the
        // starting page.
        Uri uri = getIntent().getExtras().getParcelable(Constants.DATA_KEY);//default pager to
        imgs = getIntent().getExtras().getParcelableArrayList(Constants.GROUPKD_KEY);//all uris
        if (imgs == null || imgs.isEmpty()) {
            imgs = new ArrayList<>();
            imgs.add(uri);
        }

        topBar = bind(R.id.topBar);
        topBar.setOnTopBarClickListener(new TopBar.OnTopBarClickListener() {
            @Override
            public void onLeftBtnClick(View v) {
                finish();
            }

            @Override
            public void onRightBtnClick(View v) {
            }
        });
        ViewPager viewPager = findViewById(R.id.pager);
        PreviewImageAdapter adapter = new PreviewImageAdapter(this, imgs, uri);
        viewPager.setAdapter(adapter);
        topBar.setTitle((adapter.getCurrent()) + "/" + imgs.size());

        // getCurrent is 1-based, so 1 is subtracted. For example, list [a, b, c] opened on b gives
        // getCurrent() = 2, the title "2/3" and pager item 1.
        viewPager.setCurrentItem((adapter.getCurrent()) - 1, false);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Pager positions are 0-based, so position 0 is shown as "1/n".
                topBar.setTitle((position + 1) + "/" + imgs.size());
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

    }

    /**
     * Decodes the bitmap at path and writes it to the file named by fname, releasing the bitmap
     * after the write.
     */
    public File saveImage(String path, String fname) {
        File saveFile = new File(fname);
        Bitmap bitmap = BitmapFactory.decodeFile(path);
        // The stream is closed also when writing fails; a file that could not be written is not
        // announced or returned.
        try (FileOutputStream fos = new FileOutputStream(saveFile)) {
            // If path cannot be decoded, bitmap is null; the file is still created empty, flushed
            // and then announced.
            if (bitmap != null) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            }
            fos.flush();
            if (bitmap != null && !bitmap.isRecycled()) {
                bitmap.recycle();
            }

        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return null;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        // Broadcasts the media-scanner intent for the new file so gallery apps can index it.
        sendBroadcast(new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE", Uri.fromFile(saveFile)));

        return saveFile;
    }

    /**
     * One preview page per URI. The pages are inflated together in the constructor and bound
     * whenever they are instantiated.
     */
    public class PreviewImageAdapter extends PagerAdapter {

        private List<View> viewList = new ArrayList<View>();
        private Context context;
        private List<Uri> list;
        private Uri uri;

        public PreviewImageAdapter(Context context, List<Uri> uris, Uri uri) {
            this.context = context;
            this.list = uris;
            this.uri = uri;
            createViews();
        }


        /**
         * Compares URIs by their string form and returns the 1-based index of the first match, or
         * 1 when no entry matches.
         */
        public int getCurrent() {
            for (int i = 0; i < list.size(); i++) {
                Uri urli = list.get(i);
                if (urli.toString().equals(uri.toString())) {
                    return i + 1;
                }
            }
            return 1;
        }

        private void createViews() {
            for (int i = 0; i < list.size(); i++) {
                View view = View.inflate(context, R.layout.item_image_photo_preview, null);
                viewList.add(view);
            }
        }


        public void bindData(View v, Uri uri, int position) {
            PhotoView photoView = v.findViewById(R.id.image_view);
            // Glide caches every kind of data on disk and shows no_pic when the load fails.
            Glide.with(context)
                    .load(uri)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .error(R.mipmap.no_pic)
                    .listener(new RequestListener<Drawable>() {
                        @Override
                        public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                            // The progress bar is hidden on both failure and success. Returning
                            // false lets Glide go on and set the error image or the loaded image
                            // on the target.
                            bind(R.id.progressbar).setVisibility(View.GONE);
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                            bind(R.id.progressbar).setVisibility(View.GONE);
                            return false;
                        }
                    })
                    .into(photoView);
            photoView.setOnPhotoTapListener(new PhotoViewAttacher.OnPhotoTapListener() {

                @Override
                public void onPhotoTap(View view, float x, float y) {

                }

                @Override
                public void onOutsidePhotoTap() {

                }
            });

        }

        @Override
        public int getCount() {
            return viewList.size();
        }

        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            // Each page's view is added before binding. The same view object is returned, which
            // isViewFromObject matches by identity.
            container.addView(viewList.get(position));
            bindData(viewList.get(position), list.get(position), position);

            return viewList.get(position);
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            try {
                container.removeView(viewList.get(position));
            } catch (Exception ex) {
                Logger.i("PreviewImageAdapter", "current page count is less then previous count");
            }
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
            return view == object;
        }

        public void setViewPager() {

        }
    }
}
