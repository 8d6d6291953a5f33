/*
 * build creates the client once and connects; work asked for before setup finishes waits in
 * onReady and runs when setup succeeds, after which subscription details are fetched into
 * skuDetails, the cache purchaseSubs looks products up in. listeners and owners are parallel
 * lists, index i pairing a handler with the activity it was registered for, and each notification
 * sets its boolean by comparing that activity with the caller's. Purchase results come back in
 * onPurchasesUpdated, attributed to the activity that last launched a flow, whose handlers decide
 * whether each purchase is acknowledged.
 */
package com.tordevio.billingclient.util;

import android.app.Activity;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * One BillingClient for the app, shared by the screens that register a PurchaseCallbackHandler.
 * Subscriptions only: product details, purchase flow, owned purchases and acknowledgement. A
 * callback's boolean says whether the listener belongs to the activity that made the call.
 */
public class GoogleBillingUtil {

    /**
     * Tells a handler which step produced the response code passed to onBillingResult.
     */
    public enum GoogleBillingListenerTag {
        SETUP, QUERY, PURCHASE, ACKNOWLEDGE
    }

    private static final GoogleBillingUtil instance = new GoogleBillingUtil();
    private static String[] inAppSkus = new String[0];
    /**
     * While empty, querySubsInventory returns at once, so purchaseSubs finds no cached details.
     */
    private static String[] subsSkus = new String[0];
    // Static and typed so that BillingContextFixer finds them by type.
    private static BillingClient.Builder builder;
    private static BillingClient billingClient;

    private final List<PurchaseCallbackHandler> listeners = new ArrayList<>();
    /**
     * Same length and order as listeners; each add or remove changes both lists at one index.
     */
    private final List<Activity> owners = new ArrayList<>();
    private final List<SkuDetails> skuDetails = new ArrayList<>();
    private final List<Runnable> onReady = new ArrayList<>();
    /**
     * Set while startConnection is pending so a second connect does not start another; both
     * connection callbacks reset it.
     */
    private boolean connecting;

    public static GoogleBillingUtil getInstance() {
        return instance;
    }

    public static void setSkus(String[] inApp, String[] subs) {
        // A null argument keeps the current array; only a non-null one replaces it.
        if (inApp != null) inAppSkus = inApp;
        if (subs != null) subsSkus = subs;
    }

    public GoogleBillingUtil addBillingListener(Activity activity, PurchaseCallbackHandler listener) {
        int i = listeners.indexOf(listener);
        // Registering the same handler again keeps its slot and only moves it to the new activity,
        // so it is never notified twice.
        if (i >= 0) {
            owners.set(i, activity);
        } else {
            listeners.add(listener);
            owners.add(activity);
        }
        return this;
    }

    public void removeBillingListener(PurchaseCallbackHandler listener) {
        int i = listeners.indexOf(listener);
        if (i >= 0) {
            listeners.remove(i);
            owners.remove(i);
        }
    }

    public GoogleBillingUtil build(Activity activity) {
        // The client is made once, from the first activity passed; later build calls only
        // reconnect.
        if (billingClient == null) {
            builder = BillingClient.newBuilder(activity).setListener(this::onPurchasesUpdated).enablePendingPurchases();
            billingClient = builder.build();
        }
        connect(activity);
        return this;
    }

    public void connect(Activity activity) {
        // Before any build, connect builds, and build calls back into connect with the new client.
        if (billingClient == null) {
            build(activity);
            return;
        }
        // Already connected or connecting: nothing to do, as queued actions run when the pending
        // setup ends.
        if (billingClient.isReady() || connecting) return;
        connecting = true;
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult result) {
                connecting = false;
                if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    for (int i = 0; i < listeners.size(); i++) {
                        listeners.get(i).onInit(owners.get(i) == activity);
                    }
                    // Copied and cleared first so actions queued while these run don't change the
                    // list being iterated.
                    List<Runnable> pending = new ArrayList<>(onReady);
                    onReady.clear();
                    for (Runnable r : pending) r.run();
                    querySubsInventory(activity);
                } else {
                    // On failed setup the queued actions are dropped rather than kept for a later
                    // connect, and every handler gets SETUP with the code.
                    onReady.clear();
                    notifyResult(GoogleBillingListenerTag.SETUP, result.getResponseCode(), activity);
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                connecting = false;
                // Iterates a copy so a handler may unregister itself inside reset; clearing
                // connecting lets the next call connect again.
                for (PurchaseCallbackHandler l : new ArrayList<>(listeners)) l.reset();
            }
        });
    }

    private void whenReady(Activity activity, Runnable action) {
        // Runs the action now when connected; otherwise queues it and starts or joins a
        // connection.
        if (billingClient != null && billingClient.isReady()) {
            action.run();
        } else {
            onReady.add(action);
            connect(activity);
        }
    }

    public void querySubsInventory(Activity activity) {
        if (subsSkus.length == 0) return;
        whenReady(activity, () -> billingClient.querySkuDetailsAsync(SkuDetailsParams.newBuilder()
                        .setSkusList(Arrays.asList(subsSkus)).setType(BillingClient.SkuType.SUBS).build(),
                (result, list) -> {
                    // On an error or null list, handlers get QUERY with the code and the cache
                    // stays as it was.
                    if (result.getResponseCode() != BillingClient.BillingResponseCode.OK || list == null) {
                        notifyResult(GoogleBillingListenerTag.QUERY, result.getResponseCode(), activity);
                        return;
                    }
                    for (SkuDetails d : list) {
                        // Replaces any cached entry for the same SKU, so a repeated query does not
                        // add duplicates.
                        removeDetails(d.getSku());
                        skuDetails.add(d);
                    }
                    for (int i = 0; i < listeners.size(); i++) {
                        listeners.get(i).onSkuDetailsResult(BillingClient.SkuType.SUBS, list, owners.get(i) == activity);
                    }
                }));
    }

    private void removeDetails(String sku) {
        // Walks backwards so removing an entry does not skip the one after it.
        for (int i = skuDetails.size() - 1; i >= 0; i--) {
            if (skuDetails.get(i).getSku().equals(sku)) skuDetails.remove(i);
        }
    }

    /**
     * productId may carry text before the store SKU. oldSku and oldToken name the owned
     * subscription that this purchase replaces; both are empty for a new one.
     */
    public void purchaseSubs(Activity activity, String productId, String uid, String oldSku, String oldToken) {
        SkuDetails details = null;
        // Suffix match, e.g. productId "vip.monthly" matches cached SKU "monthly"; when several
        // match, the last one in the cache wins.
        for (SkuDetails d : skuDetails) {
            if (productId != null && productId.endsWith(d.getSku())) details = d;
        }
        // No matching details (query not yet done or failed): handlers get PURCHASE with
        // ITEM_UNAVAILABLE and no flow starts.
        if (details == null) {
            notifyResult(GoogleBillingListenerTag.PURCHASE, BillingClient.BillingResponseCode.ITEM_UNAVAILABLE, activity);
            return;
        }
        BillingFlowParams.Builder params = BillingFlowParams.newBuilder().setSkuDetails(details).setObfuscatedAccountId(uid);
        // A non-empty oldToken makes this flow replace the subscription bought with that token.
        if (oldToken != null && !oldToken.isEmpty()) {
            params.setSubscriptionUpdateParams(BillingFlowParams.SubscriptionUpdateParams.newBuilder()
                    .setOldSkuPurchaseToken(oldToken).build());
        }
        SkuDetails chosen = details;
        // The launch waits in the ready queue when the store is not connected.
        whenReady(activity, () -> {
            BillingResult result = billingClient.launchBillingFlow(activity, params.build());
            if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                notifyResult(GoogleBillingListenerTag.PURCHASE, result.getResponseCode(), activity);
            }
            // Recorded whatever the launch code was, so onPurchasesUpdated can attribute the
            // result to this activity and type.
            lastPurchaseActivity = activity;
            lastPurchaseType = chosen.getType();
        });
    }

    private Activity lastPurchaseActivity;
    private String lastPurchaseType = BillingClient.SkuType.SUBS;

    /**
     * Owned subscriptions; empty while the store is not connected.
     */
    public List<Purchase> queryPurchases(Activity activity) {
        // Not connected: a connection is started when a client exists, and the caller gets an
        // empty list and must ask again later.
        if (billingClient == null || !billingClient.isReady()) {
            if (billingClient != null) connect(activity);
            return new ArrayList<>();
        }
        // Answers from the store's local data without waiting on a callback.
        Purchase.PurchasesResult result = billingClient.queryPurchases(BillingClient.SkuType.SUBS);
        List<Purchase> list = result.getPurchasesList();
        return list == null ? new ArrayList<>() : list;
    }

    private void onPurchasesUpdated(BillingResult result, List<Purchase> purchases) {
        // The update is attributed to whichever activity launched the last flow.
        Activity activity = lastPurchaseActivity;
        // Cancels and errors go to every handler as PURCHASE with the code; none are acknowledged.
        if (result.getResponseCode() != BillingClient.BillingResponseCode.OK || purchases == null) {
            notifyResult(GoogleBillingListenerTag.PURCHASE, result.getResponseCode(), activity);
            return;
        }
        boolean isSubs = BillingClient.SkuType.SUBS.equals(lastPurchaseType);
        for (Purchase purchase : purchases) {
            boolean acknowledge = false;
            // Only handlers registered for that activity vote; one true is enough to acknowledge.
            for (int i = 0; i < listeners.size(); i++) {
                if (owners.get(i) == activity) {
                    acknowledge |= listeners.get(i).shouldAcknowledge(purchase, isSubs);
                }
            }
            // Pending and already acknowledged purchases are never acknowledged here.
            if (acknowledge && purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED && !purchase.isAcknowledged()) {
                billingClient.acknowledgePurchase(AcknowledgePurchaseParams.newBuilder()
                        .setPurchaseToken(purchase.getPurchaseToken()).build(), r -> {
                    // Only a failed acknowledgement is reported; success sends no callback.
                    if (r.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                        notifyResult(GoogleBillingListenerTag.ACKNOWLEDGE, r.getResponseCode(), activity);
                    }
                });
            }
        }
    }

    private void notifyResult(GoogleBillingListenerTag tag, int code, Activity activity) {
        // Every handler hears the code; the boolean is true only for handlers registered for the
        // given activity.
        for (int i = 0; i < listeners.size(); i++) {
            listeners.get(i).onBillingResult(tag, code, owners.get(i) == activity);
        }
    }
}
