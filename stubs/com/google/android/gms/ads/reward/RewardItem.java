// Stand-in for com.google.android.gms.ads.reward.RewardItem of the old Mobile Ads SDK (not served
// here).
package com.google.android.gms.ads.reward;

public interface RewardItem {
    int getAmount();
}
