/*
 * Loads a paged news list into a pull-to-refresh list from one of two sources. With a tag, the
 * page number is formatted into a URL pattern and the "data" array is parsed. Without a tag, the
 * first page comes from a settings path and each later page follows the previous response's "next"
 * link, with entries read from "list". Each load runs in a NewsLoadTask that bumps the shared page
 * counter, retries up to three times, and caches page 1 under the md5 of url when needCache is
 * set. Results that arrive while the fragment isn't resumed are parked in loadState and applied in
 * onResume. onCreate must run before createContentView, because it sets url and items.
 */
package com.lorririo.lolvideostation;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.lorririo.application.App;
import com.lorririo.api.ApiUrls;
import com.lorririo.common.CommonUtils;
import com.lorririo.common.HttpUtils;
import com.lorririo.model.JsonUtils;
import com.lorririo.model.News;
import com.lorririo.model.NewsChannel;
import com.lorririo.pulltorefreshview.PullToRefreshListView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressLint("InflateParams")
public class NewsListFragment extends BaseFragment implements
        AdapterView.OnItemClickListener, PullToRefreshListView.OnRefreshListener {
    // 0 = nothing pending, 1 = success pending, 2 = failure pending
    private int loadState = 0;
    /**
     * A null or empty tag selects the "list" source; a non-empty one selects the formatted "data"
     * source.
     */
    private String newsTag = null;
    private PullToRefreshListView listView;
    private List<News> items;
    private NewsAdapter adapter;
    private NewsChannel newsList;
    /**
     * Last requested page: 0 before any load. doInBackground raises it before requesting,
     * onLoadFailed lowers it back, and onRefresh resets it to 0.
     */
    private int page = 0;
    /**
     * For tagged news this stays a String.format pattern filled with the page number. For untagged
     * news each NewsLoadTask constructor overwrites it with the concrete page URL.
     */
    private String url;
    private boolean needCache;

    public static NewsListFragment newInstance(String newsTag, boolean needCache) {
        NewsListFragment fragment = new NewsListFragment();
        Bundle args = new Bundle();
        args.putString("newsTag", newsTag);
        args.putBoolean("needCache", needCache);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected View createContentView(LayoutInflater inflater,
            ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_ptrlistview,
                container, false);
        listView = (PullToRefreshListView) rootView
                .findViewById(R.id.ptr_listview);
        
        // url is already set by onCreate, so the cached first page uses the same md5 key that
        // doInBackground writes. This lets the list show something before the network answers.
        if (needCache) {
            String cacheData = App.getSettings().getCacheValue(CommonUtils.md5Hex(url));
            items.addAll(JsonUtils.parseNews(cacheData));
        }

        adapter = new NewsAdapter(getActivity(), items, listView);
        listView.setOnItemClickListener(this);
        listView.setOnRefreshListener(this);
        listView.setAdapter(adapter);
        listView.startLoadingMore();
        return rootView;
    }

    /**
     * Page 1 replaces every row, which drops both stale rows after a refresh and the cached rows
     * shown at start. Later pages append. Example: after a refresh page goes 0 to 1, so items is
     * cleared before the new rows are added.
     */
    private void onLoadSuccess() {
        loadState = 0;
        if (page == 1) {
            items.clear();
        }
        items.addAll(newsList.getNewsList());
        adapter.notifyDataSetChanged();
        listView.onRefreshSuccess();
    }

    private void onLoadFailed() {
        loadState = 0;
        listView.onRefreshFailed();
        // This undoes the increment made in doInBackground, so the next attempt asks for the same
        // page again.
        page--;
        // A network type of 0 or more is treated as connected, so the toast blames the server's
        // result; a negative type reports the network status instead.
        CommonUtils.showToastResId(CommonUtils.getNetworkType() >= 0?
                R.string.network_result_fail : R.string.network_status_error);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        newsTag = getArguments().getString("newsTag");
        if (TextUtils.isEmpty(newsTag)) {
            url = "http://qt.qq.com/static/pages/news/phone/"
                    + App.getSettings().getQtNewsUrl();
        } else {
            url = ApiUrls.getNewsBaseUrl() + newsTag;
        }
        needCache = getArguments().getBoolean("needCache");
        items = new ArrayList<News>();
        newsList = new NewsChannel();
    }

    @Override
    public void onDestroy() {
        cancelCurrentTask();
        super.onDestroy();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
            long id) {
        // Positions at or past items.size() are rows beyond the news entries, and tapping one
        // loads the next page.
        if (position < items.size()) {
            Intent intent = new Intent(getActivity(), ActivityWebView.class);
            intent.putExtra("title", App.getInstance().getString(R.string.news_title));
            // Untagged entries fill url, and tagged entries fill id instead, so both extras are
            // sent and the other one is null.
            intent.putExtra("url", items.get(position).url);
            intent.putExtra("id", items.get(position).id);
            startActivity(intent);
        } else {
            listView.startLoadingMore();
        }
    }

    @Override
    public void onLoadMore() {
        new NewsLoadTask().execute();
    }

    @Override
    public void onRefresh() {
        // Resetting before the task is built matters, because the untagged constructor reads page
        // to choose the settings URL over the "next" link, and doInBackground then requests page
        // 1.
        page = 0;
        new NewsLoadTask().execute();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Delivers a result that finished while the fragment was paused, now that the list can be
        // updated.
        if (loadState == 1) {
            onLoadSuccess();
        } else if (loadState == 2) {
            onLoadFailed();
        }
    }

    private class NewsLoadTask extends BaseTask {
        private String requestUrl = null;

        public NewsLoadTask() {
            super();
            // Without a tag the first page comes from settings, later pages follow the "next" link
            if (TextUtils.isEmpty(newsTag)) {
                // page still holds the last loaded page here, because doInBackground increments
                // it only afterwards. After the first load, page is 1, so the "next" link is
                // followed.
                if (page == 0) {
                    url = "http://qt.qq.com/static/pages/news/phone/"
                            + App.getSettings().getQtNewsUrl();
                } else {
                    url = "http://qt.qq.com/static/pages/news/phone/"
                            + newsList.next;
                }
            }
        }

        /**
         * Any failure, network or JSON, is caught and reported as false, which doInBackground
         * counts as one failed attempt.
         */
        private boolean parseResponse(String url) {
            try {
                if (TextUtils.isEmpty(newsTag)) {
                    String response = HttpUtils.get(url);
                    parseListJson(response);
                } else {
                    String response = HttpUtils.get(url);
                    parseDataJson(response);
                }
                return true;
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }

        private void parseListJson(String json) throws Exception {
            JSONObject response = new JSONObject(json);
            // newsList holds only the page just fetched; onLoadSuccess copies it into items.
            newsList.getNewsList().clear();
            JSONArray array = response.getJSONArray("list");
            for (int i = 0; i < array.length(); i++) {
                JSONObject obj = array.getJSONObject(i);
                News info = new News();
                info.date = obj.getString("publication_date");
                info.url = obj.getString("article_url");
                // Relative article links are resolved against the same phone news base used for
                // page URLs.
                if (info.url != null && !info.url.startsWith("http")) {
                    info.url = "http://qt.qq.com/static/pages/news/phone/"
                            + info.url;
                }
                info.title = obj.getString("title");
                info.image = obj.getString("image_url_small");
                info.summary = obj.getString("summary");
                info.intent = obj.optString("intent");
                String showBtn = obj.getString("image_with_btn");
                // Entries with a non-empty intent, or whose image_with_btn is anything other than
                // "False" in any case, are skipped.
                if (!TextUtils.isEmpty(info.intent)
                        || !showBtn.equalsIgnoreCase("False")) {
                    continue;
                }
                newsList.getNewsList().add(info);
            }
            newsList.previous = response.optString("previous");
            // A missing key gives an empty string, so the next constructor would build the bare
            // base URL.
            newsList.next = response.optString("next");
        }
        
        private String formatDate(String timestamp) {
            // The timestamp is in seconds, hence the factor of 1000. A non-numeric value throws,
            // which fails the whole page.
            Date date = new Date(Long.parseLong(timestamp) * 1000);
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
            return format.format(date);
        }

        private void parseDataJson(String json) throws Exception {
            JSONObject response = new JSONObject(json);
            newsList.getNewsList().clear();
            JSONArray data = response.getJSONArray("data");
            for (int i = 0; i < data.length(); i++) {
                // A non-object element makes the cast throw, and a missing one gives null and
                // fails on getString; either way parseResponse returns false.
                JSONObject obj = (JSONObject) data.opt(i);
                News info = new News();
                info.summary = obj.getString("content");
                info.id = obj.getString("id");
                info.image = obj.getString("photo");
                info.date = formatDate(obj.getString("time"));
                info.title = obj.getString("title");
                newsList.getNewsList().add(info);
            }
        }

        @Override
        protected void onPostExecute(TaskResult result) {
            if (result == TaskResult.SUCCESS) {
                // Touching the list only while resumed; otherwise the result is recorded for
                // onResume.
                if (isResumed()) {
                    onLoadSuccess();
                } else {
                    loadState = 1;
                }
            } else {
                if (isResumed()) {
                    onLoadFailed();
                } else {
                    loadState = 2;
                }
            }
        }

        @Override
        protected TaskResult doInBackground(Object... params) {
            // Raised once per task rather than per attempt, so all three tries request the same
            // page.
            page++;
            for (int i = 0; i < 3; i++) {
                // Untagged URLs are already concrete; tagged ones get the page number, e.g. page 2
                // fills the pattern with 2.
                requestUrl = TextUtils.isEmpty(newsTag)? url
                        : String.format(url, page);
                if (parseResponse(requestUrl)) {
                    // Only the first page is cached, keyed by md5 of url, the same key
                    // createContentView reads. For tagged news that key is the unformatted
                    // pattern, so it is the same for every page.
                    if (page == 1 && needCache) {
                        App.getSettings().setCacheValue(CommonUtils.md5Hex(url),
                                JsonUtils.newsToJson(newsList.getNewsList()));
                    }
                    return TaskResult.SUCCESS;
                }
            }
            return TaskResult.FAILED;
        }
    }
}
