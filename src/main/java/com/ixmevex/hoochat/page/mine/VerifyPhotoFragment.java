/*
 * Lets the user pick one photo, previews it, compresses it to a new file and uploads it for
 * profile verification. The submit button starts disabled and is enabled once a photo is picked. A
 * successful upload marks the stored user record as awaiting photo review and closes the host
 * activity, while a failed upload leaves the button in its error state. A dialog explaining how
 * the photo is used appears every time the view is built.
 */
package com.ixmevex.hoochat.page.mine;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import com.ixmevex.hoochat.R;
import com.ixmevex.hoochat.baseui.widget.TopBar;
import com.ixmevex.hoochat.baseui.widget.button.CircularProgressButton;
import com.ixmevex.hoochat.common.MediaPicker;
import com.ixmevex.hoochat.entity.UserInfo;
import com.ixmevex.hoochat.http.ApiManager;
import com.ixmevex.hoochat.http.ResponseData;
import com.ixmevex.hoochat.page.common.CommonActivity;
import com.ixmevex.hoochat.page.login.SignBaseFragment;
import com.ixmevex.hoochat.utils.BitmapUtils;
import com.ixmevex.hoochat.utils.FileUtils;
import com.ixmevex.hoochat.utils.ImageUtils;
import com.ixmevex.hoochat.utils.SPUtil;
import com.luck.picture.lib.entity.LocalMedia;
import com.luck.picture.lib.interfaces.OnResultCallbackListener;

import java.io.File;
import java.util.ArrayList;

public class VerifyPhotoFragment extends SignBaseFragment implements View.OnClickListener {

    private CommonActivity activity;
    String imgLocalPath;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The host must be a CommonActivity. It is kept for the media picker, the upload call and
        // finishing the screen.
        activity = (CommonActivity) context;
    }

    @Override
    public void initView(Bundle savedInstanceState) {
        TopBar topBar = bind(R.id.topBar);
        topBar.setOnTopBarClickListener(new TopBar.OnTopBarClickListener() {
            @Override
            public void onLeftBtnClick(View v) {
                onBackPressed();
            }

            @Override
            public void onRightBtnClick(View v) {

            }
        });

        bind(R.id.upload_photo_img).setOnClickListener(v -> {
            // The picker asks for exactly one image, and the empty list means nothing is
            // preselected.
            MediaPicker.pickMedia(activity, MediaPicker.PickEnum.CHOOSE_IMAGE, 1, new ArrayList<>(), new OnResultCallbackListener<LocalMedia>() {
                @Override
                public void onResult(ArrayList<LocalMedia> result) {
                    // Only the first result is used, which matches the limit of one.
                    LocalMedia localMedia = result.get(0);
                    ImageUtils.loadImageWithLocalMedia(localMedia, bind(R.id.upload_photo_img));
                    // The button is enabled as soon as a photo is picked, before compression. If
                    // compression fails below, an upload uses the uncompressed path.
                    bind(R.id.btRequest).setEnabled(true);
                    imgLocalPath = ImageUtils.getMediaPathByLocalMedia(localMedia);

                    try {
                        String fileName = FileUtils.getPhotoFileName();
                        // On success the path is replaced by the compressed copy and the no-face
                        // hint is hidden. If compression throws, the path stays at the picked file
                        // and the hint stays visible.
                        imgLocalPath = BitmapUtils.compressImage(imgLocalPath, fileName);
                        bind(R.id.no_face_tips).setVisibility(View.GONE);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onCancel() {

                }
            });
        });

        bind(R.id.btRequest).setOnClickListener(v -> {
            CircularProgressButton cpb = (CircularProgressButton) v;
            cpb.setProgress(CircularProgressButton.IDLE_STATE_PROGRESS);
            cpb.setIndeterminateProgressMode(true);
            cpb.setProgress(CircularProgressButton.INDETERMINATE_STATE_PROGRESS);

            // The file at imgLocalPath is sent to the certify endpoint. Progress callbacks are
            // ignored, so the spinner is the only feedback during the upload.
            ApiManager.getInstance().uploadImage(activity, "upload/certify", new File(imgLocalPath), null, new ApiManager.RequestUploadCallbackListenser() {
                @Override
                public void callback(ResponseData data) {
                    if (data.success) {
                        UserInfo userInfo = SPUtil.getUserInfo();
                        // The settings screen shows a value of 1 as pending approval, and from
                        // there it no longer opens this screen.
                        userInfo.iscertify = 1;
                        SPUtil.saveUserInfo(userInfo);

                        onBackPressed();
                    } else {
                        cpb.setProgress(CircularProgressButton.ERROR_STATE_PROGRESS);
                    }
                }

                @Override
                public void onProgress(String path, long progress, long total, boolean done) {

                }
            });
        });

        // The button is disabled here so no upload can start until onResult has set imgLocalPath.
        bind(R.id.btRequest).setEnabled(false);

        new AlertDialog
                .Builder(getActivity())
                .setTitle("Verify Photo")
                .setMessage("Don't worry! This photo will only be used to verify your profile, and not be shown to other members.")
                .setCancelable(true)
                .setPositiveButton(getString(R.string.ok), null)
                .create().show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public int getRootLayoutId() {
        return R.layout.fragment_verify_photo;
    }

    @Override
    public void onClick(View v) {

    }

    @Override
    public void onBackPressed() {
        activity.finish();
    }
}
