package com.ixmevex.hoochat.page.login;

import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.ixmevex.hoochat.baseui.BaseFragment;
import com.ixmevex.hoochat.baseui.widget.CommonInput;

/**
 * Base of the login, sign-up, password and verification steps. The host activity hands its back
 * presses to the step shown.
 */
public abstract class SignBaseFragment extends BaseFragment {

    public abstract void onBackPressed();

    /**
     * True when every visible input in the group holds text. Hidden (GONE) inputs are skipped, so
     * a platform sign-up that hides email and password can still go on.
     */
    public boolean checkButtonIsEnabled(ViewGroup inputGroup) {
        for (int i = 0; i < inputGroup.getChildCount(); i++) {
            View child = inputGroup.getChildAt(i);
            if (child.getVisibility() == View.GONE) {
                continue;
            }
            if (child instanceof CommonInput) {
                if (TextUtils.isEmpty(((CommonInput) child).getText().toString())) {
                    return false;
                }
            } else if (child instanceof ViewGroup && !checkButtonIsEnabled((ViewGroup) child)) {
                return false;
            }
        }
        return true;
    }

    public void initListener(View.OnClickListener listener, View... views) {
        for (View view : views) {
            view.setOnClickListener(listener);
        }
    }
}
