// Part of the Mobile Ads stand-in: reports a load as failed, later on the main thread, as the SDK
// reports its results (so a listener set right after loadAd still hears it).
package com.google.android.gms.ads;

import android.os.Handler;
import android.os.Looper;

final class NoFill {
    private NoFill() {}

    static void report(final Runnable failure) {
        new Handler(Looper.getMainLooper()).post(failure);
    }
}
