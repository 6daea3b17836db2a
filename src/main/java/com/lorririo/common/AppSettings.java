package com.lorririo.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.lorririo.config.Config;

/**
 * Holds two kinds of values: keys written through prefs persist in the default SharedPreferences,
 * while keys written through getCache() live in the PreferenceStore owned by this instance.
 * apply() writes to disk in the background, but a getter right after a setter already sees the new
 * value.
 */
public final class AppSettings {
    private SharedPreferences prefs;
    private PreferenceStore cache;

    public AppSettings(Context context) {
        this.prefs = PreferenceManager.getDefaultSharedPreferences(context);
        this.cache = new PreferenceStore();
    }

    public PreferenceStore getCache() {
        return this.cache;
    }

    public String getSearchHotwordSave() {
        return getCache().getValue("SEARCH_HOTWORD_SAVE");
    }

    public void setSearchHotwordSave(String value) {
        getCache().putValue("SEARCH_HOTWORD_SAVE", value);
    }

    public boolean isKeepScreenOn() {
        return this.prefs.getBoolean("KEEP_SCREENON", false);
    }

    public void setKeepScreenOn(boolean on) {
        this.prefs.edit().putBoolean("KEEP_SCREENON", on).apply();
    }

    public boolean isEnable2g3g() {
        return this.prefs.getBoolean("ENABLE_2G3G", false);
    }

    public void setEnable2g3g(boolean on) {
        this.prefs.edit().putBoolean("ENABLE_2G3G", on).apply();
    }

    /**
     * Looks in three places in order: the stored preference, then the cache, then the configured
     * default. Only the default is written back to prefs, so later calls return it from the first
     * lookup. A value found in the cache is returned but never copied into prefs.
     */
    public String getVideoSavePath() {
        String path = this.prefs.getString("VIDEO_SAVEPATH", "");
        if (TextUtils.isEmpty(path)) {
            path = getCache().getValue("VIDEO_SAVEPATH");
            if (TextUtils.isEmpty(path)) {
                setVideoSavePath(Config.DEFAULT_VIDEO_SAVE_PATH);
                path = Config.DEFAULT_VIDEO_SAVE_PATH;
            }
        }
        return path;
    }

    public void setVideoSavePath(String savePath) {
        this.prefs.edit().putString("VIDEO_SAVEPATH", savePath).apply();
    }

    public void setLoginToken(String token) {
        this.prefs.edit().putString("LOGIN_TOKEN", token).apply();
    }

    public String getLoginToken() {
        return this.prefs.getString("LOGIN_TOKEN", "");
    }

    public void setLoginExpires(String expires) {
        this.prefs.edit().putString("LOGIN_EXPIRES", expires).apply();
    }

    public String getLoginExpires() {
        return this.prefs.getString("LOGIN_EXPIRES", "");
    }

    public void setLoginCacheTime(long cachetime) {
        this.prefs.edit().putLong("LOGIN_CACHETIME", cachetime).apply();
    }

    public long getLoginCacheTime() {
        return this.prefs.getLong("LOGIN_CACHETIME", 0);
    }

    public void setLoginUserInfo(String info) {
        this.prefs.edit().putString("LOGIN_USERINFO", info).apply();
    }

    public String getLoginUserInfo() {
        return this.prefs.getString("LOGIN_USERINFO", "");
    }

    public void setQtNewsUrl(String url) {
        this.prefs.edit().putString("QT_NEWS_URL", url).apply();
    }

    public String getQtNewsUrl() {
        // Defaults to a relative page name rather than an empty string.
        return this.prefs.getString("QT_NEWS_URL", "c12_list_1.shtml");
    }

    public void setKkofferGetAd(boolean flag) {
        this.prefs.edit().putBoolean("KKOFFER_GETAD", flag).apply();
    }

    public void setExchangePrize(String prize) {
        getCache().putValue("EXCHANGE_PRIZE", prize);
    }

    public String getExchangePrize() {
        return getCache().getValue("EXCHANGE_PRIZE");
    }

    public void setHaopingTips(boolean tips) {
        this.prefs.edit().putBoolean("HAOPING_TIPS", tips).apply();
    }

    public boolean isHaopingTips() {
        return this.prefs.getBoolean("HAOPING_TIPS", false);
    }

    public void setHaopingTimes(int times) {
        this.prefs.edit().putInt("HAOPING_TIMES", times).apply();
    }

    public int getHaopingTimes() {
        return this.prefs.getInt("HAOPING_TIMES", 0);
    }

    public void setUserCurrency(int userCurrency) {
        this.prefs.edit().putInt("USER_CURRENCY", userCurrency).apply();
    }

    public int getUserCurrency() {
        return this.prefs.getInt("USER_CURRENCY", 0);
    }

    public boolean isCleanThumbnail() {
        return this.prefs.getBoolean("CLEAN_THUMBNAIL", false);
    }

    public void setCleanThumbnail(boolean thumbnail) {
        this.prefs.edit().putBoolean("CLEAN_THUMBNAIL", thumbnail).apply();
    }

    /**
     * With nothing stored, this returns the device clock in seconds at call time, not a fixed
     * value. For example, 1700000000000 ms becomes 1700000000.
     */
    public long getServerTime() {
        return this.prefs.getLong("SERVER_TIME", System.currentTimeMillis() / 1000);
    }

    /**
     * A zero time is ignored, so it never overwrites the last stored server time.
     */
    public void setServerTime(long time) {
        if (time != 0) {
            this.prefs.edit().putLong("SERVER_TIME", time).apply();
        }
    }

    public boolean isDownNotification() {
        return this.prefs.getBoolean("DOWN_NOTIFICATION", false);
    }

    public void setDownNotification(boolean notify) {
        this.prefs.edit().putBoolean("DOWN_NOTIFICATION", notify).apply();
    }

    /**
     * Defaults to 2. It shares the THREAD_MAXNUM key with setMaxThreadNum despite the different
     * name.
     */
    public int getThreadMaxNum() {
        return this.prefs.getInt("THREAD_MAXNUM", 2);
    }

    public void setMaxThreadNum(int num) {
        this.prefs.edit().putInt("THREAD_MAXNUM", num).apply();
    }

    /**
     * Unlike most flags here, this defaults to true when unset.
     */
    public boolean isDanmakuSwitch() {
        return this.prefs.getBoolean("DANMAKU_SWITCH", true);
    }

    public void setSplashTag(int tag) {
        this.prefs.edit().putInt("SPLASH_TAG", tag).apply();
    }

    public void setBannerTag(int tag) {
        this.prefs.edit().putInt("BANNER_TAG", tag).apply();
    }

    public void setSplashTime(long time) {
        this.prefs.edit().putLong("SPLASH_TIME", time).apply();
    }

    public void setFlvcdTag(String tag) {
        this.prefs.edit().putString("FLVCD_TAG", tag).apply();
    }

    public void setKkappCurrency(int kkappCurrency) {
        this.prefs.edit().putInt("KKAPP_CURRENCY", kkappCurrency).apply();
    }

    public int getKkappCurrency() {
        return this.prefs.getInt("KKAPP_CURRENCY", 0);
    }

    /**
     * Defaults to true when unset.
     */
    public boolean isPlayerFloat() {
        return this.prefs.getBoolean("PLAYER_FLOAT", true);
    }

    public void setPlayerFloat(boolean enable) {
        this.prefs.edit().putBoolean("PLAYER_FLOAT", enable).apply();
    }

    public void setVideoCurrency(int videoCurrency) {
        this.prefs.edit().putInt("VIDEO_CURRENCY", videoCurrency).apply();
    }

    public void setLiveCateArray(String array) {
        this.prefs.edit().putString("LIVE_CATE_ARRAY", array).apply();
    }

    public void setNewLiveTabArray(String array) {
        this.prefs.edit().putString("NEW_LIVE_TAB_ARRAY", array).apply();
    }

    public void setNewLiveCateArray(String array) {
        this.prefs.edit().putString("NEW_LIVE_CATE_ARRAY", array).apply();
    }

    public void setAutoLiveCateArray(String array) {
        this.prefs.edit().putString("AUTO_LIVE_CATE_ARRAY", array).apply();
    }

    public boolean isPlaymultiSetting() {
        return this.prefs.getBoolean("PLAYMULTI_SETTING", false);
    }

    public void setPlaymultiSetting(boolean setting) {
        this.prefs.edit().putBoolean("PLAYMULTI_SETTING", setting).apply();
    }

    public void setOffersNameList(String nameList) {
        this.prefs.edit().putString("OFFERS_NAMELIST", nameList).apply();
    }

    public String getOffersNameList() {
        return this.prefs.getString("OFFERS_NAMELIST", "");
    }

    public void setAdvertControl(long time) {
        this.prefs.edit().putLong("ADVERT_CONTROLL", time).apply();
    }

    public long getAdvertControl() {
        return this.prefs.getLong("ADVERT_CONTROLL", 0);
    }

    public void setReplayFilter(String filter) {
        this.prefs.edit().putString("REPLAY_FILTER", filter).apply();
    }

    /**
     * Defaults to the text of an empty JSON array, not an empty string.
     */
    public String getReplayFilter() {
        return this.prefs.getString("REPLAY_FILTER", "[]");
    }

    public boolean isAutoShortcut() {
        return this.prefs.getBoolean("AUTO_SHORTCUT", false);
    }

    public void setAutoShortcut(boolean autoShortcut) {
        this.prefs.edit().putBoolean("AUTO_SHORTCUT", autoShortcut).apply();
    }

    /**
     * Until setNewLiveTabArray stores a value, this returns a built-in JSON array of two tabs.
     * Each tab has a tabName and a categories list of id/name pairs.
     */
    public String getNewLiveTabArray() {
        return this.prefs.getString("NEW_LIVE_TAB_ARRAY", "[{\"tabName\":\"LOL\",\"categories\":[{\"id\":12,\"name\":\"虎牙TV\"},{\"id\":32,\"name\":\"企鹅电竞\"},{\"id\":22,\"name\":\"斗鱼TV\"},{\"id\":90,\"name\":\"战旗TV\"}]},{\"tabName\":\"王者荣耀\",\"categories\":[{\"id\":33,\"name\":\"企鹅电竞\"},{\"id\":13,\"name\":\"虎牙TV\"},{\"id\":23,\"name\":\"斗鱼TV\"}]}]");
    }

    public void setSearchHistory(String history) {
        getCache().putValue("SEARCH_HISTORY", history);
    }

    public String getSearchHistory() {
        return getCache().getValue("SEARCH_HISTORY");
    }

    /**
     * Keys are namespaced with a prefix, so key "abc" is stored as "CACHE_VALUE_abc". A null key
     * becomes "CACHE_VALUE_null" through string concatenation.
     */
    public String getCacheValue(String key) {
        return getCache().getValue("CACHE_VALUE_" + key);
    }

    public void setCacheValue(String key, String value) {
        getCache().putValue("CACHE_VALUE_" + key, value);
    }

    public void setGame2FavId(String favId) {
        this.prefs.edit().putString("GAME2_FAVID", favId).apply();
    }

    public void setGamerFavId(String favId) {
        this.prefs.edit().putString("GAMER_FAVID", favId).apply();
    }

    public void setReplayFavId(String favId) {
        this.prefs.edit().putString("REPLAY_FAVID", favId).apply();
    }

    public String getGamerFavId() {
        return this.prefs.getString("GAMER_FAVID", "UNDExMDYwNTUyOA==");
    }

    public String getReplayFavId() {
        return this.prefs.getString("REPLAY_FAVID", "UNTk0MDg3NTIw");
    }

    public void setFreeHero(String info) {
        getCache().putValue("FREE_HERO", info);
    }

    public String getFreeHero() {
        return getCache().getValue("FREE_HERO");
    }

    /**
     * Each hero id gets its own cache entry, so "7" maps to "FREE_HERO_EQUIP_7".
     */
    public void setFreeHeroEquip(String heroid, String info) {
        getCache().putValue("FREE_HERO_EQUIP_" + heroid, info);
    }

    public String getFreeHeroEquip(String heroid) {
        return getCache().getValue("FREE_HERO_EQUIP_" + heroid);
    }

    public void setFreeHeroDetail(String heroid, String info) {
        getCache().putValue("FREE_HERO_DETAIL_" + heroid, info);
    }

    public String getFreeHeroDetail(String heroid) {
        return getCache().getValue("FREE_HERO_DETAIL_" + heroid);
    }

    public void setRedbagLink(String link) {
        this.prefs.edit().putString("REDBAG_LINK", link).apply();
    }

    public String getRedbagLink() {
        return this.prefs.getString("REDBAG_LINK", "");
    }

    /**
     * Base address of the app's own content server, without a trailing slash.
     */
    public String getServerAddress() {
        return this.prefs.getString("server_address", "http://127.0.0.1:8360");
    }

    public void setServerAddress(String address) {
        this.prefs.edit().putString("server_address", address).apply();
    }

    public String getString(String key) {
        return this.prefs.getString(key, "");
    }

    public void putString(String key, String value) {
        this.prefs.edit().putString(key, value).apply();
    }

    public String getValue(String key) {
        return getCache().getValue(key);
    }

    public int getSixthSlotAmount() {
        return this.prefs.getInt("SIXTH_SLOT_AMOUNT", 0);
    }

    public void setSixthSlotAmount(int amount) {
        this.prefs.edit().putInt("SIXTH_SLOT_AMOUNT", amount).apply();
    }

    public void setPlayerAdSw(int adSw) {
        this.prefs.edit().putInt("PLAYER_AD_SW", adSw).apply();
    }

    /**
     * Defaults to 100 when unset.
     */
    public int getPlayerAdSw() {
        return this.prefs.getInt("PLAYER_AD_SW", 100);
    }
}
