/*
 * Binds a list of News entries to ListView rows, reusing row views through a holder stored in each
 * row's tag. getView inflates and wires up a row only when none is recycled, then fills the texts
 * and starts the picture load. notifyDataSetChanged also asks the given ListView for a new layout
 * before notifying as usual.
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
import com.lorririo.model.News;

import java.util.List;

/**
 * Renders News rows: picture, title, summary and date.
 */
@SuppressLint("InflateParams")
public class NewsAdapter extends ArrayAdapter<News> {
	private List<News> items;
	private Context context;
	/**
	 * A field rather than a local, but getView reassigns it before every use, so during a call it
	 * refers to the row being bound.
	 */
	private NewsViewHolder holder;
	private ListView listView;

	private static class NewsViewHolder {
		GlideImageView imageView;
		TextView titleView;
		TextView summaryView;
		TextView dateView;
	}

	public NewsAdapter(Context context, List<News> items, ListView listView) {
		super(context, R.layout.news_list_row, items);
		this.items = items;
		this.context = context;
		this.listView = listView;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// Inflated without a parent; the list attaches the returned row itself.
			convertView = LayoutInflater.from(context).inflate(R.layout.news_list_row, null);
			holder = new NewsViewHolder();
			holder.imageView = (GlideImageView) convertView.findViewById(R.id.news_image);
			holder.titleView = (TextView) convertView.findViewById(R.id.title);
			holder.summaryView = (TextView) convertView.findViewById(R.id.summary);
			holder.dateView = (TextView) convertView.findViewById(R.id.published);
			convertView.setTag(holder);
		}
		else {
			holder = (NewsViewHolder) convertView.getTag();
		}

		// A position outside the list returns the row as it is instead of letting items.get throw.
		if (position < 0 || position >= items.size()) {
			return convertView;
		}

		News news = items.get(position);
		holder.titleView.setText(news.title);
		holder.summaryView.setText(news.summary);
		holder.dateView.setText(news.date);
		// The placeholder is set first so a recycled row does not keep the old picture.
		holder.imageView.setImageResource(R.drawable.bg_image);
		holder.imageView.load(news.image);

		return convertView;
	}

	@Override
	public void notifyDataSetChanged() {
		// When listView is null, only the adapter's own observers are told of the change.
		if (listView != null) {
			listView.requestLayout();
		}
		super.notifyDataSetChanged();
	}
}
