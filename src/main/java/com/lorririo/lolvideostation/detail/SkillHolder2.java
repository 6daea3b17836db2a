/*
 * Shows a hero's five abilities, passive then Q, W, E and R, as tappable icons with a text panel
 * for the selected one. bind builds the skills list and icon URLs in that fixed order and selects
 * the passive. Later taps map the clicked icon's id back to the same index. The selected icon has
 * its backup text hidden while the others show theirs. The panel lists cost, cooldown, range,
 * effect and description lines for whichever fields are present.
 */
package com.lorririo.lolvideostation.detail;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.lorririo.lolvideostation.R;
import com.lorririo.lolvideostation.HeroStrategyFragment.HeroStrategyData;
import com.lorririo.lolvideostation.HeroStrategyFragment.SkillInfo;

import java.util.ArrayList;
import java.util.List;

public class SkillHolder2 extends BaseHolder<HeroStrategyData>
        implements View.OnClickListener {
    private final String abilityUrlPrefix = "http://img.lolbox.duowan.com/abilities/";
    private TextView skillName;
    private TextView skillDesc;
    private List<SkillImageHolder> skillIcons; // 0->B, 1->Q, 2->W, 3->E, 4->R
    private List<String> skillImageUrls;
    /**
     * Filled by bind with exactly five entries, any of which may be null. It stays null until
     * then, which onClick checks.
     */
    private List<SkillInfo> skills;

    public SkillHolder2(Activity activity, View itemView) {
        super(activity, itemView);
    }

    @Override
    protected void onInit() {
        skillIcons = new ArrayList<SkillImageHolder>();
        skillIcons.add(new SkillImageHolder(findView(R.id.skill_image0), this));
        skillIcons.add(new SkillImageHolder(findView(R.id.skill_image1), this));
        skillIcons.add(new SkillImageHolder(findView(R.id.skill_image2), this));
        skillIcons.add(new SkillImageHolder(findView(R.id.skill_image3), this));
        skillIcons.add(new SkillImageHolder(findView(R.id.skill_image4), this));
        skillName = (TextView) findView(R.id.skill_name);
        skillDesc = (TextView) findView(R.id.skill_desss);
    }

    /**
     * Index 0 goes through the skill_name string resource, and indexes 1 to 4 get a key letter
     * suffix, so a Q skill named X becomes "X(Q)". Any other index returns the bare name.
     */
    private String getSkillTitle(int index) {
        if (index == 0) {
            return getString(R.string.skill_name, skills.get(index).name);
        } else if (index == 1) {
            return skills.get(index).name + "(Q)";
        } else if (index == 2) {
            return skills.get(index).name + "(W)";
        } else if (index == 3) {
            return skills.get(index).name + "(E)";
        } else if (index == 4) {
            return skills.get(index).name + "(R)";
        } else {
            return skills.get(index).name;
        }
    }

    /**
     * Icon selection is updated before the null check, so a null skill still marks its icon as
     * selected but leaves the previous name and text in place.
     */
    private void selectSkill(int index) {
        if (index >= skills.size()) return;

        for (int i = 0; i < skillIcons.size(); i++) {
            if (i == index) {
                skillIcons.get(i).setBackupHidden(true);
            } else {
                skillIcons.get(i).setBackupHidden(false);
            }
        }

        SkillInfo skillInfo = skills.get(index);
        if (skillInfo == null) return;

        skillName.setText(getSkillTitle(index));

        String separator = "\n";
        StringBuilder sb = new StringBuilder();
        if (!TextUtils.isEmpty(skillInfo.cost)) {
            sb.append(getString(R.string.skill_cost, skillInfo.cost)).append(separator);
        }

        if (!TextUtils.isEmpty(skillInfo.cooldown)) {
            sb.append(getString(R.string.skill_cooldown, skillInfo.cooldown)).append(separator);
        }

        if (!TextUtils.isEmpty(skillInfo.range)) {
            // Range is cut at the first dot only when the dot is not the first character, so
            // "600.5" shows as "600" while ".5" is shown whole.
            int dotIndex = skillInfo.range.indexOf(".");
            if (dotIndex > 0) {
                sb.append(getString(R.string.skill_range, skillInfo.range.substring(0, dotIndex))).append(separator);
            } else {
                sb.append(getString(R.string.skill_range, skillInfo.range)).append(separator);
            }
        }

        if (!TextUtils.isEmpty(skillInfo.effect)) {
            // Newlines inside effect and description are removed, so each field stays on one line
            // in the panel. replaceAll treats the separator as a regex, which matches a literal
            // newline.
            sb.append(getString(R.string.skill_effect, skillInfo.effect.replaceAll(separator, ""))).append(separator);
        }

        if (!TextUtils.isEmpty(skillInfo.description)) {
            sb.append(getString(R.string.skill_descript, skillInfo.description.replaceAll(separator, ""))).append(separator);
        }

        // Drop the trailing separator
        if (sb.length() > 0) {
            sb.deleteCharAt(sb.length() - 1);
        }
        skillDesc.setText(sb.toString());
    }

    public void bind(HeroStrategyData strategyData) {
        if (strategyData == null) return;

        skills = new ArrayList<SkillInfo>();
        skills.add(strategyData.passive);
        skills.add(strategyData.skillQ);
        skills.add(strategyData.skillW);
        skills.add(strategyData.skillE);
        skills.add(strategyData.skillR);

        skillImageUrls = new ArrayList<String>();
        skillImageUrls.add(abilityUrlPrefix + strategyData.enName + "_B_64x64.png");
        skillImageUrls.add(abilityUrlPrefix + strategyData.enName + "_Q_64x64.png");
        skillImageUrls.add(abilityUrlPrefix + strategyData.enName + "_W_64x64.png");
        skillImageUrls.add(abilityUrlPrefix + strategyData.enName + "_E_64x64.png");
        skillImageUrls.add(abilityUrlPrefix + strategyData.enName + "_R_64x64.png");

        // Icons and URLs use the same index order, so icon i shows the image for skill i.
        for (int i = 0; i < skillIcons.size(); i++) {
            skillIcons.get(i).setImageUrl(skillImageUrls.get(i));
        }

        selectSkill(0);
    }

    @Override
    public void onClick(View v) {
        // Ignores taps before the first bind, while skills is still null; clicks from ids other
        // than the five icons are also ignored.
        if (skills == null) return;

        int index;
        if (v.getId() == R.id.skill_image0) {
            index = 0;
        } else if (v.getId() == R.id.skill_image1) {
            index = 1;
        } else if (v.getId() == R.id.skill_image2) {
            index = 2;
        } else if (v.getId() == R.id.skill_image3) {
            index = 3;
        } else if (v.getId() == R.id.skill_image4) {
            index = 4;
        } else {
            return;
        }

        selectSkill(index);
    }
}
