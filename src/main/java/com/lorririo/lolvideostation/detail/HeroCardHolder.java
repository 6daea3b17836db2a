/*
 * Shows one partner hero as a card with an image and description, and opens ActivityHero for that
 * hero when the card is tapped. It does not extend BaseHolder; LikeHeroesHolder creates one for
 * each card view it owns.
 */
package com.lorririo.lolvideostation.detail;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.lorririo.glide.GlideImageView;
import com.lorririo.lolvideostation.ActivityHero;
import com.lorririo.lolvideostation.R;
import com.lorririo.lolvideostation.HeroStrategyFragment.HeroPartner;

public class HeroCardHolder implements View.OnClickListener {
    private View itemView;
    private GlideImageView heroImage;
    private TextView heroDesc;
    private Activity activity;
    /**
     * Set by bind and read by onClick; it stays null until the first bind with non-null data.
     */
    private HeroPartner hero;

    public HeroCardHolder(Activity activity, View itemView) {
        if(itemView == null) return;

        this.itemView = itemView;
        this.activity = activity;
        this.itemView.setOnClickListener(this);
        heroImage = (GlideImageView) itemView.findViewById(R.id.hero_image);
        heroDesc = (TextView) itemView.findViewById(R.id.hero_desss);
    }

    public void setVisibility(int visibility) {
        this.itemView.setVisibility(visibility);
    }

    public void bind(HeroPartner hero) {
        if (hero == null) return;

        this.hero = hero;
        heroDesc.setText(hero.description);
        String enName = hero.enName;
        heroImage.load("http://img.lolbox.duowan.com/champions/" + enName + "_120x120.jpg");
    }

    @Override
    public void onClick(View v) {
        // Taps before any bind are ignored. After a bind, the hero's enName is passed to
        // ActivityHero under the "enName" extra.
        if (hero == null) return;

        Intent intent = new Intent(activity, ActivityHero.class);
        intent.putExtra("enName", hero.enName);
        activity.startActivity(intent);
    }
}
