package com.ixmevex.hoochat.baseui;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.ixmevex.hoochat.R;

/**
 * A screen that shows one fragment at a time in R.id.base_fragment_container.
 */
public abstract class BaseFragmentActivity extends BaseActivity {

    @Override
    public int getRootLayoutId() {
        return R.layout.activity_fragment_container;
    }

    /**
     * Replaces the fragment shown with a new fragmentClass that gets args as its arguments.
     */
    public Fragment setFragment(Class<?> fragmentClass, Bundle args) {
        Fragment fragment = Fragment.instantiate(this, fragmentClass.getName(), args);
        getSupportFragmentManager().beginTransaction().replace(R.id.base_fragment_container, fragment).commit();
        return fragment;
    }

    /**
     * dark draws the status bar's icons and text dark, for a light bar (Android 6 and later).
     */
    public void setStatusTextColor(boolean dark, Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            View decor = activity.getWindow().getDecorView();
            int flags = decor.getSystemUiVisibility();
            decor.setSystemUiVisibility(dark ? flags | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                    : flags & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }
    }
}
