/*
 * Runs a search screen where a typed keyword, a saved history entry, a hot word or a live
 * suggestion opens the search result screen, or a speaker's video screen. Searches are also
 * reported to the server and moved to the front of a local history, which is persisted as one
 * string joined by "###". Three background tasks fetch suggestions, report searches and load hot
 * words. They stage their output in fields, and the results are applied to the views at once while
 * the activity is in the foreground, or else held until onResume. The text watcher shows the
 * history list while the edit box is empty and the suggestion list otherwise, and a change to the
 * text starts a new suggestion request.
 */
package com.lorririo.lolvideostation;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lorririo.application.App;
import com.lorririo.common.CommonUtils;
import com.lorririo.common.HttpUtils;
import com.lorririo.config.Config;
import com.lorririo.model.NamedItem;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Both lint checks are silenced because the header, footer and rows are inflated with a null
 * parent, and KeywordAdapter builds a new row on each call without reusing the old one.
 */
@SuppressLint({ "InflateParams", "ViewHolder" })
public class ActivitySearch extends BaseActivity implements OnClickListener {

	// Created in initViews and used to run the history save one second after a search screen is
	// opened.
	private Handler handler;

	private ImageView backButton;
	private TextView searchButton;
	private EditText searchEdit;
	// Part of the header of the history list, and kept hidden until a hot word load succeeds with
	// more than six words.
	private View hotWordListView;
	// Footer of the history list. A click on it reaches keywordClickListener with an index equal
	// to the history size, and that index clears the history.
	private View clearHistoryView;

	private ListView keywordListView;
	private KeywordAdapter keywordAdapter;

	private ListView suggestListView;
	private SuggestAdapter suggestAdapter;

	// Holds the nine hot word views in order hotword_tv_1 to hotword_tv_9, so the view at index i
	// shows hotWords.get(i) and onClick maps each id back to that same index.
	private ArrayList<TextView> hotWordViews;
	private ArrayList<String> hotWords;
	// Newest entry first, and saveKeyword keeps the entries unique. KeywordAdapter is built on
	// this same list instance, so after initViews it is changed in place and never replaced.
	private ArrayList<String> searchHistory;

	private ArrayList<SuggestItem> suggestions;
	// Filled by SuggestTask.parseSuggestions during the background step, and copied into
	// suggestions, the adapter's list, only by applySuggestResult.
	private ArrayList<SuggestItem> pendingSuggestions;

	private ArrayList<NamedItem> speakers;

	// Set when a task finishes while the activity is not in the foreground. onResume then applies
	// the stored result, and the apply method resets the flag.
	private boolean suggestPending = false;
	private boolean hotWordPending = false;

	private LoadResult pendingSuggestResult;
	private LoadResult pendingHotWordResult;

	// One row of the suggestion list. Exactly one of keyword and speaker is set, and the adapter and
	// click handler branch on speaker being null.
	private class SuggestItem {
		
		/// suggested keyword, null when the item is a speaker
		public String keyword;
		
		/// matched speaker, null when the item is a keyword
		public NamedItem speaker;
	}

	// Pairs names and urls by index, so urls must be at least as long as names or get throws
	// IndexOutOfBoundsException, and any extra urls are ignored. For example, names [A, B] and
	// urls [a, b] give the two items A/a and B/b, each with count 1.
	private List<NamedItem> toSpeakerItems(List<String> names, List<String> urls) {
		List<NamedItem> items = new ArrayList<NamedItem>();
		NamedItem speaker;

		for (int i = 0; i < names.size(); i++) {
			speaker = new NamedItem();
			speaker.setName(names.get(i));
			speaker.setUrl(urls.get(i));
			speaker.setCount(1);
			items.add(speaker);
		}

		return items;
	}

	// The flag is cleared on every outcome. A failed load leaves the previous suggestions on
	// screen, because the lists are only swapped on SUCCESS.
	private void applySuggestResult(LoadResult result) {
		suggestPending = false;

		if (result == LoadResult.SUCCESS) {
			suggestions.clear();
			suggestions.addAll(pendingSuggestions);
			suggestAdapter.notifyDataSetChanged();
		}
	}

	// With clear set, the keyword is ignored and both the list and the stored string are emptied.
	// Otherwise the keyword moves to the front and any earlier equal entry is dropped. For
	// example, history [b, a, c] with keyword a becomes [a, b, c] and is stored as "a###b###c".
	private void saveKeyword(String keyword, boolean clear) {

		if (clear) {
			searchHistory.clear();
			keywordAdapter.notifyDataSetChanged();
			App.getSettings().setSearchHistory("");
			return;
		}

		List<String> newList = new ArrayList<String>();

		newList.add(keyword);
		String history = keyword;

		Iterator<String> iter = searchHistory.iterator();

		while (iter.hasNext()) {
			String key = iter.next();
			if (!key.equals(keyword)) {
				newList.add(key);
				history += "###" + key;
			}
		}

		searchHistory.clear();
		searchHistory.addAll(newList);
		keywordAdapter.notifyDataSetChanged();

		App.getSettings().setSearchHistory(history);

		logEvent("search_keyword", keyword);
	}

	private OnKeyListener keyListener = new OnKeyListener() {

		@Override
		public boolean onKey(View v, int keyCode, KeyEvent event) {

			// Only the key-down Enter event submits. Returning true consumes it so the edit box
			// does not handle the Enter itself, and every other key falls through with false.
			if ((keyCode == KeyEvent.KEYCODE_ENTER) && (event.getAction() == KeyEvent.ACTION_DOWN)) {
				submitSearch();
				return true;
			}

			return false;
		}
	};

	private void searchHotWord(final int position) {
		// There can be fewer hot words than the nine views, and the empty views stay clickable, so
		// clicks past the end of the list are ignored here.
		if (position < hotWords.size()) {
			new SearchRecordTask(hotWords.get(position)).start();
			openSearchResult(hotWords.get(position));
			// The history is updated one second after the result screen is started, not before it.
			handler.postDelayed(new Runnable() {

				@Override
				public void run() {
					saveKeyword(hotWords.get(position), false);
				}
			}, 1000L);
		}
	}

	private void applyHotWordResult(LoadResult result) {
		hotWordPending = false;

		// The block is shown only with at least seven words. With seven words, views 8 and 9 are
		// blanked. With twelve words, only the first nine are shown. With six or fewer, the whole
		// block is hidden.
		if ((result == LoadResult.SUCCESS) && (hotWords.size() > 6)) {
			hotWordListView.setVisibility(View.VISIBLE);

			for (int i = 0; i < hotWordViews.size(); i++) {
				if (i < hotWords.size()) {
					hotWordViews.get(i).setText(hotWords.get(i));
				} else {
					hotWordViews.get(i).setText("");
				}
			}
		} else {
			hotWordListView.setVisibility(View.GONE);
		}
	}

	private void openSearchResult(String searchKeyword) {
		Intent i = new Intent(ActivitySearch.this, ActivitySearchResult.class);
		i.putExtra("keyword", searchKeyword);
		startActivity(i);
	}

	private OnItemClickListener keywordClickListener = new OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
			// ListView positions count the header as 0, so history entries start at position 1.
			// With three entries, positions 1 to 3 map to indexes 0 to 2, and the footer at
			// position 4 gives index 3, which equals the size and falls to the clear branch.
			final int index = position - 1;

			if (index < 0) {
				return;
			}

			if (index < searchHistory.size()) {
				
				if (CommonUtils.getNetworkType() < 0) {
					CommonUtils.showToastResId(R.string.network_status_error);
					return;
				}
				
				openSearchResult(searchHistory.get(index));
				new SearchRecordTask(searchHistory.get(index)).start();

				handler.postDelayed(new Runnable() {

					@Override
					public void run() {
						// setText fires textWatcher, which switches to the suggestion list and
						// starts a SuggestTask if the text differs from what the box held before.
						searchEdit.setText(searchHistory.get(index));
						searchEdit.setSelection(searchHistory.get(index).length());
						saveKeyword(searchHistory.get(index), false);
					}
				}, 1000L);

			} else {
				saveKeyword(null, true);
			}
		}
	};

	private OnItemClickListener suggestClickListener = new OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
			
			if (CommonUtils.getNetworkType() < 0) {
				CommonUtils.showToastResId(R.string.network_status_error);
				return;
			}
			
			// A suggestion with a speaker opens that speaker's videos directly. A keyword suggestion is
			// recorded and saved at once, without the delay used elsewhere, and then searched.
			SuggestItem item = suggestions.get(position);
			if (item.speaker == null) {
				new SearchRecordTask(item.keyword).start();
				saveKeyword(item.keyword, false);
				openSearchResult(item.keyword);
			} else {
				Intent intent = new Intent(ActivitySearch.this, ActivityVideo.class);
				intent.putExtra("speaker_name", item.speaker.getName());
				// The speaker's URL field is passed under the extra named "youku_name".
				intent.putExtra("youku_name", item.speaker.getUrl());
                startActivity(intent);
			}
		}	
	};

	// Each change that leaves non-empty text different from the text before it calls cancelTasks
	// and starts one new SuggestTask. Setting the same text again starts nothing.
	private TextWatcher textWatcher = new TextWatcher() {

		private String textBefore;
		private String textAfter;

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			textBefore = s == null ? null : s.toString();
		}

		@Override
		public void afterTextChanged(Editable s) {

			textAfter = s == null ? null : s.toString();

			if (TextUtils.isEmpty(textAfter)) {
				keywordListView.setVisibility(View.VISIBLE);
				suggestListView.setVisibility(View.GONE);
			} else {
				keywordListView.setVisibility(View.GONE);
				suggestListView.setVisibility(View.VISIBLE);

				if (!textAfter.equals(textBefore)) {
					cancelTasks();
					new SuggestTask(textAfter).start();
				}
			}

		}
	};

	@Override
	protected void initViews() {
		// The order matters. hotWords must exist before HotWordsTask starts because the task
		// writes into it, and loadSearchHistory must run before KeywordAdapter is built because it
		// creates the searchHistory list the adapter wraps.
		super.initViews();
		
		// The base title bar is hidden, and this screen's own back button calls finish in onClick.
		titleBar.setVisibility(View.GONE);

		handler = new Handler();

		backButton = (ImageView) findViewById(R.id.btn_back);
		backButton.setOnClickListener(this);

		searchButton = (TextView) findViewById(R.id.btn_search);
		searchButton.setOnClickListener(this);

		searchEdit = (EditText) findViewById(R.id.edit_search);
		searchEdit.setOnKeyListener(keyListener);
		searchEdit.addTextChangedListener(textWatcher);

		View headerView = getLayoutInflater().inflate(R.layout.hotword_layout, null);

		hotWordListView = headerView.findViewById(R.id.hotword_list);
		hotWordListView.setVisibility(View.GONE);
		hotWords = new ArrayList<String>();
		hotWordViews = new ArrayList<TextView>();
		hotWordViews.add((TextView) headerView.findViewById(R.id.hotword_tv_1));
		hotWordViews.add((TextView) headerView.findViewById(R.id.hotword_tv_2));
		hotWordViews.add((TextView) headerView.findViewById(R.id.hotword_tv_3));
		hotWordViews.add((TextView) headerView.findViewById(R.id.hotword_tv_4));
		hotWordViews.add((TextView) headerView.findViewById(R.id.hotword_tv_5));
		hotWordViews.add((TextView) headerView.findViewById(R.id.hotword_tv_6));
		hotWordViews.add((TextView) headerView.findViewById(R.id.hotword_tv_7));
		hotWordViews.add((TextView) headerView.findViewById(R.id.hotword_tv_8));
		hotWordViews.add((TextView) headerView.findViewById(R.id.hotword_tv_9));

		for (int i = 0; i < hotWordViews.size(); i++) {
			hotWordViews.get(i).setOnClickListener(this);
		}

		loadSearchHistory();

		new HotWordsTask().start();

		clearHistoryView = getLayoutInflater().inflate(R.layout.keyword_clear_view, null);

		keywordAdapter = new KeywordAdapter(this, R.layout.keyword_list_row, searchHistory);
		keywordListView = (ListView) findViewById(R.id.keyword_list);
		keywordListView.setOnItemClickListener(keywordClickListener);
		// The header and footer are added before setAdapter, as older ListView versions require.
		keywordListView.addHeaderView(headerView);
		keywordListView.addFooterView(clearHistoryView);
		keywordListView.setAdapter(keywordAdapter);

		suggestions = new ArrayList<SuggestItem>();
		pendingSuggestions = new ArrayList<SuggestItem>();

		suggestAdapter = new SuggestAdapter(this, R.layout.suggest_list_row, suggestions);
		suggestListView = (ListView) findViewById(R.id.suggest_list);
		suggestListView.setOnItemClickListener(suggestClickListener);
		suggestListView.setAdapter(suggestAdapter);

		loadSpeakers();
	}

	private void loadSpeakers() {

		speakers = new ArrayList<NamedItem>();

		// Platform type 0 joins the three groups in order, and any other value uses only the other
		// group. The same speaker may appear in several groups, and parseSuggestions removes such
		// duplicates by URL.
		if (App.getInstance().getPlatformType() == 0) {
			speakers.addAll(toSpeakerItems(App.getSpeakerConfig().getFirstNames(), App.getSpeakerConfig().getFirstYoukuNames()));
			speakers.addAll(toSpeakerItems(App.getSpeakerConfig().getSecondNames(), App.getSpeakerConfig().getSecondYoukuNames()));
			speakers.addAll(toSpeakerItems(App.getSpeakerConfig().getThirdNames(), App.getSpeakerConfig().getThirdYoukuNames()));
		} else {
			speakers.addAll(toSpeakerItems(App.getSpeakerConfig().getOtherNames(), App.getSpeakerConfig().getOtherYoukuNames()));
		}
	}

	// A null or empty stored string leaves an empty list. For example, "a###b" gives [a, b], and
	// String.split drops trailing empty pieces.
	private void loadSearchHistory() {

		searchHistory = new ArrayList<String>();

		String history = App.getSettings().getSearchHistory();
		if (history == null || history.length() == 0) {
			return;
		}

		String historys[] = history.split("###");
		for (String key : historys) {
			searchHistory.add(key);
		}
	}

	private void submitSearch() {

		if (CommonUtils.getNetworkType() < 0) {
			CommonUtils.showToastResId(R.string.network_status_error);
			return;
		}

		// getText().toString() does not return null here, so the check below only rejects empty
		// input, which gets a hint toast and no search.
		final String keyword = searchEdit.getText().toString();

		if (keyword == null || keyword.length() == 0) {
			CommonUtils.showToastResId(R.string.search_hint_keyword);
			return;
		}

		// The history save is posted first, while the server report and the result screen start
		// right away.
		handler.postDelayed(new Runnable() {

			@Override
			public void run() {
				saveKeyword(keyword, false);
			}
		}, 1000L);
		
		new SearchRecordTask(keyword).start();
		
		openSearchResult(keyword);
	}

	// Keeps the raw keyword for case-insensitive matching against speaker names, and a UTF-8
	// URL-encoded copy for the request URL.
	private class SuggestTask extends BaseLoadTask {

		private String keyword = null;
		private String encodedKeyword = null;

		public SuggestTask(String keyword) {
			super();

			try {
				this.keyword = keyword;
				this.encodedKeyword = URLEncoder.encode(keyword, "utf-8");

			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}

		/**
		 * Called only while pendingSuggestions holds speaker items, since keyword items are appended
		 * after the local matching loop, so item.speaker is never null here.
		 */
		private boolean containsSuggestion(SuggestItem sug) {
			for (SuggestItem item : pendingSuggestions) {
				if (item.speaker.getUrl().equals(sug.speaker.getUrl())) {
					return true;
				}
			}
			
			return false;
		}
		
		/// match the keyword in the speaker names, then add the suggestions from the json
		@SuppressLint("DefaultLocale")
		private boolean parseSuggestions(String json) {
			
			// An empty response returns early and leaves pendingSuggestions as it was, and the
			// caller then tries the next host.
			if (TextUtils.isEmpty(json)) {
				return false;
			}
			
			try {
				// Local name matches come first, with duplicates removed by URL. The server's
				// keywords follow in their given order and are not deduplicated.
				pendingSuggestions.clear();
				
				if (!TextUtils.isEmpty(keyword)) {
					for (NamedItem speaker : speakers) {
						if (speaker == null || speaker.getName() == null || speaker.getUrl() == null) {
							continue;
						}
						
						// The match is a case-insensitive substring test using the default locale,
						// which is why the DefaultLocale warning is silenced. For example, keyword
						// "ab" matches the name "XaBy".
						if (speaker.getName().toLowerCase().contains(keyword.toLowerCase())) {
							SuggestItem suggestItem = new SuggestItem();
							suggestItem.keyword = null;
							suggestItem.speaker = speaker;
							if (!containsSuggestion(suggestItem)) {
								pendingSuggestions.add(suggestItem);
							}
						}
					}
				}

				// If the response is not valid JSON or lacks the "r" array, the local matches
				// already added stay in pendingSuggestions. The next host attempt clears them, and
				// a final FAILED result keeps them from being applied.
				JSONObject jsonObj = new JSONObject(json);
				JSONArray jsonArray = jsonObj.getJSONArray("r");

				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject data = jsonArray.getJSONObject(i);
					SuggestItem suggestItem = new SuggestItem();
					// Each element of "r" must be an object with a string "c". One missing field
					// throws, and the whole attempt counts as failed.
					suggestItem.keyword = data.getString("c");
					suggestItem.speaker = null;
					pendingSuggestions.add(suggestItem);
				}

				return true;

			} catch (Exception e) {
				e.printStackTrace();
			}

			return false;
		}

		@Override
		protected void onPostExecute(LoadResult result) {

			if (ActivitySearch.this.isForeground()) {
				applySuggestResult(result);
			} else {
				pendingSuggestResult = result;
				suggestPending = true;
			}
		}

		@Override
		protected LoadResult doInBackground(Object... params) {

			// Tries the default suggest URL first, then the same template with each channel host
			// put in place of the default suggest host. With two channels, that is at most three
			// requests, and the first response that parses wins.
			String suggestUrl = Config.getSuggestUrl();
			String channelUrl;
			String host;

			String json = HttpUtils.getSuggest(String.format(suggestUrl, encodedKeyword));
			if (parseSuggestions(json)) {
				return LoadResult.SUCCESS;
			}

			// retry with each alternative host in place of the default one
			for (int i = 0; i < App.getChannels().size(); i++) {
				host = App.getChannels().get(i);
				channelUrl = suggestUrl.replace(Config.getSuggestHost(), host);
				channelUrl = String.format(channelUrl, encodedKeyword);
				json = HttpUtils.getSuggest(channelUrl);
				if (parseSuggestions(json)) {
					return LoadResult.SUCCESS;
				}
			}

			return LoadResult.FAILED;
		}
	}
	
	// Reports a searched keyword to the server's word count service. The URL template reads the
	// server address when the task is built, and the request is tried at most twice.
	private class SearchRecordTask extends BaseLoadTask {
		
		private String urlFormat;
		private String encodedKeyword;
		
		public SearchRecordTask(String keyword) {
			super();
			
			this.urlFormat = App.getSettings().getServerAddress() + "/service/user/wordcount?uid=%s&word=%s&type=%d";
			this.encodedKeyword = null;
			
			try {
                this.encodedKeyword = URLEncoder.encode(keyword, "utf-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		
		/**
		 * Success means the response parses as JSON and holds an integer "errno" equal to 0. Empty
		 * text, bad JSON or a missing field all count as failure.
		 */
		private boolean checkErrno(String json) {
			
			if (TextUtils.isEmpty(json)) {
				return false;
			}
			
			int errno;
			
			try {
	    		JSONObject jsonObj = new JSONObject(json);	    		
	    		errno = jsonObj.getInt("errno");
	    	} catch (JSONException e) {
	    		e.printStackTrace();
	    		return false;
	    	}
			
			return errno == 0;
		}

		@Override
		protected LoadResult doInBackground(Object... arg0) {
			// The placeholders are filled in order: device UUID, encoded keyword, then the app
			// type as an integer.
			String url = String.format(urlFormat, CommonUtils.getDeviceUuid(), encodedKeyword, Config.getAppType());
			
			String json = HttpUtils.get(url);
			if (checkErrno(json)) {
				return LoadResult.SUCCESS;
			}
			
			json = HttpUtils.get(url);
			if (checkErrno(json)) {
				return LoadResult.SUCCESS;
			}
			
			return LoadResult.FAILED;
		}	
	}

	// Loads the hot word list from the server and caches it in settings. If the request or the
	// parse fails, it falls back to the last cached copy.
	private class HotWordsTask extends BaseLoadTask {

		private String urlFormat;

		private HotWordsTask() {
			super();
			this.urlFormat = App.getSettings().getServerAddress() + "/service/user/hotwords?uid=%s&type=%d";
		}

		private boolean parseHotWords(String json) {

			if (TextUtils.isEmpty(json)) {
				return false;
			}

			try {
				JSONObject jsonObj = new JSONObject(json);
				JSONObject data = jsonObj.getJSONObject("data");
				JSONArray hotwords = data.getJSONArray("hot_words");
				// hotWords is cleared only after both "data" and "hot_words" are found. A bad
				// element partway through leaves a partial list, which the cache fallback clears
				// again.
				hotWords.clear();
				for (int i = 0; i < hotwords.length(); i++) {
					hotWords.add(hotwords.getString(i));
				}
				// The array's own JSON text is stored, so loadCachedHotWords can rebuild it with
				// the JSONArray constructor.
				App.getSettings().setSearchHotwordSave(hotwords.toString());
				return true;
			} catch (JSONException e) {
				e.printStackTrace();
			}

			return false;
		}
		
		private boolean loadCachedHotWords() {
			String cached = App.getSettings().getSearchHotwordSave();
			
			if (TextUtils.isEmpty(cached)) {
				return false;
			}
			
			JSONArray jsonArray;
			
			try {
				jsonArray = new JSONArray(cached);
				hotWords.clear();
				for (int i = 0; i < jsonArray.length(); i++) {
					hotWords.add(jsonArray.getString(i));
				}
			} catch (JSONException e) {
				e.printStackTrace();
				return false;
			}
			
			return true;						
		}

		@Override
		protected void onPostExecute(LoadResult result) {

			if (ActivitySearch.this.isForeground()) {
				applyHotWordResult(result);
			} else {
				pendingHotWordResult = result;
				hotWordPending = true;
			}
		}

		@Override
		protected LoadResult doInBackground(Object... arg0) {
			String url = String.format(urlFormat, CommonUtils.getDeviceUuid(), Config.getAppType());

			String json = HttpUtils.get(url);
			if (parseHotWords(json)) {
				return LoadResult.SUCCESS;
			}
			
			if (loadCachedHotWords()) {
				return LoadResult.SUCCESS;
			}

			return LoadResult.FAILED;
		}
	}

	private class SuggestAdapter extends ArrayAdapter<SuggestItem> {

		private class SuggestViewHolder {
			TextView titleView;
			ImageView iconView;
		}

		private LayoutInflater inflater;
		/**
		 * The holder is a single shared field, reassigned on each getView call from a new row or
		 * from the recycled row's tag.
		 */
		private SuggestViewHolder holder;

		public SuggestAdapter(Context context, int textViewResourceId, List<SuggestItem> suggestions) {
			super(context, textViewResourceId, suggestions);

			inflater = LayoutInflater.from(context);
		}

		@Override
		public View getView(int position, View cv, ViewGroup parent) {

			if (cv == null) {
				holder = new SuggestViewHolder();
				cv = inflater.inflate(R.layout.suggest_list_row, null);
				holder.titleView = (TextView) cv.findViewById(R.id.suggest);
				holder.iconView = (ImageView) cv.findViewById(R.id.suggest_icon);
				cv.setTag(holder);
			} else {
				holder = (SuggestViewHolder) cv.getTag();
			}

			// Reads the outer suggestions list directly, the same instance passed to the
			// constructor, so position matches the adapter's data.
			if (suggestions.get(position) != null) {
				
				if (suggestions.get(position).speaker == null) {
					holder.titleView.setText(suggestions.get(position).keyword);
					holder.iconView.setImageResource(R.drawable.icon_sug_search);
				} else {
					holder.titleView.setText(suggestions.get(position).speaker.getName());
					holder.iconView.setImageResource(R.drawable.icon_sug_speaker);
				}
			}

			return cv;
		}
	}

	private class KeywordAdapter extends ArrayAdapter<String> {

		private LayoutInflater inflater;

		public KeywordAdapter(Context context, int resource, List<String> objects) {
			super(context, resource, objects);

			inflater = LayoutInflater.from(context);
		}

		@Override
		public View getView(int position, View cv, ViewGroup parent) {
			// A new row is inflated on every call and cv is ignored. The position here excludes
			// the list's header, so it indexes searchHistory directly.
			View view = inflater.inflate(R.layout.keyword_list_row, null);
			TextView keywordTextView = (TextView) view.findViewById(R.id.keyword);
			keywordTextView.setText(searchHistory.get(position));
			return view;
		}
	}

	@Override
	public void onClick(View v) {

		if (v.getId() == R.id.btn_back) {
			finish();
		} else if (v.getId() == R.id.btn_search) {
			submitSearch();
		} else {

			// The nine hot word ids map to indexes 0 to 8, matching their order in hotWordViews.
			// Any other id is ignored.
			int position;

			if (v.getId() == R.id.hotword_tv_1) {
				position = 0;
			} else if (v.getId() == R.id.hotword_tv_2) {
				position = 1;
			} else if (v.getId() == R.id.hotword_tv_3) {
				position = 2;
			} else if (v.getId() == R.id.hotword_tv_4) {
				position = 3;
			} else if (v.getId() == R.id.hotword_tv_5) {
				position = 4;
			} else if (v.getId() == R.id.hotword_tv_6) {
				position = 5;
			} else if (v.getId() == R.id.hotword_tv_7) {
				position = 6;
			} else if (v.getId() == R.id.hotword_tv_8) {
				position = 7;
			} else if (v.getId() == R.id.hotword_tv_9) {
				position = 8;
			} else {
				return;
			}

			searchHotWord(position);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		setContentLayout(R.layout.activity_search);

		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// cancelTasks runs after the base onDestroy.
		cancelTasks();
	}

	@Override
	public void onPause() {
		super.onPause();

		hideKeyboard();
	}

	@Override
	public void onResume() {
		super.onResume();

		// Applies task results that arrived while the activity was in the background, before the
		// keyboard is shown.
		if (suggestPending) {
			applySuggestResult(pendingSuggestResult);
		}

		if (hotWordPending) {
			applyHotWordResult(pendingHotWordResult);
		}

		if (searchEdit != null) {
			// The keyboard is shown after a 100 ms delay through the edit box's own post queue.
			// The null check skips this when the views have not been set up.
			searchEdit.postDelayed(new Runnable() {

				@Override
				public void run() {
					showKeyboard(searchEdit);
				}
			}, 100);
		}
	}
}
