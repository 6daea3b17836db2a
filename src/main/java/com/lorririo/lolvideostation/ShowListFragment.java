/*
 * Lists shows from App.getShowConfigs, each with a title, description, published text and a
 * thumbnail decoded from the assets "shows/" folder. Thumbnails go through a per-fragment cache of
 * soft references keyed by asset file name, and onDestroy recycles them. Tapping a row opens
 * ActivityShow with the show's name and id, but only when a network is reported. onCreate fills
 * shows and creates the cache before createContentView and the adapter use them.
 */
package com.lorririo.lolvideostation;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lorririo.application.App;
import com.lorririo.common.CommonUtils;
import com.lorririo.model.TextBundle;

import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.List;

@SuppressLint("InflateParams") 
public class ShowListFragment extends BaseFragment implements AdapterView.OnItemClickListener {
    /**
     * The same list is handed to the ArrayAdapter, and getView also reads it directly by position.
     */
    private List<TextBundle> shows;
    private class ShowViewHolder {
        ImageView thumbnail;
        TextView title;
        TextView describe;
        TextView published;
    }

    /**
     * Soft references let the garbage collector reclaim bitmaps under memory pressure; a reclaimed
     * or recycled entry is decoded again on the next request.
     */
    private class ImageCache {
        private HashMap<String, SoftReference<Bitmap>> bitmapCache = 
                new HashMap<String, SoftReference<Bitmap>>();

        /**
         * Returns null when the fragment is detached or on any error, such as a missing asset or a
         * decode failure. path and name are joined directly, e.g. "shows/" + "a.png" gives
         * "shows/a.png".
         */
        private Bitmap loadBitmapFromAssets(String name, String path) {
            try {
                if (getActivity() == null) {
                    return null;
                }
                InputStream is = getActivity().getAssets().open(path + name);
                try {
                    return BitmapFactory.decodeStream(is);
                } finally {
                    // Closed in finally, so the stream is released even when decoding throws.
                    is.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

        /**
         * A live cached bitmap is returned as is. Otherwise the asset is decoded and stored,
         * replacing any dead entry. Failed loads are not stored, so every later call for that key
         * tries the assets again.
         */
        public Bitmap getBitmap(String key, String path) {
            if (key == null) {
                return null;
            }
            if (bitmapCache.containsKey(key)) {
                Bitmap cached = bitmapCache.get(key).get();
                if (cached != null && !cached.isRecycled()) {
                    return cached;
                }
            }

            Bitmap bitmap = loadBitmapFromAssets(key, path);
            if (bitmap == null) {
                return null;
            }
            bitmapCache.put(key, new SoftReference<Bitmap>(bitmap));
            return bitmap;
        }

        /**
         * Recycles every bitmap still held, so no view may still be drawing them; it runs from
         * onDestroy, which comes after the fragment's view is gone. Later getBitmap calls would
         * decode afresh.
         */
        public void clearCache() {
            if (bitmapCache.isEmpty()) {
                return;
            }

            for (SoftReference<Bitmap> ref : bitmapCache.values()) {
                Bitmap bitmap = ref.get();
                if (bitmap != null && !bitmap.isRecycled()) {
                    bitmap.recycle();
                }
            }
            bitmapCache.clear();
            System.gc();
        }
        public ImageCache() {
        }
    }

    private ImageCache imageCache;

    private class ShowAdapter extends ArrayAdapter<TextBundle> {
        private LayoutInflater inflater;
        /**
         * Reassigned on every getView call, so it only points at the row being bound at that
         * moment.
         */
        private ShowViewHolder holder;

        public ShowAdapter(Context context, List<TextBundle> resources) {
            super(context, R.layout.show_list_item, resources);
                inflater = LayoutInflater.from(context);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                holder = new ShowViewHolder();
                // Inflated with a null root, which the class-level InflateParams suppression
                // covers.
                convertView = inflater.inflate(R.layout.show_list_item, null);
                holder.thumbnail = (ImageView)convertView.findViewById(R.id.thumbnail);
                holder.title = (TextView)convertView.findViewById(R.id.title);
                holder.published = (TextView)convertView.findViewById(R.id.published);
                holder.describe = (TextView)convertView.findViewById(R.id.describe);
                convertView.setTag(holder);
            } else {
                holder = (ShowViewHolder) convertView.getTag();
            }
            TextBundle show = shows.get(position);
            // thumbnail names the asset file, and published fills the published text.
            holder.title.setText(show.name);
            holder.describe.setText(show.description);
            // The published text is formatted into the shows_published string resource.
            holder.published.setText(getString(R.string.shows_published, show.published));
            // Decoding happens on the calling thread inside getView, on the first request for each
            // thumbnail.
            Bitmap bitmap = imageCache.getBitmap(show.thumbnail, "shows/");
            if (bitmap != null) {
                holder.thumbnail.setImageBitmap(bitmap);
            } else {
                // Cleared, so a recycled row never keeps another show's thumbnail.
                holder.thumbnail.setImageDrawable(null);
            }

            return convertView;
        }
    }

    public static ShowListFragment newInstance() {
        ShowListFragment fragment = new ShowListFragment();
        return fragment;
    }

    @Override
    public void onUserVisible() {
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container,
                                                                Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_listview, container, false);
        ListView listView = (ListView) view.findViewById(R.id.listview);
        listView.setAdapter(new ShowAdapter(getActivity(), shows));
        listView.setOnItemClickListener(this);
        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        shows = App.getShowConfigs();
        imageCache = new ImageCache();
    }

    @Override
    public void onDestroy() {
        // Recycling here frees the thumbnails once the fragment is destroyed.
        imageCache.clearCache();
        super.onDestroy();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // A negative network type is treated as offline: the user sees a toast and nothing opens.
        if (CommonUtils.getNetworkType() < 0) {
            CommonUtils.showToastResId(R.string.network_status_error);
            return;
        }
        Intent intent = new Intent(getActivity(), ActivityShow.class);
        // The row position indexes shows directly, which assumes the list has no header rows.
        intent.putExtra("show_name", shows.get(position).name);
        intent.putExtra("show_id", shows.get(position).id);
        startActivity(intent);
    }
}
