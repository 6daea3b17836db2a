/*
 * Builds fixed storage paths under the external storage root once, when the class loads, and
 * derives the suggest address from the current settings on each call.
 */
package com.lorririo.config;

import android.os.Environment;

import com.lorririo.application.App;

/**
 * Storage directories and the search-suggest address. Every directory ends with "/" because
 * callers append file names to it.
 */
public class Config {
    /**
     * Computed once at class load, so a storage root that changes later is not picked up.
     */
    private static final String ROOT_DIR = Environment.getExternalStorageDirectory().getAbsolutePath() + "/videostation/";

    public static final String DEFAULT_SAVE_DIR = ROOT_DIR + "video/";
    public static final String DEFAULT_VIDEO_SAVE_PATH = DEFAULT_SAVE_DIR;
    public static final String CACHE_DIR = ROOT_DIR + "cache/";
    public static final String TEMP_DIR = ROOT_DIR + "temp/";

    /** Image cache directory. */
    public static final String cachePath = CACHE_DIR;

    /** Covers of local videos are stored as THUMB_PATH + vid. */
    public static final String THUMB_PATH = CACHE_DIR;

    /**
     * Suggestions for a keyword: format with the URL-encoded keyword.
     */
    public static String getSuggestUrl() {
        return getSuggestHost() + "/api/search/suggest?q=%s";
    }

    /**
     * The part of getSuggestUrl() that an alternative host replaces.
     */
    public static String getSuggestHost() {
        // Unlike ApiUrls.server(), no default is used here, so App.getSettings() must be non-null
        // when this is called.
        return App.getSettings().getServerAddress();
    }

    public static int getAppType() {
        return ApiUrls.getAppType();
    }
}
