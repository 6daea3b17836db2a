package com.lorririo.lolvideostation;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.lorririo.api.ApiUrls;
import com.lorririo.application.App;
import com.lorririo.common.CommonUtils;
import com.lorririo.common.HttpUtils;
import com.lorririo.model.JsonUtils;
import com.lorririo.model.VideoItem;
import com.lorririo.pulltorefreshview.PullToRefreshListView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A fragment that displays a list(ListView) of video items and provides a
 * capability of updating list adding more items through pull to refresh.
 */
@SuppressLint("InflateParams")
public class VideoListFragment2 extends BaseFragment implements AdapterView.OnItemClickListener,
		PullToRefreshListView.OnRefreshListener {

	/**
	 * items is the list the adapter displays. newItems holds only the latest page and is refilled
	 * by every load.
	 */
	private List<VideoItem> items;
	private List<VideoItem> newItems;
	// determines whether old items need to be loaded at creation
	private boolean needCache;

	private PullToRefreshListView listView;
	private VideoListAdapter adapter;

	private String listUrl;
	// vid used in the request url and the cache key
	private String listVid;

	/**
	 * Number of the last page requested; 0 means nothing has been loaded yet. It advances before
	 * each request and onLoadFailed rolls it back.
	 */
	private int page = 0;

	private int loadState = 0;		// 0 -- no action, 1 -- success, 2 -- failed
	/**
	 * Size of items when the last load started. An unchanged size after applying means the load
	 * added nothing.
	 */
	private int lastCount = 0;

	/**
	 * Asynchronous loading of current page.
	 */
	private class ListLoadTask extends BaseTask {
		/**
		 * Parses video items into newItems list if success.
		 * To add items into ListView, shouldAddItem(VideoItem) must return
		 * true.
		 * @param content Json content
		 * @throws Exception thrown if no video item given url
		 */
		private void parseVideos(String content) throws Exception {
			JSONObject json = new JSONObject(content);
			newItems.clear();

			JSONArray videos = json.getJSONArray("videos");
			for (int i = 0; i < videos.length(); i++) {
				// Every element must be an object with all the fields read by getString. A missing
				// field throws and fails the whole page. user and its link are optional.
				JSONObject item = (JSONObject) videos.opt(i);

				VideoItem video = new VideoItem();
				video.setId(item.getString("id"));
				video.setTitle(item.getString("title"));
				video.setThumbnail(item.getString("bigThumbnail"));
				video.setDuration(item.getString("duration"));
				video.setViewCount(item.getString("view_count"));
				video.setCommentCount(item.getString("comment_count"));
				video.setUpCount(item.getString("up_count"));
				video.setDownCount(item.getString("down_count"));
				video.setPublished(item.getString("published"));
				if (item.has("user")) {
					JSONObject user = item.getJSONObject("user");
					video.uploader = new VideoItem.Uploader();
					video.uploader.id = user.getString("id");
					video.uploader.name = user.getString("name");
					video.uploader.link = user.optString("link");
				}

				if (shouldAddItem(video)) {
					newItems.add(video);
				}
			}
			// Page 1 without items, or a page whose items were all rejected by shouldAddItem, counts
			// as a failure just like a network error. An empty page after page 1 is the end of the
			// list.
			if (newItems.size() == 0 && (page == 1 || videos.length() > 0)) {
				throw new Exception(content);
			}
		}

		/**
		 * Loads a certain page of videos.
		 * @param urlFormat Url template used by a request
		 * @param pageNo target page number
		 * @return true if loading is success
		 */
		private boolean requestPage(String urlFormat, int pageNo) {
			try {
				String content;
				// Without a vid the URL template takes only the page number. Otherwise it takes
				// the vid and then the page number, in that order.
				if (TextUtils.isEmpty(listVid)) {
					content = HttpUtils.get(String.format(urlFormat, pageNo));
				}
				else {
					content = HttpUtils.get(String.format(urlFormat, listVid, pageNo));
				}
				parseVideos(content);
				return true;
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
		}

		@Override
		protected void onPreExecute() {
			// Snapshot taken before loading so that applyLoadedItems can tell whether anything was
			// added.
			lastCount = items.size();
		}

		@Override
		protected void onPostExecute(TaskResult result) {
			if (result == TaskResult.SUCCESS) {
				if (isResumed()) {
					applyLoadedItems();
				}
				else {
					loadState = 1;
				}
			}
			else {
				if (isResumed()) {
					onLoadFailed();
				}
				else {
					loadState = 2;
				}
			}
		}

		@Override
		protected TaskResult doInBackground(Object... params) {
			// The page advances before the request. On failure onLoadFailed decrements it, so the
			// same page is requested again next time.
			page++;
			if (requestPage(listUrl, page)) {
				if (page == 1) {
					// Only page 1 is cached, keyed by the MD5 of listUrl plus listVid, the same
					// key createContentView reads.
					if (needCache) {
						App.getSettings().setCacheValue(CommonUtils.md5Hex(listUrl + listVid), JsonUtils.videosToJson(newItems));
					}
				}
				return TaskResult.SUCCESS;
			}
			else {
				// Retries the same page with the channel host replaced by each alternative host in
				// order, stopping at the first success. The cache key still uses the unmodified
				// listUrl.
				for (int i = 0; i < App.getChannels().size(); i++) {
					String url = listUrl.replace(ApiUrls.getChannelHost(), App.getChannels().get(i));
					if (requestPage(url, page)) {
						if (page == 1) {
							if (needCache) {
								App.getSettings().setCacheValue(CommonUtils.md5Hex(listUrl + listVid),
										JsonUtils.videosToJson(newItems));
							}
						}
						return TaskResult.SUCCESS;
					}
				}
			}

			return TaskResult.FAILED;
		}
	}

	/**
	 * When a loading finishes, new items should be added into listView.
	 * This operation must be executed in the UI thread / main thread.
	 */
	private void applyLoadedItems() {
		loadState = 0;
		// Page 1 is a refresh, so it replaces the cached or older items instead of appending to
		// them.
		if (page == 1) {
			items.clear();
		}
		items.addAll(newItems);

		adapter.notifyDataSetChanged();
		// Page 1 replaces the list (cached or older items), so only a later page that adds nothing
		// ends the list.
		if (page > 1 && items.size() == lastCount) {
			listView.onRefreshFinish();
		}
		else {
			listView.onRefreshSuccess();
		}
	}

	public static VideoListFragment2 newInstance(String url, String vid, boolean needCache) {
		VideoListFragment2 fragment = new VideoListFragment2();
		Bundle para = new Bundle();
		para.putBoolean("needCache", needCache);
		para.putString("listUrl", url);
		para.putString("listVid", vid);
		fragment.setArguments(para);
		return fragment;
	}

	private void onLoadFailed() {
		loadState = 0;
		listView.onRefreshFailed();
		page--;

		CommonUtils.showToastResId(CommonUtils.getNetworkType() >= 0 ?
				R.string.network_result_fail : R.string.network_status_error);
	}

	@Override
	protected View createContentView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.fragment_ptrlistview, container, false);
		listView = (PullToRefreshListView) root.findViewById(R.id.ptr_listview);

		if (needCache) {
			// The cached first page is shown immediately, before any fresh data arrives.
			items.addAll(JsonUtils.parseVideos(App.getSettings().getCacheValue(CommonUtils.md5Hex(listUrl + listVid))));
		}

		adapter = new VideoListAdapter(getActivity(), items, listView);
		listView.setOnItemClickListener(this);
		listView.setOnRefreshListener(this);
		listView.setAdapter(adapter);
		listView.startLoadingMore();

		return root;
	}

	/**
	 * Subclasses that need to filter out certain items from listView should
	 * override this method.
	 * @param item newly loaded video item which may or may not be added into listView
	 * @return default true, means no filtering
	 */
	protected boolean shouldAddItem(VideoItem item) {
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The arguments must have been set through newInstance; getArguments is read without a
		// null check.
		listUrl = getArguments().getString("listUrl");
		listVid = getArguments().getString("listVid");
		needCache = getArguments().getBoolean("needCache");

		items = new ArrayList<VideoItem>();
		newItems = new ArrayList<VideoItem>();
	}

	@Override
	public void onDestroy() {
		cancelCurrentTask();
		super.onDestroy();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// A position past the last item is not a video, so it triggers loading more instead of
		// opening one.
		if (position < items.size()) {
			Intent play = new Intent(getActivity(), ActivityDetail.class);
			play.putExtra(ActivityDetail.EXTRA_VIDEO_INFO, items.get(position));
			startActivity(play);
		}
		else {
			listView.startLoadingMore();
		}
	}

	@Override
	public void onLoadMore() {
		new ListLoadTask().execute();
	}

	@Override
	public void onRefresh() {
		// Reset so that the next load requests page 1 and applyLoadedItems replaces the list.
		page = 0;
		new ListLoadTask().execute();
	}

	@Override
	public void onResume() {
		super.onResume();
		if (loadState == 1) {
			applyLoadedItems();
		}
		else if (loadState == 2) {
			onLoadFailed();
		}
	}
}
