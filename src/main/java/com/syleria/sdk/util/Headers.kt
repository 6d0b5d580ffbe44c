/*
 * Builds the fixed header map for SDK requests, filled at construction with a version, the API key
 * from Crypto, the SDK identifier and the device ANDROID_ID. The map is a mutable var.
 */
package com.syleria.sdk.util

import android.content.Context
import android.provider.Settings
import java.util.HashMap

class Headers(val context: Context?) {
    var headers: MutableMap<String, String> = HashMap()

    init {
        headers[Constants.HEADER_KEY_IDENTIFIER_VERSION] = "146"
        headers[Constants.HEADER_KEY_APIKEY] = Crypto.getApikey()
        headers[Constants.HEADER_KEY_IDENTIFIER] = Constants.HEADER_KEY_IDENTIFIER_VALUE
        headers[Constants.PARAM_ANDROID_ID] = Settings.Secure.getString(context?.contentResolver,
            Settings.Secure.ANDROID_ID)
    }
}
