/*
 * Lets the user replace the avatar and up to five extra profile photos shown in a three-column
 * grid. The grid is rebuilt from the user stored by SPUtil, first at start and again after each
 * successful profile fetch. Tapping a cell opens the media picker for one image. The picked image
 * replaces the cell at once, is compressed, and is uploaded. Cell 0 goes through uploadAvatar and
 * then saveAvatars, which upload the file and then save its location as the avatar. Other cells
 * upload with the old photo's id and then fetch the profile again.
 */
package com.ixmevex.hoochat.page.mine;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.ixmevex.hoochat.R;
import com.ixmevex.hoochat.baseui.BaseActivity;
import com.ixmevex.hoochat.baseui.baseadapter.BaseRecyclerAdapter;
import com.ixmevex.hoochat.baseui.widget.TopBar;
import com.ixmevex.hoochat.common.MediaPicker;
import com.ixmevex.hoochat.entity.ImagePhoto;
import com.ixmevex.hoochat.entity.UserInfo;
import com.ixmevex.hoochat.http.ApiManager;
import com.ixmevex.hoochat.http.ResponseData;
import com.ixmevex.hoochat.utils.BitmapUtils;
import com.ixmevex.hoochat.utils.FileUtils;
import com.ixmevex.hoochat.utils.ImageUtils;
import com.ixmevex.hoochat.utils.Logger;
import com.ixmevex.hoochat.utils.SPUtil;
import com.luck.picture.lib.entity.LocalMedia;
import com.luck.picture.lib.interfaces.OnResultCallbackListener;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONObject;

public class UploadProfilePhotosActivity extends BaseActivity {

    TopBar topBar;
    RecyclerView recyclerView;
    /**
     * 最大允许上传的图片总数
     */
    private int maxImgNum = 1;
    ProfileImageAdapter gridImageAdapter;

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void initView(Bundle savedInstanceState) {
        topBar = bind(R.id.topBar);
        recyclerView = bind(R.id.recycler_image);
        topBar.hiddenRightBtn();
        topBar.setOnTopBarClickListener(new TopBar.OnTopBarClickListener() {
            @Override
            public void onLeftBtnClick(View view) {
                finish();
            }

            @Override
            public void onRightBtnClick(View view) {

            }
        });
        GridLayoutManager manager = new GridLayoutManager(getActivity(), 3);
        recyclerView.setLayoutManager(manager);
        gridImageAdapter = new ProfileImageAdapter(getActivity(), new ProfileImageAdapter.onAddPicClickListener() {
            @Override
            public void onAddPicClick(final int position) {
                ArrayList arrayList = new ArrayList();
                // At most maxImgNum images may be picked, and only the first item of the result is
                // used, so the result must hold at least one.
                MediaPicker.pickMedia(UploadProfilePhotosActivity.this, true,
                        MediaPicker.PickEnum.CHOOSE_IMAGE, maxImgNum, arrayList, new OnResultCallbackListener() {
                            @Override
                            public void onResult(ArrayList result) {
                                // The old path has to be read before set replaces the cell. It is
                                // the key getUpdateImagePhotoId uses to find the id of the photo
                                // being replaced, and an empty cell yields null.
                                String photoLocation = gridImageAdapter.getDatas().get(position).getPath();
                                gridImageAdapter.set(position, (LocalMedia) result.get(0));
                                uploadPickImage((LocalMedia)result.get(0), position, getUpdateImagePhotoId(photoLocation));
                            }

                            @Override
                            public void onCancel() {

                            }
                        });

            }
        });

        gridImageAdapter.setDeletedItemListener(new BaseRecyclerAdapter.OnItemDeleteListener() {
            @Override
            public void onItemDeleted(View view, int position) {

            }
        });
        recyclerView.setAdapter(gridImageAdapter);
        refreshUserPhotos();
        // The grid is first drawn from stored data, then redrawn if this fetch succeeds.
        getUserProfile(""+SPUtil.getUserInfo().getId());
    }

    /**
     * Returns the id of the first stored photo whose location equals the given path. Returns null
     * when the list is null or empty, or when nothing matches.
     */
    private String getUpdateImagePhotoId(String photoLocation){
        UserInfo userInfo = SPUtil.getUserInfo();
        if (userInfo.list !=null && userInfo.list.size() > 0){
            for (int i = 0; i < userInfo.list.size(); i++) {
                if (userInfo.list.get(i).location.equals(photoLocation)){
                    return userInfo.list.get(i).id;
                }
            }
        }
        return null;
    }



    /**
     * Always yields six items: the avatar, then five photo cells filled from the end of the stored
     * list backwards. For example, with a list of a, b, c the cells after the avatar hold c, b, a
     * and then two empty ones. With more than five photos, only the last five appear. Any cell
     * without a path gets id -1, which the adapter draws as empty.
     */
    private void refreshUserPhotos(){
        gridImageAdapter.getDatas().clear();
        UserInfo userInfo = SPUtil.getUserInfo();
        LocalMedia media = new LocalMedia();
        if (TextUtils.isEmpty(userInfo.getIcon_url())){
            media.setId(-1);
        }
        media.setPath(userInfo.getIcon_url());
        gridImageAdapter.getDatas().add(media);
        for (int i = 0; i< 5; i++){
            LocalMedia media1 = new LocalMedia();
            if (userInfo.list !=null && userInfo.list.size() > i){
                media1.setPath(userInfo.list.get(userInfo.list.size() - 1 - i).location);
            }
            if (TextUtils.isEmpty(media1.getPath())){
                media1.setId(-1);
            }
            gridImageAdapter.getDatas().add(media1);
        }
        gridImageAdapter.notifyDataSetChanged();
    }


    /**
     * On success the stored user is replaced with the server's copy and the grid is rebuilt from
     * it; a failed reply changes nothing.
     */
    public void getUserProfile(String userId){
        ApiManager.getInstance().viewUserProfile(getActivity(), userId, data -> {
            if (data.success){
                UserInfo userInfo = new Gson().fromJson(data.data.toString(), UserInfo.class);
                SPUtil.saveUserInfo(userInfo);
                refreshUserPhotos();

            }
        });
    }



    /**
     * Uploads the compressed file of the photo if there is one, otherwise the original.
     */
    private void uploadImage(final String place, ImagePhoto uploadingImage, String command,
            final ApiManager.RequestUploadCallbackListenser listenser){
        // The place argument is passed to the upload call as given. It is either a photo id from
        // getUpdateImagePhotoId (or null for an empty cell), or the fixed value that uploadAvatar
        // passes.
        uploadingImage.uploading = true;
        File uploadFile = new File(uploadingImage.place);
        if (!TextUtils.isEmpty(uploadingImage.compressedPath)) {
            uploadFile = new File(uploadingImage.compressedPath);
        }
        ApiManager.getInstance().uploadImage(this, command, uploadFile, place, listenser);
    }


    /**
     * Adapts the upload callback to a plain request callback. Progress reports are only recorded,
     * and the result is passed on when a listener is given.
     */
    private void uploadImages(String place, ImagePhoto uploadingImage,
            final ApiManager.RequestCallbackListenser listener) {
        uploadImage(place, uploadingImage, "upload", new ApiManager.RequestUploadCallbackListenser() {
            String filePath;
            @Override
            public void onProgress(String path, long current, long total, boolean done) {
                filePath = path;
            }

            @Override
            public void callback(ResponseData data) {
                if (listener != null) {
                    listener.callback(data);
                }
            }
        });
    }


    /**
     * The grid already shows the picked image at this point. An early return below therefore
     * leaves the cell showing it, while the stored profile stays unchanged until the next rebuild.
     */
    private void uploadPickImage(LocalMedia result, int position, String place){
        String path = ImageUtils.getMediaPathByLocalMedia(result);
        if (TextUtils.isEmpty(path)){
            showToast("The images is not available.");
            return;
        }

        ImagePhoto uploadingImage = new ImagePhoto();
        uploadingImage.place = path;
        uploadingImage.position = position;
        // If compression fails, the upload stops here and nothing is sent.
        try {
            uploadingImage.compressedPath = BitmapUtils.compressImage(path, FileUtils.getPhotoFileName());
        } catch (Exception e) {
            e.printStackTrace();
            showToast("The images was compressed with some error.");
            Logger.i(TAG,"compress image with error:" + Log.getStackTraceString(e));
            return;
        }
        // Position 0 is the avatar cell, the same as in the adapter.
        if (position > 0) {
            showIosDialog();
            uploadImages(place, uploadingImage, data -> {
                closeIosDialog();
                // On success this ImagePhoto gets the returned id and location, and the profile is
                // reloaded, so the stored list and the grid hold the new photo's location and a
                // later replace of this slot finds its id.
                if (data.success) {

                    JSONObject object = (JSONObject) data.data;
                    uploadingImage.id = object.optString("id");
                    uploadingImage.location = object.optString("location");
                    getUserProfile("" + SPUtil.getUserInfo().getId());
                }else {
                    showToast("Upload photos occurs error, please try again later.");
                }
            });
        }else{
            uploadAvatar(uploadingImage);
        }

    }

    /**
     * The progress dialog stays open across both requests. It is closed here only when the upload
     * fails; otherwise saveAvatars closes it when the second request returns.
     */
    private void uploadAvatar(ImagePhoto imagePhoto){
        showIosDialog();
        uploadImage("ismain", imagePhoto, "upload", new ApiManager.RequestUploadCallbackListenser() {
            String filePath;
            @Override
            public void onProgress(String path, long current, long total, boolean done) {
                filePath = path;
            }

            @Override
            public void callback(ResponseData data) {

                imagePhoto.uploading = false;
                if (data.success) {

                    JSONObject object = (JSONObject) data.data;
                    imagePhoto.id = object.optString("id");
                    imagePhoto.location = object.optString("location");

                    editAvatarUrl = imagePhoto.location;
                    saveAvatars();
                }else {
                    showToast("Upload avatar occurs error, please try again later.");
                    closeIosDialog();
                }
            }
        });
    }


    /**
     * Location of the last uploaded avatar. uploadAvatar sets it and saveAvatars reads it, so it
     * must be set before saveAvatars runs.
     */
    String editAvatarUrl;

    /**
     * On success only the stored user's icon_url changes; the grid cell already shows the picked
     * image, so no rebuild happens here.
     */
    private void saveAvatars() {
        ApiManager.getInstance().editUserMorePhotos(getActivity(), editAvatarUrl, new ApiManager.RequestCallbackListenser() {
            @Override
            public void callback(ResponseData data) {
                closeIosDialog();
                if (data.success) {
                    UserInfo userInfo = SPUtil.getUserInfo();
                    userInfo.setIcon_url(editAvatarUrl);
                    SPUtil.saveUserInfo(userInfo);
                }

            }
        });
    }

    @Override
    public int getRootLayoutId() {
        return R.layout.activity_upload_profile_photos;
    }
}
