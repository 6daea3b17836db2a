/*
 * Application subclass that, on start, loads app-wide state into static fields that static getters
 * hand out: settings, a decrypted content config, show configs from assets, storage folders and
 * the set of watched video ids. It also keeps login state in AppSettings. Through resolveIntent it
 * sends routes that need a login to the login page when the stored login is missing or expired.
 * onCreate fixes the order of loading: settings come first because initStorage reads them, and the
 * history set is created before its loader thread starts.
 */
package com.lorririo.application;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.text.TextUtils;

import com.lorririo.config.ApiUrls;
import com.lorririo.config.Config;
import com.lorririo.common.AppConfig;
import com.lorririo.common.AppSettings;
import com.lorririo.common.CommonUtils;
import com.lorririo.common.DesDecryptor;
import com.lorririo.glide.GlideDefaults;
import com.lorririo.lolvideostation.R;
import com.lorririo.model.ContentConfig;
import com.lorririo.model.JsonUtils;
import com.lorririo.model.SpeakerConfig;
import com.lorririo.model.TextBundle;
import com.lorririo.model.UserInfo;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class App extends BaseApplication {
    private static App instance;

    private static boolean debugMode;

    private static AppSettings settings;
    /**
     * This value is kept if the asset cannot be read or decrypted.
     */
    private static ContentConfig contentConfig = new ContentConfig("");
    private static SpeakerConfig speakerConfig = new SpeakerConfig();
    /**
     * Stays null if the asset cannot be read or parsed, so callers of getShowConfigs must allow
     * for null.
     */
    private static List<TextBundle> showConfigs;

    private static String[] channels;

    /**
     * Holds 0, 1, 2 or 3, set by initStorage from the package name.
     */
    private int platformType;

    /**
     * 已看过视频的ID.
     */
    private static Set<String> watchedVideoIds;

    private class HistoryLoader extends Thread {
        @Override
        public void run() {
            // Saved history is JSON shaped like {"videos":[{"id":...},...]}; when nothing is
            // saved, the set stays empty.
            SharedPreferences prefs = getSharedPreferences("history_list", MODE_PRIVATE);
            String video = prefs.getString("history_video", null);
            if (TextUtils.isEmpty(video)) {
                return;
            }

            try {
                JSONObject localObject = new JSONObject(video);
                JSONArray videos =  localObject.getJSONArray("videos");
                for(int i = 0; i < videos.length(); i++){
                    JSONObject video2 = videos.getJSONObject(i);
                    // Ids are added as they are read, so readers may see a partly filled set; a
                    // bad entry stops the loop but keeps the ids added before it.
                    watchedVideoIds.add(video2.getString("id"));
                }

            } catch (Exception localException) {
                localException.printStackTrace();
            }
        }
    }

    private void loadWatchedHistory() {
        // The set is created synchronized before the thread starts, so the loader thread and
        // UI-thread readers can share it, and it is never null after onCreate.
        watchedVideoIds = Collections.synchronizedSet(new HashSet<String>());
        new HistoryLoader().start();
    }

    private void resetDisplayConfig() {
        Resources resources = getResources();
        Configuration config = new Configuration();
        // Replaces the resources' configuration with default values, such as a font scale of 1.0,
        // for later resource lookups.
        config.setToDefaults();
        resources.updateConfiguration(config, resources.getDisplayMetrics());
    }

    public static App getInstance() {
        return instance;
    }

    /**
     * 应用设置
     */
    public static AppSettings getSettings() {
        return settings;
    }

    public static ContentConfig getContentConfig() {
        return contentConfig;
    }

    /**
     * Speaker name lists. Nothing loads data into them, so they are empty.
     */
    public static SpeakerConfig getSpeakerConfig() {
        return speakerConfig;
    }

    public static List<TextBundle> getShowConfigs() {
        return showConfigs;
    }

    public static Set<String> getWatchedVideoIds() {
        return watchedVideoIds;
    }

    public static List<String> getChannels() {
        if (channels == null) {
            // The array is loaded once and cached; the returned list is a fixed-size view backed
            // by that cached array.
            channels = ApiUrls.getChannelArray();
        }
        return Arrays.asList(channels);
    }

    public static boolean isDebug() {
        return debugMode;
    }

    private void initInstance() {
        instance = this;
        settings = new AppSettings(this);
        debugMode = CommonUtils.isDebuggable();
    }

    private void initStorage() {
        CommonUtils.isExternalStorageMounted(true);
        GlideDefaults.setPlaceholderResId(R.drawable.bg_image);

        // A null path is set to Config.DEFAULT_SAVE_DIR once; a path saved earlier is kept.
        if (settings.getVideoSavePath() == null) {
            settings.setVideoSavePath(Config.DEFAULT_SAVE_DIR);
        }

        // mkdirs also creates any missing parent folders; its result is not checked.
        File dir = new File(settings.getVideoSavePath());
        if (!dir.exists()) {
            dir.mkdirs();
        }

        dir = new File(Config.CACHE_DIR);
        if (!dir.exists()) {
            dir.mkdirs();
        }

        dir = new File(Config.TEMP_DIR);
        if (!dir.exists()) {
            dir.mkdirs();
        }

        // The checks run in this order and the first matching substring wins; any other package
        // name gets 3.
        if (getPackageName().contains("dotavideostation")) {
            this.platformType = 0;
        } else {
            if (getPackageName().contains("lolvideostation")) {
                this.platformType = 1;
            } else {
                if (getPackageName().contains("warvideostation")) {
                    this.platformType = 2;
                } else {
                    this.platformType = 3;
                }
            }
        }
    }

    private void loadContentFile() {
        try {
            InputStream in = getAssets().open("extContentFile");
            byte[] temp = new byte[in.available()];
            in.read(temp);

            // The asset bytes are decrypted first, then turned into a String with the platform
            // default charset.
            byte[] data = DesDecryptor.decrypt(temp);
            contentConfig = new ContentConfig(new String(data));

            in.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void loadShowConfigs() {
        try {
            InputStream in = getAssets().open("showConfigFile");
            byte[] temp = new byte[in.available()];
            in.read(temp);

            showConfigs = JsonUtils.parseShows(new String(temp));

            in.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public Intent resolveIntent(Intent intent) {
        intent = super.resolveIntent(intent);
        // Only intents that BaseApplication.resolveIntent marked with "_login" are checked;
        // getLoginInfo returns null when the token or expiry is empty, and that counts as not
        // logged in.
        if (intent.getBooleanExtra("_login", false) && !isLoginValid(getLoginInfo())) {
            // The original target URI travels in "_destination"; the login intent is itself
            // routed, so it opens whatever activity the "login" host maps to.
            Intent loginIntent = new Intent("android.intent.action.VIEW", Uri.parse(getScheme() + "://login"));
            loginIntent.putExtra("_destination", intent.getDataString());
            loginIntent.putExtra("url", ApiUrls.getLoginUrl());
            loginIntent.putExtra("banner", false);
            intent = super.resolveIntent(loginIntent);
        }
        return intent;
    }

    public void saveLoginState(UserInfo userInfo) {
        if (userInfo == null) {
            return;
        }
        // Token, lifetime and cache time are saved together because isLoginValid needs all three.
        settings.setLoginToken(userInfo.getToken());
        settings.setLoginExpires(userInfo.getExpiresIn());
        settings.setLoginCacheTime(userInfo.getCacheTime());
    }

    public boolean isLoginValid(UserInfo userInfo) {
        // expiresIn is in seconds and cacheTime in milliseconds: with "7200" and a cacheTime of
        // 10:00 the login is valid until 12:00. A non-numeric expiresIn throws
        // NumberFormatException.
        if ((userInfo != null)
                && (!TextUtils.isEmpty(userInfo.getExpiresIn())) &&
                Integer.valueOf(userInfo.getExpiresIn()).longValue() * 1000L
                        > System.currentTimeMillis() - userInfo.getCacheTime()) {
            return true;
        }
        return false;
    }

    /**
     * Applies the same test as isLoginValid but returns three states: 0 for no login data, 1 for
     * valid and -1 for expired.
     */
    public int getLoginStatus(UserInfo userInfo) {
        int i = 0;
        if ((userInfo == null) || (TextUtils.isEmpty(userInfo.getExpiresIn()))) {
            i = 0;
        } else if (Integer.valueOf(userInfo.getExpiresIn()).longValue() * 1000L
                > System.currentTimeMillis() - userInfo.getCacheTime()) {
            i = 1;
        } else {
            i = -1;
        }
        return i;
    }

    /**
     * Hero strategy and equip JSON, kept per hero name in the same store that
     * AppSettings.getFreeHeroDetail/getFreeHeroEquip use.
     */
    public String getCachedStrategy(String enName) {
        // Strategy and equip JSON are stored per hero name, with no expiry check made here.
        return settings.getFreeHeroDetail(enName);
    }

    public void saveCachedStrategy(String enName, String json) {
        settings.setFreeHeroDetail(enName, json);
    }

    public String getCachedEquip(String enName) {
        return settings.getFreeHeroEquip(enName);
    }

    public void saveCachedEquip(String enName, String json) {
        settings.setFreeHeroEquip(enName, json);
    }

    public int getPlatformType() {
        return this.platformType;
    }

    public void clearLogin() {
        // Empty token and expiry make getLoginInfo return null from now on.
        settings.setLoginToken("");
        settings.setLoginExpires("");
        settings.setLoginCacheTime(0L);
    }

    public UserInfo getLoginInfo() {
        String token = settings.getLoginToken();
        String expires = settings.getLoginExpires();
        long cacheTime = settings.getLoginCacheTime();
        // Both the token and the expiry must be set; cacheTime may be 0.
        if (TextUtils.isEmpty(token) || TextUtils.isEmpty(expires)) {
            return null;
        }
        return new UserInfo(token, expires, cacheTime);
    }

    @Override
    protected RouteConfig createRouteConfig() {
        // Supplies this app's own route table and scheme to BaseApplication.getRouteConfig.
        return new AppConfig();
    }

    @Override
    public void onCreate() {
        // super.onCreate runs first, so BaseApplication's statics and AppInitializer are ready
        // before this class loads anything.
        super.onCreate();
        initInstance();
        resetDisplayConfig();
        loadContentFile();
        loadShowConfigs();
        initStorage();
        loadWatchedHistory();
    }
}
