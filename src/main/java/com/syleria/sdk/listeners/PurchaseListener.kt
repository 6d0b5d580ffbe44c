/*
 * Reports a consumed purchase's Receipt, or a failure code and message.
 */
package com.syleria.sdk.listeners

import com.syleria.sdk.models.Receipt

interface PurchaseListener {
    fun onPurchaseConsumed(receipt: Receipt?)
    fun onPurchaseConsumeFailed(errorCode: Int, error: String?)
}
