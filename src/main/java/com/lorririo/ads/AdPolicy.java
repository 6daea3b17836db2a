/*
 * Decides whether ads may appear and forwards the allowed calls to AdManager. Ads are on at once
 * in debug builds and in the "umengdev" channel. Otherwise they stay off until four hours after
 * the first check ever made.
 */
package com.lorririo.ads;

import android.app.Activity;
import android.content.Context;
import android.widget.LinearLayout;

import com.lorririo.application.App;
import com.lorririo.common.CommonUtils;

import java.util.Random;

public class AdPolicy {
    public static void releaseAds() {
        AdManager.releaseInterstitial();
    }

    public static void releaseActivityAds(Activity activity) {

    }

    public static void initActivityAds(Activity activity) {
    }

    /**
     * The context must be an Activity, or the cast throws ClassCastException.
     */
    public static void showInterstitial(Context context) {
        AdManager.showInterstitial((Activity) context);
    }

    public static void closeInterstitial() {
        AdManager.closeInterstitial();
    }

    public static void showBanner(Context context, LinearLayout bannerPlaceholder) {
        if(shouldShowAds()) {
            AdManager.showBanner((Activity)context, bannerPlaceholder);
        }
    }

    public static void maybeShowInterstitial() {
        if(!shouldShowAds()) {
            return;
        }

        // nextInt(100) gives 0 to 99, so with a getPlayerAdSw() of 30 about 30 calls in 100 load
        // an ad; 0 never loads and 100 or more always does.
        Random rand = new Random(System.currentTimeMillis());
        if(rand.nextInt(100) < App.getSettings().getPlayerAdSw()) {
            AdManager.loadInterstitial();
        }
    }

    public static boolean shouldShowAds() {
        if(App.isDebug()) {
            return true;
        }
        if(CommonUtils.getChannelName().equals("umengdev")) {
            return true;
        }
        long now = System.currentTimeMillis();
        long timeRecorded = App.getSettings().getAdvertControl();
        // The first call stores the current time and returns false; the stored time is only
        // written while it is zero, so every later call measures from that first check.
        if(timeRecorded == 0) {
            App.getSettings().setAdvertControl(now);
            return false;
        }
        //每4个小时一个周期
        if(now - timeRecorded >= 4 * 60 * 60 * 1000) {
            // 4 * 60 * 60 * 1000 is 14,400,000 ms, so a first check at 10:00 turns ads on from
            // 14:00, and they stay on after that.
            return true;
        }
        return false;
    }
}
