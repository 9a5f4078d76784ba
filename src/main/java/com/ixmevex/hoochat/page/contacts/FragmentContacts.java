package com.ixmevex.hoochat.page.contacts;

import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.ixmevex.hoochat.MainActivity;
import com.ixmevex.hoochat.R;
import com.ixmevex.hoochat.baseui.BaseFragment;
import com.ixmevex.hoochat.baseui.widget.TabFragmentAdapter;
import com.ixmevex.hoochat.baseui.xtablayout.XTabLayout;
import com.ixmevex.hoochat.common.CommonManager;
import com.ixmevex.hoochat.entity.ChannelBean;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;

import java.util.ArrayList;
import java.util.List;

public class FragmentContacts extends BaseFragment {

    TabFragmentAdapter mainPagerAdapter;
    ViewPager viewPager;
    XTabLayout tablayout;
    SmartRefreshLayout refreshLayout;
    private boolean darkFont = true;
    private static final float PERCENTAGE_TO_SHOW_TITLE_AT_TOOLBAR = 0.9f;
    private static final float PERCENTAGE_TO_HIDE_TITLE_DETAILS = 0.3f;
    private static final int ALPHA_ANIMATIONS_DURATION = 200;
    private boolean mIsTheTitleContainerVisible = true;
    /**
     * Holds the fragments in the same order as the channel titles, so a tab position indexes
     * straight into this list.
     */
    List<Fragment> frgamentCommons = new ArrayList<>();
    CommonManager commonManager = new CommonManager();
    /**
     * Checked each time a count arrives, so it can be set at any point before the first count.
     */
    private CommonManager.notifyTotalCountListener notifyTotalCountListener;
    private CommonManager.notifyViewNewLookListener notifyViewNewLookListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public int getRootLayoutId() {
        return R.layout.fragment_contacts;
    }

    @Override
    public void initView(Bundle savedInstanceState) {
        viewPager = bind(R.id.contacts_view_pager);
        tablayout = bind(R.id.contacts_tablayout);
        refreshLayout = bind(R.id.contacts_refreshLayout);
        initData();
    }

    public void setNotifyViewNewLookListener(CommonManager.notifyViewNewLookListener notifyViewNewLookListener) {
        this.notifyViewNewLookListener=notifyViewNewLookListener;
    }

    private void initData() {
        List<ChannelBean> channelBeanList = new ArrayList<>();
        channelBeanList.add(new ChannelBean("1", "Who Liked Me"));
        // The listener's current value is handed over here. If the setter has not run yet, the
        // fragment gets null.
        frgamentCommons.add(new WhoLikeMeFragment().buildViewListener(notifyViewNewLookListener));
        channelBeanList.add(new ChannelBean("2", "Who Viewed Me"));
        frgamentCommons.add(new WhoViewMeFragment().buildViewListener(notifyViewNewLookListener));
        channelBeanList.add(new ChannelBean("3", "Who I Liked"));
        frgamentCommons.add(new WhoILikedFragment());

        initTab(channelBeanList);

        commonManager.setFetchTotalCountListener(new CommonManager.fetchTotalCountListener() {
            @Override
            public void count(int count) {
                // With no listener set, the host activity must be a MainActivity or the cast
                // fails.
                if (notifyTotalCountListener != null) {
                    notifyTotalCountListener.count(count);
                } else {
                    ((MainActivity) getActivity()).updateBadge(FragmentContacts.this, count);
                }

            }
        });

        //刷新
        refreshLayout.setOnRefreshListener(refreshLayout -> {
            try {
                // The selected tab position is used as an index into frgamentCommons, which holds
                // because tabs and fragments share the same order.
                if (frgamentCommons.get(tablayout.getSelectedTabPosition()) instanceof WhoLikeMeFragment) {
                    ((WhoLikeMeFragment) frgamentCommons.get(tablayout.getSelectedTabPosition())).setRefersh();
                    refreshLayout.finishRefresh(500);
                } else if (frgamentCommons.get(tablayout.getSelectedTabPosition()) instanceof WhoViewMeFragment) {
                    ((WhoViewMeFragment) frgamentCommons.get(tablayout.getSelectedTabPosition())).setRefersh();
                    refreshLayout.finishRefresh(500);
                } else if (frgamentCommons.get(tablayout.getSelectedTabPosition()) instanceof WhoILikedFragment) {
                    ((WhoILikedFragment) frgamentCommons.get(tablayout.getSelectedTabPosition())).setRefersh();
                    refreshLayout.finishRefresh(500);
                }
                // The count is refetched only if the fragment refresh did not throw. On an
                // exception the spinner still stops after 500 ms.
                commonManager.getlikeCount();
            } catch (Exception e) {
                e.printStackTrace();
                refreshLayout.finishRefresh(500);
            }
        });
        // Only pull-down refresh is used; load-more is turned off.
        refreshLayout.setEnableLoadMore(false);
        commonManager.getlikeCount();
    }

    private void initTab(List<ChannelBean> channelList) {
        //设置viewpager保留几个item 防止重新进去的时候重新加载数据
        viewPager.setOffscreenPageLimit(channelList.size());
        viewPager.setCurrentItem(0);
        // The adapter takes the titles from channelList and the fragments from the same list used
        // by the refresh handler. The cast holds because the field is created as an ArrayList.
        mainPagerAdapter = new TabFragmentAdapter(getChildFragmentManager(), channelList);
        mainPagerAdapter.setFragments((ArrayList<Fragment>) frgamentCommons);
        viewPager.setAdapter(mainPagerAdapter);
        tablayout.setTabMode(XTabLayout.MODE_SCROLLABLE);
        // The tab strip takes its tabs from the adapter, so the three titles show in the order
        // they were added.
        tablayout.setupWithViewPager(viewPager);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
    }


    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
    }

    public void setNotifyTotalCountListener(CommonManager.notifyTotalCountListener notifyTotalCountListener) {
        this.notifyTotalCountListener = notifyTotalCountListener;
    }

}
