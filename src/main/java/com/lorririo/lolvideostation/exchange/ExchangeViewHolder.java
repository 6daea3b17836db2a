/*
 * Holds the views of one exchange item and fills them from an ExchangeFragment.ExchangeItem. It
 * stores the item as the button's tag, so a single shared click listener can tell which item was
 * tapped.
 */
package com.lorririo.lolvideostation.exchange;

import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.lorririo.glide.GlideImageView;
import com.lorririo.lolvideostation.R;

public class ExchangeViewHolder {

	private View itemView;

	private TextView nameView;
	private TextView costView;
	private Button button;

	private GlideImageView imageView;

	public ExchangeViewHolder(View view) {

		// With a null view every field stays null; setItemVisibility checks for that.
		if (view == null) {
			return;
		}

		itemView = view;

		nameView = (TextView) view.findViewById(R.id.exchange_name);
		costView = (TextView) view.findViewById(R.id.exchange_cost);
		imageView = (GlideImageView) view.findViewById(R.id.exchange_image);
		button = (Button) view.findViewById(R.id.exchange_button);
	}

	public void setItemVisibility(int visibility) {
		if (itemView != null)
			itemView.setVisibility(visibility);
	}

	public void bind(ExchangeFragment.ExchangeItem item, View.OnClickListener listener) {

		// A null item leaves the views unchanged.
		if (item == null) {
			return;
		}

		nameView.setText(item.name);
		costView.setText(item.info);

		button.setTag(item);
		button.setOnClickListener(listener);

		// Only remote images are loaded; the bundled game icons are skipped
		if (!TextUtils.isEmpty(item.url) && item.url.startsWith("http") && !item.url.contains("dota.png") && !item.url.contains("lol.png")) {
			// When the check fails, no load happens and the image view keeps whatever the layout
			// or an earlier bind left in it.
			imageView.load(item.url);
		}
	}
}
