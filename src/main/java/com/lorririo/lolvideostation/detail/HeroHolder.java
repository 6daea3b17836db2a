/*
 * Fills the hero header: name and title, a line of tags and price, the mana figures, and a
 * portrait loaded by URL.
 */
package com.lorririo.lolvideostation.detail;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.lorririo.glide.GlideImageView;
import com.lorririo.lolvideostation.HeroStrategyFragment.HeroStrategyData;
import com.lorririo.lolvideostation.R;

public class HeroHolder extends BaseHolder<HeroStrategyData> {

	private GlideImageView heroImage;
	private TextView nameText;
	private TextView priceText;
	private TextView magicText;

	public HeroHolder(Activity activity, View container) {
		super(activity, container);
	}

	@Override
	protected void onInit() {
		heroImage = (GlideImageView) findView(R.id.hero_img);
		nameText = (TextView) findView(R.id.hero_name);
		priceText = (TextView) findView(R.id.hero_price);
		magicText = (TextView) findView(R.id.hero_magic);
	}

	public void bind(HeroStrategyData data) {
		if (data == null) {
			return;
		}

		// Tags come comma-separated and are rewritten with full-width commas, plus one trailing
		// full-width comma. For example, "fighter,tank" becomes "fighter，tank，" before the price
		// is appended.
		nameText.setText(data.name + " " + data.title);
		StringBuilder sb = new StringBuilder();
		if (!TextUtils.isEmpty(data.tags) && !data.tags.equals("null")) {
			sb.append(data.tags.replaceAll(",", "，")).append("，");
		}
		if (!TextUtils.isEmpty(data.price) && !data.price.equals("null")) {
			// price holds "blue,red". For example, "4800,6300" gives blueP "4800" and redP "6300".
			// A price without a comma is the blue one alone.
			int separator = data.price.indexOf(",");
			String blueP = separator < 0 ? data.price : data.price.substring(0, separator);
			String redP = separator < 0 ? "" : data.price.substring(separator + 1);
			sb.append(getString(R.string.hero_price, blueP, redP));
		}
		// With neither tags nor price, the line is set to an empty string.
		priceText.setText(sb.toString());
		// The four mana values go into the hero_magic format as they are: base and per-level mana,
		// then base and per-level regeneration.
		magicText.setText(getString(R.string.hero_magic, data.manaBase, data.manaLevel, data.manaRegenBase,
				data.manaRegenLevel));

		String enName = data.enName;
		// The portrait is addressed by enName with a fixed 120x120 suffix.
		String url = "http://img.lolbox.duowan.com/champions/" + enName + "_120x120.jpg";
		heroImage.load(url);
	}
}
