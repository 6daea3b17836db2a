/*
 * Shows one skill icon loaded from a URL, with an optional shortcut label.
 */
package com.lorririo.lolvideostation.detail;

import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.lorririo.glide.GlideImageView;
import com.lorririo.lolvideostation.R;

public class SkillHolder {
	private View view;
	private GlideImageView skillImage;
	private TextView shortcutText;

	public SkillHolder(View container) {
		if (container == null) {
			return;
		}
		view = container;
		skillImage = (GlideImageView) container.findViewById(R.id.skill_image);
		shortcutText = (TextView) container.findViewById(R.id.skill_shortcut);
	}

	public void setVisibility(int visibility) {
		view.setVisibility(visibility);
	}

	public void bind(String imgUrl, String shortcut) {
		// With no image URL nothing changes, so the previous icon and label stay.
		if (TextUtils.isEmpty(imgUrl)) {
			return;
		}
		skillImage.load(imgUrl);
		// An empty shortcut hides its label. Otherwise the label is shown again, which undoes any
		// earlier hide.
		if (TextUtils.isEmpty(shortcut)) {
			shortcutText.setVisibility(View.GONE);
		} else {
			shortcutText.setVisibility(View.VISIBLE);
			shortcutText.setText(shortcut);
		}
	}
}
