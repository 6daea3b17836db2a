package com.lorririo.lolvideostation;

import android.os.Bundle;
import android.text.TextUtils;

import com.lorririo.application.App;
import com.lorririo.model.VideoItem;

import org.json.JSONArray;

public class FilteredListFragment extends VideoListFragment2 {
    public static FilteredListFragment newInstance(String listUrl,
            String listVid, boolean needCache) {
        FilteredListFragment fragment = new FilteredListFragment();
        Bundle args = new Bundle();
        args.putBoolean("needCache", needCache);
        args.putString("listUrl", listUrl);
        args.putString("listVid", listVid);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * An item is kept only if its lowercased title contains one of the keywords stored as a JSON
     * array in settings, compared in lower case. An empty title or an unreadable keyword list
     * excludes the item.
     */
    @Override
    protected boolean shouldAddItem(VideoItem videoItem) {
        String title = videoItem.getTitle();
        if (TextUtils.isEmpty(title)) {
            return false;
        }
        try {
            JSONArray jsonArray = new JSONArray(App.getSettings().getReplayFilter());
            for (int i = 0; i < jsonArray.length(); i++) {
                if (title.toLowerCase().contains(jsonArray.getString(i).toLowerCase())) {
                    return true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

}
