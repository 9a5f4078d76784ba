/*
 * Last sign-up step: the user picks one image, which is previewed and compressed, and its path is
 * handed to SignActivity. The activity's register call then submits the collected sign-up data.
 * The done button stays disabled until an image has been picked, and its progress states mirror
 * the register result.
 */
package com.ixmevex.hoochat.page.login;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.ixmevex.hoochat.R;
import com.ixmevex.hoochat.baseui.widget.button.CircularProgressButton;
import com.ixmevex.hoochat.common.MediaPicker;
import com.ixmevex.hoochat.utils.BitmapUtils;
import com.ixmevex.hoochat.utils.FileUtils;
import com.ixmevex.hoochat.utils.ImageUtils;
import com.luck.picture.lib.entity.LocalMedia;
import com.luck.picture.lib.interfaces.OnResultCallbackListener;

import java.util.ArrayList;

public class UploadPhotoFragment extends SignBaseFragment implements View.OnClickListener {
    private SignActivity activity;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        activity = (SignActivity) context;
    }

    /**
     * Path of the picked image: the compressed copy when compression succeeds, otherwise the
     * original media path.
     */
    String imgLocalPath;


    @Override
    public void initView(Bundle savedInstanceState) {
        bind(R.id.upload_photo).setOnClickListener(view -> {
            // Single-image pick (count 1, empty preselection); onResult reads only the first
            // entry.
            MediaPicker.pickMedia(activity, true, MediaPicker.PickEnum.CHOOSE_IMAGE, 1, new ArrayList<>(), new OnResultCallbackListener() {
                @Override
                public void onResult(ArrayList result) {
                    LocalMedia media = (LocalMedia) result.get(0);
                    ImageUtils.loadImageWithLocalMedia(media, bind(R.id.upload_photo_img));
                    // Enabled as soon as a pick arrives, before compression finishes.
                    bind(R.id.btRequest).setEnabled(true);
                    imgLocalPath = ImageUtils.getMediaPathByLocalMedia(media);
                    try {
                        // Compression writes to a new photo file name. On failure, the
                        // uncompressed path from the line above is kept.
                        imgLocalPath = BitmapUtils.compressImage(imgLocalPath, FileUtils.getPhotoFileName());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }

                @Override
                public void onCancel() {

                }
            });
        }
        );
        CircularProgressButton btnDone = bind(R.id.btRequest);
        btnDone.setOnClickListener(view ->
        {
            // Copied at tap time, so re-picking before tapping replaces the path sent to register.
            activity.imgLocalPath = imgLocalPath;
            CircularProgressButton btSignup = (CircularProgressButton) view;
            btSignup.setProgress(CircularProgressButton.IDLE_STATE_PROGRESS);
            btSignup.setIndeterminateProgressMode(true);
            btSignup.setProgress(CircularProgressButton.INDETERMINATE_STATE_PROGRESS);
            // The result only changes the button state; this fragment does nothing else with it.
            activity.register(data -> {
                if (data.success) {
                    btSignup.setProgress(CircularProgressButton.SUCCESS_STATE_PROGRESS);
                } else {
                    btSignup.setProgress(CircularProgressButton.ERROR_STATE_PROGRESS);
                }
            });
        });
        // Disabled until onResult enables it, so done cannot be tapped before an image is picked.
        bind(R.id.btRequest).setEnabled(false);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public int getRootLayoutId() {
        return R.layout.fragment_upload_photo;
    }

    @Override
    public void onBackPressed() {

    }

    @Override
    public void onClick(View view) {

    }
}
