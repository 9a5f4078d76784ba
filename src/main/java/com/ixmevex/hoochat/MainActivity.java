/*
 * Runs the app's main screen: five fragments in a ViewPagerSlide, each bound to a bottom tab that
 * shows a custom icon view. onCreate publishes the activity through the static instance and
 * fetches the user profile, which either sends the user to SignActivity to upload a photo or shows
 * the random match dialog. initView builds the tab entries, sets the pager adapter, then decorates
 * the tabs and starts the location, version and payload checks. Other code reaches updateBadge and
 * setSelectedTab through instance, which onDestroy clears.
 */
package com.ixmevex.hoochat;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.SparseArray;
import android.view.View;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import cn.bingoogolapple.badgeview.BGABadgeRelativeLayout;

import com.google.android.material.tabs.TabLayout;
import com.google.gson.Gson;
import com.ixmevex.hoochat.baseui.BaseActivity;
import com.ixmevex.hoochat.baseui.BaseFragment;
import com.ixmevex.hoochat.baseui.widget.ViewPagerSlide;
import com.ixmevex.hoochat.common.CommonManager;
import com.ixmevex.hoochat.common.Constants;
import com.ixmevex.hoochat.common.DialogManager;
import com.ixmevex.hoochat.entity.UserInfo;
import com.ixmevex.hoochat.http.ApiManager;
import com.ixmevex.hoochat.page.chat.FragmentMessage;
import com.ixmevex.hoochat.page.home.DiscoverFragment;
import com.ixmevex.hoochat.page.home.HomeFragment;
import com.ixmevex.hoochat.page.login.SignActivity;
import com.ixmevex.hoochat.page.mine.FragmentMine;
import com.ixmevex.hoochat.page.moment.FragmentMoment;
import com.ixmevex.hoochat.utils.ImageUtils;
import com.ixmevex.hoochat.utils.Logger;
import com.ixmevex.hoochat.utils.SPUtil;

import java.util.Map;

import org.reactivestreams.Subscription;

/**
 * 主界面
 */
public class MainActivity extends BaseActivity implements View.OnClickListener {

	private static final String TAG = "MainActivity";
	private TabLayout bottomTabs;
	ViewPagerSlide viewPager;
	/**
	 * Keys are 0 to 4 with no gaps, so loops that use size() as the bound and get(i) as the lookup
	 * match tab index to entry.
	 */
	SparseArray<FragmentTabEntry> fragmentEntries;
	Subscription subscribe;
	CommonManager commonManager = new CommonManager();
	public static MainActivity instance;


	@Override
	public void onBackPressed() {
		// At the task root, back moves the whole task to the background instead of finishing, so
		// the main screen and its fragments stay alive.
		if (isTaskRoot()) {
			moveTaskToBack(true);
		} else {
			super.onBackPressed();
		}
	}


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Set before the profile request, so other code can reach this activity as soon as it is
		// created; it holds the reference until onDestroy.
		instance = this;
		getUserProfile();
	}


	public void getUserProfile() {
		// The saved user's id is sent as a string; on success the JSON in data.data is parsed and
		// saved before the head-photo check reads it back from SPUtil. When success is false,
		// nothing happens.
		ApiManager.getInstance().viewUserProfile(getActivity(), SPUtil.getUserInfo().getId() + "",
				data -> {
					if (data.success) {
						UserInfo userInfo = new Gson().fromJson(data.data.toString(), UserInfo.class);
						SPUtil.saveUserInfo(userInfo);
						if (!ImageUtils.checkHasHeadPhoto(SPUtil.getUserInfo())) {
							Bundle bundle = new Bundle();
							bundle.putString(Constants.DATA_KEY, "uploadPhoto");
							lunchActivity(SignActivity.class, bundle);
						} else {
							DialogManager.showRandomMatchDialog(this);
						}

					}

				});

	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		Logger.i(TAG, "main activity onNewIntent");
	}

	@Override
	protected void onRestart() {
		super.onRestart();
	}

	@Override
	public void initView(Bundle savedInstanceState) {

		//生成TabLayout控件
		bottomTabs = bind(R.id.bottom_tabs);
		viewPager = bind(R.id.viewPager);
		fragmentEntries = new SparseArray<>();
		// The pager and tab order follows these keys; entries 0 and 1 share the home_page title.
		fragmentEntries.put(0, new FragmentTabEntry(R.drawable.selector_contacts,
				getResources().getString(R.string.home_page), new DiscoverFragment()));
		fragmentEntries.put(1, new FragmentTabEntry(R.drawable.selector_index,
				getResources().getString(R.string.home_page), new HomeFragment()));
		fragmentEntries.put(2, new FragmentTabEntry(R.drawable.selector_tools,
				getResources().getString(R.string.tools), new FragmentMoment()));
		fragmentEntries.put(3, new FragmentTabEntry(R.drawable.selector_chat,
				getResources().getString(R.string.chat), new FragmentMessage()));
		fragmentEntries.put(4, new FragmentTabEntry(R.drawable.selector_me,
				getResources().getString(R.string.me), new FragmentMine()));
		// Linked before the adapter is set, so the TabLayout builds its tabs from the adapter when
		// initViewPager sets it; the loop below relies on those tabs already existing.
		bottomTabs.setupWithViewPager(this.viewPager);// TabLayout中添加ViewPager
		this.initViewPager(); // 初始化ViewPager
		//初始化底部Tabs信息
		for (int i = 0; i < fragmentEntries.size(); i++) {
			TabLayout.Tab tabAt = bottomTabs.getTabAt(i);
			FragmentTabEntry entry = fragmentEntries.get(i);
			// Each tab gets its own inflated view; updateBadge later looks up tab_badge inside
			// this view.
			View view = getLayoutInflater().inflate(R.layout.activity_main_bottom_tab_item, null, false);
			ImageView ico = view.findViewById(R.id.tab_icon);
			ico.setImageResource(entry.icon);
			tabAt.setCustomView(view);
		}
		commonManager.getCurrentLocation(this, new CommonManager.LocationResultCallback() {
			@Override
			public void result(Map<String, Object> map) {
				if (isFinishing() || isDestroyed()) {
					return;
				}
			}
		});
		commonManager.checkNewVersion(new CommonManager.OnNewVersionCheckedListener() {
			@Override
			public void update(boolean isForce, String versionName, String versionContent) {
				// Stops the upgrade dialog from being shown on an activity that is closing or
				// already gone.
				if (isFinishing() || isDestroyed()) {
					return;
				}
				DialogManager.showUpgradeDialog(getActivity(), isForce, versionName, versionContent);
			}
		});

		commonManager.checkPayload();
	}

	/**
	 * 更新未读消息数量
	 *
	 * @param fragment
	 * @param count
	 */
	public void updateBadge(BaseFragment fragment, int count) {

		// The fragment is found by equals against each entry, and the matching index is also the
		// tab index. For example, count 150 shows "99+", 7 shows "7", and 0 or less hides the
		// badge. If no entry matches, no badge changes.
		for (int i = 0; i < fragmentEntries.size(); i++) {
			if (!fragment.equals(fragmentEntries.get(i).fragment)) {
				continue;
			}
			TabLayout.Tab tabAt = bottomTabs.getTabAt(i);
			BGABadgeRelativeLayout badgeRoot = tabAt.getCustomView().findViewById(R.id.tab_badge);
			if (count <= 0) {
				badgeRoot.hiddenBadge();
				badgeRoot.requestLayout();
			} else if (count > 99) {
				badgeRoot.showTextBadge("99+");
				badgeRoot.requestLayout();
			} else {
				badgeRoot.showTextBadge("" + count);
				badgeRoot.requestLayout();
			}
			break;
		}


	}

	/*
	 * 向ViewPager中注入数据
	 */
	private void initViewPager() {
		// With five pages, a limit of 5 keeps every page attached, so each fragment keeps its
		// state while the user switches tabs.
		this.viewPager.setOffscreenPageLimit(5);
		viewPager.setCurrentItem(0);
		this.viewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
			@Override
			public Fragment getItem(int position) {
				// Returns the same fragment instances held in fragmentEntries rather than new
				// ones, so updateBadge and setSelectedTab compare against the fragments actually
				// shown.
				return fragmentEntries.get(position).fragment;
			}

			@Override
			public int getCount() {
				return fragmentEntries.size();
			}

			@Override
			public Parcelable saveState() {
				return super.saveState();
			}

			@Override
			public void restoreState(Parcelable state, ClassLoader loader) {
				super.restoreState(state, loader);
			}
		});

		//注册ViewPager的页面切换监听
		viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageSelected(int position) {
				Logger.i(TAG, "onPageSelected(int position)" + position);
				// For each index below the pager's child count, the fragment is told whether it is
				// hidden: true for every index except the selected position.
				for (int i = 0; i < viewPager.getChildCount(); i++) {
					BaseFragment f = getFragment(i);
					if (f != null && f instanceof BaseFragment) {
						f.onHidden(i != position);
					}
				}
			}

			@Override
			public void onPageScrollStateChanged(int state) {

			}
		});

	}

	/**
	 * pos must be a key in fragmentEntries; an unknown key makes get return null, and reading its
	 * fragment then throws.
	 */
	private BaseFragment getFragment(int pos) {
		BaseFragment object = fragmentEntries.get(pos).fragment;
		if (object != null) {
			return object;
		}
		return null;
	}

	/**
	 * Matches tabs by fragment class name, then selects both the tab and the pager page at that
	 * index. If no class matches, the selection stays as it is.
	 */
	public void setSelectedTab(Class<?> clazz) {
		for (int i = 0; i < fragmentEntries.size(); i++) {
			Fragment fragment = getFragment(i);
			if (fragment.getClass().getName() == clazz.getName()) {
				TabLayout.Tab tabAt = bottomTabs.getTabAt(i);
				bottomTabs.selectTab(tabAt);
				viewPager.setCurrentItem(i);
				break;
			}
		}

	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// After destruction instance is null, so callers of the static reference must check it
		// before use.
		instance = null;
	}

	@Override
	public void onClick(View v) {

	}


	/**
	 * Pairs a tab's icon resource and title with the fragment shown on that tab.
	 */
	private final static class FragmentTabEntry {

		public FragmentTabEntry(int icon, String title, BaseFragment fragment) {
			this.icon = icon;
			this.title = title;
			this.fragment = fragment;
		}

		public int icon;
		public String title;
		public BaseFragment fragment;
	}

	@Override
	public int getRootLayoutId() {
		return R.layout.activity_main;
	}


}
