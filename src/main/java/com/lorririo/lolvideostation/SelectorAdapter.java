/*
 * Shows NamedItem entries as single-text rows and opens ActivityVideo for the one tapped. The
 * adapter is the shared click listener of every row, and each row's tag holds the item it
 * currently shows, which is how onClick knows what was tapped.
 */
package com.lorririo.lolvideostation;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.lorririo.model.NamedItem;

import java.util.List;

/**
 * Rows of commentator names. A row opens that commentator's videos, the same way ActivitySearch
 * opens a speaker suggestion.
 */
@SuppressLint("InflateParams")
public class SelectorAdapter extends ArrayAdapter<NamedItem> implements View.OnClickListener {
    private Context context;

    public SelectorAdapter(Context context, List<NamedItem> items, List<NamedItem> list, String selector) {
        super(context, R.layout.selector_list_item, items);
        this.context = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.selector_list_item, null);
            // Set once when a row is inflated; recycled rows keep the listener.
            convertView.setOnClickListener(this);
        }
        NamedItem item = getItem(position);
        ((TextView) convertView.findViewById(R.id.selector_name)).setText(item.getName());
        // Reset on every bind, so a recycled row opens the item it now shows, not the one it was
        // first made for.
        convertView.setTag(item);
        return convertView;
    }

    @Override
    public void onClick(View v) {
        NamedItem item = (NamedItem) v.getTag();
        // The item's url holds the commentator's id.
        Intent intent = new Intent(context, ActivityVideo.class);
        intent.putExtra("speaker_name", item.getName());
        intent.putExtra("youku_name", item.getUrl());
        context.startActivity(intent);
    }
}
