/*
 * Shows up to two heroes from the strategy data's hate list in two card slots, and hides the
 * section when the list is empty. The list is copied before one duplicate is removed, so the list
 * returned by the data object is not modified here.
 */
package com.lorririo.lolvideostation.detail;

import android.app.Activity;
import android.view.View;

import com.lorririo.lolvideostation.HeroStrategyFragment.HeroPartner;
import com.lorririo.lolvideostation.HeroStrategyFragment.HeroStrategyData;
import com.lorririo.lolvideostation.R;

import java.util.ArrayList;
import java.util.List;

public class HateHeroesHolder extends BaseHolder<HeroStrategyData> {
	private List<HeroCardHolder> heroSlots;

	public HateHeroesHolder(Activity activity, View container) {
		super(activity, container);
	}

	// removes only the first duplicate found
	private void removeDuplicates(List<HeroPartner> partners) {
		if (partners == null) {
			return;
		}
		// Lists of two or fewer are left as they are, so two entries with the same enName are both
		// shown.
		if (partners.size() <= 2) {
			return;
		}
		for (int i = 0; i < partners.size(); i++) {
			HeroPartner p1 = partners.get(i);
			for (int j = i + 1; j < partners.size(); j++) {
				HeroPartner p2 = partners.get(j);
				if (p1.enName.equals(p2.enName)) {
					// Returning right after the removal stops the loops from reading the shortened
					// list. A third copy of the same name, or any other duplicate pair, stays.
					partners.remove(j);
					return;
				}
			}
		}
	}

	@Override
	protected void onInit() {
		heroSlots = new ArrayList<HeroCardHolder>();
		heroSlots.add(new HeroCardHolder(getActivity(), findView(R.id.hate_hero_area0)));
		heroSlots.add(new HeroCardHolder(getActivity(), findView(R.id.hate_hero_area1)));
	}

	public void bind(HeroStrategyData data) {
		if (data == null) {
			return;
		}

		List<HeroPartner> partners = new ArrayList<HeroPartner>();
		partners.addAll(data.getHateList());
		removeDuplicates(partners);

		if (partners.size() == 0) {
			getView().setVisibility(View.GONE);
		} else {
			getView().setVisibility(View.VISIBLE);
			// Slots beyond the list length are hidden. With one partner, slot 0 is bound and slot
			// 1 is set to GONE.
			for (int i = 0; i < heroSlots.size(); i++) {
				if (partners.size() > i) {
					heroSlots.get(i).setVisibility(View.VISIBLE);
					heroSlots.get(i).bind(partners.get(i));
				} else {
					heroSlots.get(i).setVisibility(View.GONE);
				}
			}
		}
	}
}
