/*
 * Serves a fragment pager one ActivationPageFragment per entry in the ActivationInfo's pages list,
 * so that list sets both the page count and each page's content.
 */
package com.prirero.android.adapters;

import android.app.Fragment;
import android.app.FragmentManager;
import android.support.v13.app.FragmentPagerAdapter;

import com.prirero.android.fragments.ActivationPageFragment;
import com.prirero.android.models.ActivationInfo;

public class ActivationPagerAdapter extends FragmentPagerAdapter {
    private ActivationInfo activationInfo;

    public ActivationPagerAdapter(FragmentManager fm, ActivationInfo activationInfo) {
        super(fm);
        this.activationInfo = activationInfo;
    }

    @Override
    public Fragment getItem(int position) {
        // Get the Type we need from the ActivationInfo
        ActivationInfo.ActivationType info = activationInfo.pages.get(position);
        return ActivationPageFragment.newInstance( info );
    }

    @Override
    public int getCount() {
        // Returns zero when the info or its pages list is null, which gives an empty pager;
        // getItem itself has no null guard and indexes the pages list directly.
        return activationInfo != null && activationInfo.pages != null ? activationInfo.pages.size() : 0;
    }
}
