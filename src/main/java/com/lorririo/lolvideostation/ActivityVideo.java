package com.lorririo.lolvideostation;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.lorririo.api.ApiUrls;
import com.lorririo.common.CommonUtils;
import com.lorririo.model.ContentRepository;
import com.lorririo.model.VideoItem;
import com.lorririo.pulltorefreshview.PullToRefreshListView;

import java.util.ArrayList;
import java.util.List;

/**
 * Pages through the videos of one uploader ("speaker"). The extras are "speaker_name" (shown as
 * the title) and "youku_name" (the uploader's user id on the video site).
 */
public class ActivityVideo extends BaseActivity {
	private List<VideoItem> videos;
	private VideoListAdapter videoAdapter;
	private PullToRefreshListView videoListView;
	private String youkuName;
	/** Last page requested; 0 before the first load. It falls back after a failed load. */
	private int page = 0;
	private boolean pendingRefresh = false;
	private LoadResult pendingResult;

	/**
	 * Page 1 replaces the list and later pages append to it; a page that adds nothing ends the
	 * list. On failure the page is rolled back so the next load asks for it again.
	 */
	private void handleResult(LoadResult result) {
		pendingRefresh = false;
		if (result == LoadResult.SUCCESS) {
			if (page == 1) {
				videos.clear();
			}
			List<VideoItem> pageVideos = ContentRepository.getInstance().getUserVideos();
			videos.addAll(pageVideos);
			videoAdapter.notifyDataSetChanged();
			if (pageVideos.size() > 0) {
				videoListView.onRefreshSuccess();
			} else {
				videoListView.onRefreshFinish();
			}
		} else {
			page--;
			videoListView.onRefreshFailed();
			CommonUtils.showToastResId(CommonUtils.getNetworkType() < 0 ? R.string.network_status_error : R.string.network_result_fail);
		}
	}

	private PullToRefreshListView.OnRefreshListener refreshListener = new PullToRefreshListView.OnRefreshListener() {
		@Override
		public void onRefresh() {
			page = 0;
			new LoadVideosTask().start();
		}

		@Override
		public void onLoadMore() {
			new LoadVideosTask().start();
		}
	};

	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			if (position < videos.size()) {
				Intent intent = new Intent(ActivityVideo.this, ActivityDetail.class);
				intent.putExtra(ActivityDetail.EXTRA_VIDEO_INFO, videos.get(position));
				startActivity(intent);
			} else {
				videoListView.startLoadingMore();
			}
		}
	};

	class LoadVideosTask extends BaseLoadTask {
		@Override
		protected void onPostExecute(LoadResult result) {
			// While the activity is in the background, the result waits for onResume.
			if (isForeground()) {
				handleResult(result);
			} else {
				pendingResult = result;
				pendingRefresh = true;
			}
		}

		@Override
		protected LoadResult doInBackground(Object... params) {
			// The page advances before the request; handleResult rolls it back on failure.
			page++;
			String baseUrl = String.format(ApiUrls.getUserVideosUrl(), page);
			if (ContentRepository.getInstance().loadUserVideos(baseUrl, youkuName, page)) {
				return LoadResult.SUCCESS;
			}
			return LoadResult.FAILED;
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

		youkuName = getIntent().getStringExtra("youku_name");

		subTitleView.setText(getIntent().getStringExtra("speaker_name"));
		subHeaderBack.setVisibility(View.VISIBLE);

		videos = new ArrayList<VideoItem>();
		videoListView = (PullToRefreshListView) findViewById(R.id.video_list);
		videoListView.setOnRefreshListener(refreshListener);
		videoAdapter = new VideoListAdapter(this, videos, videoListView);
		videoListView.setOnItemClickListener(itemClickListener);
		videoListView.setAdapter(videoAdapter);
		// Starts the first load, which requests page 1.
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
