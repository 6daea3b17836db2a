/*
 * Shows up to five tab buttons built from a JSON tab list kept in App settings, each tab grouping
 * live categories, and hosts one LiveCategoryFragment per tab in a child container. parseTabs
 * reads the list, refreshTabs labels and shows the buttons, and selectTab swaps the visible child
 * fragment. A child fragment is created once per tab name and later re-attached from the cache.
 * tabButtons and tabLines are parallel lists filled in createContentView before refreshTabs runs,
 * so index i always refers to the same tab slot.
 */
package com.lorririo.lolvideostation;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.lorririo.application.App;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LiveFragment extends BaseFragment implements View.OnClickListener {
    /**
     * Buttons in layout order; a button's index is its tab index.
     */
    private List<Button> tabButtons;
    /**
     * Divider before each button; index 0 holds a placeholder view.
     */
    private List<View> tabLines;
    /**
     * Keyed by tab name, so two tabs with the same name share one child fragment.
     */
    private Map<String, LiveCategoryFragment> fragmentCache;
    private List<TabInfo> tabs;
    /**
     * The attached child, detached by the next switch.
     */
    private Fragment currentFragment;

    public LiveFragment() {
        tabButtons = new ArrayList<>();
        tabLines = new ArrayList<>();
        tabs = new ArrayList<>();
        fragmentCache = new HashMap<>();
    }

    private void refreshTabs() {
        // Appends to tabs rather than replacing them. Buttons beyond the tab count are hidden with
        // their dividers, and tabs beyond the fifth get no button.
        tabs.addAll(parseTabs());
        for (int i = 0; i < tabButtons.size(); i++) {
            if (i < tabs.size()) {
                tabButtons.get(i).setText(tabs.get(i).tabName);
                tabButtons.get(i).setVisibility(View.VISIBLE);
                tabLines.get(i).setVisibility(View.VISIBLE);
            } else {
                tabButtons.get(i).setVisibility(View.GONE);
                tabLines.get(i).setVisibility(View.GONE);
            }
        }
        if (!tabs.isEmpty()) {
            selectTab(0);
        }
    }

    /**
     * The selected button is made unclickable, so tapping it again does nothing. index must be
     * below tabs.size(), which holds for visible buttons.
     */
    private void selectTab(int index) {
        for (int i = 0; i < tabButtons.size(); i++) {
            if (i == index) {
                tabButtons.get(i).setClickable(false);
                tabButtons.get(i).setSelected(true);
            } else {
                tabButtons.get(i).setClickable(true);
                tabButtons.get(i).setSelected(false);
            }
        }
        String tabName = tabs.get(index).tabName;
        LiveCategoryFragment fragment = fragmentCache.get(tabName);
        // The first selection of a tab name creates and adds its fragment; later selections
        // re-attach the cached instance.
        if (fragment == null) {
            fragment = LiveCategoryFragment.newInstance(tabs.get(index).categories);
            fragmentCache.put(tabName, fragment);
            switchFragment(fragment, true);
        } else {
            switchFragment(fragment, false);
        }
    }

    private void switchFragment(Fragment fragment, boolean add) {
        FragmentManager fm = getChildFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        if (currentFragment != null) {
            // Detached rather than removed, so the instance stays in the manager for re-attaching.
            ft.detach(currentFragment);
        }
        if (add) {
            ft.add(R.id.live_container, fragment);
        } else {
            ft.attach(fragment);
        }
        // commitAllowingStateLoss allows the switch after state is saved;
        // executePendingTransactions applies it at once, so currentFragment matches what is
        // attached.
        ft.commitAllowingStateLoss();
        fm.executePendingTransactions();
        currentFragment = fragment;
    }

    /**
     * Tabs with no categories are skipped. A JSON error stops parsing and returns the tabs read so
     * far; example: a valid first tab and a second lacking "categories" give one tab.
     */
    private List<TabInfo> parseTabs() {
        List<TabInfo> tabList = new ArrayList<>();
        JSONObject obj;
        try {
            JSONArray tabsJsonArray = new JSONArray(App.getSettings().getNewLiveTabArray());
            for (int i = 0; i < tabsJsonArray.length(); i++) {
                obj = tabsJsonArray.getJSONObject(i);
                TabInfo tabInfo = new TabInfo();
                tabInfo.tabName = obj.getString("tabName");
                JSONArray categoriesJsonArray = obj.getJSONArray("categories");
                tabInfo.categories = new ArrayList<>();

                for (int j = 0; j < categoriesJsonArray.length(); j++) {
                    Category category = new Category();
                    obj = categoriesJsonArray.getJSONObject(j);
                    category.id = obj.getInt("id");
                    category.name = obj.getString("name");
                    tabInfo.categories.add(category);
                }

                if (tabInfo.categories.size() > 0) {
                    tabList.add(tabInfo);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return tabList;
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_tab_live, container, false);

        // The first tab has no divider line; a placeholder keeps the lists aligned
        tabLines.add(new View(getContext()));
        // The first button starts selected and unclickable, matching the state selectTab(0) sets.
        Button tabButton = (Button) root.findViewById(R.id.live_category0);
        tabButton.setOnClickListener(this);
        tabButton.setClickable(false);
        tabButton.setSelected(true);
        tabButtons.add(tabButton);

        tabLines.add(root.findViewById(R.id.live_category_line1));
        tabButton = (Button) root.findViewById(R.id.live_category1);
        tabButton.setOnClickListener(this);
        tabButtons.add(tabButton);

        tabLines.add(root.findViewById(R.id.live_category_line2));
        tabButton = (Button) root.findViewById(R.id.live_category2);
        tabButton.setOnClickListener(this);
        tabButtons.add(tabButton);

        tabLines.add(root.findViewById(R.id.live_category_line3));
        tabButton = (Button) root.findViewById(R.id.live_category3);
        tabButton.setOnClickListener(this);
        tabButtons.add(tabButton);

        tabLines.add(root.findViewById(R.id.live_category_line4));
        tabButton = (Button) root.findViewById(R.id.live_category4);
        tabButton.setOnClickListener(this);
        tabButtons.add(tabButton);

        refreshTabs();

        return root;
    }

    @Override
    public void onUserVisible() {
    }

    @Override
    public void onClick(View v) {
        // Maps the button id to its tab index; other ids are ignored.
        int tabIndex;
        if (v.getId() == R.id.live_category0) {
            tabIndex = 0;
        } else if (v.getId() == R.id.live_category1) {
            tabIndex = 1;
        } else if (v.getId() == R.id.live_category2) {
            tabIndex = 2;
        } else if (v.getId() == R.id.live_category3) {
            tabIndex = 3;
        } else if (v.getId() == R.id.live_category4) {
            tabIndex = 4;
        } else {
            return;
        }
        selectTab(tabIndex);
    }

    /**
     * Parcelable so category lists can travel in a fragment argument bundle; writeToParcel and
     * Category(Parcel) must keep the same field order, id then name.
     */
    public static class Category implements Parcelable {
        public int id;
        public String name;

        public Category() {
        }

        public Category(Parcel in) {
            id = in.readInt();
            name = in.readString();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(id);
            dest.writeString(name);
        }

        public static final Creator<Category> CREATOR = new Creator<Category>() {

            @Override
            public Category createFromParcel(Parcel in) {
                return new Category(in);
            }

            @Override
            public Category[] newArray(int size) {
                return new Category[size];
            }
        };
    }

    private class TabInfo {
        private String tabName;
        /**
         * An ArrayList because newInstance passes it to putParcelableArrayList.
         */
        private ArrayList<Category> categories;
    }
}
