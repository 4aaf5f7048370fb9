// Stand-in for Google Mobile Ads' AdSize (play-services-ads is not served here): only the field
// Banner reads: the smart banner (full width, natural height).
package com.google.android.gms.ads;

public class AdSize {

    public static final AdSize SMART_BANNER = new AdSize(-1, -2);

    private final int width;
    private final int height;

    private AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
