package com.ixmevex.hoochat.page.pay;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;

import java.util.List;

/**
 * The results of GoogleBillingUtil, delivered on the main thread. Override what is needed.
 */
public class OnGoogleBillingListener {

    public void onSetupSuccess(boolean isConsumeAsync) {
    }

    public void onQuerySuccess(String skuType, List<SkuDetails> list, boolean isConsumeAsync) {
    }

    public void onPurchaseSuccess(Purchase purchase, boolean isConsumeAsync) {
    }

    public void onFail(GoogleBillingUtil.GoogleBillingListenerTag tag, int responseCode, boolean isConsumeAsync) {
    }
}
