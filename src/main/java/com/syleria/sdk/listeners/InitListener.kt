/*
 * Reports how initialization ended: an optional Android ID, or an error code and message.
 */
package com.syleria.sdk.listeners

interface InitListener {
    fun onInitialized(androidId:String?)
    fun onInitializedFailed(errorCode: Int, error: String?)
}
