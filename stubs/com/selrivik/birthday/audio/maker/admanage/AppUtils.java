package com.selrivik.birthday.audio.maker.admanage;

import android.content.Context;

/**
 * Stand-in for the full-screen ad network, which is not part of this project: both calls show no
 * ad.
 */
public class AppUtils {

    public static void viewNowFullScreenAd(Context context) {
    }

    public static void showFullScreenAd(Context context) {
    }
}
