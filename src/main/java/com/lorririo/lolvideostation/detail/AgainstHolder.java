/*
 * Shows a hero's opponent tips in an expandable text block, and hides the whole section when there
 * are no tips.
 */
package com.lorririo.lolvideostation.detail;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;

import com.lorririo.lolvideostation.HeroStrategyFragment.HeroStrategyData;
import com.lorririo.lolvideostation.R;

public class AgainstHolder extends BaseHolder<HeroStrategyData> {
	private ExpandableTextHolder trimHolder;

	public AgainstHolder(Activity activity, View container) {
		super(activity, container);
	}

	@Override
	protected void onInit() {
		trimHolder = new ExpandableTextHolder(findView(R.id.against_trim_text));
	}

	public void bind(HeroStrategyData data) {
		if (data == null) {
			return;
		}

		// An empty value or the literal text "null" counts as no tips. In that case the section's
		// root view is hidden instead of showing that text.
		if (TextUtils.isEmpty(data.opponentTips) || data.opponentTips.equals("null")) {
			getView().setVisibility(View.GONE);
		} else {
			trimHolder.setText(data.opponentTips);
		}
	}
}
