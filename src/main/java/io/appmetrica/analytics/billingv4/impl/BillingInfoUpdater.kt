/*
 * Stores the fetched purchases after a report and stamps their send times, which the update policy
 * later uses to time subscription resends.
 */
package io.appmetrica.analytics.billingv4.impl

import io.appmetrica.analytics.billinginterface.internal.BillingInfo
import io.appmetrica.analytics.billinginterface.internal.storage.BillingInfoManager
import io.appmetrica.analytics.coreutils.internal.time.SystemTimeProvider

object BillingInfoUpdater {

    @JvmStatic
    fun updateBillingInfo(
        newBillingInfos: Map<String, BillingInfo>,
        sentSkus: Map<String, BillingInfo>,
        type: String,
        billingInfoManager: BillingInfoManager
    ) {
        val currentTime = SystemTimeProvider().currentTimeMillis()
        for (billingInfo in newBillingInfos.values) {
            // Skus that were just sent get the current time. Others keep their stored send time,
            // or whatever sendTime they already carry if nothing is stored.
            if (sentSkus.containsKey(billingInfo.sku)) {
                billingInfo.sendTime = currentTime
            } else {
                val storedBillingInfo = billingInfoManager[billingInfo.sku]
                if (storedBillingInfo != null) {
                    billingInfo.sendTime = storedBillingInfo.sendTime
                }
            }
        }

        billingInfoManager.update(newBillingInfos)

        // Only an update for the "inapp" type closes the first-check window that the policy relies
        // on.
        if (!billingInfoManager.isFirstInappCheckOccurred && "inapp" == type) {
            billingInfoManager.markFirstInappCheckOccurred()
        }
    }
}
