/*
 * Page count follows the fragment list alone, while each title is looked up in the channel list at
 * the same index, so channel i has to exist for every page i that shows a title.
 */
package com.ixmevex.hoochat.baseui.widget;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.ixmevex.hoochat.entity.ChannelBean;

import java.util.ArrayList;
import java.util.List;

/**
 * Pages of fragments; page i shows fragment i under the title of channel i.
 */
public class TabFragmentAdapter extends FragmentPagerAdapter {

    private final List<ChannelBean> channels;
    private List<Fragment> fragments = new ArrayList<>();

    public TabFragmentAdapter(FragmentManager fm, List<ChannelBean> channels) {
        super(fm);
        this.channels = channels;
    }

    public void setFragments(ArrayList<Fragment> fragments) {
        // Swaps in the caller's list and asks the pager to rebuild; before the first call the
        // adapter has no pages.
        this.fragments = fragments;
        notifyDataSetChanged();
    }

    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return channels.get(position).getTitle();
    }
}
