/*
 * Shows a two-page pager, a selector list and then a show list, with two buttons acting as its
 * tabs. A button click moves the pager to page 0 or 1, and every page change, whether from a click
 * or a swipe, goes through onPageSelected to updateTabs. The button for the current page ends up
 * selected and unclickable. The order of tabButtons must match the pager's page order, because
 * updateTabs compares list indexes with pager positions.
 */
package com.lorririo.lolvideostation;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("InflateParams")
public class DiscoveryFragment extends BaseFragment implements ViewPager.OnPageChangeListener,
        View.OnClickListener {
    private ViewPager viewPager;
    /**
     * Index i must be the button for pager page i: the speaker button is 0 and the war3 button is
     * 1, matching both onClick and the adapter's page order.
     */
    private List<Button> tabButtons = new ArrayList<Button>();

    /**
     * Holds exactly two pages, built once in the constructor, so getCount is always 2 and
     * positions 0 and 1 are the only valid ones.
     */
    private class DiscoveryPagerAdapter extends FragmentPagerAdapter {
        private List<Fragment> fragments = new ArrayList<Fragment>();

        public DiscoveryPagerAdapter(FragmentManager fm) {
            super(fm);
            fragments.add(SelectorListFragment.newInstance("LOLSelector"));
            fragments.add(ShowListFragment.newInstance());
        }

        @Override
        public int getCount() {
            return fragments == null ? 0 : fragments.size();
        }

        @Override
        public Fragment getItem(int position) {
            return fragments == null ? null : fragments.get(position);
        }
    }

    /**
     * The button at position becomes selected and unclickable, so tapping the current tab does
     * nothing, while every other button is reset to clickable and unselected. For example,
     * position 1 leaves button 0 clickable and button 1 selected.
     */
    private void updateTabs(int position) {
        for (int i = 0; i < tabButtons.size(); i++) {
            if (i == position) {
                tabButtons.get(i).setClickable(false);
                tabButtons.get(i).setSelected(true);
            } else {
                tabButtons.get(i).setClickable(true);
                tabButtons.get(i).setSelected(false);
            }
            tabButtons.get(i).setOnClickListener(this);
        }

    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_discovery, container, false);
        tabButtons.add((Button) view.findViewById(R.id.categary_speaker));
        tabButtons.add((Button) view.findViewById(R.id.categary_war3));
        // Runs before the pager exists, which works because updateTabs only touches buttons; the
        // pager starts on page 0, so tab 0 is marked first.
        updateTabs(0);
        viewPager = (ViewPager) view.findViewById(R.id.viewpager);
        viewPager.setAdapter(new DiscoveryPagerAdapter(getChildFragmentManager()));
        // Without this listener a swipe would change the page but leave the old tab highlighted.
        viewPager.setOnPageChangeListener(this);
        return view;
    }

    @Override
    public void onUserVisible() {
    }

     @Override
    public void onClick(View v) {
        if (v.getId() == R.id.categary_speaker) {
            viewPager.setCurrentItem(0);
        } else if (v.getId() == R.id.categary_war3) {
            viewPager.setCurrentItem(1);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int idx) {
        // idx is the new page position, which equals the button index by the ordering rule on
        // tabButtons.
        updateTabs(idx);
    }
}
