// Stand-in for Google Mobile Ads' com.google.android.gms.ads.AdSize (play-services-ads is not
// served here): the banner sizes the app asks for (320x50 and 320x100 dp). The stand-in ads never
// fill, so no size is ever laid out.
package com.google.android.gms.ads;

public final class AdSize {
    public static final AdSize BANNER = new AdSize();
    public static final AdSize LARGE_BANNER = new AdSize();

    private AdSize() {
    }
}
