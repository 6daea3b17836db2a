/*
 * Shows a two-tab pager for the champion given by enName: strategy first, equipment second, with
 * tab titles from string resources. initViews reads the extra, looks up the display name, sets the
 * title bar and only then creates the adapter. That order matters because the adapter's
 * constructor reads enName.
 */
package com.lorririo.lolvideostation;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.lorririo.model.Category;
import com.lorririo.model.JsonUtils;
import com.lorririo.widget.PagerSlidingTab;

import java.util.ArrayList;
import java.util.List;

/**
 * One champion, started with the extra "enName" (its English key): pages for its strategy and its
 * equipment.
 */
public class ActivityHero extends BaseActivity {
    private String enName;
    private String heroName;

    /**
     * Both fragments are built up front, and getItem returns the same instances;
     * FragmentPagerAdapter keeps the created pages in the fragment manager.
     */
    private class HeroPagerAdapter extends FragmentPagerAdapter {
        private List<Fragment> fragments = new ArrayList<Fragment>();
        private List<String> titles = new ArrayList<String>();

        public HeroPagerAdapter(FragmentManager fm) {
            super(fm);
            fragments.add(HeroStrategyFragment.newInstance(enName));
            titles.add(getString(R.string.hero_tab_strategy));
            fragments.add(HeroEquipFragment.newInstance(enName));
            titles.add(getString(R.string.hero_tab_equip));
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles.get(position);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentLayout(R.layout.activity_hero);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void initViews() {
        super.initViews();

        enName = getIntent().getStringExtra("enName");
        // The Chinese name comes from the stored champion list; without it the English key is used.
        heroName = enName;
        // The loop does not stop at a match, so with duplicate English names the last cnName wins.
        // If the extra is missing, nothing matches and heroName stays null, which TextView shows
        // as empty text.
        for (Category c : JsonUtils.parseCategories("all")) {
            if (c.enName.equals(enName)) {
                heroName = c.cnName;
            }
        }

        initTitleBar();
        titleView.setText(heroName);
        headerButton.setVisibility(View.VISIBLE);

        ViewPager viewPager = (ViewPager) findViewById(R.id.viewpager);
        viewPager.setAdapter(new HeroPagerAdapter(getSupportFragmentManager()));
        PagerSlidingTab pagerSlidingTab = (PagerSlidingTab) findViewById(R.id.pagertab);
        // The adapter is set first so that the tab strip has pages to show when it is attached.
        pagerSlidingTab.setViewPager(viewPager);
    }
}
