package com.lorririo.money;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.lorririo.api.ApiUrls;
import com.lorririo.application.App;
import com.lorririo.application.RedirectActivity;
import com.lorririo.common.CommonUtils;
import com.lorririo.common.DownloadHelper;
import com.lorririo.common.HttpUtils;
import com.lorririo.lolvideostation.ActivityMain;
import com.lorririo.lolvideostation.ActivityMoney;
import com.lorririo.lolvideostation.ActivityWebView;
import com.lorririo.lolvideostation.R;
import com.lorririo.testing.StandIn;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** Issue 11: the bean screen (vsyylol://money): exchange shop, ways to earn, card and bean histories. */
@RunWith(RobolectricTestRunner.class)
public class MoneyScreenTest {
    /** The stand-in's bean records add up to this balance for a new device. */
    private static final int BALANCE = 522;
    /**
     * Used as the server address whenever a request is meant to fail.
     */
    private static final String DEAD_SERVER = "http://127.0.0.1:9";

    @Rule
    public StandIn standIn = new StandIn();

    /**
     * The application context, used for strings, permission grants, system services and activities
     * started from outside any screen.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityMoney money;

    @Before
    public void grantPhoneState() {
        // Granted before each test so the screens run as they would once this permission has been
        // given.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
    }

    // ---- exchange shop ----

    @Test
    public void exchangeShopListsPrizesTwoPerRowAndRedeemsACard() {
        openMoneyScreen();
        // Waiting for the loaded balance first means the later price checks run against 522 beans
        // rather than an unloaded value.
        StandIn.waitFor(() -> balanceText().equals(app.getString(R.string.money_balance, BALANCE)));
        tab(1);
        // Rows hold two prizes each, so the shop's prizes fill exactly two rows.
        StandIn.waitFor(() -> find(money.findViewById(R.id.earn_exchange_layout), "游戏点券 100") != null);
        ViewGroup rows = money.findViewById(R.id.earn_exchange_layout);
        assertEquals(2, rows.getChildCount());
        assertEquals("5元话费卡", ((TextView) rows.getChildAt(0).findViewById(R.id.exchange_view1)
                .findViewById(R.id.exchange_name)).getText().toString());

        // 200 is within 522, so the redeem request goes out and its answer, a card, is shown in a
        // dialog.
        prizeButton("游戏点券 100").performClick(); // costs 200
        StandIn.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        String message = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        // (?s) lets the pattern span the line breaks. The card number is an 8 followed by 11
        // digits, and the password is 6 digits.
        assertTrue(message, message.matches("(?s)卡号：8\\d{11}\n密码：\\d{6}\n游戏内点券兑换码"));
        // The balance drops by the price: 522 - 200 = 322.
        StandIn.waitFor(() -> balanceText().equals(app.getString(R.string.money_balance, BALANCE - 200)));
    }

    @Test
    public void exchangeNeedsANetworkAndABalanceThatCoversThePrice() {
        openMoneyScreen();
        StandIn.waitFor(() -> balanceText().equals(app.getString(R.string.money_balance, BALANCE)));
        tab(1);
        StandIn.waitFor(() -> prizeButton("10元话费卡") != null);

        // 1000 is more than the 522 balance, so the click is refused with the balance toast.
        prizeButton("10元话费卡").performClick(); // costs 1000
        assertEquals(app.getString(R.string.exchange_dou_fail), ShadowToast.getTextOfLatestToast());

        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, even an affordable prize is refused, with a network toast and no
        // dialog.
        shadowOf(cm).setActiveNetworkInfo(null);
        prizeButton("游戏点券 100").performClick();
        assertEquals(app.getString(R.string.network_status_error), ShadowToast.getTextOfLatestToast());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // The server still reports the full balance, so neither refused click spent beans.
        assertTrue(stand("/api/money/balance?uid=" + CommonUtils.getDeviceUuid()).contains("\"currency\":" + BALANCE));
    }

    @Test
    public void failedPrizeLoadOffersRetryAndLaterFallsBackToTheCachedList() {
        // Clears the cached prize list so a failed load has nothing to fall back on.
        App.getSettings().setExchangePrize(""); // nothing cached yet, as on a first run
        App.getSettings().setServerAddress(DEAD_SERVER);
        openMoneyScreen();
        View fail = money.findViewById(R.id.earn_exchange_fail);
        StandIn.waitFor(() -> fail.getVisibility() == View.VISIBLE);
        // A failed load leaves no prize rows.
        assertEquals(0, ((ViewGroup) money.findViewById(R.id.earn_exchange_layout)).getChildCount());

        App.getSettings().setServerAddress(standIn.server.getAddress());
        // Tapping the failure view retries, now against the working server.
        fail.performClick();
        StandIn.waitFor(() -> prizeButton("10元话费卡") != null);

        App.getSettings().setServerAddress(DEAD_SERVER);
        // A new screen with the server dead again still lists prizes, from the list cached by the
        // earlier successful load, and keeps the failure view hidden.
        openMoneyScreen();
        StandIn.waitFor(() -> prizeButton("视频会员周卡") != null);
        assertEquals(View.GONE, money.findViewById(R.id.earn_exchange_fail).getVisibility());
    }

    // ---- ways to earn ----

    @Test
    public void earnPageShowsTheSlotsAndItemsOfTheVersionAnswerAndAnOpenEntryOpensThePageAndReportsTheTask() {
        startAppThenOpenMoneyScreen();
        int[] slots = {R.id.qiang_one, R.id.qiang_two, R.id.qiang_three, R.id.qiang_four, R.id.qiang_five};
        // Four of the five slots are shown and the fifth is hidden; the sixth slot's text carries
        // 50.
        for (int i = 0; i < slots.length; i++) {
            assertEquals(i < 4 ? View.VISIBLE : View.GONE, money.findViewById(slots[i]).getVisibility());
        }
        assertEquals(View.VISIBLE, money.findViewById(R.id.qiang_six).getVisibility());
        assertEquals(app.getString(R.string.money_qiang_six, 50),
                ((TextView) money.findViewById(R.id.qiang_six_text)).getText().toString());
        assertEquals(2, ((ViewGroup) money.findViewById(R.id.extend_layout)).getChildCount());

        ((View) find(money.findViewById(R.id.extend_layout), "看 活动 & 领豆").getParent().getParent()).performClick();
        Intent page = shadowOf(money).getNextStartedActivity();
        assertEquals(ActivityWebView.class.getName(), page.getComponent().getClassName());
        // The entry opens the server's news page in the web view with the banner extra set to
        // false.
        assertEquals(standIn.server.getAddress() + "/news/detail?id=n01", page.getStringExtra("url"));
        assertFalse(page.getBooleanExtra("banner", true));
        // The report reaches the stand-in with the whole title, which then names the reward in the bean history.
        StandIn.waitFor(() -> firstBeanRecordName().equals("看 活动 & 领豆"));
    }

    @Test
    public void downloadEntryEnqueuesTheApkOnWifiOnlyAndInstallsItOnceDownloaded() throws Exception {
        startAppThenOpenMoneyScreen();
        View entry = (View) find(money.findViewById(R.id.extend_layout), "装个应用").getParent().getParent();
        entry.performClick();

        String apkUrl = standIn.server.getAddress() + "/download/recommended-app.apk";
        DownloadManager dm = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        ShadowDownloadManager shadowDm = shadowOf(dm);
        // The first click enqueues exactly one download request.
        assertEquals(1, shadowDm.getRequestCount());
        long id;
        // The request id is read back through a query, since the click does not hand it to the
        // test.
        try (Cursor c = dm.query(new DownloadManager.Query())) {
            assertTrue(c.moveToFirst());
            id = c.getLong(c.getColumnIndex(DownloadManager.COLUMN_ID));
        }
        ShadowDownloadManager.ShadowRequest request = shadowOf(shadowDm.getRequest(id));
        // The request is limited to Wi-Fi, points at the APK's address, and saves to a file named
        // by the MD5 hex of that address plus .apk.
        assertEquals(DownloadManager.Request.NETWORK_WIFI, request.getAllowedNetworkTypes());
        assertEquals(apkUrl, request.getUri().toString());
        File apk = new File(request.getDestination().getPath());
        assertEquals(CommonUtils.md5Hex(apkUrl) + ".apk", apk.getName());

        // Creating the file and marking the request successful makes the download look finished to
        // the next click.
        apk.getParentFile().mkdirs();
        assertTrue(apk.createNewFile());
        request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
        // The second click installs instead of enqueuing again: ACTION_VIEW with the APK MIME type
        // on the saved file, and the request count stays at 1.
        entry.performClick();
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals(apk.getPath(), install.getData().getPath());
        assertEquals(1, shadowDm.getRequestCount());
    }

    @Test
    public void anAddressTheDownloaderRefusesOpensInAViewerInstead() {
        // DownloadManager.Request accepts only http and https URIs, so a market: address cannot be
        // enqueued and is opened as a view intent instead.
        DownloadHelper.getInstance().downloadApk("market://details?id=com.example.app", "应用", "com.example.app");
        Intent view = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("market://details?id=com.example.app", view.getDataString());
        // started from the application context, which Android allows only for a new task
        assertTrue((view.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    // ---- histories ----

    @Test
    public void cardHistoryPagesBy20ThenEndsAndPullToRefreshStartsAgainFromTheTop() {
        openMoneyScreen();
        tab(2);
        ListView list = money.findViewById(R.id.earn_history_list);
        // The first page brings 20 rows, and the loading footer is hidden once it has arrived.
        StandIn.waitFor(() -> rows(list) == 20 && footer(list, com.lorririo.videostationlib.R.id.loading_more) == View.GONE);
        assertTrue(rowText(list, 0).contains("5元话费卡") && rowText(list, 0).contains("800031415926"));

        // The second page adds one row, making 21.
        loadMore(list);
        StandIn.waitFor(() -> rows(list) == 21 && footer(list, com.lorririo.videostationlib.R.id.loading_more) == View.GONE);
        // The list grew, so another page may follow; an empty one ends the paging.
        assertEquals(View.GONE, footer(list, com.lorririo.videostationlib.R.id.loading_finish));
        // The next load returns nothing, which shows the finish footer and leaves the count at 21.
        loadMore(list);
        StandIn.waitFor(() -> footer(list, com.lorririo.videostationlib.R.id.loading_finish) == View.VISIBLE);
        assertEquals(21, rows(list));

        // Pulling down reloads from the first page. Paging then works again: loading more gives 21
        // rows, the last naming the second page's card.
        pullDown(list);
        StandIn.waitFor(() -> rows(list) == 20);
        loadMore(list);
        StandIn.waitFor(() -> rows(list) == 21);
        assertTrue(rowText(list, 20).contains("800031435466"));
    }

    @Test
    public void beanHistoryNamesSourcesKeepsEarningsOverZeroAndRetriesAFailedPage() {
        openMoneyScreen();
        tab(3);
        ListView list = money.findViewById(R.id.dou_history_list);
        StandIn.waitFor(() -> rows(list) == 20);
        // Row names come from the record: row 0 gets the videos string, row 1 the unknown string,
        // and row 2 keeps its own name.
        assertEquals(app.getString(R.string.history_name_videos), rowView(list, 0, R.id.dou_history_name));
        assertEquals(app.getString(R.string.history_name_unknow), rowView(list, 1, R.id.dou_history_name));
        assertEquals("每日签到", rowView(list, 2, R.id.dou_history_name));
        // Earnings are shown with a plus sign.
        assertEquals("+10", rowView(list, 0, R.id.dou_history_cury));

        App.getSettings().setServerAddress(DEAD_SERVER);
        // With the server dead, the next page fails and the retry footer is shown.
        loadMore(list);
        StandIn.waitFor(() -> footer(list, com.lorririo.videostationlib.R.id.loading_retry) == View.VISIBLE);
        App.getSettings().setServerAddress(standIn.server.getAddress());
        // Loading again with the server restored fills the second page: 20 + 4 = 24 rows.
        loadMore(list);
        // The second page holds five records; the one worth 0 beans is left out.
        StandIn.waitFor(() -> rows(list) == 24);
        assertEquals("下载应用", rowView(list, 23, R.id.dou_history_name));
    }

    // ---- helpers ----

    /** Follows the link the way the system does: RedirectActivity resolves it, then the screen it names starts. */
    private void openMoneyScreen() {
        // The same view intent the system builds when the link is followed.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("vsyylol://money"));
        RedirectActivity redirect = Robolectric.buildActivity(RedirectActivity.class, link).setup().get();
        // Builds the money screen from the intent RedirectActivity started. Each call replaces
        // money, and the helpers read only the newest screen.
        money = Robolectric.buildActivity(ActivityMoney.class, shadowOf(redirect).getNextStartedActivity()).setup().get();
    }

    /** A normal start: the main screen asks for the version, whose answer carries the remote settings. */
    private void startAppThenOpenMoneyScreen() {
        Robolectric.buildActivity(ActivityMain.class).setup();
        // The update dialog appears only after the version answer has arrived, so waiting for it
        // means the remote settings the earn page uses are already in place.
        StandIn.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && app.getString(R.string.check_update_title)
                .equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));
        openMoneyScreen();
    }

    private String balanceText() {
        return ((TextView) money.findViewById(R.id.money_balance)).getText().toString();
    }

    private void tab(int index) {
        // Tab titles come from the money_tabs array; the tests use index 1 for the shop, 2 for the
        // card history and 3 for the bean history.
        String title = app.getResources().getStringArray(R.array.money_tabs)[index];
        find(money.findViewById(R.id.money_tabs), title).performClick();
    }

    private View prizeButton(String name) {
        TextView nameView = find(money.findViewById(R.id.earn_exchange_layout), name);
        // Returns null until the prize is listed, so it can be polled inside waitFor; the button
        // sits in the same parent as the name.
        return nameView == null ? null : ((View) nameView.getParent()).findViewById(R.id.exchange_button);
    }

    /**
     * Depth-first search for a TextView whose text equals text exactly. It checks the root first,
     * then children in order, and returns the first match or null.
     */
    private static TextView find(View root, String text) {
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
            return (TextView) root;
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            TextView found = find(((ViewGroup) root).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static int rows(ListView list) {
        // Subtracts header and footer views so only data rows are counted.
        return list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
    }

    private static View row(ListView list, int i) {
        // Unwraps the HeaderViewListAdapter so index 0 is the first data row, not a header.
        return ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getView(i, null, list);
    }

    private static String rowText(ListView list, int i) {
        return ((TextView) row(list, i).findViewById(R.id.history_prize_name)).getText().toString();
    }

    private static String rowView(ListView list, int i, int id) {
        return ((TextView) row(list, i).findViewById(id)).getText().toString();
    }

    private static int footer(ListView list, int id) {
        // The last adapter position is the footer, whose child view with the given id is checked
        // for visibility.
        View footer = list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list);
        return footer.findViewById(id).getVisibility();
    }

    /** What the list does when a scroll stops at its end. */
    private static void loadMore(ListView list) {
        ((com.lorririo.pulltorefreshview.PullToRefreshListView) list).startLoadingMore();
    }

    /** A finger pulls the list down from its top and lets go. */
    private static void pullDown(ListView list) {
        // Scrolls to the top and lets it settle, since a pull is only taken as a refresh from the
        // top of the list.
        list.setSelection(0);
        StandIn.pump(50);
        long t = SystemClock.uptimeMillis();
        // Presses at y = 5, then moves in 20-pixel steps to y = 605, a 600-pixel drag, before
        // lifting.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 5, 0));
        for (int y = 25; y <= 605; y += 20) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 50, y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 50, 605, 0));
    }

    private String firstBeanRecordName() {
        try {
            // Asks the server for the first page of this device's bean history, formatted with the
            // device uuid, an empty string and 0.
            String json = stand(String.format(ApiUrls.getDouHistoryApi(), CommonUtils.getDeviceUuid(), "", 0));
            return new JSONObject(json).getJSONObject("data").getJSONArray("list").getJSONObject(0).getString("ad_name");
        } catch (Exception e) {
            // Any failure returns an empty name, so a waitFor on this keeps polling instead of
            // throwing.
            return "";
        }
    }

    private String stand(String path) {
        // A plain GET of path on the rule's server, returning the body as text.
        return HttpUtils.get(standIn.server.getAddress() + path);
    }
}
