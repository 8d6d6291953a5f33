/*
 * Pairs a purchase's original JSON with its signature; the SerializedName keys fix the JSON field
 * names Gson uses when PayManager stores and reloads its purchase cache.
 */
package com.melnovio.common.pay;

import com.google.gson.annotations.SerializedName;

public class PurchaseInfo {
    @SerializedName("originalJson")
    public String originalJson;
    @SerializedName("signature")
    public String signature;

    public PurchaseInfo(String originalJson, String signature) {
        this.originalJson = originalJson;
        this.signature = signature;
    }

}
