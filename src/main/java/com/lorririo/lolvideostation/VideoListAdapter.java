/*
 * Binds video items into list rows showing title, publish date, duration, a thumbnail, a recommend
 * icon when the view count exceeds a threshold, and a watched marker for ids in the app's watched
 * set. Rows are recycled through a holder kept in each row's tag, and notifyDataSetChanged asks
 * the owning ListView for a new layout before the usual refresh.
 */
package com.lorririo.lolvideostation;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lorririo.application.App;
import com.lorririo.common.CommonUtils;
import com.lorririo.config.ApiUrls;
import com.lorririo.glide.GlideImageView;
import com.lorririo.model.VideoItem;

import java.util.List;

public class VideoListAdapter extends ArrayAdapter<VideoItem> {

	private VideoViewHolder holder;

	private List<VideoItem> videos;

	private LayoutInflater inflater;

	private String publishedLabel;
	private String durationLabel;

	/**
	 * Scratch value overwritten by each getView call; it has no meaning between calls.
	 */
	private int viewCount;

	private ListView listView;

	public VideoListAdapter(Context context, List<VideoItem> videos, ListView listView) {
		super(context, R.layout.video_list_row, videos);
		this.listView = listView;
		this.videos = videos;
		inflater = LayoutInflater.from(context);
		publishedLabel = context.getString(R.string.video_publish_time);
		durationLabel = context.getString(R.string.video_duration_time);
	}

	@SuppressLint("InflateParams")
	@Override
	public View getView(int pos, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.video_list_row, null);
			holder = new VideoViewHolder();
			holder.titleView = (TextView) convertView.findViewById(R.id.title);
			holder.publishedView = (TextView) convertView.findViewById(R.id.published);
			holder.durationView = (TextView) convertView.findViewById(R.id.duration);
			holder.thumbnailView = (GlideImageView) convertView.findViewById(R.id.thumbnail);
			holder.recommendIcon = (ImageView) convertView.findViewById(R.id.recommend);
			holder.watchedView = (TextView) convertView.findViewById(R.id.watched);
			convertView.setTag(holder);
		} else {
			holder = (VideoViewHolder) convertView.getTag();
		}

		// Out-of-range positions return the row unbound, so it keeps whatever a recycled view last
		// showed.
		if (pos < 0) {
			return convertView;
		}

		if (pos >= videos.size()) {
			return convertView;
		}

		// A non-numeric or null view count counts as 0, so the icon is hidden.
		try {
			viewCount = Integer.valueOf(videos.get(pos).getViewCount());
		} catch (Exception e) {
			viewCount = 0;
		}

		// The comparison is strict, so a count equal to the threshold hides the icon.
		if (viewCount > ApiUrls.getRecommendThreshold()) {
			holder.recommendIcon.setVisibility(View.VISIBLE);
		} else {
			holder.recommendIcon.setVisibility(View.GONE);
		}

		if (App.getWatchedVideoIds().contains(videos.get(pos).getId())) {
			holder.watchedView.setVisibility(View.VISIBLE);
		} else {
			holder.watchedView.setVisibility(View.GONE);
		}

		// Strings of 10 or more characters keep only their first 10, so a 19-character timestamp
		// shows just its leading date part; shorter strings are shown whole.
		if (videos.get(pos).getPublished().length() > 9) {
			String date = videos.get(pos).getPublished().substring(0, 10);
			holder.publishedView.setText(publishedLabel + date);
		} else {
			holder.publishedView.setText(publishedLabel + videos.get(pos).getPublished());
		}
		holder.titleView.setText(videos.get(pos).getTitle());
		String duration = CommonUtils.formatDuration(videos.get(pos).getDuration());
		holder.durationView.setText(durationLabel + duration);
		// Resetting to the placeholder first stops a recycled row from showing the previous item's
		// thumbnail while the new one loads.
		holder.thumbnailView.setImageResource(R.drawable.bg_image);
		holder.thumbnailView.load(videos.get(pos).getThumbnail());

		return convertView;
	}

	@Override
	public void notifyDataSetChanged() {
		if (listView != null) {
			// listView may be null, in which case only the normal notification runs.
			listView.requestLayout();
		}
		super.notifyDataSetChanged();
	}

	private class VideoViewHolder {
		TextView titleView;
		TextView publishedView;
		TextView durationView;
		GlideImageView thumbnailView;
		ImageView recommendIcon;
		TextView watchedView;
	}
}
