/*
 * Binds Playlist items to match rows: getView reuses rows through a tagged MatchItemViewHolder,
 * shows the name, the first ten characters of published, the video count and a cover, and shows an
 * update badge when that date equals today or yesterday on the device clock. notifyDataSetChanged
 * also asks the ListView given to the constructor for a new layout before the usual notification.
 */
package com.lorririo.lolvideostation;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.lorririo.glide.GlideImageView;
import com.lorririo.model.Playlist;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

@SuppressLint("InflateParams")
public class MatchListAdapter extends ArrayAdapter<Playlist> {
	private List<Playlist> items;
	private Context context;
	private MatchItemViewHolder holder;
	private ListView listView;
	
	private static class MatchItemViewHolder {
		GlideImageView thumbnail;
		TextView titleView;
		TextView publishedView;
		TextView viewCountView;
		TextView updateView;
	}
	
	public MatchListAdapter(Context context, List<Playlist> items, ListView listView) {		
		super(context, R.layout.match_list_row, items);
		this.items = items;
		this.context = context;
		this.listView = listView;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {			
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.match_list_row, null);
			holder = new MatchItemViewHolder();
			holder.thumbnail = (GlideImageView) convertView.findViewById(R.id.thumbnail);
			holder.titleView = (TextView) convertView.findViewById(R.id.title);
			holder.publishedView = (TextView) convertView.findViewById(R.id.published);
			holder.viewCountView = (TextView) convertView.findViewById(R.id.vcount);
			holder.updateView = (TextView) convertView.findViewById(R.id.vupdate);
			convertView.setTag(holder);
		}
		else {
			holder = (MatchItemViewHolder) convertView.getTag();
		}
		
		if (position < 0 || position >= items.size()) {
			return convertView;
		}				
		
		// Dates are compared as yyyy-MM-dd strings built with a new formatter on each bind, so
		// published must have at least ten characters or substring throws.
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
		String todayStr = formatter.format(new Date(System.currentTimeMillis()));
		// One day earlier: 24*3600*1000 = 86,400,000 ms, small enough for int arithmetic.
		String yesterdayStr = formatter.format(new Date(System.currentTimeMillis()-24*3600*1000));
		String publishStr = items.get(position).published.substring(0,10);
		// Visibility is set in both branches because rows are recycled.
		if (todayStr.equals(publishStr) || yesterdayStr.equals(publishStr)) {
			holder.updateView.setVisibility(View.VISIBLE);
		}
		else {
			holder.updateView.setVisibility(View.GONE);
		}		
		
		holder.titleView.setText(items.get(position).name);
		// The label strings are concatenated directly with the date and count, so any spacing must
		// come from the string resources.
		holder.publishedView.setText(context.getString(R.string.match_update_time)+publishStr);
		holder.viewCountView.setText(context.getString(R.string.video_count)+items.get(position).videoCount);		
		
		// The placeholder is set before loading so a recycled row does not show the previous
		// thumbnail.
		holder.thumbnail.setImageResource(R.drawable.bg_image);
		holder.thumbnail.load(items.get(position).thumbnail);
		
		return convertView;
	}
	
	@Override
	public void notifyDataSetChanged() {
		// The layout request is queued before the base notification and skipped when no ListView
		// was given.
		if (listView != null) {
			listView.requestLayout();
		}
		super.notifyDataSetChanged();
	}
}
