/*
 * Shows a hero's usage tips in an expandable text block, and hides the section when there are
 * none.
 */
package com.lorririo.lolvideostation.detail;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;

import com.lorririo.lolvideostation.HeroStrategyFragment.HeroStrategyData;
import com.lorririo.lolvideostation.R;

public class EmployHolder extends BaseHolder<HeroStrategyData> {
	private ExpandableTextHolder trimHolder;

	public EmployHolder(Activity activity, View container) {
		super(activity, container);
	}

	@Override
	protected void onInit() {
		trimHolder = new ExpandableTextHolder(findView(R.id.employ_trim_text));
	}

	public void bind(HeroStrategyData data) {
		if (data == null) {
			return;
		}

		// Empty tips or the literal text "null" hide the section's root view instead of showing
		// that text.
		if (TextUtils.isEmpty(data.tips) || data.tips.equals("null")) {
			getView().setVisibility(View.GONE);
		} else {
			trimHolder.setText(data.tips);
		}
	}
}
