package com.ixmevex.hoochat.baseui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

/**
 * Base of the app's fragments. The root view is inflated once from getRootLayoutId(), then the
 * create hook, initView and the broadcast hooks run; later onCreateView calls hand back the same
 * root. The screen helpers go to the hosting BaseActivity.
 */
public abstract class BaseFragment extends Fragment {

    protected String TAG = getClass().getSimpleName();
    protected Context mContext;
    private View rootView;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mContext = context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootView == null) {
            rootView = inflater.inflate(getRootLayoutId(), container, false);
            create(inflater, container, savedInstanceState);
            initView(savedInstanceState);
            registerBroadcasts();
        } else if (rootView.getParent() != null) {
            ((ViewGroup) rootView.getParent()).removeView(rootView);
        }
        return rootView;
    }

    @Override
    public void onDestroy() {
        if (rootView != null) {
            unregisterBroadcasts();
        }
        super.onDestroy();
    }

    public abstract int getRootLayoutId();

    public abstract void initView(Bundle savedInstanceState);

    /**
     * Runs once, after the root view is inflated and before initView.
     */
    public void create(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    }

    /**
     * MainActivity tells every page whether it is hidden when the tab changes.
     */
    public void onHidden(boolean hidden) {
    }

    protected void registerBroadcasts() {
    }

    protected void unregisterBroadcasts() {
    }

    public View getRootView() {
        return rootView;
    }

    public <T extends View> T bind(int id) {
        return rootView.findViewById(id);
    }

    public void initListener(View.OnClickListener listener, int... ids) {
        for (int id : ids) {
            bind(id).setOnClickListener(listener);
        }
    }

    public void lunchActivity(Class<?> cls) {
        lunchActivity(cls, null);
    }

    public void lunchActivity(Class<?> cls, Bundle extras) {
        startActivity(intent(cls, extras));
    }

    /**
     * The result comes back to this fragment's onActivityResult.
     */
    public void lunchActivityForResult(Class<?> cls, int requestCode, Bundle extras) {
        startActivityForResult(intent(cls, extras), requestCode);
    }

    private Intent intent(Class<?> cls, Bundle extras) {
        Intent intent = new Intent(getActivity(), cls);
        if (extras != null) {
            intent.putExtras(extras);
        }
        return intent;
    }

    /**
     * May be called from any thread.
     */
    public void showToast(String msg) {
        Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(() -> Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show());
        }
    }

    public void showIosDialog() {
        ((BaseActivity) getActivity()).showIosDialog();
    }

    public void closeIosDialog() {
        if (getActivity() instanceof BaseActivity) {
            ((BaseActivity) getActivity()).closeIosDialog();
        }
    }

    public boolean isVip(boolean prompt) {
        return ((BaseActivity) getActivity()).isVip(prompt);
    }

    public boolean isPopularized(boolean prompt) {
        return ((BaseActivity) getActivity()).isPopularized(prompt);
    }
}
