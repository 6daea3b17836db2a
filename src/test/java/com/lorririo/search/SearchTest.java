/*
 * Exercises the search screen reached from ActivityMain's header action, the result screen it
 * opens and the search state kept in App.getSettings(), which outlives each test. openSearch()
 * builds the main screen, clicks the action and builds ActivitySearch from the captured intent;
 * openedKeyword() then reads which result screen, if any, a tap started. History is stored as one
 * string of words joined by "###", newest first, and hot words as a JSON array string. Hot words,
 * suggestions and result pages come from the StandIn server and arrive asynchronously, so the
 * tests poll with StandIn.waitFor or wait with StandIn.pump before checking.
 */
package com.lorririo.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.lorririo.application.App;
import com.lorririo.common.HttpUtils;
import com.lorririo.lolvideostation.ActivityDetail;
import com.lorririo.lolvideostation.ActivityMain;
import com.lorririo.lolvideostation.ActivitySearch;
import com.lorririo.lolvideostation.ActivitySearchResult;
import com.lorririo.lolvideostation.R;
import com.lorririo.model.VideoItem;
import com.lorririo.testing.StandIn;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** Issue 10: the search screen, reached from the main screen's header action. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {
    @Rule
    public StandIn standIn = new StandIn();

    @Before
    public void noSavedWords() {
        // the settings outlive a test
        App.getSettings().setSearchHistory("");
        App.getSettings().setSearchHotwordSave("");
    }

    /** The launcher screen, then a tap on its header action; the search screen that opens. */
    private static ActivityController<ActivitySearch> openSearch() {
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        View action = main.findViewById(R.id.header_action);
        assertEquals(View.VISIBLE, action.getVisibility());
        // Drops anything main started during setup, so the next read returns the intent from this
        // click.
        shadowOf(main).clearNextStartedActivities();
        action.performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(ActivitySearch.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(ActivitySearch.class, intent).setup();
    }

    /** The keyword of the result screen the search screen opened, or null when it opened none. */
    private static String openedKeyword(ActivitySearch search) {
        // Reading consumes the intent, so a later call sees only activities started after this
        // one.
        Intent i = shadowOf(search).getNextStartedActivity();
        if (i == null) {
            return null;
        }
        assertEquals(ActivitySearchResult.class.getName(), i.getComponent().getClassName());
        return i.getStringExtra("keyword");
    }

    private static String row(ListView list, int position) {
        // String.valueOf gives the item's toString, or "null" for a null item instead of throwing.
        return String.valueOf(list.getAdapter().getItem(position));
    }

    @Test
    public void searchKeyIsCountedSavedAndOpensPagedResultsWhoseRowsOpenDetails() {
        ActivitySearch search = openSearch().get();
        EditText edit = search.findViewById(R.id.edit_search);
        edit.setText("比赛 解说");
        edit.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        edit.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        Intent result = shadowOf(search).getNextStartedActivity();
        assertEquals(ActivitySearchResult.class.getName(), result.getComponent().getClassName());
        assertEquals("比赛 解说", result.getStringExtra("keyword"));
        assertNull(shadowOf(search).getNextStartedActivity());
        // History is written asynchronously, so it is polled until the phrase is stored.
        StandIn.waitFor(() -> "比赛 解说".equals(App.getSettings().getSearchHistory()));
        // counted words are what the stand-in suggests
        String suggest = standIn.server.getAddress() + "/api/search/suggest?q=%E6%AF%94%E8%B5%9B%20";
        StandIn.waitFor(() -> HttpUtils.get(suggest).contains("比赛 解说"));

        ActivitySearchResult page = Robolectric.buildActivity(ActivitySearchResult.class, result).setup().get();
        ListView list = page.findViewById(R.id.video_list);
        // the pull header, 20 videos, the "more" footer
        StandIn.waitFor(() -> list.getAdapter().getCount() == 22);
        // Position 21 is the more footer; clicking it loads the next page and the count grows to
        // 23.
        list.performItemClick(null, 21, 0);
        StandIn.waitFor(() -> list.getAdapter().getCount() == 23);
        // Rows 1 to 21 are videos now; each must match one of the two words in its title or
        // uploader name.
        for (int i = 1; i <= 21; i++) {
            VideoItem v = (VideoItem) list.getAdapter().getItem(i);
            String text = v.getTitle() + v.uploader.name;
            assertTrue(text, text.contains("比赛") || text.contains("解说"));
        }
        // Position 21 is now a video rather than the footer, so the same click opens its detail
        // screen.
        list.performItemClick(null, 21, 0);
        Intent detail = shadowOf(page).getNextStartedActivity();
        assertEquals(ActivityDetail.class.getName(), detail.getComponent().getClassName());
        assertEquals(((VideoItem) list.getAdapter().getItem(21)).getId(),
                ((VideoItem) detail.getSerializableExtra(ActivityDetail.EXTRA_VIDEO_INFO)).getId());
    }

    @Test
    public void emptyKeywordOrNoNetworkShowsTheToastAndOpensNothing() {
        // A saved word so the history list has a row at position 1 to tap later.
        App.getSettings().setSearchHistory("星辰");
        ActivitySearch search = openSearch().get();
        // The edit box is empty, so the search button only shows the keyword hint.
        search.findViewById(R.id.btn_search).performClick();
        assertEquals(search.getString(R.string.search_hint_keyword), ShadowToast.getTextOfLatestToast());
        assertNull(openedKeyword(search));

        ConnectivityManager cm = (ConnectivityManager) search.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network is how the screen is made to see no connection.
        shadowOf(cm).setActiveNetworkInfo(null);
        ShadowToast.reset();
        ((EditText) search.findViewById(R.id.edit_search)).setText("星辰");
        search.findViewById(R.id.btn_search).performClick();
        assertEquals(search.getString(R.string.network_status_error), ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        ((EditText) search.findViewById(R.id.edit_search)).setText("");
        ((ListView) search.findViewById(R.id.keyword_list)).performItemClick(null, 1, 0);
        assertEquals(search.getString(R.string.network_status_error), ShadowToast.getTextOfLatestToast());
        // Gives any delayed work time to run, so the test proves nothing opens late and the
        // history stays unchanged.
        StandIn.pump(1200);
        assertNull(openedKeyword(search));
        assertEquals("星辰", App.getSettings().getSearchHistory());
    }

    @Test
    public void standInHotWordsShowAsNineAndATapSearchesThatWord() {
        ActivitySearch search = openSearch().get();
        View hot = search.findViewById(R.id.hotword_list);
        // Hot words load asynchronously; the list appears only once they are in.
        StandIn.waitFor(() -> hot.getVisibility() == View.VISIBLE);
        assertEquals("春季赛", ((TextView) search.findViewById(R.id.hotword_tv_1)).getText().toString());
        assertEquals("出装", ((TextView) search.findViewById(R.id.hotword_tv_9)).getText().toString());
        // Received hot words are also cached in settings for later use without the server.
        assertTrue(App.getSettings().getSearchHotwordSave().contains("出装"));
        search.findViewById(R.id.hotword_tv_3).performClick();
        // The third hot word slot holds the word that must be searched.
        assertEquals("星辰", openedKeyword(search));
        StandIn.waitFor(() -> "星辰".equals(App.getSettings().getSearchHistory()));
        // After the search the word is row 1 of the history list, just below position 0.
        assertEquals("星辰", row(search.findViewById(R.id.keyword_list), 1));
    }

    @SuppressWarnings("unchecked")
    @Test
    public void withoutTheServerTheCachedHotWordsShowOnlyFromSevenOn() throws Exception {
        // With the server down, only the cached words can fill the list.
        standIn.server.stop();
        App.getSettings().setSearchHotwordSave("[\"a\",\"b\",\"c\",\"d\",\"e\",\"f\",\"g\"]");
        ActivitySearch search = openSearch().get();
        View hot = search.findViewById(R.id.hotword_list);
        StandIn.waitFor(() -> hot.getVisibility() == View.VISIBLE);
        // Seven cached words fill slots 1 to 7, so slot 8 is empty and clicking it must open
        // nothing.
        assertEquals("g", ((TextView) search.findViewById(R.id.hotword_tv_7)).getText().toString());
        assertEquals("", ((TextView) search.findViewById(R.id.hotword_tv_8)).getText().toString());
        search.findViewById(R.id.hotword_tv_8).performClick();
        assertNull(openedKeyword(search));

        App.getSettings().setSearchHotwordSave("[\"a\",\"b\",\"c\",\"d\",\"e\",\"f\"]");
        ActivitySearch six = openSearch().get();
        // The private hotWords list is read by reflection because with six words the view stays
        // hidden and shows nothing to wait on.
        java.lang.reflect.Field words = ActivitySearch.class.getDeclaredField("hotWords");
        words.setAccessible(true);
        List<String> loaded = (List<String>) words.get(six);
        StandIn.waitFor(() -> loaded.size() == 6);
        // Time for a late show of the list, which must not happen with only six words.
        StandIn.pump(500);
        assertEquals(View.GONE, six.findViewById(R.id.hotword_list).getVisibility());
    }

    @Test
    public void historyIsNewestFirstATapSearchesAgainAndTheFooterClearsIt() {
        // Three words, newest first: c, then b, then a.
        App.getSettings().setSearchHistory("c###b###a");
        ActivitySearch search = openSearch().get();
        ListView history = search.findViewById(R.id.keyword_list);
        // Five rows: the word rows at positions 1 to 3, plus the row at 0 and the clearing footer
        // at 4.
        assertEquals(5, history.getAdapter().getCount());
        assertEquals("c b a", row(history, 1) + " " + row(history, 2) + " " + row(history, 3));
        history.performItemClick(null, 2, 0);
        assertEquals("b", openedKeyword(search));
        // The tapped word moves to the front; the other two keep their order.
        StandIn.waitFor(() -> "b###c###a".equals(App.getSettings().getSearchHistory()));
        EditText edit = search.findViewById(R.id.edit_search);
        assertEquals("b", edit.getText().toString());
        assertEquals("b c a", row(history, 1) + " " + row(history, 2) + " " + row(history, 3));

        // With the box empty the history list must be visible again.
        edit.setText("");
        assertEquals(View.VISIBLE, history.getVisibility());
        // Position 4 is the footer: it clears the stored history and leaves only the two non-word
        // rows.
        history.performItemClick(null, 4, 0);
        assertEquals("", App.getSettings().getSearchHistory());
        assertEquals(2, history.getAdapter().getCount());
        assertNull(openedKeyword(search));
    }

    @Test
    public void typingShowsTheStandInSuggestionsAndATapSearchesOne() {
        ActivitySearch search = openSearch().get();
        EditText edit = search.findViewById(R.id.edit_search);
        ListView suggestions = search.findViewById(R.id.suggest_list);
        edit.setText("春季");
        // Typing swaps the history list for the suggestion list.
        assertEquals(View.GONE, search.findViewById(R.id.keyword_list).getVisibility());
        assertEquals(View.VISIBLE, suggestions.getVisibility());
        // Suggestions arrive asynchronously; polled until more than one row is present.
        StandIn.waitFor(() -> suggestions.getAdapter().getCount() > 1);
        View first = suggestions.getAdapter().getView(0, null, suggestions);
        assertEquals("春季赛", ((TextView) first.findViewById(R.id.suggest)).getText().toString());
        suggestions.performItemClick(null, 0, 0);
        assertEquals("春季赛", openedKeyword(search));
        // Unlike the enter-key search, this test expects the history to be written by the time the
        // tap returns.
        assertEquals("春季赛", App.getSettings().getSearchHistory());
    }

    @Test
    public void keyboardShowsAfterResumeHidesOnPauseAndBackCloses() {
        ActivityController<ActivitySearch> controller = openSearch();
        InputMethodManager imm = (InputMethodManager) controller.get().getSystemService(Context.INPUT_METHOD_SERVICE);
        // The keyboard may appear after a delay, so it is polled after setup and again after
        // resume.
        StandIn.waitFor(() -> shadowOf(imm).isSoftInputVisible());
        controller.pause();
        assertTrue(!shadowOf(imm).isSoftInputVisible());
        controller.resume();
        StandIn.waitFor(() -> shadowOf(imm).isSoftInputVisible());
        controller.get().findViewById(R.id.btn_back).performClick();
        assertTrue(controller.get().isFinishing());
    }
}
