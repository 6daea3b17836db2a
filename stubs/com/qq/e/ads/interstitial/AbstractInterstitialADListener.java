// Stand-in for the GDT ads SDK (com.qq.e.ads.interstitial.AbstractInterstitialADListener): the callbacks the app overrides.
package com.qq.e.ads.interstitial;

public abstract class AbstractInterstitialADListener {

    public abstract void onNoAD(int errorCode);

    public abstract void onADReceive();
}
