/*
 * Shows a paged, pull-to-refresh list of search videos for one hero name and opens a detail screen
 * when a video is tapped. Each VideoLoadTask loads the next page into ContentRepository, trying
 * the default URL and then each channel URL. onLoadResult appends the results and tells the list
 * whether more can be loaded. pageIndex, videos and videoCountBeforeLoad are shared between the
 * task and the result handler. Results that arrive while the fragment is not resumed wait for
 * onResume.
 */
package com.lorririo.lolvideostation;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.lorririo.api.ApiUrls;
import com.lorririo.application.App;
import com.lorririo.common.CommonUtils;
import com.lorririo.model.ContentRepository;
import com.lorririo.model.VideoItem;
import com.lorririo.pulltorefreshview.PullToRefreshListView;

import java.util.ArrayList;
import java.util.List;

public class VideoListFragment extends BaseFragment implements AdapterView.OnItemClickListener {

	private class VideoLoadTask extends BaseTask {	
		@Override
		protected void onPreExecute() {
			// Records the size before this load so onLoadResult can tell when a page added
			// nothing.
			videoCountBeforeLoad = videos.size();
		}
		
		@Override
		protected TaskResult doInBackground(Object... params) {
		        
			// The page number advances before the request. A failure undoes this in onLoadResult,
			// so the next attempt retries the same page.
			pageIndex++;
			String urlTemplate = ApiUrls.getVideoListUrl();
			if (ContentRepository.getInstance().loadSearchVideos(urlTemplate,
					heroName, pageIndex, "relevance")) {
				return TaskResult.SUCCESS;
			} 
			  
			// Retry the same page on each alternative channel
			for (int i=0; i<App.getChannels().size(); i++) {
				String url = urlTemplate.replace(ApiUrls.getChannelPlaceholder(),  
						App.getChannels().get(i));
				if (ContentRepository.getInstance().loadSearchVideos(url,
						heroName, pageIndex, "relevance")) {
					return TaskResult.SUCCESS;
				}
			}			  
		
			return TaskResult.FAILED;
		}

		@Override
		protected void onPostExecute(TaskResult result) {
			if (isResumed()) {
				onLoadResult(result);
			} else {
				// resultPending marks a stored result for onResume to apply. It stays false while a
				// task is still running.
				loadResult = result;
				resultPending = true;
			}
		}		
	}
	
	private List<VideoItem> videos;
	private PullToRefreshListView videoList;
	private VideoListAdapter videoAdapter;
	
	private String heroName;
	private int pageIndex = 0;
	private TaskResult loadResult;
	private int videoCountBeforeLoad = 0;
	private boolean resultPending = false;
	
	private PullToRefreshListView.OnRefreshListener refreshListener = new PullToRefreshListView.OnRefreshListener() {		
		@Override
		public void onRefresh() {
			// Resetting to 0 makes the task request page 1, which onLoadResult treats as a full
			// replacement of the list.
			pageIndex = 0;
			new VideoLoadTask().execute();
		}
		
		@Override
		public void onLoadMore() {
			new VideoLoadTask().execute();
		}
	};
	
	public static VideoListFragment newInstance(String heroName) {
		VideoListFragment f = new VideoListFragment();
		Bundle bundle = new Bundle();
		bundle.putString("heroName", heroName);        
        f.setArguments(bundle);
        return f;
	}
	
	/**
	 * Runs for every finished load, either directly or from onResume, and clears the pending flag
	 * first.
	 */
	private void onLoadResult(TaskResult result) {
		resultPending = false;
		if (result == TaskResult.SUCCESS) {
			// Page 1 means a refresh or the first load, so earlier items are dropped before the
			// new page is added.
			if (pageIndex == 1) {
				videos.clear();
				videoCountBeforeLoad = 0;
			}
			videos.addAll(ContentRepository.getInstance().getSearchVideos());
			videoAdapter.notifyDataSetChanged();
			// Loading stops at the end of the data: fewer than 20 videos in total, or no growth.
			// For example, 20 before and 20 after finishes, while 20 then 40 allows more. Page 1
			// replaces the list, so it counts from 0.
			if (videos.size() < 20 || videos.size() == videoCountBeforeLoad) {
				videoList.onRefreshFinish();
			} else {
				videoList.onRefreshSuccess();
			}	
		} else {
			// Undoes the increment made in doInBackground.
			pageIndex--;
			videoList.onRefreshFailed();
			CommonUtils.showToastResId(R.string.network_result_fail);
		}
		
	}
	
	@Override
	protected View createContentView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {	
		View rootView = inflater.inflate(R.layout.activity_video, container, false);
		
		videoList = (PullToRefreshListView) rootView.findViewById(R.id.video_list);
		// The adapter is handed the same videos list that onLoadResult edits in place.
		videoAdapter = new VideoListAdapter(this.getActivity(), videos, videoList);
		videoList.setOnRefreshListener(refreshListener);
		videoList.setOnItemClickListener(this);
		videoList.setAdapter(videoAdapter);
		videoList.startLoadingMore();		
		
		return rootView;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		heroName = getArguments().getString("heroName");
		videos = new ArrayList<VideoItem>();
	}
	
	@Override
    public void onDestroy() {
    	cancelCurrentTask();
        super.onDestroy();
    }

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int pos,
			long id) {
		// Positions at or past videos.size() start another load instead of opening a detail
		// screen.
		if (pos < videos.size()) {
			Intent intent = new Intent(getActivity(), ActivityDetail.class);		
			intent.putExtra(ActivityDetail.EXTRA_VIDEO_INFO, videos.get(pos));
			startActivity(intent);
		} else {
			videoList.startLoadingMore();
		}		
	}
	
	@Override
    public void onResume() {
        super.onResume();
        if (resultPending) {
        	onLoadResult(loadResult);
        }
    }
}
