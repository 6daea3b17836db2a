/*
 * Exercises ActivityHero in Robolectric against the ContentServer that the StandIn rule starts for
 * each test. Opening a hero clears its two caches, builds the activity, and waits until the detail
 * scroll is visible and the equipment name has text. The tests then read view texts by id and
 * click the level, skill, partner and story views. They also call the static parsers
 * HeroStrategyFragment.parseStrategy and HeroEquipFragment.parseEquip directly on cached or served
 * JSON. Cached strategy and equipment strings persist in App across tests, so each test writes the
 * cache state it depends on before opening a screen. The last test starts ActivityMain and waits
 * until every name in HEROES has both caches filled.
 */
package com.lorririo.speaker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.lorririo.api.ApiUrls;
import com.lorririo.application.App;
import com.lorririo.common.HttpUtils;
import com.lorririo.lolvideostation.ActivityHero;
import com.lorririo.lolvideostation.ActivityMain;
import com.lorririo.lolvideostation.HeroEquipFragment;
import com.lorririo.lolvideostation.HeroStrategyFragment;
import com.lorririo.lolvideostation.R;
import com.lorririo.model.JsonUtils;
import com.lorririo.testing.StandIn;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Issue 7, jobs 4-5: ActivityHero (strategy, equipment, partner cards) and the champion data prefetch. */
@RunWith(RobolectricTestRunner.class)
public class HeroTest {
    /**
     * Hero names the served data covers; the prefetch test clears the caches of each one and later
     * expects all of them to be filled.
     */
    private static final String[] HEROES = {"Aurora", "Blaze", "Frost"};

    /**
     * before() starts a fresh server and points the app's server-address setting at it. after()
     * waits for the app's background loads to end, so no test sees requests or results left over
     * from another.
     */
    @Rule
    public StandIn standIn = new StandIn();

    /** The caches outlive a test (one database per run), so each test sets what it relies on. */
    private static void clearCaches(String hero) {
        // An empty string counts as no cache, since the prefetch test and the failure test check
        // these values with TextUtils.isEmpty.
        App.getInstance().saveCachedStrategy(hero, "");
        App.getInstance().saveCachedEquip(hero, "");
    }

    /**
     * Both conditions are needed because the scroll turning visible does not mean the equipment
     * part is filled. Without the second check, reads of the equipment views could race the
     * equipment load.
     */
    private static ActivityHero open(Intent intent) {
        ActivityHero hero = Robolectric.buildActivity(ActivityHero.class, intent).setup().get();
        // waitFor pumps the main looper, so results that background loads post are applied while
        // waiting; it fails the test after 10 s.
        StandIn.waitFor(() -> hero.findViewById(R.id.hero_detail_scroll).getVisibility() == View.VISIBLE
                && text(hero, R.id.equip_name).length() > 0);
        return hero;
    }

    /**
     * Clearing both caches first makes the screen load from the server instead of showing data an
     * earlier test left behind.
     */
    private static ActivityHero open(String enName) {
        clearCaches(enName);
        return open(new Intent(RuntimeEnvironment.getApplication(), ActivityHero.class).putExtra("enName", enName));
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /**
     * Searches the window's decor view, which holds the activity's whole view tree, including the
     * fragment views these ids belong to.
     */
    private static String text(ActivityHero hero, int id) {
        return text(hero.getWindow().getDecorView(), id);
    }

    private static String strategyJson(String hero) {
        // Fetches the strategy JSON straight from the server through the strategy URL format with
        // the hero name filled in. Tests can then compare it with, or alter, what the app
        // receives.
        return HttpUtils.get(String.format(ApiUrls.getStrategyUrlFormat(), hero));
    }

    @Test
    public void heroScreenShowsStrategyAndBestBuildAndPartnerCardOpensThatHero() {
        ActivityHero hero = open("Aurora");
        assertEquals("Aurora 晨曦之光", text(hero, R.id.hero_name));
        assertEquals("法师，辅助，金币 4800，点券 3150", text(hero, R.id.hero_price));
        assertEquals("等级 1", text(hero, R.id.data_level_num));
        assertTrue(text(hero, R.id.data_desss).contains("攻击力：50.0（每级+2.5）")); // level 1 is the base value
        assertEquals("晨光护盾（被动）", text(hero, R.id.skill_name));
        // Clicking the second skill image replaces the shown skill name and its cost and cooldown
        // text.
        hero.findViewById(R.id.skill_image2).performClick();
        assertEquals("星辉结界(W)", text(hero, R.id.skill_name));
        assertTrue(text(hero, R.id.skill_desss).startsWith("消耗：50 法力\n冷却：12/10/8"));
        // liked and hated heroes come from their own lists
        assertEquals("和Frost配合，团战更稳", text(hero.findViewById(R.id.like_hero_area0), R.id.hero_desss));
        assertEquals("Blaze的控制让极光法师很难受", text(hero.findViewById(R.id.hate_hero_area0), R.id.hero_desss));
        assertEquals("前期稳住发育，中期找机会参团。", text(hero.findViewById(R.id.employ_trim_text), R.id.trim_textview));
        assertEquals("躲开极光法师的关键技能再反打。", text(hero.findViewById(R.id.against_trim_text), R.id.trim_textview));
        // equipment: the build with the highest combat (950 over 900), four stage rows
        assertEquals("极光法师 激进流", text(hero, R.id.equip_name));
        assertEquals("战斗力：950", text(hero, R.id.equip_combat));
        assertEquals("后期装（总价 14500）", text(hero.findViewById(R.id.hero_equip_data2), R.id.equip_data_name));
        View midSkills = hero.findViewById(R.id.hero_equip_data1).findViewById(R.id.equip_skill_image);
        assertEquals("E", text(midSkills.findViewById(R.id.equip_skill_image1), R.id.skill_shortcut));
        // Both caches must now hold data the parsers accept, which shows the screen writes back
        // what it fetched.
        assertTrue(HeroEquipFragment.parseEquip(App.getInstance().getCachedEquip("Aurora")) != null
                && HeroStrategyFragment.parseStrategy(App.getInstance().getCachedStrategy("Aurora"), "Aurora") != null);

        // The second hated-hero card starts ActivityHero with the chosen hero's name in the
        // "enName" extra.
        hero.findViewById(R.id.hate_hero_area1).performClick();
        Intent next = shadowOf(hero).getNextStartedActivity();
        assertEquals("Frost", next.getStringExtra("enName"));
        // The target hero's caches are cleared before it opens, so it loads from the server like
        // the first one.
        clearCaches("Frost");
        // open(Intent) is used because the intent comes from the click rather than from the test.
        assertEquals("Frost 冰原之弓", text(open(next), R.id.hero_name));
    }

    @Test
    public void levelStaysWithinOneToEighteenAndLongStoryExpands() {
        ActivityHero hero = open("Blaze"); // its story is long
        // Cutting at level 1 leaves the level at 1. Twenty adds from 1 would reach 21, but the
        // level stops at 18.
        hero.findViewById(R.id.data_level_cut).performClick();
        assertEquals("等级 1", text(hero, R.id.data_level_num));
        for (int i = 0; i < 20; i++) {
            hero.findViewById(R.id.data_level_add).performClick();
        }
        assertEquals("等级 18", text(hero, R.id.data_level_num));
        assertTrue(text(hero, R.id.data_desss).contains("攻击力：115.5（每级+3.5）")); // 56 + 17 * 3.5

        View story = hero.findViewById(R.id.story_trim_text);
        TextView storyText = story.findViewById(R.id.trim_textview);
        // The story text is drawn before each check, so the checks see it as it looks on screen; a
        // 10 x 10 bitmap is enough as a target.
        Canvas canvas = new Canvas(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888));
        storyText.draw(canvas);
        assertTrue(storyText.getText().toString().endsWith("..."));
        assertEquals(View.VISIBLE, story.findViewById(R.id.expand_imageview).getVisibility());
        // Clicking the story area expands it: after the next draw the full text, over 100
        // characters, shows instead of the cut one.
        story.performClick();
        storyText.draw(canvas);
        assertTrue(storyText.getText().length() > 100 && storyText.getText().toString().endsWith("对手。"));
    }

    @Test
    public void cachedDataIsShownAndOnlyTheStrategyIsRefreshed() throws Exception {
        // fresh is exactly what the server serves. The cache gets a copy with a changed name and
        // price, so cached data can be told apart from served data.
        String fresh = strategyJson("Frost");
        // a price without a comma is the gold price alone
        App.getInstance().saveCachedStrategy("Frost", new JSONObject(fresh).put("name", "旧").put("price", "3150").toString());
        // A one-entry equipment array that carries every key the parser reads, with most of them
        // empty.
        String equip = "[{\"author\":\"a\",\"bad\":\"\",\"ch_name\":\"霜原猎手\",\"combat\":\"1\",\"cost\":\"1\",\"cost_nf\":\"2\","
                + "\"en_name\":\"Frost\",\"end_cz\":\"\",\"end_explain\":\"\",\"good\":\"\",\"mid_cz\":\"\",\"mid_explain\":\"\","
                + "\"nf_cz\":\"\",\"nf_explain\":\"\",\"pre_cz\":\"1001\",\"pre_explain\":\"\",\"skill\":\"Q\",\"title\":\"缓存的出装\"}]";
        App.getInstance().saveCachedEquip("Frost", equip);
        ActivityHero hero = open(new Intent(RuntimeEnvironment.getApplication(), ActivityHero.class).putExtra("enName", "Frost"));
        // The cached name shows at once instead of the served one.
        assertEquals("旧 冰原之弓", text(hero, R.id.hero_name));
        assertEquals("射手，金币 3150，点券 ", text(hero, R.id.hero_price));
        assertEquals("缓存的出装", text(hero, R.id.equip_name));
        // The screen refreshes the strategy cache in the background with the served JSON but does
        // not redraw. The name stays the cached one, and the equipment cache is left exactly as
        // written.
        StandIn.waitFor(() -> fresh.equals(App.getInstance().getCachedStrategy("Frost")));
        assertEquals("旧 冰原之弓", text(hero, R.id.hero_name));
        assertEquals(equip, App.getInstance().getCachedEquip("Frost"));
    }

    @Test
    public void unknownHeroKeepsTheProgressBarAndShowsTheFailureToast() {
        clearCaches("Nobody");
        // Built directly rather than through open(), because open() waits for the detail scroll,
        // which never shows for a hero the server does not know.
        ActivityHero hero = Robolectric.buildActivity(ActivityHero.class,
                new Intent(RuntimeEnvironment.getApplication(), ActivityHero.class).putExtra("enName", "Nobody")).setup().get();
        StandIn.waitFor(() -> hero.getString(R.string.network_result_fail).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.VISIBLE, hero.findViewById(R.id.hero_detail_progress).getVisibility());
        assertEquals(View.GONE, hero.findViewById(R.id.hero_detail_scroll).getVisibility());
        // A failed load writes nothing into the strategy cache.
        assertTrue(TextUtils.isEmpty(App.getInstance().getCachedStrategy("Nobody")));
    }

    @Test
    public void parsersRejectIncompleteStrategyAndKeepTheFirstBestBuild() throws Exception {
        String json = strategyJson("Aurora");
        // The liked and hated heroes are parsed into two separate lists.
        HeroStrategyFragment.HeroStrategyData data = HeroStrategyFragment.parseStrategy(json, "Aurora");
        assertEquals("Frost", data.getLikeList().get(0).enName);
        assertEquals("Blaze", data.getHateList().get(0).enName);
        assertNull(HeroStrategyFragment.parseStrategy(json, "Blaze")); // skills are keyed by the hero's name
        JSONObject noTips = new JSONObject(json);
        // Removing only the "tips" key makes parseStrategy return null, so that key is required.
        noTips.remove("tips");
        assertNull(HeroStrategyFragment.parseStrategy(noTips.toString(), "Aurora"));

        // Three builds with combat 5, 9 and 9. Because B and C tie at 9 and the expected title is
        // B, a tie keeps the earlier entry. rest closes each object with the remaining keys, all
        // empty.
        String a = "{\"title\":\"A\",\"combat\":\"5\"", b = "{\"title\":\"B\",\"combat\":\"9\"", c = "{\"title\":\"C\",\"combat\":\"9\"";
        String rest = ",\"author\":\"\",\"bad\":\"\",\"ch_name\":\"\",\"cost\":\"\",\"cost_nf\":\"\",\"en_name\":\"\",\"end_cz\":\"\","
                + "\"end_explain\":\"\",\"good\":\"\",\"mid_cz\":\"\",\"mid_explain\":\"\",\"nf_cz\":\"\",\"nf_explain\":\"\","
                + "\"pre_cz\":\"\",\"pre_explain\":\"\",\"skill\":\"\"}";
        assertEquals("B", HeroEquipFragment.parseEquip("[" + a + rest + "," + b + rest + "," + c + rest + "]").title);
        // an incomplete entry ends the parse, the best entry before it stays
        assertEquals("B", HeroEquipFragment.parseEquip("[" + a + rest + "," + b + rest + ",{\"combat\":\"99\"}]").title);
        // An empty array gives null rather than an empty build.
        assertNull(HeroEquipFragment.parseEquip("[]"));
    }

    @Test
    public void mainScreenStartPrefetchesEveryHeroWithAnEmptyCache() {
        App.getSettings().setFreeHero("");
        for (String hero : HEROES) {
            clearCaches(hero);
        }
        // All three caches are emptied first, then Blaze's equipment gets a non-empty value, to
        // show the prefetch leaves a filled cache alone.
        App.getInstance().saveCachedEquip("Blaze", "kept");

        Robolectric.buildActivity(ActivityMain.class).setup();
        // Waits until every hero has both a strategy and an equipment entry, failing after 10 s if
        // the prefetch misses one.
        StandIn.waitFor(() -> {
            for (String hero : HEROES) {
                if (TextUtils.isEmpty(App.getInstance().getCachedStrategy(hero))
                        || TextUtils.isEmpty(App.getInstance().getCachedEquip(hero))) {
                    return false;
                }
            }
            return true;
        });
        // The "all" category parses to three entries, one for each hero in HEROES.
        assertEquals(3, JsonUtils.parseCategories("all").size());
        for (String hero : HEROES) {
            assertNotNull(HeroStrategyFragment.parseStrategy(App.getInstance().getCachedStrategy(hero), hero));
        }
        assertNotNull(HeroEquipFragment.parseEquip(App.getInstance().getCachedEquip("Frost")));
        // Only empty caches are filled: Blaze's equipment keeps the value written before the
        // start.
        assertEquals("kept", App.getInstance().getCachedEquip("Blaze"));
    }
}
