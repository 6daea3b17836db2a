// Stand-in for the GDT ads SDK (com.qq.e.ads.banner.ADSize): only the size the app uses.
package com.qq.e.ads.banner;

public enum ADSize {
    BANNER
}
