/*
 * Fills the header of an equipment build with a display name, optional author and combat lines
 * formatted through string resources, and a champion image loaded by enName. Lines with empty
 * values are hidden. Visibility is set in both branches, so a second bind with different data
 * shows the right state.
 */
package com.lorririo.lolvideostation.detail;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.lorririo.glide.GlideImageView;
import com.lorririo.lolvideostation.R;
import com.lorririo.lolvideostation.HeroEquipFragment.EquipDetail;

public class EquipHolder extends BaseHolder<EquipDetail> {
    private GlideImageView image;
    private TextView nameText;
    private TextView authorText;
    private TextView combatText;

    public EquipHolder(Activity activity, View itemView) {
        super(activity, itemView);
    }

    @Override
    protected void onInit() {
        image = (GlideImageView) findView(R.id.equip_image);
        nameText = (TextView) findView(R.id.equip_name);
        authorText = (TextView) findView(R.id.equip_author);
        combatText = (TextView) findView(R.id.equip_combat);
    }

    public void bind(EquipDetail detail) {
        if(detail == null) return;

        // With no title, the name falls back to chName and enName joined by a space; chName A and
        // enName B give "A B".
        if (TextUtils.isEmpty(detail.title)) {
            nameText.setText(detail.chName + " " + detail.enName);
        } else {
            nameText.setText(detail.title);
        }

        if (TextUtils.isEmpty(detail.author)) {
            authorText.setVisibility(View.GONE);
        } else {
            authorText.setVisibility(View.VISIBLE);
            authorText.setText(getString(R.string.hero_equip_author, detail.author));
        }

        if (TextUtils.isEmpty(detail.combat)) {
            combatText.setVisibility(View.GONE);
        } else {
            combatText.setVisibility(View.VISIBLE);
            combatText.setText(getString(R.string.hero_equip_combat, detail.combat));
        }

        // The image is loaded whichever name branch ran above.
        String enName = detail.enName;
        image.load("http://img.lolbox.duowan.com/champions/" + enName + "_120x120.jpg");
    }
}
