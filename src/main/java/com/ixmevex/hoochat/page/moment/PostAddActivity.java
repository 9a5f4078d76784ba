/*
 * Collects text, up to MAX_IMG_NUM picked photos and a label list. post checks the input, then
 * uploadPhoto chains one upload per photo, each started from the previous one's callback.
 * shareMoment runs after the last upload and sends the uploaded photo ids and locations with the
 * text and labels. uploadedPhotos is shared by these steps and is reset on each post.
 */
package com.ixmevex.hoochat.page.moment;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ixmevex.hoochat.R;
import com.ixmevex.hoochat.baseui.BaseActivity;
import com.ixmevex.hoochat.baseui.widget.TopBar;
import com.ixmevex.hoochat.common.Constants;
import com.ixmevex.hoochat.common.MediaPicker;
import com.ixmevex.hoochat.entity.ImagePhoto;
import com.ixmevex.hoochat.http.ApiManager;
import com.ixmevex.hoochat.http.ResponseData;
import com.ixmevex.hoochat.utils.BitmapUtils;
import com.ixmevex.hoochat.utils.FileUtils;
import com.ixmevex.hoochat.utils.ImageUtils;
import com.ixmevex.hoochat.utils.ScreenUtils;
import com.luck.picture.lib.entity.LocalMedia;
import com.luck.picture.lib.interfaces.OnResultCallbackListener;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Posts a moment: text, photos and comma-separated labels. The photos are uploaded one after the
 * other through upload/publish, then the moment is shared and the moments list reloads.
 */
public class PostAddActivity extends BaseActivity {
    /**
     * Upper limit passed to the picker.
     */
    private static final int MAX_IMG_NUM = 9;

    EditText content;
    EditText labels;
    LinearLayout photosView;
    /**
     * Replaced as a whole by each picker result, which already includes the earlier picks.
     */
    private ArrayList<LocalMedia> pickedMedia = new ArrayList<>();
    /**
     * Filled in picked order during one post. It is cleared when a post starts, so retrying after
     * a failed upload sends no duplicates.
     */
    private List<ImagePhoto> uploadedPhotos = new ArrayList<>();

    @Override
    public void initView(Bundle savedInstanceState) {
        content = bind(R.id.pb_post_content);
        labels = bind(R.id.pb_post_labels);
        photosView = bind(R.id.pb_post_photos);
        TopBar topBar = bind(R.id.topBar);
        topBar.setOnTopBarClickListener(new TopBar.OnTopBarClickListener() {
            @Override
            public void onLeftBtnClick(View v) {
                finish();
            }

            @Override
            public void onRightBtnClick(View v) {
                post();
            }
        });
        // The picker gets the current selection and returns the whole new one.
        bind(R.id.pb_post_add_photo).setOnClickListener(v -> MediaPicker.pickMedia(this, true,
                MediaPicker.PickEnum.CHOOSE_IMAGE, MAX_IMG_NUM, pickedMedia, new OnResultCallbackListener<LocalMedia>() {
                    @Override
                    public void onResult(ArrayList<LocalMedia> result) {
                        pickedMedia = result;
                        refreshPhotos();
                    }

                    @Override
                    public void onCancel() {

                    }
                }));
    }

    private void refreshPhotos() {
        // The row is rebuilt from scratch, so photos removed in the picker disappear here.
        photosView.removeAllViews();
        int size = ScreenUtils.dp2px(this, 72);
        for (LocalMedia media : pickedMedia) {
            ImageView imageView = new ImageView(this);
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
            params.rightMargin = ScreenUtils.dp2px(this, 6);
            photosView.addView(imageView, params);
            ImageUtils.loadImageWithLocalMedia(media, imageView);
        }
    }

    private void post() {
        // Labels alone are not enough: trimmed text or at least one photo is required.
        if (TextUtils.isEmpty(content.getText().toString().trim()) && pickedMedia.isEmpty()) {
            showToast("Please write something or add a photo.");
            return;
        }
        showIosDialog();
        uploadedPhotos.clear();
        // With no photos, index 0 is already past the end, so the moment is shared at once.
        uploadPhoto(0);
    }

    /**
     * Uploads picked photo index, then the next one; after the last it shares the moment. The
     * compressed file is sent when compression works, otherwise the original.
     */
    private void uploadPhoto(int index) {
        if (index >= pickedMedia.size()) {
            shareMoment();
            return;
        }
        String path = ImageUtils.getMediaPathByLocalMedia(pickedMedia.get(index));
        try {
            path = BitmapUtils.compressImage(path, FileUtils.getPhotoFileName());
        } catch (Exception e) {
            e.printStackTrace();
        }
        // A new upload starts only inside the previous callback, which keeps the uploads one at a
        // time and uploadedPhotos in picked order.
        ApiManager.getInstance().uploadImage(this, "upload/publish", new File(path), null, new ApiManager.RequestUploadCallbackListenser() {
            @Override
            public void onProgress(String filePath, long progress, long total, boolean done) {

            }

            @Override
            public void callback(ResponseData data) {
                // A failure stops the chain: later photos are not sent and nothing is shared. The
                // dialog is closed here because shareMoment will not run to close it.
                if (!data.success) {
                    closeIosDialog();
                    showToast("Upload photos occurs error, please try again later.");
                    return;
                }
                JSONObject object = (JSONObject) data.data;
                ImagePhoto photo = new ImagePhoto();
                photo.id = object.optString("id");
                photo.location = object.optString("location");
                uploadedPhotos.add(photo);
                // Example with three photos: 0, 1 and 2 upload in turn, then index 3 reaches the
                // size check and shares.
                uploadPhoto(index + 1);
            }
        });
    }

    private void shareMoment() {
        List<String> labelList = new ArrayList<>();
        // Labels are split on commas, trimmed and blanks dropped: " a, ,b," gives [a, b].
        for (String label : labels.getText().toString().split(",")) {
            if (!TextUtils.isEmpty(label.trim())) {
                labelList.add(label.trim());
            }
        }
        ApiManager.getInstance().shareMoments(this, content.getText().toString().trim(), null, null, null,
                uploadedPhotos, labelList, data -> {
                    closeIosDialog();
                    if (!data.success) {
                        showToast(data.msg);
                        return;
                    }
                    // An empty moment id makes FragmentMoment reload the whole list.
                    LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(Constants.EVENT_MOMENT_COMMENT_INFO_CHANGED)
                            .putExtra(Constants.DATA_KEY, ""));
                    finish();
                });
    }

    @Override
    public int getRootLayoutId() {
        return R.layout.pb_activity_post_add;
    }
}
