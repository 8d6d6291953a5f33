/*
 * Default billing callback receiver. Every callback method has an empty body, isPurchaseValid
 * answers false for any input and shouldAcknowledge answers true, so a subclass can override only
 * the callbacks it cares about. The one piece of state is a token string: setToken stores it,
 * getToken returns it and matchesToken compares against it.
 */
package com.tordevio.billingclient.util;

import androidx.annotation.NonNull;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.SkuDetails;

import java.util.List;

public class PurchaseCallbackHandler {
    private String token = null;

    public PurchaseCallbackHandler() {
    }

    public void onBillingResult(@NonNull GoogleBillingUtil.GoogleBillingListenerTag tag, int responseCode, boolean io) {
    }

    public void onSkuDetailsResult(@NonNull String queryId, @NonNull List<SkuDetails> skuDetails, boolean io) {
    }

    public void onPurchaseHistory(@NonNull List<PurchaseHistoryRecord> purchases) {
    }

    public void onConsume(@NonNull String token, boolean io) {
    }


    public void onInit(boolean io) {
    }

    public void setReady(boolean io) {
    }

    public void reset() {
    }

    /**
     * Rejects every purchase whatever the product, purchase or flag.
     */
    public boolean isPurchaseValid(@NonNull String production, @NonNull Purchase purchase, boolean io) {
        return false;
    }


    /**
     * Asks for acknowledgement of every purchase.
     */
    public boolean shouldAcknowledge(@NonNull Purchase purchase, boolean io) {
        return true;
    }

    public void handleListenerTag(@NonNull GoogleBillingUtil.GoogleBillingListenerTag tag, boolean io) {

    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }

    /**
     * Precondition: setToken must first be given a non-null value. The stored token starts null
     * and is the receiver of equals, while a null argument simply yields false.
     */
    public boolean matchesToken(String token) {
        return this.token.equals(token);
    }
}
