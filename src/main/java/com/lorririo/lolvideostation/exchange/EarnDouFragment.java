/*
 * Builds the earning screen: seven numbered offer slots, a separate sixth slot, and a list of
 * extra offers rendered from JSON in settings. Each time the fragment becomes visible,
 * setUserVisibleHint rereads the settings, sets the sixth slot's text and visibility, shows as
 * many numbered slots as the offer-name list has entries, and rebuilds the extra offers. Clicks on
 * numbered slots are mapped to positions 0 to 6 and passed to onSlotSelected. Clicks on an extra
 * offer either start an APK download or open a web page, depending on the offer's type.
 */
package com.lorririo.lolvideostation.exchange;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorririo.application.App;
import com.lorririo.common.DownloadHelper;
import com.lorririo.glide.GlideImageView;
import com.lorririo.lolvideostation.ActivityWebView;
import com.lorririo.lolvideostation.BaseFragment;
import com.lorririo.lolvideostation.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EarnDouFragment extends BaseFragment implements View.OnClickListener {

	/**
	 * Offer names parsed from settings; only the list's size is used, to decide how many slots are
	 * shown.
	 */
	private List<String> slots;

	/**
	 * Parallel lists: index i in slotViews and slotLines refers to the same slot, and both views
	 * are hidden or shown together.
	 */
	private List<View> slotViews;
	private List<View> slotLines;

	/**
	 * The sixth slot is kept outside slotViews because its visibility depends on a configured
	 * amount rather than on the name list.
	 */
	private View sixthSlot;
	private View sixthLine;
	private TextView sixthText;

	/**
	 * Turns a JSON array string into a list of its elements as strings. Empty input or invalid
	 * JSON gives an empty list rather than null, so callers can use size() directly.
	 */
	private List<String> parseStringList(String input) {

		List<String> strList = new ArrayList<String>();

		if (TextUtils.isEmpty(input)) {
			return strList;
		}

		try {
			List<String> parsed = new ArrayList<String>();

			JSONArray jsonArray = new JSONArray(input);
			for (int i = 0; i < jsonArray.length(); i++) {
				parsed.add(jsonArray.getString(i));
			}

			return parsed;

		} catch (JSONException e) {
			e.printStackTrace();
			return strList;
		}
	}

	private void onSlotSelected(int position) {
	}

	private List<ExtendItem> extendItems;
	private LinearLayout extendLayout;

	@SuppressLint("InflateParams")
	private void renderExtendItems(LinearLayout layout) {

		// Cleared first because this runs on every visibility change; without it the rows would be
		// appended again each time.
		layout.removeAllViews();

		for (ExtendItem item : extendItems) {
			View view = LayoutInflater.from(App.getInstance()).inflate(R.layout.money_extend, null);
			new ExtendItemViewHolder(view).bind(item);
			layout.addView(view);
		}
	}

	/**
	 * Binds one extra-offer row and handles its click; the item reaches onClick through the
	 * container's tag.
	 */
	private class ExtendItemViewHolder implements View.OnClickListener {

		private TextView titleView;
		private TextView descView;
		private TextView requireView;
		private View container;

		private GlideImageView iconView;

		public ExtendItemViewHolder(View view) {
			bindViews(view);
		}

		private void bindViews(View view) {
			titleView = (TextView) view.findViewById(R.id.title);
			descView = (TextView) view.findViewById(R.id.desc);
			requireView = (TextView) view.findViewById(R.id.require);
			container = view.findViewById(R.id.money_extend);
			iconView = (GlideImageView) view.findViewById(R.id.icon);
		}

		public void bind(ExtendItem item) {
			titleView.setText(item.title);
			descView.setText(item.desc);
			requireView.setText(item.require);
			container.setTag(item);
			container.setOnClickListener(this);

			iconView.load(item.iconUrl);
		}

		@Override
		public void onClick(View view) {
			if (view.getId() == R.id.money_extend) {
				ExtendItem item = (ExtendItem) view.getTag();

				// A missing item or type ends the click with no action, and any type other than
				// the two handled below is ignored as well.
				if (item == null || item.type == null) {
					return;
				}

				// 根据Json配置，打开网页或下载应用
				if (item.type.equals("download")) {
					// The action string is the APK address for downloads and the page URL for the
					// web view. packageName may be an empty string, since that key is optional in
					// the JSON.
					DownloadHelper.getInstance().downloadApk(item.action, item.title, item.packageName);
				} else if (item.type.equals("open")) {
					Intent intent = new Intent(getActivity(), ActivityWebView.class);
					intent.putExtra("title", item.title);
					intent.putExtra("url", item.action);
					intent.putExtra("banner", false);
					getActivity().startActivity(intent);
					DownloadHelper.getInstance().reportUpload(item.title, item.action);
				}
			}
		}
	}

	/**
	 * Returns null for empty input or any parse error, which makes the caller hide the extra-offer
	 * area. Every key except packagename is required, so one incomplete object discards the whole
	 * list. An empty array gives an empty list, which leaves the area visible but with no rows.
	 */
	private List<ExtendItem> parseExtendItems(String jsonArrayStr) {

		if (TextUtils.isEmpty(jsonArrayStr)) {
			return null;
		}

		try {
			JSONArray jsonArray = new JSONArray(jsonArrayStr);
			List<ExtendItem> list = new ArrayList<EarnDouFragment.ExtendItem>();

			for (int i = 0; i < jsonArray.length(); i++) {

				JSONObject jsonObj = jsonArray.getJSONObject(i);
				ExtendItem item = new ExtendItem();

				item.iconUrl = jsonObj.getString("icon");
				item.title = jsonObj.getString("title");
				item.desc = jsonObj.getString("desc");
				item.require = jsonObj.getString("require");
				item.action = jsonObj.getString("action");
				item.type = jsonObj.getString("type");
				// optString yields an empty string when the key is absent instead of throwing.
				item.packageName = jsonObj.optString("packagename");
				list.add(item);
			}

			return list;

		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * One extra offer, filled field by field from the matching JSON keys in parseExtendItems.
	 */
	private class ExtendItem {

		public String iconUrl;

		public String title;
		public String desc;
		public String require;
		public String action;
		public String type;

		public String packageName;
	}

	@Override
	protected View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.fragment_earn_dou, container, false);

		// The order here fixes each slot's index when it is matched against the name list; the
		// views with the seven and eight ids sit at indexes 5 and 6.
		slotViews = new ArrayList<View>();
		slotViews.add(view.findViewById(R.id.qiang_one));
		slotViews.add(view.findViewById(R.id.qiang_two));
		slotViews.add(view.findViewById(R.id.qiang_three));
		slotViews.add(view.findViewById(R.id.qiang_four));
		slotViews.add(view.findViewById(R.id.qiang_five));
		slotViews.add(view.findViewById(R.id.qiang_sevn));
		slotViews.add(view.findViewById(R.id.qiang_eight));

		for (View v : slotViews) {
			v.setOnClickListener(this);
		}

		slotLines = new ArrayList<View>();
		slotLines.add(view.findViewById(R.id.qiang_line_one));
		slotLines.add(view.findViewById(R.id.qiang_line_two));
		slotLines.add(view.findViewById(R.id.qiang_line_three));
		slotLines.add(view.findViewById(R.id.qiang_line_four));
		slotLines.add(view.findViewById(R.id.qiang_line_five));
		slotLines.add(view.findViewById(R.id.qiang_line_sevn));
		slotLines.add(view.findViewById(R.id.qiang_line_eight));

		// Parsed early so slots is never null before the first visibility update.
		slots = parseStringList(App.getSettings().getOffersNameList());

		sixthText = (TextView) view.findViewById(R.id.qiang_six_text);
		sixthLine = view.findViewById(R.id.qiang_line_six);
		sixthSlot = view.findViewById(R.id.qiang_six);
		sixthSlot.setOnClickListener(this);

		extendLayout = (LinearLayout) view.findViewById(R.id.extend_layout);

		// The first page of a pager is made visible before its view exists; fill it now.
		if (getUserVisibleHint()) {
			setUserVisibleHint(true);
		}

		return view;
	}

	@Override
	public void onClick(View view) {

		if (view == null) {
			return;
		}

		int position = -1;

		if (getActivity() == null) {
			return;
		}

		// Positions follow slotViews order, so the views with the seven and eight ids map to 5 and
		// 6. Any other view, including the sixth slot, returns without a selection.
		if (view.getId() == R.id.qiang_one) {
			position = 0;

		} else if (view.getId() == R.id.qiang_two) {
			position = 1;

		} else if (view.getId() == R.id.qiang_three) {
			position = 2;

		} else if (view.getId() == R.id.qiang_four) {
			position = 3;

		} else if (view.getId() == R.id.qiang_five) {
			position = 4;

		} else if (view.getId() == R.id.qiang_sevn) {
			position = 5;

		} else if (view.getId() == R.id.qiang_eight) {
			position = 6;

		} else {
			return;
		}

		onSlotSelected(position);
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		// sixthText is null until createContentView has run, so a visibility change that comes
		// earlier is ignored; createContentView calls back in once the views exist.
		if (isVisibleToUser && sixthText != null) {

			sixthText.setText(App.getInstance().getString(R.string.money_qiang_six, App.getSettings().getSixthSlotAmount()));

			// A zero or negative amount hides both the slot and its divider line.
			if (App.getSettings().getSixthSlotAmount() > 0) {
				sixthSlot.setVisibility(View.VISIBLE);
				sixthLine.setVisibility(View.VISIBLE);
			} else {
				sixthSlot.setVisibility(View.GONE);
				sixthLine.setVisibility(View.GONE);
			}

			// Reparsed on every visibility change so that updated settings take effect without
			// recreating the view.
			slots = parseStringList(App.getSettings().getOffersNameList());

			// Show as many slots as configured entries, hide the rest
			for (int i = 0; i < slotViews.size(); i++) {

				// With three names, indexes 0 to 2 are shown and 3 to 6 are hidden; more than
				// seven names still show only the seven views.
				if (i < slots.size()) {

					slotViews.get(i).setVisibility(View.VISIBLE);
					slotLines.get(i).setVisibility(View.VISIBLE);

				} else {

					slotViews.get(i).setVisibility(View.GONE);
					slotLines.get(i).setVisibility(View.GONE);
				}
			}

			// The money_extend setting holds the JSON array of extra offers.
			extendItems = parseExtendItems(App.getSettings().getValue("money_extend"));

			if (extendItems == null) {
				extendLayout.setVisibility(View.GONE);
			} else {
				extendLayout.setVisibility(View.VISIBLE);
				renderExtendItems(extendLayout);
			}
		}
	}
}
