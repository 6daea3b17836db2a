/*
 * Pages a fixed list of prebuilt views: instantiateItem adds the view at a position to the
 * container and returns that same view as the page key, destroyItem removes it, and
 * isViewFromObject matches by equals on that key. Titles are optional; without them every page
 * title is an empty string.
 */
package com.lorririo.lolvideostation;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

public class PageListAdapter extends PagerAdapter {
	private List<View> views;
	private List<String> titles;

	public PageListAdapter(List<View> views) {
		this.views = views;
	}

	public PageListAdapter(List<View> views, List<String> titles) {
		this.views = views;
		this.titles = titles;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView(views.get(position));
	}

	@Override
	public int getCount() {
		return views.size();
	}

	@Override
	public CharSequence getPageTitle(int position) {
		if (titles == null) {
			return "";
		}
		// When given, titles needs an entry for each position of views.
		return titles.get(position);
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		container.addView(views.get(position));
		return views.get(position);
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return object != null && object.equals(view);
	}
}
