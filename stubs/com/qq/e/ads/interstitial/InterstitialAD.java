// Stand-in for the GDT ads SDK (com.qq.e.ads.interstitial.InterstitialAD): shows nothing; loadAD always
// reports onNoAD.
package com.qq.e.ads.interstitial;

import android.app.Activity;

public class InterstitialAD {
    private AbstractInterstitialADListener listener;

    public InterstitialAD(Activity activity, String appId, String posId) {
    }

    public void setADListener(AbstractInterstitialADListener listener) {
        this.listener = listener;
    }

    public void loadAD() {
        if (listener != null) {
            // Reported at once inside loadAD; the SDK reports later, after its ad request.
            listener.onNoAD(0);
        }
    }

    public void showAsPopupWindow() {
    }

    public void closePopupWindow() {
    }

    public void destory() {
    }
}
