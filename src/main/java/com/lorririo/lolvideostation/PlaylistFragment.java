/*
 * Shows a paged list of playlists, with pull-to-refresh and load-more each starting a
 * PlaylistTask. The task increments page, fetches and parses one page into pendingItems, and
 * onDataLoaded then merges that page into items, the list the adapter draws from; a result that
 * arrives while the fragment is not resumed is parked in resultState and delivered in onResume. If
 * the default URL fails, the same page is tried again once per channel from App.getChannels(),
 * swapped in for the channel placeholder, until one succeeds. For page 1, up to nine playlists
 * take the published date of their first video, the page is sorted by published in descending
 * order, and it is cached when needCache is set. A tap on a playlist starts ActivityMatch with its
 * name and id.
 */
package com.lorririo.lolvideostation;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.lorririo.application.App;
import com.lorririo.api.ApiUrls;
import com.lorririo.common.CommonUtils;
import com.lorririo.common.HttpUtils;
import com.lorririo.model.JsonUtils;
import com.lorririo.model.Playlist;
import com.lorririo.pulltorefreshview.PullToRefreshListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressLint("InflateParams")
public class PlaylistFragment extends BaseFragment 
	implements AdapterView.OnItemClickListener, PullToRefreshListView.OnRefreshListener {
	private boolean needCache;
	private String urlTemplate;
	private int page = 0;
	// 0: nothing pending, 1: success pending, 2: failure pending (delivered in onResume)
	private int resultState = 0;
	/**
	 * Size of items when the task started, recorded in onPreExecute. It is compared with the new
	 * size to spot a page that added nothing, and with total to tell the end of the list from a
	 * failure.
	 */
	private int lastCount = 0;
	/**
	 * Total reported by the server in the page parsed most recently.
	 */
	private int total = 0;
	
	private PullToRefreshListView listView;
	private MatchListAdapter adapter;
	private List<Playlist> items;
	/**
	 * Holds only the most recently parsed page until onDataLoaded copies it into items.
	 */
	private List<Playlist> pendingItems;
	private class PlaylistTask extends BaseTask {
		/**
		 * Compares the published strings with q2 first and ignores case, so the order is
		 * descending by that string.
		 */
		private class DateComparator implements Comparator<Playlist> {
	        public int compareByDate(Playlist q1, Playlist q2) {
	            return q2.published.compareToIgnoreCase(q1.published);
	        }
			@Override
			public int compare(Playlist o1, Playlist o2) {
				return compareByDate(o1, o2);
			}
		}
		private DateComparator comparator = new DateComparator();
		/**
		 * Sets total before clearing and filling pendingItems. A missing key anywhere throws, and
		 * requestPage turns that into false.
		 */
		private void parsePlaylists(String strJson) throws Exception {
			JSONObject object = new JSONObject(strJson);
			total = object.getInt("total");
			pendingItems.clear();
			JSONArray playlists = object.getJSONArray("playlists");
			for (int i = 0; i < playlists.length(); ++ i) {
				JSONObject playlistObj = playlists.getJSONObject(i);
				Playlist item = new Playlist();
				item.duration = playlistObj.getInt("duration");
				item.id = playlistObj.getInt("id");
				item.name = playlistObj.getString("name");
				item.published = playlistObj.getString("published");
				item.thumbnail = playlistObj.getString("thumbnail");
				item.videoCount = playlistObj.getInt("video_count");
				item.viewCount = playlistObj.getInt("view_count");
				pendingItems.add(item);
			}
		}
		/**
		 * Replaces the playlist's date with that of the first entry in "videos". An empty response
		 * or any parse error leaves the playlist's own date in place.
		 */
		private void fillPublishedDate(String strJson, Playlist item) {
			if (TextUtils.isEmpty(strJson)) {
				return;
			}
			try {
				JSONObject object = new JSONObject(strJson);
				JSONArray videos = object.getJSONArray("videos");
				item.published = videos.getJSONObject(0).getString("published");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		/**
		 * The page parameter shadows the field. Any exception thrown while fetching or parsing
		 * makes this return false.
		 */
		private boolean requestPage(String url, int page) {
			try {
				String strJson = HttpUtils.fetch(String.format(url, page));
				parsePlaylists(strJson);
				return true;
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
		}
		/**
		 * Runs on the UI thread before the background work, so lastCount reflects the list before
		 * this page.
		 */
		@Override
		protected void onPreExecute() {
			lastCount = items.size();
		}
		@Override
		protected void onPostExecute(TaskResult result) {
			if (result == TaskResult.SUCCESS) {
				if (isResumed()) {
					onDataLoaded();
				} else {
					resultState = 1;
				}
			} else {
				if (isResumed()) {
					onLoadFailed();
				} else {
					resultState = 2;
				}
			}
		}
		@Override
		protected TaskResult doInBackground(Object... params) {
			++ page;
			String videosUrl = ApiUrls.getPlaylistVideosUrl();
			if (requestPage(urlTemplate, page)) {
				if (page == 1) {
					// One extra request for each of the first nine playlists at most, formatted
					// with the playlist id and then 1 and 1.
					for (int i = 0; i < pendingItems.size() && i < 9; ++ i) {
						Playlist item = pendingItems.get(i);
						String json = HttpUtils.fetch(String.format(videosUrl, item.id, 1, 1));
						fillPublishedDate(json, item);
					}
					// Sorting comes after the date fill so the replaced dates count. Only page 1
					// is sorted; later pages are appended in server order.
					Collections.sort(pendingItems, comparator);
					// The key is always the hash of the default urlTemplate, even when a channel
					// URL answered, so createContentView finds the entry.
					if (needCache) {
						App.getSettings().setCacheValue(CommonUtils.md5Hex(urlTemplate), 
								JsonUtils.playlistsToJson(pendingItems));
					}
				}
				return TaskResult.SUCCESS;
			} else {
				// Retry with each alternative channel in place of the default one
				int count = App.getChannels().size();
				// The first channel whose request succeeds is used. The videos URL gets the same
				// channel, so the date lookups go through it too.
				for (int i = 0; i < count; ++ i) {
					String url = urlTemplate.replace(
							ApiUrls.getChannelPlaceholder(), App.getChannels().get(i));
					String uri = videosUrl.replace(
							ApiUrls.getChannelPlaceholder(), App.getChannels().get(i));
					if (requestPage(url, page)) {
						if (page == 1) {
							for (int j = 0; j < pendingItems.size() && j < 9; ++ j) {
								Playlist item = pendingItems.get(j);
								String json = HttpUtils.fetch(String.format(uri, item.id, 1, 1));
								fillPublishedDate(json, item);
							}
							Collections.sort(pendingItems, comparator);
							if (needCache) {
								App.getSettings().setCacheValue(CommonUtils.md5Hex(urlTemplate), 
										JsonUtils.playlistsToJson(pendingItems));
							}
						}
						return TaskResult.SUCCESS;
					}
				}
			}
			// Reached when the default URL and every channel fail, or when there are no channels.
			return TaskResult.FAILED;
		}
	}
	
	public static PlaylistFragment newInstance(boolean needCache) {
		PlaylistFragment f = new PlaylistFragment();
		Bundle bundle = new Bundle();
		bundle.putBoolean("needCache", needCache);
		f.setArguments(bundle);
		return f;
	}
	
	/**
	 * Clears resultState so onResume does not deliver it again. Page 1 replaces every current
	 * item, cached ones included.
	 */
	private void onDataLoaded() {
		resultState = 0;
		if (page == 1) {
			items.clear();
		}
		items.addAll(pendingItems);
		adapter.notifyDataSetChanged();
		// Ends paging when a later page added nothing or the list is still under 20 items. For
		// example, a first page of 15 items stops further loading. Page 1 replaces the cached
		// items, so its count is not compared.
		if ((page > 1 && items.size() == lastCount) || items.size() < 20) {
			listView.onRefreshFinish();
		} else {
			listView.onRefreshSuccess();
		}
	}
	
	private void onLoadFailed() {
		resultState = 0;
		-- page;
		// When the list already holds as many items as the server total, a failure is treated as
		// the end of the list, with no toast. For example, with total 40 and lastCount 40, the
		// list just finishes. lastCount > 0 keeps an empty list with total 0 from counting as
		// complete.
		if (lastCount == total && lastCount > 0) {
			listView.onRefreshFinish();
		} else {
			listView.onRefreshFailed();
			int resId = CommonUtils.getNetworkType() >= 0 ? 
					R.string.network_result_fail : R.string.network_status_error;
			CommonUtils.showToastResId(resId);
		}
	}
	
	@Override
	protected View createContentView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_ptrlistview, container, false);
		listView = (PullToRefreshListView) rootView.findViewById(R.id.ptr_listview);
		// Preloads the cached sorted first page so the list can show it before the first request
		// finishes.
		if (needCache) {
			String json = App.getSettings().getCacheValue(CommonUtils.md5Hex(urlTemplate));
			items.addAll(JsonUtils.parsePlaylists(json));
		}
		adapter = new MatchListAdapter(getActivity(), items, listView);
		listView.setOnItemClickListener(this);
		listView.setOnRefreshListener(this);
		listView.setAdapter(adapter);
		listView.startLoadingMore();
		return rootView;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		urlTemplate = ApiUrls.getPlaylistUrl();
		needCache = getArguments().getBoolean("needCache");
		items = new ArrayList<Playlist>();
		pendingItems = new ArrayList<Playlist>();
	}
	
	@Override
	public void onDestroy() {
		cancelCurrentTask();
		super.onDestroy();
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Positions past the item count are not playlists, so a tap there loads more.
		if (position < items.size()) {
			trackEvent("click_match_name", items.get(position).name);
			Intent intent = new Intent(getActivity(), ActivityMatch.class);
			intent.putExtra("match_name", items.get(position).name);
			intent.putExtra("match_id", items.get(position).id);
			startActivity(intent);
		} else {
			listView.startLoadingMore();
		}
	}

	@Override
	public void onLoadMore() {
		new PlaylistTask().execute();
	}

	@Override
	public void onRefresh() {
		// Setting page to 0 makes the task fetch page 1 again, and onDataLoaded then replaces the
		// list.
		page = 0;
		new PlaylistTask().execute();
	}

	@Override
	public void onResume() {
		// Delivers a result parked while paused. Each handler resets resultState to 0.
		super.onResume();
		if (resultState == 1) {
			onDataLoaded();
		} else if (resultState == 2) {
			onLoadFailed();
		}
	}
}
