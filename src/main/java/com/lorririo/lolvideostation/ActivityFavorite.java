package com.lorririo.lolvideostation;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;

import com.lorririo.common.CommonUtils;
import com.lorririo.common.HttpUtils;
import com.lorririo.config.ApiUrls;
import com.lorririo.model.VideoItem;
import com.lorririo.pulltorefreshview.PullToRefreshListView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The signed-in user's favourite videos, a page at a time. The login token comes in the
 * "intent_token" extra; a row opens the video's detail.
 */
public class ActivityFavorite extends BaseActivity {
	private List<VideoItem> videos;
	private List<VideoItem> pageVideos;
	private String token;
	private int page = 0;
	private int totalCount = 0;
	private VideoListAdapter videoAdapter;
	private PullToRefreshListView videoListView;
	private boolean pendingRefresh = false;
	private LoadResult pendingResult;

	/**
	 * Page 1 replaces the list and later pages append to it. On failure page is stepped back, so
	 * the next load asks for the same page. EXCEPTION means the server refused the token.
	 */
	private void handleResult(LoadResult result) {
		pendingRefresh = false;
		if (result == LoadResult.SUCCESS) {
			if (page == 1) {
				videos.clear();
			}
			videos.addAll(pageVideos);
			videoAdapter.notifyDataSetChanged();
			if (pageVideos.size() > 0 && videos.size() < totalCount) {
				videoListView.onRefreshSuccess();
			} else {
				videoListView.onRefreshFinish();
			}
		} else {
			page--;
			videoListView.onRefreshFailed();
			if (result == LoadResult.EXCEPTION) {
				CommonUtils.showToastResId(R.string.login_overdue);
			} else {
				CommonUtils.showToastResId(CommonUtils.getNetworkType() < 0 ? R.string.network_status_error : R.string.network_result_fail);
			}
		}
	}

	private PullToRefreshListView.OnRefreshListener refreshListener = new PullToRefreshListView.OnRefreshListener() {
		@Override
		public void onRefresh() {
			page = 0;
			new LoadFavoritesTask().start();
		}

		@Override
		public void onLoadMore() {
			new LoadFavoritesTask().start();
		}
	};

	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			if (position < videos.size()) {
				Intent intent = new Intent(ActivityFavorite.this, ActivityDetail.class);
				intent.putExtra(ActivityDetail.EXTRA_VIDEO_INFO, videos.get(position));
				startActivity(intent);
			} else {
				videoListView.startLoadingMore();
			}
		}
	};

	private class LoadFavoritesTask extends BaseLoadTask {

		/**
		 * Reads the video-list answer {"total", "videos":[...]} into pageVideos.
		 */
		private LoadResult parseVideos(String json) throws JSONException {
			JSONObject root = new JSONObject(json);
			if (root.has("error")) {
				return LoadResult.EXCEPTION;
			}
			totalCount = root.getInt("total");
			JSONArray array = root.getJSONArray("videos");
			for (int i = 0; i < array.length(); i++) {
				JSONObject object = array.getJSONObject(i);
				VideoItem video = new VideoItem();
				video.setId(object.getString("id"));
				video.setTitle(object.getString("title"));
				video.setThumbnail(object.getString("bigThumbnail"));
				video.setDuration(object.getString("duration"));
				video.setViewCount(object.getString("view_count"));
				video.setCommentCount(object.getString("comment_count"));
				video.setUpCount(object.getString("up_count"));
				video.setDownCount(object.getString("down_count"));
				video.setPublished(object.getString("published"));
				if (object.has("user")) {
					JSONObject user = object.getJSONObject("user");
					video.uploader = new VideoItem.Uploader();
					video.uploader.id = user.getString("id");
					video.uploader.name = user.getString("name");
					video.uploader.link = user.optString("link");
				}
				pageVideos.add(video);
			}
			return LoadResult.SUCCESS;
		}

		@Override
		protected void onPreExecute() {
			pageVideos.clear();
		}

		@Override
		protected void onPostExecute(LoadResult result) {
			if (isForeground()) {
				handleResult(result);
			} else {
				pendingResult = result;
				pendingRefresh = true;
			}
		}

		@Override
		protected LoadResult doInBackground(Object... params) {
			page++;
			String json = HttpUtils.get(String.format(ApiUrls.getFavoriteListUrl(), token, page));
			if (TextUtils.isEmpty(json)) {
				return LoadResult.FAILED;
			}
			try {
				return parseVideos(json);
			} catch (JSONException e) {
				e.printStackTrace();
				return LoadResult.FAILED;
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentLayout(R.layout.activity_video);
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void initViews() {
		super.initViews();

		initSubHeader();

		subTitleView.setText(R.string.favorite_title);
		subHeaderBack.setVisibility(View.VISIBLE);

		token = getIntent().getStringExtra("intent_token");

		videos = new ArrayList<VideoItem>();
		pageVideos = new ArrayList<VideoItem>();
		videoListView = (PullToRefreshListView) findViewById(R.id.video_list);
		videoListView.setOnRefreshListener(refreshListener);
		videoAdapter = new VideoListAdapter(this, videos, videoListView);
		videoListView.setOnItemClickListener(itemClickListener);
		videoListView.setAdapter(videoAdapter);
		videoListView.startLoadingMore();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		cancelTasks();
	}

	@Override
	public void onResume() {
		super.onResume();
		if (pendingRefresh) {
			handleResult(pendingResult);
		}
	}
}
