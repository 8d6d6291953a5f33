/*
 * Decides which fetched purchases must be reported by comparing each one with the copy that
 * BillingInfoManager has stored under its sku. Until the first in-app check has happened, in-app
 * purchases are judged only by their age against the configured window. Otherwise a purchase is
 * reported when it has no stored copy or its purchase token changed. A subscription is also
 * reported when its last send is at least the send frequency old.
 */
package io.appmetrica.analytics.billingv4.impl

import io.appmetrica.analytics.billinginterface.internal.BillingInfo
import io.appmetrica.analytics.billinginterface.internal.ProductType
import io.appmetrica.analytics.billinginterface.internal.config.BillingConfig
import io.appmetrica.analytics.billinginterface.internal.storage.BillingInfoManager
import io.appmetrica.analytics.billinginterface.internal.update.UpdatePolicy
import io.appmetrica.analytics.coreutils.internal.time.SystemTimeProvider

import java.util.concurrent.TimeUnit

class BillingInfoUpdatePolicy constructor(
    private val timeProvider: SystemTimeProvider
) : UpdatePolicy {

    constructor() : this(SystemTimeProvider())

    override fun getBillingInfoToUpdate(
        config: BillingConfig,
        allBillingInfos: Map<String, BillingInfo>,
        billingInfoManager: BillingInfoManager
    ): Map<String, BillingInfo> {
        val billingInfoToUpdate = mutableMapOf<String, BillingInfo>()
        for ((key, ourGuy) in allBillingInfos) {
            val currentTimeMillis = timeProvider.currentTimeMillis()
            // Before the first in-app check, stored state is ignored for in-app items. For
            // example, with a 3600-second max age, a purchase made two hours ago is skipped.
            val shouldReportInApp = (ourGuy.type == ProductType.INAPP &&
                    !billingInfoManager.isFirstInappCheckOccurred)
            val shouldReport: Boolean
            if (shouldReportInApp) {
                shouldReport = currentTimeMillis - ourGuy.purchaseTime <=
                    TimeUnit.SECONDS.toMillis(config.firstCollectingInappMaxAgeSeconds)
            } else {
                // The stored entry is looked up by sku, not by the map key, and the result keeps
                // the original key.
                val theirGuy: BillingInfo? = billingInfoManager[ourGuy.sku]
                shouldReport = when {
                    theirGuy == null -> true
                    theirGuy.purchaseToken != ourGuy.purchaseToken -> true
                    ourGuy.type == ProductType.SUBS -> currentTimeMillis - theirGuy.sendTime >=
                        TimeUnit.SECONDS.toMillis(config.sendFrequencySeconds)
                    else -> false
                }
            }
            if (shouldReport) {
                billingInfoToUpdate.put(key, ourGuy)
            }
        }

        return billingInfoToUpdate
    }
}
