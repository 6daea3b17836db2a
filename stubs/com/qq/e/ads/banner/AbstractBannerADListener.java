// Stand-in for the GDT ads SDK (com.qq.e.ads.banner.AbstractBannerADListener): the callbacks the app overrides.
package com.qq.e.ads.banner;

public abstract class AbstractBannerADListener {

    public abstract void onNoAD(int errorCode);

    public abstract void onADReceiv();
}
