/*
 * Loads the videos of one match, 20 per page, into a pull-to-refresh list where a tap opens a
 * video. LoadVideosTask raises page in the background, tries the main API host and then each
 * alternate channel host, and parses the reply into pageVideos and totalCount. On the UI thread
 * handleResult appends to or replaces the list and tells the list view whether more can load. When
 * the activity is not in the foreground, the result waits in pendingResult until onResume. page,
 * previousCount and totalCount are shared between the task and handleResult.
 */
package com.lorririo.lolvideostation;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;

import com.lorririo.api.ApiUrls;
import com.lorririo.application.App;
import com.lorririo.common.CommonUtils;
import com.lorririo.common.HttpUtils;
import com.lorririo.model.VideoItem;
import com.lorririo.pulltorefreshview.PullToRefreshListView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityMatch extends BaseActivity {
	private List<VideoItem> videos;
	private List<VideoItem> pageVideos;
	private int page = 0;
	private int previousCount = 0;
	private int totalCount = 0;
	private VideoListAdapter videoAdapter;
	private PullToRefreshListView videoListView;
	private boolean pendingRefresh = false;
	private LoadResult pendingResult;
	private int matchId = 0;
	
	/**
	 * On failure page is lowered again, undoing the increment in doInBackground so the next load
	 * asks for the same page. If the last total equals the list size before the load and is
	 * positive, the failure is treated as the end of the list with no error toast: a total of 40
	 * with 40 already shown just finishes.
	 */
	private void handleResult(LoadResult result){
		pendingRefresh = false;
		if(result == LoadResult.SUCCESS){
			if(page == 1){
				videos.clear();
				previousCount = 0;
			}
			videos.addAll(pageVideos);
			videoAdapter.notifyDataSetChanged();
			// More can be loaded only if the list holds at least 20 items and this page added
			// some. For example, 20 before and 20 after ends loading. Page 1 replaces the list, so
			// it counts from 0.
			if(videos.size() >= 20 && videos.size() != previousCount){
				videoListView.onRefreshSuccess();
			}else{
				videoListView.onRefreshFinish();
			}
		}else{
			if(totalCount == previousCount && previousCount > 0){
				//已加载全部
				page--;
				videoListView.onRefreshFinish();
			}else{
				page--;
				videoListView.onRefreshFailed();
				// A negative network type picks the network status message; otherwise the
				// request-failure message is shown.
				CommonUtils.showToastResId(CommonUtils.getNetworkType() < 0 ? R.string.network_status_error : R.string.network_result_fail);
			}
		}
	}

	private PullToRefreshListView.OnRefreshListener refreshListener = new PullToRefreshListView.OnRefreshListener() {
		@Override
		public void onRefresh() {
			// doInBackground increments page to 1, so handleResult clears the list before
			// adding.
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
		public void onItemClick(AdapterView<?> parent, View view,
				int position, long id) {
			if(position < videos.size()){
				Intent intent = new Intent(ActivityMatch.this, ActivityDetail.class);
				intent.putExtra(ActivityDetail.EXTRA_VIDEO_INFO, videos.get(position));
				startActivity(intent);
			}else{
				// A position past the videos starts loading more, the same call initViews uses for
				// the first load.
				videoListView.startLoadingMore();
			}
		}
	};
	
	class LoadVideosTask extends BaseLoadTask{
		/**
		 * Refills pageVideos and sets totalCount. An empty page counts as success only past page
		 * 1. view_count, up_count and down_count are read as numbers and then stored as strings.
		 */
		private boolean parseVideos(String result){
			// Cleared first, so each host attempt starts from an empty page.
			pageVideos.clear();
			if(!TextUtils.isEmpty(result)){
				try {
					JSONObject resultObj = new JSONObject(result);
					// totalCount is set before the entries are parsed, so it keeps the reply's
					// total even when a later entry throws and the method returns false.
					totalCount = resultObj.getInt("total");
					JSONArray videos = resultObj.getJSONArray("videos");
					for(int i = 0; i < videos.length(); i++){
						JSONObject video = videos.getJSONObject(i);
						VideoItem item = new VideoItem();
						item.setId(video.getString("id"));
						item.setTitle(video.getString("title"));
						item.setThumbnail(video.getString("thumbnail"));
						item.setDuration(video.getString("duration"));
						item.setViewCount(String.valueOf(video.getInt("view_count")));
						item.setCommentCount(video.getString("comment_count"));
						item.setUpCount(String.valueOf(video.getInt("up_count")));
						item.setDownCount(String.valueOf(video.getInt("down_count")));
						item.setPublished(video.getString("published"));
						
						if(video.has("user")){
							JSONObject user = video.getJSONObject("user");
							item.uploader = new VideoItem.Uploader();
							item.uploader.id = user.getString("id");
							item.uploader.name = user.getString("name");
							item.uploader.link = user.optString("link");
						}
						
						pageVideos.add(item);
					}
					
					if(pageVideos.size() > 0 || page > 1){
						return true;
					}else{
						return page > 1;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			return false;
		}
		
		@Override
		protected void onPreExecute() {
			// The list size before this load; handleResult compares it with the new size and with
			// totalCount.
			previousCount = videos.size();
			pageVideos.clear();
		}
		
		@Override
		protected void onPostExecute(LoadResult result) {
			// Only the most recent deferred result is kept; onResume applies it.
			if(isForeground()){
				handleResult(result);
			}else{
				pendingResult = result;
				pendingRefresh = true;
			}
		}
		
		@Override
		protected LoadResult doInBackground(Object... params) {
			page++;
			String url = ApiUrls.getMatchVideosUrl();
			// The format receives matchId, page and the page size 20, in that order.
			if(parseVideos(HttpUtils.httpGet(String.format(url, matchId, page,20)))){
				return LoadResult.SUCCESS;
			}
			// retry on each alternate host
			for(int i = 0; i < App.getChannels().size(); i++){
				// The main host in the URL is replaced by each channel in turn, and the first
				// reply that parses wins.
				if(parseVideos(HttpUtils.httpGet(String.format(url.replace(ApiUrls.getMainHost(),App.getChannels().get(i)), matchId, page,20)))){
					return LoadResult.SUCCESS;
				}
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
		
		// match_id defaults to 0 when the intent has no such extra.
		matchId = getIntent().getIntExtra("match_id", 0);
		
		subTitleView.setText(getIntent().getStringExtra("match_name"));
		subHeaderBack.setVisibility(View.VISIBLE);
		
		// Both lists are created here, before the adapter and the first load that use them.
		videos = new ArrayList<VideoItem>();
		pageVideos = new ArrayList<VideoItem>();
		videoListView = (PullToRefreshListView)findViewById(R.id.video_list);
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
	public void onResume(){
		super.onResume();
		if(pendingRefresh){
			// Applies a result that arrived while the activity was not in the foreground.
			handleResult(pendingResult);
		}
	}
}
