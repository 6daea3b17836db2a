/*
 * Shows up to two liked partner heroes from the strategy data in two HeroCardHolder cards. bind
 * copies the like list and drops a duplicate. It hides the whole section when nothing is left, and
 * otherwise fills the cards in order, hiding any card that has no partner.
 */
package com.lorririo.lolvideostation.detail;

import android.app.Activity;
import android.view.View;

import com.lorririo.lolvideostation.R;
import com.lorririo.lolvideostation.HeroStrategyFragment.HeroPartner;
import com.lorririo.lolvideostation.HeroStrategyFragment.HeroStrategyData;

import java.util.ArrayList;
import java.util.List;

public class LikeHeroesHolder extends BaseHolder<HeroStrategyData> {
    private List<HeroCardHolder> heroCards;

    public LikeHeroesHolder(Activity activity, View itemView) {
        super(activity, itemView);
    }

    @Override
    protected void onInit() {
        heroCards = new ArrayList<HeroCardHolder>();
        heroCards.add(new HeroCardHolder(getActivity(), findView(R.id.like_hero_area0)));
        heroCards.add(new HeroCardHolder(getActivity(), findView(R.id.like_hero_area1)));
    }

    // Removes only the first duplicate partner found, and only when there are more than two
    private void removeDuplicates(List<HeroPartner> partners) {
        if(partners == null || partners.size() <= 2) return;

        for (int i = 0; i < partners.size(); i++) {
            for (int j = i + 1; j < partners.size(); j++) {
                HeroPartner p1 = partners.get(i);
                HeroPartner p2 = partners.get(j);
                if (p1.enName.equals(p2.enName)) {
                    // Returning right after removing at j keeps the loops from reading shifted
                    // indexes; for example, [A, B, A] becomes [A, B].
                    partners.remove(j);
                    return;
                }
            }
        }
    }

    public void bind(HeroStrategyData strategyData) {
        if(strategyData == null) return;

        // Works on a new list, so removing a duplicate does not change the list held by
        // strategyData.
        List<HeroPartner> partners = new ArrayList<HeroPartner>();
        partners.addAll(strategyData.getLikeList());
        removeDuplicates(partners);

        if(partners.size() == 0) {
            getView().setVisibility(View.GONE);
            return;
        } else {
            getView().setVisibility(View.VISIBLE);
        }

        // Partners past the second are not shown, because only two cards exist; with one partner,
        // the second card is GONE.
        for(int i = 0; i < heroCards.size(); i++) {
            if(partners.size() > i) {
                heroCards.get(i).setVisibility(View.VISIBLE);
                heroCards.get(i).bind(partners.get(i));
            } else {
                heroCards.get(i).setVisibility(View.GONE);
            }
        }
    }
}
