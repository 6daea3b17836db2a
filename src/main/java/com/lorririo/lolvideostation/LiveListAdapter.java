/*
 * Fills a two-column list of live entries from PlayRequest items. getView inflates a row or reuses
 * a recycled one through its tagged LiveItemViewHolder, sizes the thumbnail to half the screen
 * width at 16:9, sets margins by column and row, and binds cover, title, name and online count.
 * Each item area carries its PlayRequest as a tag and uses the adapter as its click listener, so
 * onClick reads that tag and hands the item to the listener given to the constructor.
 */
package com.lorririo.lolvideostation;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorririo.common.CommonUtils2;
import com.lorririo.glide.GlideImageView;
import com.lorririo.model.PlayRequest;

import java.util.List;

@SuppressLint("InflateParams")
public class LiveListAdapter extends ArrayAdapter<PlayRequest> implements View.OnClickListener {
	
	public interface OnLiveItemClickListener {
		void onLiveItemClick(PlayRequest item);
	}
	
	private List<PlayRequest> items;
	private Context context;
	/**
	 * Reassigned on every getView call, so between calls it only holds the holder of the row bound
	 * last.
	 */
	private LiveItemViewHolder holder;
	private OnLiveItemClickListener listener;
	
	private static class LiveItemViewHolder {
		LinearLayout itemArea;
		GlideImageView thumbnail;
		TextView titleView;
		TextView anchorView;
		TextView onlineView;
		ImageView hotIcon;
	}
	
	public LiveListAdapter(Context context, List<PlayRequest> items, 
			OnLiveItemClickListener listener) {		
		super(context, R.layout.live_list_item, items);
		this.items = items;
		this.context = context;
		this.listener = listener;
	}
	
	/**
	 * Counts under 10000 are shown as plain digits; larger ones are divided by 10000 as a float
	 * and passed to the online_num string, so 25000 passes 2.5f.
	 */
	private String formatOnlineCount(long count) {
		if (count < 10000) {
			return String.valueOf(count);
		}
		
		return context.getString(R.string.online_num, count / 10000.0f);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {			
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.live_list_item, null);
			holder = new LiveItemViewHolder();
			holder.itemArea = (LinearLayout) convertView.findViewById(R.id.live_item_area);
			holder.thumbnail = (GlideImageView) convertView.findViewById(R.id.live_thumb);
			RelativeLayout.LayoutParams thumbParams = (RelativeLayout.LayoutParams)holder.thumbnail
			    		.getLayoutParams();
		    // Two thumbnails plus 18dp of margins share the screen width; for example a 1080px
		    // screen where dpToPx(18) is 54 gives (1080-54)/2 = 513px wide and 513*9/16 = 288px
		    // high after integer division.
		    thumbParams.width = (CommonUtils2.getScreenWidth()-CommonUtils2.dpToPx(18))/2;
		    thumbParams.height = (thumbParams.width * 9) / 16;
		    holder.thumbnail.setLayoutParams(thumbParams);
			holder.hotIcon = (ImageView) convertView.findViewById(R.id.live_hotic);
			holder.titleView = (TextView) convertView.findViewById(R.id.live_title);
			holder.anchorView = (TextView) convertView.findViewById(R.id.live_anchor);
			holder.onlineView = (TextView) convertView.findViewById(R.id.live_online);
			convertView.setTag(holder);
		}
		else {
			holder = (LiveItemViewHolder) convertView.getTag();
		}
		
		if (position < 0 || position >= items.size()) {
			return convertView;
		}
		
		holder.itemArea.setOnClickListener(this);
		holder.itemArea.setTag(items.get(position));
		ViewGroup.MarginLayoutParams param = (ViewGroup.MarginLayoutParams) holder.itemArea.getLayoutParams();
		// Margins are set on every bind because rows are recycled across positions: even positions
		// form the left column with a 6dp left margin, odd ones the right column with a 6dp right
		// margin, and positions 0 and 1 (the first row) also get an 8dp top margin.
		if (position % 2 == 0) {
			if (position == 0) {
				param.setMargins(CommonUtils2.dpToPx(6), CommonUtils2.dpToPx(8), 0, CommonUtils2.dpToPx(6));
			}
			else {
				param.setMargins(CommonUtils2.dpToPx(6), 0, 0, CommonUtils2.dpToPx(6));				
			}
		}
		else {
			if (position == 1) {
				param.setMargins(0, CommonUtils2.dpToPx(8), CommonUtils2.dpToPx(6), CommonUtils2.dpToPx(6));
			}
			else {
				param.setMargins(0, 0, CommonUtils2.dpToPx(6), CommonUtils2.dpToPx(6));				
			}
		}
		holder.itemArea.setLayoutParams(param);
		
		// The placeholder goes in first so a recycled row does not keep showing the previous cover
		// while the new one loads.
		holder.thumbnail.setImageResource(R.drawable.bg_image);
		holder.thumbnail.load(items.get(position).coverUrl);
		
		holder.titleView.setText(items.get(position).title);
		holder.anchorView.setText(items.get(position).name);
		holder.onlineView.setText(formatOnlineCount(items.get(position).online));
		// Both branches set visibility, since a recycled row may still show the icon from an item
		// with more than 30000 online.
		if (items.get(position).online > 30000) {
			holder.hotIcon.setVisibility(View.VISIBLE);
		}
		else {
			holder.hotIcon.setVisibility(View.GONE);
		}
		
		return convertView;
	}

	@Override
	public void onClick(View view) {
		if (view.getId() == R.id.live_item_area) {
			if (listener != null) {
				listener.onLiveItemClick((PlayRequest) view.getTag());
			}
		}
	}
}
