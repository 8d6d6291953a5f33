// Part of the Play Billing stand-in (see BillingClient): the store's side. It holds the products and
// the purchases that tests set up, and signs each purchase so a server can check it came from here.
package com.android.billingclient.api;


import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public final class StandInStore {
    private static final byte[] KEY = "billing-stand-in-store-key".getBytes(StandardCharsets.UTF_8);
    private static final Map<String, SkuDetails> products = new LinkedHashMap<>();
    private static final List<Purchase> owned = new ArrayList<>();
    private static int approvals;
    private static int orders;

    private StandInStore() {
    }

    /** Test hook: the store sells sku (a subscription) at priceMicros in currency. */
    public static synchronized void addTestProduct(String sku, long priceMicros, String currency) {
        try {
            products.put(sku, new SkuDetails(new JSONObject().put("productId", sku).put("type", BillingClient.SkuType.SUBS)
                    .put("price", currency + " " + (priceMicros / 10000) / 100.0).put("price_amount_micros", priceMicros)
                    .put("price_currency_code", currency).put("title", sku).toString()));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Test hook: the user completes the next purchase flow instead of cancelling it. */
    public static synchronized void approveNextPurchase() {
        approvals++;
    }

    /** Test hook: the user already owns a subscription to sku, bought at purchaseTime for accountId. */
    public static synchronized Purchase addTestOwnedPurchase(String packageName, String sku, String accountId, long purchaseTime) {
        Purchase p = newPurchase(packageName, sku, accountId, purchaseTime);
        owned.add(p);
        return p;
    }

    /** Clears products, purchases and approvals (for tests). */
    public static synchronized void reset() {
        products.clear();
        owned.clear();
        approvals = 0;
    }

    /** True when signature is this store's signature of originalJson. */
    public static boolean verify(String originalJson, String signature) {
        return originalJson != null && signature != null && sign(originalJson).equals(signature);
    }

    static synchronized List<SkuDetails> details(List<String> skus, String type) {
        List<SkuDetails> out = new ArrayList<>();
        for (String sku : skus) {
            SkuDetails d = products.get(sku);
            if (d != null && d.getType().equals(type)) out.add(d);
        }
        return out;
    }

    static synchronized Purchase checkout(String packageName, BillingFlowParams params) {
        if (approvals == 0 || params.skuDetails == null) return null;
        approvals--;
        if (params.oldPurchaseToken != null) owned.removeIf(p -> p.getPurchaseToken().equals(params.oldPurchaseToken));
        Purchase p = newPurchase(packageName, params.skuDetails.getSku(), params.accountId, System.currentTimeMillis());
        owned.add(p);
        return p;
    }

    static synchronized List<Purchase> owned(String type) {
        return BillingClient.SkuType.SUBS.equals(type) ? new ArrayList<>(owned) : new ArrayList<>();
    }

    static synchronized boolean acknowledge(String token) {
        for (int i = 0; i < owned.size(); i++) {
            Purchase p = owned.get(i);
            if (p.getPurchaseToken().equals(token)) {
                try {
                    JSONObject o = new JSONObject(p.getOriginalJson()).put("acknowledged", true);
                    String json = o.toString();
                    owned.set(i, new Purchase(json, sign(json)));
                } catch (JSONException e) {
                    return false;
                }
                return true;
            }
        }
        return false;
    }

    private static Purchase newPurchase(String packageName, String sku, String accountId, long time) {
        try {
            orders++;
            JSONObject o = new JSONObject().put("orderId", "GPA.0000-" + orders + "-" + time).put("packageName", packageName)
                    .put("productId", sku).put("purchaseTime", time).put("purchaseState", 0)
                    .put("purchaseToken", "token-" + orders + "-" + time).put("autoRenewing", true)
                    .put("acknowledged", false);
            if (accountId != null) o.put("obfuscatedAccountId", accountId);
            String json = o.toString();
            return new Purchase(json, sign(json));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Signs with HmacSHA256 and a key held in this class, so only verify here can check it; Google
     * Play signs purchase data with an RSA key whose public half the app or server checks.
     */
    private static String sign(String json) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(KEY, "HmacSHA256"));
            return java.util.Base64.getEncoder().encodeToString(mac.doFinal(json.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
