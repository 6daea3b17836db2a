/*
 * Shows a paged two-column grid of albums for one tag, and opens ActivityAlbums with the picture
 * URLs of a tapped album. The list view's refresh and load-more callbacks start AlbumListTask,
 * which advances the shared page counter, downloads and parses one page into albumList in the
 * background, and then merges it on the UI thread into albums, the list the adapter draws from. A
 * result that arrives while the fragment is not resumed is parked in resultState and delivered in
 * onResume. When needCache is set, page 1 is saved under a hashed key, and that saved page is
 * shown when the view is created, before any network load. A tap on an album runs
 * AlbumPicturesTask, which fetches the album's picture URLs and starts ActivityAlbums with them.
 */
package com.lorririo.lolvideostation;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorririo.application.App;
import com.lorririo.api.ApiUrls;
import com.lorririo.common.CommonUtils;
import com.lorririo.common.CommonUtils2;
import com.lorririo.common.HttpUtils;
import com.lorririo.glide.GlideImageView;
import com.lorririo.model.Album;
import com.lorririo.model.AlbumList;
import com.lorririo.model.AlbumPictures;
import com.lorririo.model.JsonUtils;
import com.lorririo.pulltorefreshview.PTRPinterestListView;
import com.lorririo.pulltorefreshview.lib.internal.PLA_AdapterView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AlbumFragment2 extends BaseFragment 
		implements PTRPinterestListView.OnRefreshListener, PLA_AdapterView.OnItemClickListener {
	/**
	 * Filled into the list URL template together with the page number, and appended to cacheKey
	 * before hashing, so each tag gets its own cache entry.
	 */
	private String albumTag = null;
	private boolean needCache;
	
	/**
	 * Number of the last page requested; onRefresh resets it to 0, the task increments it before
	 * fetching, and onLoadFailed steps it back so the next load asks for the same page again.
	 */
	private int page = 0;
	// 0: nothing pending, 1: success pending, 2: failure pending (delivered in onResume)
	private int resultState = 0;
	private String cacheKey;
	
	private PTRPinterestListView listView;
	private AlbumAdapter adapter;
	private List<Album> albums;
	/**
	 * Holds only the page parsed most recently; albums is the running list that is shown.
	 */
	private AlbumList albumList;
	private class AlbumListTask extends BaseTask {
		/**
		 * Clears albumList first so it holds just this page. A missing key in any entry throws
		 * JSONException, and that fails the whole page instead of skipping the entry.
		 */
		private void parseAlbums(String strJson) throws JSONException {
			JSONObject object = new JSONObject(strJson);
			albumList.getAlbums().clear();
			JSONArray array = object.getJSONArray("data");
			for (int i = 0; i < array.length(); ++ i) {
				JSONObject albumJson = (JSONObject) array.opt(i);
				Album album = new Album();
				album.coverHeight = albumJson.getString("coverHeight");
				album.coverUrl = albumJson.getString("coverUrl");
				album.coverWidth = albumJson.getString("coverWidth");
				album.created = albumJson.getString("created");
				album.id = albumJson.getString("galleryId");
				album.picsum = albumJson.getString("picsum");
				album.title = albumJson.getString("title");
				albumList.getAlbums().add(album);
			}
		}
		/**
		 * Runs on the UI thread. When the fragment is not resumed, only a flag is stored, and a
		 * later result overwrites an earlier one that has not been delivered.
		 */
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
			String strJson;
			// Incremented before the request, so after onRefresh sets page to 0 the request is for
			// page 1.
			++ page;
			strJson = HttpUtils.get(String.format(
					ApiUrls.getAlbumListUrl(), albumTag, page));
			// A null or empty body counts as a failure, and onLoadFailed then rolls page back by
			// one.
			if (strJson == null || strJson.length() == 0) {
				return TaskResult.FAILED;
			}
			
			try {
				parseAlbums(strJson);
			} catch (JSONException e) {
				e.printStackTrace();
				return TaskResult.FAILED;
			}
			
			//缓存第一页
			if (page == 1 && needCache) {
				// Only page 1 is cached, and only after it parsed. The key is the MD5 of the URL
				// template plus the tag, which is the key createContentView reads.
				App.getSettings().setCacheValue(CommonUtils.md5Hex(cacheKey + albumTag), 
						JsonUtils.albumsToJson(albumList.getAlbums()));
			}
			return TaskResult.SUCCESS;
		}
		
	}
	
	/**
	 * Reports its outcome through dismissDialog, not onPostExecute. Each instance fetches the
	 * pictures of one album id.
	 */
	private class AlbumPicturesTask extends DialogTask {
		private String albumId;
		private AlbumPictures albumPictures;
		public AlbumPicturesTask(String albumId) {
			this.albumId = albumId;
			albumPictures = new AlbumPictures();
		}
		
		/**
		 * Resets the collected result and then keeps each entry's "url" in server order. A missing
		 * "url" throws and fails the task.
		 */
		private void parsePictures(String strJson) throws JSONException {
			albumPictures.count = 0;
			albumPictures.getPictures().clear();
			
			JSONObject object = new JSONObject(strJson);
			JSONArray array = object.getJSONArray("pictures");
			for (int i = 0; i < array.length(); ++i) {
				JSONObject pictureJson = (JSONObject) array.opt(i);
				String picUrl = pictureJson.getString("url");
				albumPictures.getPictures().add(picUrl);
			}
		}
		
		/**
		 * Calls the base dismissal first. On success it passes the URL collection as the "albums"
		 * extra; otherwise it shows the network failure toast.
		 */
		@Override
		protected void dismissDialog(TaskResult result) {
			super.dismissDialog(result);
			
			if (result == TaskResult.SUCCESS) {
				Intent intent = new Intent(getActivity(), ActivityAlbums.class);
				intent.putExtra("albums", albumPictures);
				startActivity(intent);
			} else {
				CommonUtils.showToastResId(R.string.network_result_fail);
			}
		}

		@Override
		protected TaskResult doInBackground(Object... params) {
			String strJson;
			strJson = HttpUtils.get(String.format(ApiUrls.getAlbumPicturesUrl(), albumId));
			if (strJson == null || strJson.length() == 0) {
				return TaskResult.FAILED;
			}
			try {
				parsePictures(strJson);
			} catch (JSONException e) {
				e.printStackTrace();
				return TaskResult.FAILED;
			}
			return TaskResult.SUCCESS;
		}
	}
	
	/**
	 * Arguments go into the fragment's Bundle, and onCreate reads them back from there.
	 */
	public static AlbumFragment2 newInstance(String albumTag, boolean needCache) {
		AlbumFragment2 fragment = new AlbumFragment2();
		Bundle bundle = new Bundle();
		bundle.putString("albumTag", albumTag);
		bundle.putBoolean("needCache", needCache);
		fragment.setArguments(bundle);
		return fragment;
	}
	
	/**
	 * Clears resultState so onResume will not deliver this result again. On page 1 it drops every
	 * current item, including cached ones preloaded in createContentView, before adding the fresh
	 * page. An empty page adds nothing and ends with onRefreshFinish.
	 */
	private void onDataLoaded() {
		resultState = 0;
		if (page == 1) {
			albums.clear();
		}
		if (albumList.getAlbums().size() > 0) {
			albums.addAll(albumList.getAlbums());
			adapter.notifyDataSetChanged();
			listView.onRefreshSuccess();
		} else {
			listView.onRefreshFinish();
		}
	}
	
	/**
	 * Steps page back so the failed page is requested again. The toast depends on getNetworkType:
	 * a negative value gives the status-error message, and any other value gives the
	 * result-failure message.
	 */
	private void onLoadFailed() {
		resultState = 0;
		listView.onRefreshFailed();
		-- page;
		CommonUtils.showToastResId(CommonUtils.getNetworkType() >= 0 ? 
				R.string.network_result_fail : R.string.network_status_error);
	}
	
	@Override
	protected View createContentView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_pinterestlistview, container, false);
		
		// Preloads the cached first page, so the grid can show it before any request finishes.
		if (needCache) {
			String json = App.getSettings().getCacheValue(CommonUtils.md5Hex(cacheKey + albumTag));
			albums.addAll(JsonUtils.parseAlbums(json));
		}
		adapter = new AlbumAdapter(getActivity(), R.layout.album_grid_view, albums);
		listView = (PTRPinterestListView) rootView.findViewById(R.id.pinterest_listview);
		listView.setColumnPaddingLeft(CommonUtils.dpToPx(5.0F));
		listView.setColumnPaddingRight(CommonUtils.dpToPx(5.0F));
		listView.setFooterDividersEnabled(false);
		listView.setOnItemClickListener(this);
		listView.setOnRefreshListener(this);
		listView.setAdapter(adapter);
		// Called as soon as the view is built. onItemClick calls it as well for positions past the
		// album list.
		listView.startLoadingMore();
		return rootView;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The raw list URL template serves as the cache key base, and the album tag is appended to
		// it when hashing.
		cacheKey = ApiUrls.getAlbumListUrl();
		albumTag = getArguments().getString("albumTag");
		needCache = getArguments().getBoolean("needCache");
		albums = new ArrayList<Album>();
		albumList = new AlbumList();
	}
	
	@Override
	public void onDestroy() {
		cancelCurrentTask();
		super.onDestroy();
	}
	
	@Override
	public void onItemClick(PLA_AdapterView<?> parent, View view, int position, long id) {
		// Positions at or beyond the album count are not albums, so a tap there loads more.
		if (position < albums.size()) {
			// Checks the network before starting the task, so an offline tap only shows the status
			// toast.
			if (CommonUtils.getNetworkType() < 0) {
				CommonUtils.showToastResId(R.string.network_status_error);
				return;
			}
			Album album = albums.get(position);
			new AlbumPicturesTask(album.id).execute();
		} else {
			listView.startLoadingMore();
		}
	}

	@Override
	public void onLoadMore() {
		new AlbumListTask().execute();
	}

	/**
	 * Setting page to 0 makes the task fetch page 1, and onDataLoaded then replaces the list
	 * instead of appending to it.
	 */
	@Override
	public void onRefresh() {
		page = 0;
		new AlbumListTask().execute();
	}

	/**
	 * Delivers a result that was parked while paused. Each handler resets resultState to 0.
	 */
	@Override
	public void onResume() {
		super.onResume();
		if (resultState == 1) {
			onDataLoaded();
		} else if (resultState == 2) {
			onLoadFailed();
		}
	}
	
	/**
	 * Shares the fragment's albums list object, so addAll in onDataLoaded followed by
	 * notifyDataSetChanged is enough to update the grid.
	 */
	private class AlbumAdapter extends ArrayAdapter<Album> {
		private LayoutInflater inflater;
		private List<Album> albums;
		private int columnWidth;
		private ViewHolder holder;
		private LinearLayout.LayoutParams layoutParams;
		
		public AlbumAdapter(Context context, int resource, List<Album> objects) {
			super(context, resource, objects);
			inflater = LayoutInflater.from(context);
			albums = objects;
			
			// Half of the screen width after taking off 30dp. For example, with a 1080px screen
			// where 30dp is 90px, each column is (1080 - 90) / 2 = 495px.
			columnWidth = (CommonUtils2.getScreenWidth() - CommonUtils2.dpToPx(30.0F)) / 2;
		}
		
		private class ViewHolder {
			View tab;
			GlideImageView image;
			TextView count;
			TextView title;
			FrameLayout imageLayout;
		}

		/**
		 * Reuses a recycled row through its tagged ViewHolder, or inflates a new row and tags it.
		 */
		@SuppressLint("InflateParams")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = inflater.inflate(R.layout.album_grid_view, null);
				holder.tab = convertView.findViewById(R.id.image_tab);
				holder.image = (GlideImageView) convertView.findViewById(R.id.image_album);
				holder.count = (TextView) convertView.findViewById(R.id.image_count);
				holder.title = (TextView) convertView.findViewById(R.id.image_title);
				holder.imageLayout = (FrameLayout) convertView.findViewById(R.id.image_layout);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			// For a position outside the album list, the row comes back without being filled.
			if (position < 0) {
				return convertView;
			}
			if (position >= albums.size()) {
				return convertView;
			}
			// The tab view is visible only on positions 0 and 1.
			if (position < 2) {
				holder.tab.setVisibility(View.VISIBLE);
			} else {
				holder.tab.setVisibility(View.GONE);
			}
			
			Album album = albums.get(position);
			layoutParams = (LinearLayout.LayoutParams) holder.title.getLayoutParams();
			layoutParams.width = columnWidth;
			holder.title.setLayoutParams(layoutParams);
			holder.title.setText(album.title);
			holder.count.setText(App.getInstance().getString(R.string.album_count, album.picsum));
			
			layoutParams = (LinearLayout.LayoutParams) holder.imageLayout.getLayoutParams();
			layoutParams.width = columnWidth;
			// Scale the cover to the column width, falling back to a width of 195 when unknown
			if (CommonUtils2.parseInt(album.coverWidth) == 0) {
				// Integer math truncates. A cover 300 high with an unparsable or zero width, in a
				// 495px column, gives 300 * 495 / 195 = 761. A cover 600 wide and 300 high gives
				// 300 * 495 / 600 = 247.
				layoutParams.height = CommonUtils2.parseInt(album.coverHeight) * columnWidth / 195;
			} else {
				layoutParams.height = CommonUtils2.parseInt(album.coverHeight) * columnWidth / 
						CommonUtils2.parseInt(album.coverWidth);
			}
			holder.imageLayout.setLayoutParams(layoutParams);
			// The placeholder is set before load, so a recycled row does not show the previous
			// album's cover while the new one is fetched.
			holder.image.setImageResource(R.drawable.bg_image);
			holder.image.load(album.coverUrl);
			return convertView;
		}
	}
}
