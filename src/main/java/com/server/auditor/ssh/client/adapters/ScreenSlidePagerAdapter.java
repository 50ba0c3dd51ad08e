package com.server.auditor.ssh.client.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Pages of given fragments, returned as they are, so their holders keep working with the same
 * instances. Tab strips read a title for every page, so each has one: its number.
 */
public class ScreenSlidePagerAdapter extends FragmentPagerAdapter {

    private List<Fragment> mFragmentList = new ArrayList<Fragment>();

    public ScreenSlidePagerAdapter(FragmentManager fm) {
        super(fm);
    }

    /**
     * The list is kept, not copied. FragmentPagerAdapter reuses fragments it has already added by
     * position, so getItem runs only for positions not created yet.
     */
    public void setFragmentList(List<Fragment> fragmentList) {
        mFragmentList = fragmentList;
        notifyDataSetChanged();
    }

    @Override
    public Fragment getItem(int position) {
        return mFragmentList.get(position);
    }

    @Override
    public int getCount() {
        return mFragmentList.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Positions start at 0, so page 0 is titled "1".
        return String.valueOf(position + 1);
    }
}
