/*
 * Shows the signed-in user's own profile header, along with buttons that open settings, photo
 * upload, profile editing and other pages. The header is filled from the user stored by SPUtil in
 * updateUserInfoChanged. That method runs once when the views are bound, and again whenever the
 * local profile-changed broadcast arrives. initView also asks the server for the profile and
 * writes the reply back to SPUtil, so later reads see the fetched data. The receiver is registered
 * and unregistered through the base class hooks, and the bound views must exist before it fires.
 */
package com.ixmevex.hoochat.page.mine;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.Gson;
import com.ixmevex.hoochat.R;
import com.ixmevex.hoochat.baseui.BaseActivity;
import com.ixmevex.hoochat.baseui.BaseFragment;
import com.ixmevex.hoochat.baseui.widget.CircleIconTextBtn;
import com.ixmevex.hoochat.baseui.widget.SexAgeLabel;
import com.ixmevex.hoochat.common.Constants;
import com.ixmevex.hoochat.entity.UserInfo;
import com.ixmevex.hoochat.http.ApiManager;
import com.ixmevex.hoochat.page.common.CommonActivity;
import com.ixmevex.hoochat.page.setting.SettingActivity;
import com.ixmevex.hoochat.utils.ImageUtils;
import com.ixmevex.hoochat.utils.SPUtil;

public class FragmentMine extends BaseFragment
        implements View.OnClickListener {
    /**
     * Any broadcast matching the filter set in registerBroadcasts re-reads the stored user and
     * redraws the header; the intent's contents are ignored.
     */
    private BroadcastReceiver mProfileChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateUserInfoChanged();
        }
    };

    ImageView head;
    TextView userName;
    SexAgeLabel sexAgeLabel;
    /**
     * Holds the last user read from SPUtil or parsed from the server. initView reads its id, so
     * updateUserInfoChanged must set it first.
     */
    private UserInfo userInfo;

    BaseActivity baseActivity;
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast throws ClassCastException if the host is any other kind of activity.
        baseActivity = (BaseActivity) context;

    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void create(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.create(inflater, container, savedInstanceState);
    }

    @Override
    public void initView(Bundle savedInstanceState) {

        head = bind(R.id.mine_head);
        userName = bind(R.id.mine_name);
        sexAgeLabel = bind(R.id.mine_sexage);
        // TEST shows the stage label with the text from the layout. DEV shows it and replaces the
        // text. Any other environment leaves the layout's visibility as it is.
        if (ApiManager.getInstance().getEnvType() == ApiManager.EnvType.TEST){
            bind(R.id.stage_label).setVisibility(View.VISIBLE);
        }else if (ApiManager.getInstance().getEnvType() == ApiManager.EnvType.DEV){
            bind(R.id.stage_label).setVisibility(View.VISIBLE);
            ((TextView)bind(R.id.stage_label)).setText("Dev Environment");
        }

        bind(R.id.setting_btn).setOnClickListener(v -> lunchActivity(SettingActivity.class));
        bind(R.id.mine_upload_photo).setOnClickListener(v -> lunchActivity(UploadProfilePhotosActivity.class));
        bind(R.id.edit_btn).setOnClickListener(v -> lunchActivity(EditProfileActivity.class));
        bind(R.id.mine_popular).setOnClickListener(v -> {
            // CommonActivity opens with 10 under DATA_KEY only when isPopularized(true) returns
            // true; otherwise the tap does nothing here.
            if (isPopularized(true)){
                Bundle bundle = new Bundle();
                bundle.putInt(Constants.DATA_KEY, 10);
                lunchActivity(CommonActivity.class, bundle);
            }
        });

        CircleIconTextBtn btnStandard = bind(R.id.mine_standard);
        // The title and colour are set once, when the view is built, from isVip(false). The click
        // handler below asks again with isVip(true) and shows the dialog only when that returns
        // true.
        if (isVip(false)){
            btnStandard.setTitle("Premium Member");
            btnStandard.setTextColor(Color.parseColor("#FFFFAF00"));
        }else{
            btnStandard.setTitle("Standard Member");
            btnStandard.setTextColor(Color.parseColor("#FF203152"));
        }
        bind(R.id.mine_standard).setOnClickListener(v -> {
            if (isVip(true)){
                AlertDialog dialog = new AlertDialog.Builder(getActivity())
                        .setTitle("Premium")
                        .setMessage("You're already our premium member, please enjoy.")
                        .setCancelable(true)
                        .setPositiveButton(getString(R.string.ok), null)
                        .create();
                dialog.show();

            }
        });
        // Opens the same activity as the popular button, but with 2 under DATA_KEY and with no
        // check before launching.
        bind(R.id.verify_item).setOnClickListener(view -> {
            Bundle bundle = new Bundle();
            bundle.putInt(Constants.DATA_KEY, 2);
            lunchActivity(CommonActivity.class, bundle);
        });
        // Must come before the request below, which reads the id of the userInfo set here.
        updateUserInfoChanged();

        getUserProfile(""+ userInfo.getId());

    }

    @Override
    protected void registerBroadcasts() {
        super.registerBroadcasts();
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mProfileChangedReceiver,
                new IntentFilter("com.ixmevex.hoo.Profile.profileChanged"));
    }

    @Override
    protected void unregisterBroadcasts() {
        super.unregisterBroadcasts();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mProfileChangedReceiver);
    }


    /**
     * On success the reply is parsed and stored, then read back from SPUtil so the field matches
     * what was saved. A failed reply leaves both untouched. The header views change only when
     * updateUserInfoChanged next runs.
     */
    public void getUserProfile(String userId){
        ApiManager.getInstance().viewUserProfile(getActivity(), userId, data -> {
            if (data.success){
                userInfo = new Gson().fromJson(data.data.toString(), UserInfo.class);
                SPUtil.saveUserInfo(userInfo);
                userInfo = SPUtil.getUserInfo();

            }
        });
    }


    /**
     * Copies the name, gender, age and picture of the stored user into the header. A non-empty
     * thumb is used instead of icon_url, and the fallback image is chosen from the user id.
     */
    private void updateUserInfoChanged(){
        userInfo = SPUtil.getUserInfo();
        userName.setText(userInfo.getNickname());
        sexAgeLabel.setSexFlag(userInfo.getGender());
        sexAgeLabel.setAge(userInfo.getAge());

        String url = userInfo.getIcon_url();
        if (!TextUtils.isEmpty(userInfo.thumb)){
            url = userInfo.thumb;
        }

        ImageUtils.loadThumbnail(mContext, head, url, ImageUtils.getDefaultContactImageResource("" + userInfo.getId()), userInfo.getNickname());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        v.getId();

    }

    @Override
    public int getRootLayoutId() {
        return R.layout.fragment_mine;
    }
}
