/*
 * Shows a hero's stats at a chosen level from 1 to 18, with plus and minus buttons that change the
 * level and redraw the text. bind copies the strategy data into a StatsData snapshot, and
 * refreshStats builds the lines from that snapshot and the current level. Nothing is drawn until a
 * snapshot exists.
 */
package com.lorririo.lolvideostation.detail;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.TextView;

import com.lorririo.lolvideostation.HeroStrategyFragment.HeroStrategyData;
import com.lorririo.lolvideostation.R;

public class LevelHolder extends BaseHolder<HeroStrategyData> implements OnClickListener {

	/**
	 * Copies only the fields refreshStats reads, under new names: the magic fields hold mana
	 * values and magicDefence holds magic resist.
	 */
	private class StatsData {
		public String attackRange;
		public String moveSpeed;

		public String hp;
		public String hpPerLevel;

		public String magic;
		public String magicPerLevel;

		public String armor;
		public String armorPerLevel;

		public String magicDefence;
		public String magicDefencePerLevel;

		public String attackDamage;
		public String attackDamagePerLevel;

		public StatsData(HeroStrategyData hd) {
			attackRange = hd.range;
			moveSpeed = hd.moveSpeed;

			armor = hd.armorBase;
			armorPerLevel = hd.armorLevel;

			magic = hd.manaBase;
			magicPerLevel = hd.manaLevel;

			magicDefence = hd.magicResistBase;
			magicDefencePerLevel = hd.magicResistLevel;

			hp = hd.healthBase;
			hpPerLevel = hd.healthLevel;

			attackDamage = hd.attackBase;
			attackDamagePerLevel = hd.attackLevel;
		}
	}

	private TextView levelText;
	private TextView descText;
	private StatsData stats = null;

	private Button addButton;
	private Button cutButton;

	/**
	 * Current level. onClick keeps it between 1 and 18, and bind does not reset it.
	 */
	private int level = 1;

	public LevelHolder(Activity activity, View container) {
		super(activity, container);
	}

	/**
	 * Each line shows base + (level - 1) × growth. For example, base 500 and growth 80 at level 2
	 * give 580. A stat with a base but no growth is left out.
	 */
	private void refreshStats() {
		// Before bind there is nothing to show, so button clicks only change the level.
		if (stats == null) {
			return;
		}
		levelText.setText(getString(R.string.hero_data_level, level));

		StringBuilder sb = new StringBuilder();
		// Move speed and attack range are shown as given, without level scaling, and need no
		// growth value.
		if (!isEmptyValue(stats.moveSpeed)) {
			sb.append(getString(R.string.data_move_speed, stats.moveSpeed)).append("\n");
		}
		if (!isEmptyValue(stats.attackRange)) {
			sb.append(getString(R.string.data_attack_range, stats.attackRange)).append("\n");
		}
		if (!isEmptyValue(stats.attackDamage)) {
			if (!isEmptyValue(stats.attackDamagePerLevel)) {
				// The values are parsed as floats and passed to the format as floats. For example,
				// base 55 and growth 3.5 at level 3 give 62.0.
				float perVal = Float.valueOf(stats.attackDamagePerLevel);
				float val = Float.valueOf(stats.attackDamage) + (level - 1) * perVal;
				sb.append(getString(R.string.data_base_attack, val, perVal)).append("\n");
			}
		}
		if (!isEmptyValue(stats.armor)) {
			if (!isEmptyValue(stats.armorPerLevel)) {
				float perVal = Float.valueOf(stats.armorPerLevel);
				float val = Float.valueOf(stats.armor) + (level - 1) * perVal;
				sb.append(getString(R.string.data_base_defence, val, perVal)).append("\n");
			}
		}
		if (!isEmptyValue(stats.hp)) {
			if (!isEmptyValue(stats.hpPerLevel)) {
				float perVal = Float.valueOf(stats.hpPerLevel);
				float val = Float.valueOf(stats.hp) + (level - 1) * perVal;
				sb.append(getString(R.string.data_base_life, val, perVal)).append("\n");
			}
		}
		if (!isEmptyValue(stats.magic)) {
			if (!isEmptyValue(stats.magicPerLevel)) {
				float perVal = Float.valueOf(stats.magicPerLevel);
				float val = Float.valueOf(stats.magic) + (level - 1) * perVal;
				sb.append(getString(R.string.data_base_magic, val, perVal)).append("\n");
			}
		}
		if (!isEmptyValue(stats.magicDefence)) {
			if (!isEmptyValue(stats.magicDefencePerLevel)) {
				float perVal = Float.valueOf(stats.magicDefencePerLevel);
				float val = Float.valueOf(stats.magicDefence) + (level - 1) * perVal;
				sb.append(getString(R.string.data_magic_defence, val, perVal)).append("\n");
			}
		}
		// drop the trailing line break
		if (sb.length() > 0) {
			sb.deleteCharAt(sb.length() - 1);
		}
		descText.setText(sb.toString());
	}

	@Override
	protected void onInit() {
		addButton = (Button) findView(R.id.data_level_add);
		addButton.setOnClickListener(this);
		cutButton = (Button) findView(R.id.data_level_cut);
		cutButton.setOnClickListener(this);
		levelText = (TextView) findView(R.id.data_level_num);
		descText = (TextView) findView(R.id.data_desss);
	}

	public void bind(HeroStrategyData data) {
		if (data == null) {
			return;
		}

		// A new snapshot replaces the old one while the level is kept, so a second hero opens at
		// the level left from the first.
		stats = new StatsData(data);
		refreshStats();
	}

	/**
	 * null, an empty string and the literal string "null" all count as empty.
	 */
	public boolean isEmptyValue(String value) {
		return TextUtils.isEmpty(value) || value.equals("null");
	}

	@Override
	public void onClick(View v) {
		// Presses past either end of the range return early without a redraw, and any other view
		// id is ignored.
		if (v.getId() == R.id.data_level_add) {
			if (level >= 18) {
				return;
			}
			level++;
		} else if (v.getId() == R.id.data_level_cut) {
			if (level <= 1) {
				return;
			}
			level--;
		} else {
			return;
		}
		refreshStats();
	}
}
