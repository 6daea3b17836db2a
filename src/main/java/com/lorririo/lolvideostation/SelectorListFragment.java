/*
 * Shows a list of named entries drawn from the content configuration, chosen by a selector string
 * passed as an argument. onCreate builds the full entry list once. SelectorUtils.updateItems fills
 * the displayed items from it when the view is created and again on every resume, and the adapter
 * is told to redraw after each refresh. The adapter receives both the displayed items and the full
 * list, along with the selector.
 */
package com.lorririo.lolvideostation;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.lorririo.application.App;
import com.lorririo.model.NamedItem;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("InflateParams") 
public class SelectorListFragment extends BaseFragment {
    private List<NamedItem> items = new ArrayList<NamedItem>();
    /**
     * Every entry for the selector, built in onCreate; items is the displayed subset that
     * SelectorUtils refills.
     */
    private List<NamedItem> list;
    private SelectorAdapter adapter;
    private String selector;

    public static SelectorListFragment newInstance(String selector) {
        SelectorListFragment fragment = new SelectorListFragment();
        Bundle args = new Bundle();
        args.putString("selector", selector);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Pairs names and ids by index into NamedItem objects, storing the id as the url and a count
     * of 1. Five selector strings are recognized, and any other yields an empty list. Ids beyond
     * the number of names are ignored, while fewer ids than names make ids.get throw.
     */
    private List<NamedItem> loadSelectorItems(String selector) {
        List<String> names = new ArrayList<String>();
        List<String> ids = new ArrayList<String>();
        // selector must be non-null, or equals throws here.
        if (selector.equals("LOLSelector")) {
            names.addAll(App.getContentConfig().getLolNames());
            ids.addAll(App.getContentConfig().getLolIds());
        } else if (selector.equals("DOTASelector")) {
            names.addAll(App.getContentConfig().getDotaNames());
            ids.addAll(App.getContentConfig().getDotaIds());
        } else if (selector.equals("DAOTASelector")) {
            names.addAll(App.getContentConfig().getDaotaNames());
            ids.addAll(App.getContentConfig().getDaotaIds());
        } else if (selector.equals("WARSelector")) {
            names.addAll(App.getContentConfig().getWarNames());
            ids.addAll(App.getContentConfig().getWarIds());
        } else if (selector.equals("LSCSSelector")) {
            names.addAll(App.getContentConfig().getLscsNames());
            ids.addAll(App.getContentConfig().getLscsIds());
        }
        List<NamedItem> result = new ArrayList<NamedItem>();
        for (int i = 0; i < names.size(); i ++) {
            NamedItem item = new NamedItem();
            item.setName(names.get(i));
            item.setUrl(ids.get(i));
            item.setCount(1);
            result.add(item);
        }
        return result;
    }

    @Override
    public void onUserVisible() {
    }

    @Override
    protected View createContentView(LayoutInflater inflater,
            ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_listview, container, false);
        SelectorUtils.updateItems(selector, list, items);
        adapter = new SelectorAdapter(getActivity(), items, list, selector);

        ListView listView = (ListView) view.findViewById(R.id.listview);
        listView.setAdapter(adapter);
        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        selector = getArguments().getString("selector");
        // Built in onCreate, so list exists before createContentView passes it to updateItems and
        // the adapter.
        list = loadSelectorItems(selector);
    }

    @Override
    public void onResume() {
        super.onResume();
        // onResume follows view creation, so adapter is set here. The items are refilled on each
        // return to the screen so the list reflects any change to the selection state.
        SelectorUtils.updateItems(selector, list, items);
        adapter.notifyDataSetChanged();
    }
}
