/*
 * Builds the home screen as a seven-page pager with a sliding tab strip above it. Each page is a
 * list fragment created up front in the adapter's constructor: a video list, a playlist, a
 * keyword-filtered video list, two news lists, and two image albums. The tab strip is bound to the
 * pager only after the adapter is set. Page titles come from a parallel list of string resources.
 */
package com.lorririo.lolvideostation;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lorririo.application.App;
import com.lorririo.api.ApiUrls;
import com.lorririo.widget.PagerSlidingTab;

import java.util.ArrayList;
import java.util.List;

public class HomeFragment extends BaseFragment {
    private class HomePagerAdapter extends FragmentPagerAdapter {
        private List<Fragment> fragments = new ArrayList<Fragment>();
        /**
         * titles.get(i) labels fragments.get(i); both lists need the same length and order, since
         * getPageTitle indexes titles with positions bounded by getCount over fragments.
         */
        private List<String> titles = new ArrayList<String>();

        public HomePagerAdapter(FragmentManager fm) {
            super(fm);
            // 视频列表
            fragments.add(VideoListFragment2.newInstance(ApiUrls.getHomeListUrl(),
                    App.getSettings().getGamerFavId(), true));
            // The playlist page sits between the plain and filtered video lists, so the title at
            // index 1 must describe it.
            fragments.add(PlaylistFragment.newInstance(true));
            // 视频过滤列表
            fragments.add(FilteredListFragment.newInstance(ApiUrls.getFilteredListUrl(),
                    App.getSettings().getReplayFavId(), true));
            // 头条新闻
            fragments.add(NewsListFragment.newInstance("headlineNews", true));
            // 版本更新
            fragments.add(NewsListFragment.newInstance("upgradenews", true));
            // 囧图列表
            fragments.add(AlbumFragment2.newInstance("jiongTu", true));
            // 美女图片
            fragments.add(AlbumFragment2.newInstance("beautifulWoman", true));

            // getString needs the fragment to be attached, which holds here because the adapter is
            // only created inside createContentView.
            titles.add(getString(R.string.categary_home1));
            titles.add(getString(R.string.categary_home2));
            titles.add(getString(R.string.categary_home3));
            titles.add(getString(R.string.categary_hitao));
            titles.add(getString(R.string.categary_patch));
            titles.add(getString(R.string.categary_jiong));
            titles.add(getString(R.string.categary_girls));
        }

        @Override
        public int getCount() {
            return fragments == null ? 0 : fragments.size();
        }

        @Override
        public Fragment getItem(int position) {
            return fragments == null ? null : fragments.get(position);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles == null ? null : titles.get(position);
        }
    }

    @Override
    public void onUserVisible() {
    }

    @Override
    protected View createContentView(LayoutInflater inflater,
            ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_home, container, false);
        PagerSlidingTab tabs = (PagerSlidingTab) view.findViewById(R.id.pagertab);
        ViewPager pager = (ViewPager) view.findViewById(R.id.viewpager);
        pager.setAdapter(new HomePagerAdapter(getChildFragmentManager()));
        // Called after setAdapter, so the strip is linked to a pager whose adapter already
        // provides the seven pages and their titles.
        tabs.setViewPager(pager);
        return view;
    }
}
