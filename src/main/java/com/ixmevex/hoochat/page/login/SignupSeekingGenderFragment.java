/*
 * First sign-up step: two toggle pairs record the user's own gender and which genders they want to
 * see. The next button is enabled only once both are chosen. The two seek toggles may both be on,
 * which combines them into one code, while the two own-gender toggles exclude each other. On next,
 * both codes are written as strings into SignActivity and SignupFragment is loaded; back restarts
 * the app's launch activity.
 */
package com.ixmevex.hoochat.page.login;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixmevex.hoochat.R;
import com.ixmevex.hoochat.baseui.widget.TopBar;

public class SignupSeekingGenderFragment extends SignBaseFragment implements View.OnClickListener {
    ImageView seekMale;
    ImageView seekFemale;
    ImageView male;
    ImageView female;
    private TopBar topBar;
    private SignActivity activity;
    /**
     * -1 means nothing chosen; otherwise 1, 2 or 3 as noted in onClick. It is derived from both
     * seek toggles' selected states after every tap.
     */
    private int seekGender = -1;
    /**
     * -1 until one own-gender toggle is on, then 1 or 2.
     */
    private int gender = -1;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        activity = (SignActivity) context;
    }

    @Override
    public void initView(Bundle savedInstanceState) {
        TextView btnNext = bind(R.id.btRequest);
        topBar = bind(R.id.topBar);
        topBar.setOnTopBarClickListener(new TopBar.OnTopBarClickListener() {
            @Override
            public void onLeftBtnClick(View view) {
                onBackPressed();
            }

            @Override
            public void onRightBtnClick(View view) {

            }
        });
        initListener(this, new View[]{btnNext});
        seekMale = bind(R.id.seek_male);
        seekFemale = bind(R.id.seek_female);

        male = bind(R.id.male);
        female = bind(R.id.female);

        seekMale.setOnClickListener(view -> {
            // Toggle first, then derive the code from both states. Trace: male on gives 1, then
            // female on gives 3, then male off gives 2, then female off gives -1.
            seekMale.setSelected(!seekMale.isSelected());
            if (seekMale.isSelected()) {
                if (seekFemale.isSelected())
                    seekGender = 3;
                else
                    seekGender = 1;
                seekMale.setImageResource(R.mipmap.seek_male);
            } else {
                if (seekFemale.isSelected())
                    seekGender = 2;
                else
                    seekGender = -1;
                seekMale.setImageResource(R.mipmap.seek_male_normal);
            }
            checkDoneBtn();
        });
        seekFemale.setOnClickListener(view -> {
            seekFemale.setSelected(!seekFemale.isSelected());
            if (seekFemale.isSelected()) {
                if (seekMale.isSelected())
                    seekGender = 3;
                else
                    seekGender = 2;
                seekFemale.setImageResource(R.mipmap.seek_female);
            } else {
                if (seekMale.isSelected())
                    seekGender = 1;
                else
                    seekGender = -1;
                seekFemale.setImageResource(R.mipmap.seek_famale_normal);
            }
            checkDoneBtn();
        });

        male.setOnClickListener(view -> {
            male.setSelected(!male.isSelected());
            if (male.isSelected()) {
                gender = 1;
                // Turning male on forces female off so at most one own gender is selected; turning
                // it off leaves neither selected.
                female.setSelected(false);
                female.setImageResource(R.mipmap.seek_famale_normal);
                male.setImageResource(R.mipmap.seek_male);
            } else {
                gender = -1;
                male.setImageResource(R.mipmap.seek_male_normal);
            }
            checkDoneBtn();
        });

        female.setOnClickListener(view -> {
            female.setSelected(!female.isSelected());
            if (female.isSelected()) {
                gender = 2;
                // Mirror of the male handler: selecting female clears male and its image.
                male.setSelected(false);
                male.setImageResource(R.mipmap.seek_male_normal);
                female.setImageResource(R.mipmap.seek_female);
            } else {
                gender = -1;
                female.setImageResource(R.mipmap.seek_famale_normal);
            }
            checkDoneBtn();
        });

        initData();
        bind(R.id.btRequest).setEnabled(false);
    }

    /**
     * Called after every toggle so the button tracks the current pair of codes.
     */
    private void checkDoneBtn() {
        if (seekGender == -1 || gender == -1) {
            bind(R.id.btRequest).setEnabled(false);
        } else {
            bind(R.id.btRequest).setEnabled(true);
        }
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
    public void onClick(View view) {
        if (view.getId() == R.id.btRequest) {
            // Codes are stored as decimal strings; an unchosen -1 cannot reach here because the
            // button is disabled then.
            activity.gender = gender + "";
            // 1. 男 2. 女
            activity.seekGender = seekGender + "";
            // 1. 只看男 2. 只看女 3. 都看
            activity.loadSigninFragment(new SignupFragment());
        }
    }

    @Override
    public void onBackPressed() {
        // Instead of stepping back inside the activity, this relaunches the package's launch
        // intent with FLAG_ACTIVITY_CLEAR_TOP and finishes this activity, leaving the sign-up
        // flow.
        Context context = getActivity();
        final PackageManager packageManager = context.getPackageManager();
        Intent intent = packageManager.getLaunchIntentForPackage(context.getPackageName());
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        getActivity().finish();
    }

    @Override
    public int getRootLayoutId() {
        return R.layout.fragment_signup_1;
    }

    private void initData() {

    }
}
