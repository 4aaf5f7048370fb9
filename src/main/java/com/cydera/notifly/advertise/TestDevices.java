/*
 * Device ids that Banner and Interstitial add to every ad request as test devices.
 */
package com.cydera.notifly.advertise;

import com.google.android.gms.ads.AdRequest;

public class TestDevices {

    public static String[] deviceIds = {
            "F5473AD8B18248EADEC365CAA3F26325",
            AdRequest.DEVICE_ID_EMULATOR
    };
}
