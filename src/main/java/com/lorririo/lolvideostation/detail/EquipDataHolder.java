/*
 * Fills an equipment item view with its name and explanation text, plus up to six skill icons and
 * up to six cz icons. The icon names come from comma-separated lists in the item. The twelve
 * SkillHolder objects share one list, skills first, so the two bind helpers each work on a fixed
 * index range. Each icon group is hidden as a whole when its list text is empty. onInit must run
 * before bind, because bind uses the views that onInit looks up.
 */
package com.lorririo.lolvideostation.detail;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorririo.lolvideostation.R;
import com.lorririo.lolvideostation.HeroEquipFragment.EquipItem;

import java.util.ArrayList;
import java.util.List;

public class EquipDataHolder extends BaseHolder<EquipItem> {
    private List<SkillHolder> icons; // 0-5 skills, 6-11 cz icons
    private LinearLayout skillRow;
    private LinearLayout czRow;
    private TextView nameText;
    private TextView descText;

    public EquipDataHolder(Activity activity, View itemView) {
        super(activity, itemView);
    }

    @Override
    protected void onInit() {
        icons = new ArrayList<SkillHolder>();
        icons.add(new SkillHolder(findView(R.id.equip_skill_image0)));
        icons.add(new SkillHolder(findView(R.id.equip_skill_image1)));
        icons.add(new SkillHolder(findView(R.id.equip_skill_image2)));
        icons.add(new SkillHolder(findView(R.id.equip_skill_image3)));
        icons.add(new SkillHolder(findView(R.id.equip_skill_image4)));
        icons.add(new SkillHolder(findView(R.id.equip_skill_image5)));
        icons.add(new SkillHolder(findView(R.id.equip_cz_image0)));
        icons.add(new SkillHolder(findView(R.id.equip_cz_image1)));
        icons.add(new SkillHolder(findView(R.id.equip_cz_image2)));
        icons.add(new SkillHolder(findView(R.id.equip_cz_image3)));
        icons.add(new SkillHolder(findView(R.id.equip_cz_image4)));
        icons.add(new SkillHolder(findView(R.id.equip_cz_image5)));
        skillRow = (LinearLayout) findView(R.id.equip_skill_image);
        czRow = (LinearLayout) findView(R.id.equip_cz_image);
        nameText = (TextView) findView(R.id.equip_data_name);
        descText = (TextView) findView(R.id.equip_data_dess);
    }

    /**
     * Splits the list and shows one icon per name in slots 0 to 5, hiding the rest. For "Q,W",
     * slots 0 and 1 get a URL built from enName and the name, and slots 2 to 5 are GONE. Names
     * past the sixth are ignored. String.split drops trailing empty parts, so "Q,W," also yields
     * two icons.
     */
    private void bindSkillIcons(String skills, String enName) {
        String[] skillNames = skills.split(",");
        for (int i = 0; i < 6; i++) {
            if (i < skillNames.length) {
                icons.get(i).setVisibility(View.VISIBLE);
                icons.get(i).bind("http://img.lolbox.duowan.com/abilities/" + enName + "_" + skillNames[i] + "_64x64.png", skillNames[i]);
            } else {
                icons.get(i).setVisibility(View.GONE);
            }
        }
    }

    /**
     * Uses the same scheme for slots 6 to 11, offset by 6 so that name k goes to slot k+6. The URL
     * uses only the name, and no label is passed.
     */
    private void bindCzIcons(String skills) {
        String[] skillNames = skills.split(",");
        for (int i = 6; i < icons.size(); i++) {
            if (i - 6 < skillNames.length) {
                icons.get(i).setVisibility(View.VISIBLE);
                icons.get(i).bind("http://img.lolbox.duowan.com/zb/" + skillNames[i - 6] + "_64x64.png", null);
            } else {
                icons.get(i).setVisibility(View.GONE);
            }
        }
    }

    public void bind(EquipItem item) {
        if(item == null) return;

        nameText.setText(item.title);
        descText.setText(item.explain);

        // Checked before the helpers run, so they never receive an empty or null list.
        if (TextUtils.isEmpty(item.skillText)) {
            skillRow.setVisibility(View.GONE);
        } else {
            skillRow.setVisibility(View.VISIBLE);
            bindSkillIcons(item.skillText, item.enName);
        }

        if (TextUtils.isEmpty(item.cz)) {
            czRow.setVisibility(View.GONE);
        } else {
            czRow.setVisibility(View.VISIBLE);
            bindCzIcons(item.cz);
        }
    }
}
