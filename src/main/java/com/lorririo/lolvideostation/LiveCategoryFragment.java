/*
 * Shows one swipeable page per live category, each a two-column pull-to-refresh grid of live rooms
 * fetched page by page from a signed web API, and starts the player when a room is tapped.
 * Per-category state sits in parallel lists and arrays indexed by the category's position: the
 * fetched batch, the shown rooms with their hasMore flag, the grid, adapter and view, the page
 * number and a pending status. RoomLoadTask fetches a page in the background, then onPostExecute
 * merges it through onCategoryLoaded or onCategoryFailed, or parks the outcome in loadStatus for
 * onResume. createContentView builds all of this state, so it must run before the other callbacks.
 */
package com.lorririo.lolvideostation;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import com.lorririo.api.ApiUrls;
import com.lorririo.application.App;
import com.lorririo.common.CommonUtils;
import com.lorririo.common.CommonUtils2;
import com.lorririo.common.HttpUtils;
import com.lorririo.common.PlayUrlLoader;
import com.lorririo.lolvideostation.LiveFragment.Category;
import com.lorririo.model.PlayRequest;
import com.lorririo.pulltorefreshview.PullToRefreshGridView;
import com.lorririo.videostationlib.PlayerInfo;
import com.lorririo.widget.PagerSlidingTab;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * InflateParams is suppressed because createPages inflates each page layout with a null parent.
 */
@SuppressLint("InflateParams")
public class LiveCategoryFragment extends BaseFragment implements DialogInterface.OnCancelListener, PlayUrlLoader.Callback {
    /**
     * Holds the live rooms from the latest successful parse for each category; they reach the grid
     * only when onCategoryLoaded copies them into pages.
     */
    private List<List<PlayRequest>> roomLists;
    /**
     * Index of the page most recently requested per category; raised before each request and
     * lowered again on failure.
     */
    private int[] pageNumbers;
    /**
     * Rooms shown in each category's grid, plus the hasMore value from that category's last
     * response.
     */
    private List<RoomPage> pages;
    private List<PullToRefreshGridView> listViews;
    private List<LiveListAdapter> adapters;
    private List<View> views;
    private List<Category> categories;
    private PlayUrlLoader playUrlLoader;
    // 0: nothing pending, 1: load finished while paused, 2: load failed while paused
    private int[] loadStatus;

    /**
     * The categories travel in the argument bundle, and onCreate restores them from it.
     */
    public static LiveCategoryFragment newInstance(ArrayList<Category> categories) {
        Bundle b = new Bundle();
        b.putParcelableArrayList("categories", categories);
        LiveCategoryFragment fragment = new LiveCategoryFragment();
        fragment.setArguments(b);
        return fragment;
    }

    public LiveCategoryFragment() {
        roomLists = new ArrayList<>();
        pages = new ArrayList<>();
        listViews = new ArrayList<>();
        adapters = new ArrayList<>();
        views = new ArrayList<>();
        categories = new ArrayList<>();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle b = getArguments();
        // Missing or empty arguments leave categories empty, and so every per-category structure
        // built from it is empty too.
        if (b != null && b.containsKey("categories")) {
            ArrayList<Category> categories = b.getParcelableArrayList("categories");
            if (categories != null && categories.size() > 0) {
                this.categories.addAll(categories);
            }
        }
    }

    @Override
    public void onDestroy() {
        cancelCurrentTask();
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Applies results that arrived while the fragment was not resumed, so grid updates and
        // toasts happen only in the foreground.
        for (int i = 0; i < loadStatus.length; i++) {
            if (loadStatus[i] == 1) {
                onCategoryLoaded(i);
            } else if (loadStatus[i] == 2) {
                onCategoryFailed(i);
            }
        }
    }

    /**
     * On page 0 (a first load or a refresh) the shown rooms are replaced; otherwise the batch is
     * appended. Example: after a refresh pageNumbers is 0, so 20 old rooms are cleared before the
     * new batch is added. The adapter holds this same rooms list, so notifying it is enough. A
     * hasMore of 0 ends loading with onRefreshFinish, any other value with onRefreshSuccess.
     */
    private void onCategoryLoaded(int index) {
        loadStatus[index] = 0;
        if (pageNumbers[index] == 0) {
            pages.get(index).rooms.clear();
        }
        pages.get(index).rooms.addAll(roomLists.get(index));
        adapters.get(index).notifyDataSetChanged();
        if (pages.get(index).hasMore == 0) {
            listViews.get(index).onRefreshFinish();
        } else {
            listViews.get(index).onRefreshSuccess();
        }
    }

    private void onCategoryFailed(int index) {
        loadStatus[index] = 0;
        // Undoes the increment made in doInBackground, so the next attempt asks for the same page
        // again.
        pageNumbers[index]--;
        listViews.get(index).onRefreshFailed();
        // A negative network type picks the network-status message; any other value picks the
        // request-failed message.
        if (CommonUtils.getNetworkType() >= 0) {
            CommonUtils.showToastResId(R.string.network_result_fail);
        } else {
            CommonUtils.showToastResId(R.string.network_status_error);
        }
    }

    /**
     * Builds one page per category in order, so index i of adapters, listViews and views matches
     * categories index i. pages must be filled first because each adapter receives
     * pages.get(i).rooms, the list onCategoryLoaded later changes.
     */
    private void createPages() {
        for (int i = 0; i < categories.size(); i++) {
            View lv = getActivity().getLayoutInflater().inflate(R.layout.layout_live, null);
            PullToRefreshGridView listView = (PullToRefreshGridView) lv.findViewById(R.id.live_list);
            // The listener captures index i, so refresh and load-more act only on this category.
            listView.setOnRefreshListener(new RefreshListener(i));
            listView.getGridView().setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
            listView.getGridView().setHorizontalSpacing(CommonUtils2.dpToPx(6.0F));
            listView.getGridView().setNumColumns(2);

            LiveListAdapter adapter = new LiveListAdapter(getActivity(), pages.get(i).rooms, new ItemClickListener(i));
            listView.getGridView().setAdapter(adapter);

            adapters.add(adapter);
            listViews.add(listView);
            views.add(lv);
        }
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_live, container, false);

        // Page numbers start at -1 because doInBackground increments before building the URL, so
        // the first request asks for page 0. -1 also marks a category that has never loaded, which
        // onPageSelected checks.
        pageNumbers = new int[categories.size()];
        loadStatus = new int[categories.size()];
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < categories.size(); i++) {
            titles.add(categories.get(i).name);
            // Every per-category entry is created here before createPages reads pages.get(i).
            roomLists.add(new ArrayList<PlayRequest>());
            RoomPage pg = new RoomPage();
            pg.rooms = new ArrayList<>();
            pg.hasMore = 0;
            pages.add(pg);
            pageNumbers[i] = -1;
            loadStatus[i] = 0;
        }

        createPages();

        playUrlLoader = new PlayUrlLoader(getActivity(), this);

        ViewPager viewPager = (ViewPager) root.findViewById(R.id.viewpager);
        viewPager.setAdapter(new PageListAdapter(views, titles));

        PagerSlidingTab pagerSlidingTab = (PagerSlidingTab) root.findViewById(R.id.pagertab);
        pagerSlidingTab.setOnPageChangeListener(new PageChangeListener());
        pagerSlidingTab.setViewPager(viewPager);

        // onPageSelected starts loads only for pages the user switches to, so the first category's
        // load is started here.
        listViews.get(0).startLoadingMore();

        return root;
    }

    @Override
    public void onUserVisible() {
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Cancelling the loading dialog also stops the pending play URL lookup.
        playUrlLoader.cancel();
    }

    @Override
    public void onFailed() {
        LoadingDialogManager.dismissLoading();
        CommonUtils.showToastResId(R.string.network_result_fail);
    }

    @Override
    public void onSuccess(String url, PlayRequest room) {
        LoadingDialogManager.dismissLoading();
        if (!TextUtils.isEmpty(url) && room != null) {
            PlayerInfo playerInfo = new PlayerInfo();
            playerInfo.setTitle(room.title);
            playerInfo.getPlayList().add(new PlayerInfo.PlayItem(url, 0));
            playerInfo.scHost = "192.168.1.1";
            playerInfo.scPort = 8080;
            ActivityPlayer.start(getActivity(), playerInfo);
        }
    }

    /**
     * Handles taps in one category's grid; position is the category index, which PlayUrlTask uses
     * to look up the category id.
     */
    private class ItemClickListener implements LiveListAdapter.OnLiveItemClickListener {
        private int position;

        public ItemClickListener(int position) {
            this.position = position;
        }

        @Override
        public void onLiveItemClick(PlayRequest room) {
            // A direct play URL starts playback at once; otherwise the stream is resolved by one
            // of the two paths below.
            if (!TextUtils.isEmpty(room.playUrl)) {
                PlayerInfo playerInfo = new PlayerInfo();
                playerInfo.setTitle(room.title);
                playerInfo.getPlayList().add(new PlayerInfo.PlayItem(room.playUrl, 0));
                playerInfo.scHost = "192.168.1.1";
                playerInfo.scPort = 8080;
                ActivityPlayer.start(getActivity(), playerInfo);
            } else if (!TextUtils.isEmpty(room.pageUrl) && !TextUtils.isEmpty(room.script)) {
                LoadingDialogManager.showLoading(getActivity(), LiveCategoryFragment.this);
                playUrlLoader.load(room);
            } else {
                // All other rooms ask the API for play URLs by room id and category id.
                new PlayUrlTask(room, position).execute();
            }
        }
    }

    private class RefreshListener implements PullToRefreshGridView.OnRefreshListener {
        private int position;

        private RefreshListener(int position) {
            this.position = position;
        }

        @Override
        public void onLoadMore() {
            // Each load-more asks for the next page, because doInBackground raises the page number
            // first.
            new RoomLoadTask(position).execute();
        }

        @Override
        public void onRefresh() {
            // Reset to -1 so the increment yields page 0 and onCategoryLoaded replaces the list
            // instead of appending.
            pageNumbers[position] = -1;
            new RoomLoadTask(position).execute();
        }
    }

    private class PageChangeListener implements ViewPager.OnPageChangeListener {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
            // Only categories with no successful load start loading on selection; a failed first
            // load drops back to -1 through onCategoryFailed, so selecting it again retries.
            if (pageNumbers[position] == -1) {
                listViews.get(position).startLoadingMore();
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
    }

    private class RoomPage {
        private List<PlayRequest> rooms;
        private int hasMore;
    }

    /**
     * Fetches one page of rooms for one category off the UI thread, writing into the shared
     * per-category lists; onPostExecute then applies the result on the UI thread.
     */
    private class RoomLoadTask extends BaseTask {
        private OnlineComparator comparator;
        private int position;

        public RoomLoadTask(int position) {
            comparator = new OnlineComparator();
            this.position = position;
        }

        /**
         * Returns false for empty text or any JSON error, including a required key missing in any
         * room. Rooms whose islive is false are dropped. The server time and hasMore are stored
         * before the rooms are read, so a failure partway leaves them updated and roomLists partly
         * filled.
         */
        private boolean parseRooms(String doc) {
            if (TextUtils.isEmpty(doc)) {
                return false;
            }

            try {
                JSONObject obj = new JSONObject(doc);
                App.getSettings().setServerTime(obj.optLong("timestamp"));

                JSONObject data = obj.getJSONObject("data");
                pages.get(position).hasMore = data.getInt("hasmore");

                JSONArray roomArray = data.getJSONArray("rooms");
                // Cleared first so a retry after a partial parse does not keep rooms from the
                // failed attempt.
                roomLists.get(position).clear();
                for (int i = 0; i < roomArray.length(); i++) {
                    JSONObject roomObj = roomArray.getJSONObject(i);
                    PlayRequest room = new PlayRequest();
                    room.id = roomObj.getString("id");
                    room.name = roomObj.getString("name");
                    room.title = roomObj.getString("title");
                    room.coverUrl = roomObj.getString("bpic");
                    room.online = roomObj.getLong("online");
                    room.time = roomObj.getString("time");
                    // optString yields an empty string for absent keys, which the click handler
                    // treats as missing.
                    room.pageUrl = roomObj.optString("domain");
                    room.script = roomObj.optString("jselement");
                    room.playUrl = roomObj.optString("playurl");
                    room.isLive = roomObj.getBoolean("islive");
                    if (room.isLive) {
                        roomLists.get(position).add(room);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
                return false;
            }
            return true;
        }

        @Override
        protected void onPostExecute(TaskResult result) {
            // A later result for the same category overwrites a pending status, so onResume
            // applies only the newest outcome.
            if (result == TaskResult.SUCCESS) {
                if (isResumed()) {
                    onCategoryLoaded(position);
                } else {
                    loadStatus[position] = 1;
                }
            } else {
                if (isResumed()) {
                    onCategoryFailed(position);
                } else {
                    loadStatus[position] = 2;
                }
            }
        }

        @Override
        protected TaskResult doInBackground(Object... params) {
            // Raised once per task; the three attempts below all reuse the same URL and page.
            pageNumbers[position]++;
            int category = categories.get(position).id;
            int clientId = ApiUrls.getClientId();
            long timestamp = System.currentTimeMillis() / 1000;
            String token = ApiUrls.getSignKey();
            // The signature is the MD5 hex of client id, page, category, timestamp in seconds and
            // sign key concatenated. Example: client 7, page 0, category 12, timestamp 1000 hash
            // the text "70121000" followed by the key.
            String url = String.format(ApiUrls.getLiveRoomsUrlFormat(), clientId, pageNumbers[position], category, timestamp,
                    CommonUtils.md5Hex(String.valueOf(clientId) + pageNumbers[position] + category + timestamp + token));

            // Up to three attempts; an empty response or a parse error moves on to the next one.
            for (int i = 0; i < 3; i++) {
                String doc = HttpUtils.get(url);
                if (parseRooms(doc)) {
                    // Sorts the new batch by online count, highest first.
                    Collections.sort(roomLists.get(position), comparator);
                    return TaskResult.SUCCESS;
                }
            }
            return TaskResult.FAILED;
        }

        /**
         * Equal online counts compare as 0, and Collections.sort is stable, so such rooms keep
         * their response order.
         */
        private class OnlineComparator implements Comparator<PlayRequest> {
            @Override
            public int compare(PlayRequest lhs, PlayRequest rhs) {
                if (lhs.online > rhs.online) {
                    return -1;
                } else if (lhs.online == rhs.online) {
                    return 0;
                }
                return 1;
            }
        }
    }

    /**
     * Requests play URLs for a room with no direct URL and no page script; parsePlayUrls fills
     * urls, which onPostExecute reads.
     */
    private class PlayUrlTask extends DialogTask {
        private PlayRequest room;
        private PlayUrls urls;
        private int position;

        public PlayUrlTask(PlayRequest room, int position) {
            urls = new PlayUrls();
            this.room = room;
            this.position = position;
        }

        /**
         * Picks the best non-empty quality: super, then high, then standard, else normal. Example:
         * only normal and high present gives high. It succeeds only if the chosen URL is
         * non-empty; socket info is optional.
         */
        private boolean parsePlayUrls(String doc) {
            if (TextUtils.isEmpty(doc)) {
                return false;
            }

            try {
                JSONObject obj = new JSONObject(doc);
                JSONObject data = obj.getJSONObject("data");
                JSONObject videoUrlsObj = data.getJSONObject("videoUrls");
                urls.url = videoUrlsObj.optString("normal");
                urls.standardUrl = videoUrlsObj.optString("standard");
                urls.highUrl = videoUrlsObj.optString("high");
                urls.superUrl = videoUrlsObj.optString("super");
                if (!TextUtils.isEmpty(urls.superUrl)) {
                    urls.url = urls.superUrl;
                } else if (!TextUtils.isEmpty(urls.highUrl)) {
                    urls.url = urls.highUrl;
                } else if (!TextUtils.isEmpty(urls.standardUrl)) {
                    urls.url = urls.standardUrl;
                }
                JSONObject socketInfo = data.optJSONObject("socketInfo");
                if (socketInfo != null) {
                    try {
                        urls.socketAddress = socketInfo.optString("address");
                        // Integer.valueOf throws on an empty or non-numeric port; the catch below
                        // swallows it and leaves socketPort at 0.
                        urls.socketPort = Integer.valueOf(socketInfo.optString("port"));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
                return false;
            }
            return !TextUtils.isEmpty(urls.url);
        }

        @Override
        protected void onPostExecute(TaskResult result) {
            super.onPostExecute(result);
            if (result == TaskResult.SUCCESS) {
                PlayerInfo playerInfo = new PlayerInfo();
                playerInfo.setTitle(room.title);
                playerInfo.getPlayList().add(new PlayerInfo.PlayItem(urls.url, 0));
                // Without socketInfo the host stays "" and the port 0.
                playerInfo.scHost = urls.socketAddress;
                playerInfo.scPort = urls.socketPort;
                ActivityPlayer.start(getActivity(), playerInfo);
            } else {
                CommonUtils.showToastResId(R.string.network_result_fail);
            }
        }

        @Override
        protected TaskResult doInBackground(Object... params) {
            int category = categories.get(position).id;
            long timestamp = System.currentTimeMillis() / 1000;
            String token = ApiUrls.getSignKey();
            // Signed as the MD5 hex of room id, category id, timestamp in seconds and sign key
            // concatenated.
            String url = String.format(ApiUrls.getRoomPlayUrlFormat(), room.id, category, timestamp,
                    CommonUtils.md5Hex(room.id + category + timestamp + token));

            for (int i = 0; i < 3; i++) {
                String doc = HttpUtils.get(url);
                if (parsePlayUrls(doc)) {
                    return TaskResult.SUCCESS;
                }
            }
            return TaskResult.FAILED;
        }
    }

    /**
     * Holds the per-quality URLs, the chosen url and an optional socket endpoint, all filled by
     * parsePlayUrls.
     */
    private class PlayUrls {
        public String url;
        private String standardUrl;
        public String highUrl;
        private String superUrl;
        private String socketAddress = "";
        private int socketPort;
    }
}
