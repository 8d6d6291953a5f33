/*
 * Deferred action that, when invoked, stores the fetched purchases through BillingInfoUpdater,
 * taking the product type and storage manager from the owner at call time, not at construction.
 */
package io.appmetrica.analytics.billingv4.impl

import io.appmetrica.analytics.billinginterface.internal.BillingInfo

internal class UpdateBillingInfoTask(
    private val owner: BillingOwner,
    private val newBillingInfos: Map<String, BillingInfo>,
    private val sentSkus: Map<String, BillingInfo>
) : () -> Unit {
    override fun invoke() {
        BillingInfoUpdater.updateBillingInfo(
            newBillingInfos,
            sentSkus,
            owner.getBillingInfoType(),
            owner.getBillingHelper().billingInfoManager
        )
    }
}
