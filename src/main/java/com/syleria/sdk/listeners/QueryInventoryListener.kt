/*
 * Delivers the Receipts an inventory query returned, or an error code and message.
 */
package com.syleria.sdk.listeners

import com.syleria.sdk.models.Receipt

interface QueryInventoryListener {
    fun onQueryInventoryReceived(receipts: ArrayList<Receipt>?)
    fun onQueryInventoryFailed(errorCode: Int, error: String?)
}
