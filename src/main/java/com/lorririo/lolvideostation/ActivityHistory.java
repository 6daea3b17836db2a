/*
 * Keeps a most-recent-first history of watched videos as one JSON string under the key
 * history_video in the history_list shared preferences, and shows it in a list where a tap opens a
 * video, a long press deletes one entry and a header button clears everything. addToHistory
 * records a video from any caller on a new thread. The synchronized recordView reads the stored
 * list, moves or inserts the video at the front and writes the whole list back. The screen works
 * on its own copy, historyVideos, which backs the adapter: each edit changes that list, rewrites
 * the stored JSON from it, then notifies the adapter.
 */
package com.lorririo.lolvideostation;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.lorririo.application.App;
import com.lorririo.model.VideoItem;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityHistory extends BaseActivity implements View.OnClickListener{	
	private List<VideoItem> historyVideos = new ArrayList<VideoItem>();
	private VideoListAdapter videoAdapter;
	
	/**
	 * Runs off the caller's thread because recordView reads, parses and rewrites the whole stored
	 * list. The id also goes into the app-wide watched set before the record is written.
	 */
	public static void addToHistory(final VideoItem video){
		new Thread(new Runnable() {
			@Override
			public void run() {
				App.getWatchedVideoIds().add(video.getId());
				recordView(video);
			}
		}).start();
	}
	
	/**
	 * Appends one VideoItem per entry of the videos array to list; null or empty input adds
	 * nothing. Every field except the user object and its link is required: a missing one throws,
	 * parsing stops there, and entries already appended stay in list.
	 */
	private static void parseVideos(String result,List<VideoItem> list){
		if(result != null && result.length() > 0){
			try {
				JSONObject resultObj = new JSONObject(result);
				JSONArray videos = resultObj.getJSONArray("videos");
				for(int i = 0; i < videos.length(); i++){
					JSONObject video = (JSONObject) videos.opt(i);
					VideoItem item = new VideoItem();
					item.setId(video.getString("id"));
					item.setTitle(video.getString("title"));
					item.setThumbnail(video.getString("thumbnail"));
					item.setDuration(video.getString("duration"));
					item.setViewCount(video.getString("view_count"));
					item.setCommentCount(video.getString("comment_count"));
					item.setUpCount(video.getString("up_count"));
					item.setDownCount(video.getString("down_count"));
					item.setPublished(video.getString("published"));
					
					// The user object is optional, so uploader stays null for entries stored
					// without one, matching how toJson writes them.
					if(video.has("user")){
						JSONObject user = video.getJSONObject("user");
						item.uploader = new VideoItem.Uploader();
						item.uploader.id = user.getString("id");
						item.uploader.name = user.getString("name");
						item.uploader.link = user.optString("link");
					}
					
					list.add(item);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view,
				int position, long id) {
			// Guards positions past the end of the history list; those open nothing.
			if(position < historyVideos.size()){
				Intent intent = new Intent(ActivityHistory.this,ActivityDetail.class);
				intent.putExtra(ActivityDetail.EXTRA_VIDEO_INFO, historyVideos.get(position));
				startActivity(intent);
			}
			
		}
	};
	
	private AdapterView.OnItemLongClickListener itemLongClickListener = new AdapterView.OnItemLongClickListener(){

		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view,
				final int position, long id) {
			// An out-of-range position returns false, so the long press is not consumed. In range
			// it returns true after showing the dialog, and the deletion waits for the OK button.
			if(position >= historyVideos.size()){
				return false;
			}
			
			AlertDialog.Builder builder = new AlertDialog.Builder(ActivityHistory.this);
			builder.setMessage(App.getInstance().getString(R.string.history_del_msg));
			
			builder.setNegativeButton(R.string.manager_thread_cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
				}
			});
			
			builder.setPositiveButton(R.string.manager_thread_ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// position was captured when the dialog opened; removeAt checks it against the
					// current size again before removing.
					removeAt(position);
					videoAdapter.notifyDataSetChanged();
				}
			});
			
			AlertDialog alert = builder.create();
			alert.show();
			return true;
		}
		
	};
	
	/**
	 * Removes the entry from the adapter's backing list and rewrites the stored JSON from what is
	 * left; the caller must notify the adapter. Removing the last entry makes toJson return null,
	 * and that null is stored.
	 */
	private void removeAt(int position){
		if(position >= historyVideos.size()){
			return;
		}
		historyVideos.remove(position);
		
		String result = toJson(historyVideos);
		SharedPreferences sp = getSharedPreferences("history_list", Context.MODE_PRIVATE);
		sp.edit().putString("history_video", result).commit();
	}
	
	/**
	 * Reads the stored JSON, or null when nothing was saved, and appends the parsed entries to
	 * list; it never clears list first.
	 */
	private static void loadHistory(List<VideoItem> list){
		SharedPreferences sp = App.getInstance().getSharedPreferences("history_list", Context.MODE_PRIVATE);
		String json = sp.getString("history_video", null);
		parseVideos(json, list);
	}
	
	/**
	 * Inverse of parseVideos, writing the same keys in list order. Returns null for a null or
	 * empty list and on a JSONException, so emptying or clearing the history stores null and a
	 * later load parses nothing.
	 */
	private static String toJson(List<VideoItem> videos){
		if(videos != null && videos.size() != 0){
			try {
				JSONObject result = new JSONObject();
				JSONArray videoArray = new JSONArray();
				for(int i = 0; i < videos.size(); i++){
					JSONObject videoObject = new JSONObject();
					videoObject.put("id", videos.get(i).getId());
					videoObject.put("title", videos.get(i).getTitle());
					videoObject.put("thumbnail", videos.get(i).getThumbnail());
					videoObject.put("duration", videos.get(i).getDuration());
					videoObject.put("view_count", videos.get(i).getViewCount());
					videoObject.put("comment_count", videos.get(i).getCommentCount());
					videoObject.put("up_count", videos.get(i).getUpCount());
					videoObject.put("down_count", videos.get(i).getDownCount());
					videoObject.put("published", videos.get(i).getPublished());
					
					if(videos.get(i).uploader != null){
						JSONObject userObject = new JSONObject();
						userObject.put("id", videos.get(i).uploader.id);
						userObject.put("name", videos.get(i).uploader.name);
						userObject.put("link", videos.get(i).uploader.link);
						videoObject.put("user", userObject);
					}
					
					videoArray.put(i, videoObject);
				}
				result.put("videos", videoArray);
				return result.toString();
			} catch (JSONException e) {
				e.printStackTrace();
				return null;
			}
		}
		return null;
	}
	
	/**
	 * synchronized on the class so two addToHistory threads cannot interleave their
	 * read-modify-write and lose an entry. Example: with stored [B, A], recording A removes A at
	 * index 1 and inserts it at 0, giving [A, B]. Because each record removes the earlier copy, an
	 * id appears once, so the loop stops at the first match.
	 */
	private static synchronized void recordView(VideoItem video){
		List<VideoItem> videos = new ArrayList<VideoItem>();
		loadHistory(videos);
		for(int i = 0; i < videos.size(); i++){
			if(video.getId().equals(videos.get(i).getId())){
				videos.remove(i);
				break;
			}
		}
		videos.add(0, video);
		
		String result = toJson(videos);
		SharedPreferences sp = App.getInstance().getSharedPreferences("history_list", Context.MODE_PRIVATE);
		sp.edit().putString("history_video", result).commit();
	}
	
	/**
	 * Empties the backing list and stores toJson's null for it; the caller notifies the adapter.
	 */
	private void clearHistory() {
		historyVideos.clear();
		String result = toJson(historyVideos);
		SharedPreferences sp = getSharedPreferences("history_list", Context.MODE_PRIVATE);
		sp.edit().putString("history_video", result).commit();
	}
	
	private class LoadHistoryTask extends BaseTask{
		private List<VideoItem> loaded = new ArrayList<VideoItem>();
		
		@Override
		protected LoadResult doInBackground(Object... params) {
			// Fills a list of its own. onPostExecute hands the entries to the adapter's backing
			// list on the UI thread and notifies the adapter.
			loadHistory(loaded);
			return LoadResult.SUCCESS;
		}
		
		@Override
		protected void onPostExecute(LoadResult result) {
			super.onPostExecute(result);
			// Appends to historyVideos on the UI thread, where the adapter reads it.
			historyVideos.addAll(loaded);
			videoAdapter.notifyDataSetChanged();
		}
	}

	
	@Override
	protected void initViews(){
		super.initViews();
		
		initSubHeader();
		
		subTitleView.setText(R.string.history_title);
		subHeaderBack.setVisibility(View.VISIBLE);
		
		TextView clearView = (TextView)findViewById(R.id.header_click);
		clearView.setText(R.string.button_clear);
		clearView.setVisibility(View.VISIBLE);
		clearView.setOnClickListener(this);

		ListView videoListView = (ListView)findViewById(R.id.video_list);
		// The adapter shares historyVideos, so edits to that list show after notifyDataSetChanged.
		// It is created before the load task starts because the task's onPostExecute uses it.
		videoAdapter = new VideoListAdapter(this, historyVideos, videoListView);
		videoListView.setOnItemClickListener(itemClickListener);
		videoListView.setOnItemLongClickListener(itemLongClickListener);
		videoListView.setAdapter(videoAdapter);
		
		new LoadHistoryTask().start();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentLayout(R.layout.activity_history);
		super.onCreate(savedInstanceState);	
	}

	@Override
	public void onClick(View v) {
		// The header clear button is the only view registered with this listener; OK clears both
		// the stored history and the list.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(App.getInstance().getString(R.string.history_clear_msg));
		
		builder.setNegativeButton(R.string.manager_thread_cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});
		
		builder.setPositiveButton(R.string.manager_thread_ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				clearHistory();
				videoAdapter.notifyDataSetChanged();
			}
		});
		
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	@Override
	protected void onDestroy() {
		historyVideos.clear();
		super.onDestroy();
	}
}
