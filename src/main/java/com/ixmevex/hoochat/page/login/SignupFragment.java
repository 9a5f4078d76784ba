/*
 * Collects the account fields of the sign-up flow (email, password, nickname and a birthday picked
 * from a date wheel) and hands them to the hosting SignActivity, whose public fields carry values
 * between the steps. initView pre-fills the inputs from those activity fields, wires the date
 * dialog to fill the age box with a computed age, and lets text watchers enable the submit button.
 * On submit, onClick validates, copies the inputs back into the activity, and then either asks the
 * server whether the email is taken or, for an account that already has a uid, moves straight on
 * to the photo step. onAttach must run before initView and onClick, since both read the activity
 * reference it stores.
 */
package com.ixmevex.hoochat.page.login;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.ixmevex.hoochat.GuideActivity;
import com.ixmevex.hoochat.R;
import com.ixmevex.hoochat.baseui.widget.CommonInput;
import com.ixmevex.hoochat.baseui.widget.TopBar;
import com.ixmevex.hoochat.baseui.widget.button.CircularProgressButton;
import com.ixmevex.hoochat.baseui.widget.wheel.dialog.DateTimeWheelDialog;
import com.ixmevex.hoochat.http.ApiManager;
import com.ixmevex.hoochat.utils.CommonUtils;
import com.ixmevex.hoochat.utils.Logger;
import com.ixmevex.hoochat.utils.RegexValidateUtils;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;

public class SignupFragment extends SignBaseFragment implements View.OnClickListener {
    private TopBar topBar;
    private CommonInput etAge;
    private CommonInput etEmail;
    private CommonInput etNickname;
    private CommonInput etPassword;
    private SignActivity activity;
    /**
     * Public plain strings; birthday is kept in yyyy-MM-dd form and age as the decimal text shown
     * in the age box.
     */
    public String age;
    public String email;
    public String birthday;
    public String password;
    public String nickname;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast throws ClassCastException if the fragment is attached to any other activity
        // type.
        activity = (SignActivity) context;
    }

    /**
     * Computes whole years between birthDay and now. It takes the year difference and subtracts
     * one when this year's month and day have not yet reached the birth month and day. Example: a
     * birth month index of 5 against a current index of 3 subtracts one. With equal months, a
     * birth day of 20 against today's 10 also subtracts one. Throws IllegalArgumentException when
     * birthDay lies after the current instant.
     */
    public int getAge(Date birthDay) throws Exception {
        Calendar cal = Calendar.getInstance();
        if (cal.getTime().before(birthDay)) {
            throw new IllegalArgumentException(
                    "The birthDay is before Now.It's unbelievable!");
        }
        int yearNow = cal.get(Calendar.YEAR);
        int monthNow = cal.get(Calendar.MONTH);
        int dayOfMonthNow = cal.get(Calendar.DAY_OF_MONTH);
        // Reuses the same Calendar for the birth fields, so the current year, month and day must
        // be read before this call.
        cal.setTime(birthDay);

        int yearBirth = cal.get(Calendar.YEAR);
        int monthBirth = cal.get(Calendar.MONTH);
        int dayOfMonthBirth = cal.get(Calendar.DAY_OF_MONTH);
        int age = yearNow - yearBirth;

        if (monthNow <= monthBirth) {
            if (monthNow == monthBirth) {
                // monthNow = monthBirth
                if (dayOfMonthNow < dayOfMonthBirth) age--;
            } else {
                // monthNow < monthBirth
                age--;
            }
        }
        return age;
    }

    /**
     * Builds a date wheel dialog limited to a fixed range and preselects dateAlreadySelect
     * (yyyy-MM-dd) or a default. Choosing Done stores birthday and writes the computed age into
     * etAge.
     */
    private DateTimeWheelDialog showDateDialog(String dateAlreadySelect) {
        final Calendar cal = Calendar.getInstance();
        // Lower bound is midnight on the first day of the start year; seconds and milliseconds
        // keep the current time's values.
        cal.set(Calendar.YEAR, 1920);
        cal.set(Calendar.MONTH, Calendar.JANUARY);
        cal.set(Calendar.DAY_OF_MONTH, 1);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        final Date dateStart = cal.getTime();

        final Calendar calEnd = Calendar.getInstance();
        // Only the year is replaced, so the upper bound keeps today's month, day and time of day
        // within the end year.
        calEnd.set(Calendar.YEAR, 2002);
        final Date dateEnd = calEnd.getTime();

        DateTimeWheelDialog dateTimeWheelDialog = new DateTimeWheelDialog(getActivity());
        dateTimeWheelDialog.show();
        dateTimeWheelDialog.setTitle("");
        dateTimeWheelDialog.configShowUI(2);
        dateTimeWheelDialog.setCancelButton("Cancel", null);
        dateTimeWheelDialog.setOKButton("Done", (view, date) -> {
            Logger.i(TAG, "choose date is:" + DateFormat.getInstance().format(date));
            // Stored in the same pattern that initView and the preselection below parse back.
            birthday = CommonUtils.formateDate(date, "yyyy-MM-dd");
            // e.g. 1990-01-01
            try {
                // A failure from getAge is only printed and leaves the age box unchanged.
                etAge.setText("" + getAge(date));
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        });
        dateTimeWheelDialog.setDateArea(dateStart, dateEnd, true);
        try {
            // With no earlier choice the wheel opens on the upper bound's year. A parse failure is
            // logged, and the wheel keeps whatever selection it already had.
            if (dateAlreadySelect != null) {
                dateTimeWheelDialog.updateSelectedDate(CommonUtils.parseDate(dateAlreadySelect,
                        "yyyy-MM-dd"));
            } else {
                dateTimeWheelDialog.updateSelectedDate(CommonUtils.parseDate("2002-01-01",
                        "yyyy-MM-dd"));
            }
        } catch (Exception e) {
            e.printStackTrace();
            Logger.i(TAG, "set default date with error:" + android.util.Log.getStackTraceString(e));
        }
        return dateTimeWheelDialog;
    }

    @Override
    public void initView(Bundle savedInstanceState) {
        etEmail = bind(R.id.email);
        etPassword = bind(R.id.password);
        etNickname = bind(R.id.nickname);
        // Values already held by the activity are shown again and also copied into this fragment's
        // own fields.
        if (!TextUtils.isEmpty(activity.nickname)) {
            nickname = activity.nickname;
            etNickname.setText(activity.nickname);
        }
        if (!TextUtils.isEmpty(activity.email)) {
            email = activity.email;
            etEmail.setText(activity.email);
        }
        etAge = bind(R.id.age);
        etAge.setContentClickListener(view -> {
            // Each tap builds a fresh dialog seeded with the last chosen birthday, so reopening
            // starts from the previous pick.
            DateTimeWheelDialog dateTimeWheelDialog = showDateDialog(birthday);
            dateTimeWheelDialog.show();
        });
        if (!TextUtils.isEmpty(activity.birthday)) {
            birthday = activity.birthday;
            try {
                // age is set only here; otherwise it is filled from the age box on submit.
                age = "" + getAge(CommonUtils.parseDate(activity.birthday,
                        "yyyy-MM-dd"));
                etAge.setText(age);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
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
        // Routes taps on the submit button to onClick below.
        initListener(this, new View[]{btnNext});
        initData();
        etNickname.setTextWatcher(contentChanged);
        etAge.setTextWatcher(contentChanged);

        // Only watched inputs re-evaluate the button. With a platform set, email and password are
        // hidden and unwatched, so nickname and age alone decide it.
        if (TextUtils.isEmpty(activity.platform)) {
            etEmail.setTextWatcher(contentChanged);
            etPassword.setTextWatcher(contentChanged);
        } else {
            etEmail.setVisibility(View.GONE);
            etPassword.setVisibility(View.GONE);
        }
        // Going to sign-in starts a new SignActivity and finishes the current one.
        bind(R.id.sign_in).setOnClickListener(view -> {
            lunchActivity(SignActivity.class);
            getActivity().finish();
        });
        // Starts disabled; only a text change in a watched input can enable it.
        bind(R.id.btRequest).setEnabled(false);
    }

    /**
     * Shared by every watched input. After any edit it asks checkButtonIsEnabled about the whole
     * input group, not just the edited field.
     */
    TextWatcher contentChanged = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            boolean changeBtn = checkButtonIsEnabled(bind(R.id.input_viewgroup));
            bind(R.id.btRequest).setEnabled(changeBtn);
        }
    };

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
        // Validation applies only when the activity has no uid; an account with a uid skips both
        // the email-format and empty-password checks.
        if (view.getId() == R.id.btRequest) {

            email = etEmail.getText().toString();
            password = etPassword.getText().toString();
            nickname = etNickname.getText().toString();
            age = etAge.getText().toString();
            // 校验输入框是否正确
            if (TextUtils.isEmpty(activity.uid) && !RegexValidateUtils.checkEmail(email)) {
                // Marks the field, shakes the button and returns without touching the activity
                // state or the network.
                etEmail.setErrorHint();
                try {
                    bind(R.id.btRequest).startAnimation(AnimationUtils.loadAnimation(getActivity(),
                            R.anim.shake_error));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return;
            }
            if (TextUtils.isEmpty(activity.uid) && TextUtils.isEmpty(password)) {
                etPassword.setErrorHint();
                try {
                    bind(R.id.btRequest).startAnimation(AnimationUtils.loadAnimation(getActivity(),
                            R.anim.shake_error));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return;
            }
            // Written before any network call so the later photo step, which calls
            // activity.register, sees them. birthday comes from the dialog, not from an input.
            activity.email = email;
            activity.password = password;
            activity.age = age;
            activity.nickname = nickname;
            activity.birthday = birthday;
            // The cast holds because only the submit button is registered with this listener.
            // Setting idle, then indeterminate mode, switches it to a spinning state until the
            // callback below changes it.
            CircularProgressButton btSignup = (CircularProgressButton) view;
            btSignup.setProgress(CircularProgressButton.IDLE_STATE_PROGRESS);
            btSignup.setIndeterminateProgressMode(true);
            btSignup.setProgress(CircularProgressButton.INDETERMINATE_STATE_PROGRESS);
            if (!TextUtils.isEmpty(email)) {
                ApiManager.getInstance().
                        checkEmailExsit(getActivity(), email, data -> {
                            if (data.success) {
                                // A reply of "0" is treated as an email already taken, and the
                                // button goes back to idle so the user can edit and retry. Any
                                // other value loads the photo step and closes the guide screen if
                                // its instance is still set.
                                if ("0".equals(data.data.toString())) {
                                    etEmail.setErrorHint("Email is already registered");
                                    btSignup.setProgress(CircularProgressButton.IDLE_STATE_PROGRESS);
                                } else {
                                    activity.loadSigninFragment(new UploadPhotoFragment());
                                    if (null != GuideActivity.instance)
                                        GuideActivity.instance.finish();
                                }
                            } else {
                                // A failed request shows the error state and keeps the user on
                                // this step.
                                btSignup.setProgress(CircularProgressButton.ERROR_STATE_PROGRESS);
                            }
                        });
            } else if (!TextUtils.isEmpty(activity.uid)) {
                // With no email but a uid, the existence check is skipped and the flow proceeds
                // directly.
                activity.loadSigninFragment(new UploadPhotoFragment());
                if (null != GuideActivity.instance)
                    GuideActivity.instance.finish();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back loads a new gender-step fragment, whose selections start again at -1.
        activity.loadSigninFragment(new SignupSeekingGenderFragment());
    }

    @Override
    public int getRootLayoutId() {
        return R.layout.fragment_signup;
    }

    private void initData() {

    }
}
