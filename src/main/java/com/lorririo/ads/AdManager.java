/*
 * Wraps the banner and interstitial ad views. One interstitial is held in a static field across
 * calls, while each banner is built fresh into a layout the caller owns. An interstitial has to be
 * built by showInterstitial and then loaded by loadInterstitial. Its popup opens only when the
 * load reports an ad, so calling loadInterstitial alone does nothing.
 */
package com.lorririo.ads;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

import com.baidu.mobstat.StatService;
import com.qq.e.ads.banner.ADSize;
import com.qq.e.ads.banner.AbstractBannerADListener;
import com.qq.e.ads.banner.BannerView;
import com.qq.e.ads.interstitial.AbstractInterstitialADListener;
import com.qq.e.ads.interstitial.InterstitialAD;

public class AdManager {
    /**
     * Only one interstitial exists at a time; an older one is closed and destroyed before it is
     * replaced or cleared.
     */
    private static InterstitialAD interstitialAd;

    public static void releaseInterstitial() {
        if(interstitialAd != null) {
            interstitialAd.closePopupWindow();
            interstitialAd.destory();
            interstitialAd=null;
        }
    }

    public static void showInterstitial(final Activity activity) {
        if(interstitialAd != null) {
            interstitialAd.closePopupWindow();
            interstitialAd.destory();
            interstitialAd=null;
        }
        // Building the ad does not load it; nothing appears until loadInterstitial is called on
        // this instance.
        interstitialAd = new InterstitialAD(activity, "YOUR_GDT_APP_ID", "YOUR_INTERSTITIAL_POS_ID");
        interstitialAd.setADListener(new AbstractInterstitialADListener() {
            @Override
            public void onNoAD(int i) {
                // A failed load is only recorded as an analytics event; the ad object stays held
                // for a later load.
                StatService.onEvent(activity,"interstitial_noad","gdt_interstitial_noad", 1);
            }
            @Override
            public void onADReceive() {
                interstitialAd.showAsPopupWindow();
            }
        });
    }

    public static void showBanner(final Activity activity, final LinearLayout layout) {
        BannerView bv = new BannerView(activity, ADSize.BANNER, "YOUR_GDT_APP_ID", "YOUR_BANNER_POS_ID");
        // Clearing the layout first keeps repeated calls from stacking banners in the same layout.
        layout.removeAllViews();
        layout.addView(bv);
        bv.setRefresh(30);
        bv.setADListener(new AbstractBannerADListener() {
            @Override
            public void onNoAD(int i) {
                // The layout collapses when no ad comes back and shows again on the next received
                // ad, including one from a refresh.
                layout.setVisibility(View.GONE);
            }
            @Override
            public void onADReceiv() {
                layout.setVisibility(View.VISIBLE);
            }
        });
        bv.loadAD();
    }

    public static void loadInterstitial() {
        if(interstitialAd != null) {
            interstitialAd.loadAD();
        }
    }

    public static void closeInterstitial() {
        if(interstitialAd != null) {
            interstitialAd.closePopupWindow();
        }
    }
}
