/*
 * Wraps an in-app purchase backend in a few calls that report through listener callbacks: init,
 * queryInventory, queryProducts and consumePurchase, plus startPayment, which opens the IAP
 * activity. init must run first. It saves the token, app id, source and user id in a private
 * SharedPreferences file, and each later call stops early while no init token is saved. Each
 * network call posts a form on one shared Volley queue, with headers from Headers. It then turns
 * the JSON reply, or the error body, into a success or failure callback. After a qualifying HTTP
 * 401 it sends itself again once, after a delay, using the companion's lastRetryTime as the one
 * marker shared by all four calls.
 */
package com.syleria.sdk

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.provider.Settings
import android.util.Log
import com.android.volley.RequestQueue
import com.android.volley.Response
import com.android.volley.VolleyError
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley
import com.syleria.sdk.activities.IAP
import com.syleria.sdk.listeners.InitListener
import com.syleria.sdk.listeners.PurchaseListener
import com.syleria.sdk.listeners.QueryInventoryListener
import com.syleria.sdk.listeners.QueryProductsListener
import com.syleria.sdk.models.PaymentData
import com.syleria.sdk.models.Product
import com.syleria.sdk.models.Receipt
import com.syleria.sdk.util.Constants
import com.syleria.sdk.util.Crypto
import com.syleria.sdk.util.Headers
import org.json.JSONException
import org.json.JSONObject

/**
 * Holds only a Context. Everything that outlives one call sits in SharedPreferences or in the
 * companion, so separate instances built on the same app see the same init state and the same
 * retry marker.
 */
class UptodownSdk( private val context: Context ) {

    companion object {
        /**
         * Zero means no retry is in flight. It is set to the time a retry starts and reset to 0
         * when a request succeeds or when that retry also gets a 401 that qualifies for retry.
         */
        private var lastRetryTime:Long = 0
        /**
         * Name of the private preferences file that holds the keys below. storePreference and
         * readPreference open it on every call rather than caching it.
         */
        const val SHARED_PREFERENCES_NAME = "UptodownSdk"
        const val SP_KEY_INIT_TOKEN = "initToken"
        const val SP_KEY_APPID = "appId"
        const val SP_KEY_COUNTRY = "country"
        const val SP_KEY_SOURCE = "source"
        const val SP_KEY_USERID = "userId"

        /**
         * When true, every 401 qualifies for the single retry, whatever the clock offset reported
         * by Crypto is.
         */
        var debug: Boolean = false

        // Sdk Helper errors
        const val IAPHELPER_MISSING_TOKEN = -1007
        /**
         * Sent to listeners when the reply lacks its own errorCode, has no usable data, or cannot
         * be read. It also covers init called with a null token, app id or source.
         */
        const val IAPHELPER_UNKNOWN_ERROR = -1008

        /** One Volley queue for the process, shared by every call here and by the IAP screen. */
        private var requestQueue: RequestQueue? = null

        /**
         * Creates the queue lazily on first use and keeps it in the companion. Synchronized so
         * that two threads asking at once do not build two queues. Built from the application
         * context, so the queue does not hold on to whichever Activity or Context first asked for
         * it.
         */
        @Synchronized
        internal fun getRequestQueue(context: Context): RequestQueue =
            requestQueue ?: Volley.newRequestQueue(context.applicationContext).also { requestQueue = it }
    }

    /**
     * Returns null until init has stored an app id. Both the query calls and consumePurchase leave
     * appID out of their form when this is null.
     */
    fun getAppId(): String? {
        return readPreference(context, SP_KEY_APPID, null)
    }

    /**
     * Passing null removes the key, because SharedPreferences treats putString with a null value
     * as a remove. getCountry then returns null and queryProducts omits the country field.
     */
    fun setCountry(country: String?) {
        storePreference(context, SP_KEY_COUNTRY, country)
    }

    fun getCountry(): String? {
        return readPreference(context, SP_KEY_COUNTRY, null)
    }

    private fun storeInitToken(initToken: String?) {
        storePreference(context, SP_KEY_INIT_TOKEN, initToken)
    }

    private fun getInitToken(): String? {
        return readPreference(context, SP_KEY_INIT_TOKEN, null)
    }

    @SuppressLint("HardwareIds")
    private fun getAndroidId(): String {
        // Reads the device's Settings.Secure ANDROID_ID. handleInitResponse passes it to
        // onInitialized when init succeeds.
        return Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
    }

    fun getSource(): String? {
        return readPreference(context, SP_KEY_SOURCE, null)
    }

    fun getUserId(): String? {
        return readPreference(context, SP_KEY_USERID, null)
    }

    /**
     * Passes a null userId. storeUserId(null) then removes any user id kept from an earlier init.
     */
    fun init ( initToken: String?, appId: String?, source: String?, initListener: InitListener? ) {
        init(initToken, appId, source, null, initListener)
    }

    /**
     * If any of the three required values is null, the listener fails at once with
     * IAPHELPER_UNKNOWN_ERROR, and no stored value or network call is touched.
     */
    fun init ( initToken: String?, appId: String?, source: String?, userId: String?, initListener: InitListener? ) {
        if (initToken == null || appId == null || source == null) {
            initListener?.onInitializedFailed(IAPHELPER_UNKNOWN_ERROR, context.getString(R.string.error_init_token))
            return
        }

        // The values are saved before the request is sent, so they stay stored even if the server
        // rejects them. Only the init token is cleared again on failure, by handleInitResponse or
        // handleInitError.
        storeInitToken(initToken)
        storeAppId(appId)
        storeSource(source)
        storeUserId(userId)

        val queue = getRequestQueue(context)
        // The app id and this app's package name are path segments, and the token goes in the form
        // body.
        val url = "https://secure.syleria.com/udpweb/init/$appId/${context.packageName}"

        // Request a string response from the provided URL.
        val stringRequest: StringRequest = object : StringRequest(Method.POST, url,
            Response.Listener<String> { response ->
                lastRetryTime = 0
                // lastRetryTime is cleared on success just above, so a later 401 on any call may
                // retry again.
                handleInitResponse(initListener, response)
            },
            Response.ErrorListener { error -> handleInitError(initToken,appId,source,userId,initListener,error) }) {
            // A new Headers object is built each time Volley asks for headers, so the headers come
            // from Headers at send time, not when the request object was made.
            override fun getHeaders(): Map<String, String> {
                return Headers(context).headers
            }

            // initToken was checked non-null before the request was built, so the map can hold it
            // as a plain String.
            override fun getParams(): Map<String, String> {
                val params: MutableMap<String, String> = HashMap()
                params["initToken"] = initToken
                return params
            }

        }

        // Add the request to the RequestQueue.
        queue.add(stringRequest)
    }

    /**
     * Maps the body to one callback. A missing or 0 "success" means failure, and the token is
     * cleared. Any other value needs data.exist to be true before onInitialized is called;
     * otherwise the token is cleared and the generic error is sent.
     */
    private fun handleInitResponse(initListener: InitListener? , response: String) {
        var success:Int
        var errorMessage = context.getString(R.string.generic_error)
        var errorCode = IAPHELPER_UNKNOWN_ERROR

        try {
            val jsonResponse = JSONObject(response)
            // A reply without "success", or with it set to null, is read as 0 and so counts as a
            // failure.
            success = if (!jsonResponse.isNull("success")) {
                jsonResponse.getInt("success")
            } else {
                0
            }

            if (success == 0) {
                // Clearing the token makes startPayment, queryInventory, queryProducts and
                // consumePurchase stop early until init succeeds again.
                storeInitToken(null)
                if (!jsonResponse.isNull("errorCode")) {
                    errorCode = jsonResponse.getInt("errorCode")
                }

                if (!jsonResponse.isNull("errorMessage")) {
                    errorMessage = jsonResponse.getString("errorMessage")
                }
                initListener?.onInitializedFailed(errorCode, errorMessage)
            } else {
                // If "data" is missing, getJSONObject throws JSONException. That path clears the
                // token and reports error_invalid_json.
                val dataJson = jsonResponse.getJSONObject("data")
                // A missing or null "exist" counts as false.
                val exist = !dataJson.isNull("exist") && dataJson.getBoolean("exist")

                if (exist) {
                    // Country is only overwritten when the reply carries it, so a value from an
                    // earlier init stays otherwise.
                    if (!dataJson.isNull(SP_KEY_COUNTRY)) {
                        // Store country
                        setCountry(dataJson.getString(SP_KEY_COUNTRY))
                    }
                    initListener?.onInitialized(getAndroidId())
                } else {
                    // The server said success but exist was false. The listener gets
                    // IAPHELPER_UNKNOWN_ERROR with the generic message, because errorMessage was
                    // never replaced on this path.
                    storeInitToken(null)
                    initListener?.onInitializedFailed(IAPHELPER_UNKNOWN_ERROR, errorMessage)
                }
            }
        } catch(jsone: JSONException) {
            // Every failure path in this method clears the token before notifying, so the listener
            // never sees a stale token stay in place.
            storeInitToken(null)
            jsone.printStackTrace()
            initListener?.onInitializedFailed(errorCode, context.getString(R.string.error_invalid_json))
        } catch(e:Exception){
            storeInitToken(null)
            e.printStackTrace()
            initListener?.onInitializedFailed(errorCode, errorMessage)
        }
    }

    /**
     * Error path for init. It either schedules one retry or reads errorCode and errorMessage from
     * the error body. Only when no retry was scheduled does it notify the listener and clear the
     * token.
     */
    private fun handleInitError(initToken: String?, appId: String?, source: String?, userId: String?, initListener: InitListener?,error: VolleyError) {
        var errorCode = IAPHELPER_UNKNOWN_ERROR
        var errorMessage = context.getString(R.string.generic_error)
        var retry = false
        try {
            // Volley leaves networkResponse null when no HTTP reply arrived, such as on a timeout
            // or no connection. The statusCode access then throws and the generic catch swallows
            // it, so the listener gets IAPHELPER_UNKNOWN_ERROR with the generic message.
            val networkResponse = error.networkResponse
            if (networkResponse.statusCode == 401) {
                val offset = Crypto.getOffsetInMillis()
                // A 401 qualifies for retry when debug is on, or when the offset is outside the
                // range from Constants.TIMEOUT_ACCEPTABLE up to 3541000 inclusive. A 401 with an
                // offset inside that range is reported at once.
                if (debug ||
                    !(offset in Constants.TIMEOUT_ACCEPTABLE..3541000L)) {
                    // A non-zero marker means this 401 answers a retry. Clearing it and falling
                    // through reports the failure, which caps retries at one. The marker is
                    // shared, so a retry pending for another call type also stops this one from
                    // retrying.
                    if (lastRetryTime != 0L) {
                        lastRetryTime = 0
                    } else {
                        retry = true
                        // Handler() binds to the current thread's looper. Volley delivers error
                        // callbacks on the main thread, so the retry runs there after
                        // Constants.DELAY_RETRY milliseconds.
                        Handler().postDelayed(
                            { retryInit(initToken,appId, source, userId, initListener) },Constants.DELAY_RETRY)
                    }
                }
            }

            // The error body is parsed only when no retry is pending, so a retried call reports
            // just once, from its second attempt.
            if (!retry) {
                // A body that is not JSON throws here. The catch below keeps
                // IAPHELPER_UNKNOWN_ERROR but sets the message to error_invalid_json.
                val responseString = String(networkResponse.data, Charsets.UTF_8)
                val jsonResponse = JSONObject(responseString)
                if (!jsonResponse.isNull("errorCode")) {
                    errorCode = jsonResponse.getInt("errorCode")
                }

                if (!jsonResponse.isNull("errorMessage")) {
                    errorMessage = jsonResponse.getString("errorMessage")
                }
            }

        } catch(jsone: JSONException) {
            jsone.printStackTrace()
            errorMessage = context.getString(R.string.error_invalid_json)
        } catch(e:Exception){
            e.printStackTrace()
        }

        if (!retry) {
            initListener?.onInitializedFailed(errorCode, errorMessage)
            // Only the init error path clears the stored token. The error handlers for the other
            // calls leave it as it is.
            storeInitToken(null)
        }
    }

    /**
     * The marker is set before init re-sends the request. A second qualifying 401 then sees it as
     * non-zero and reports the failure instead of looping.
     */
    private fun retryInit(initToken: String?, appId: String?, source: String?, userId:String?, initListener: InitListener?) {
        lastRetryTime = System.currentTimeMillis()
        init(initToken, appId, source, userId, initListener)
    }

    private fun storeAppId(appId: String?) {
        storePreference(context, SP_KEY_APPID, appId)
    }

    private fun storeSource(source: String?) {
        storePreference(context, SP_KEY_SOURCE, source)
    }

    private fun storeUserId(userId: String?) {
        storePreference(context, SP_KEY_USERID, userId)
    }

    /**
     * Each failed precondition is only logged, and the activity gets no callback. When all checks
     * pass, the data is handed to the IAP activity. Its result returns to the caller's
     * onActivityResult under IAP.REQUEST_CODE_IAP.
     */
    fun startPayment(paymentData: PaymentData?,activity: Activity) {
        if (getInitToken() == null) {
            Log.d(UptodownSdk::class.java.name,context.getString(R.string.error_init_token))
            return
        } else if (paymentData == null) {
            Log.d(UptodownSdk::class.java.name,context.getString(R.string.msg_paymentdata_required))
            return
        } else if (paymentData.clientId == null || paymentData.clientId == "") {
            Log.d(UptodownSdk::class.java.name,context.getString(R.string.msg_clientid_required))
            return
        } else if (paymentData.product == null) {
            Log.d(UptodownSdk::class.java.name,context.getString(R.string.msg_product_required))
            return
        } else if (paymentData.cpOrderId == null || paymentData.cpOrderId == "") {
            Log.d(UptodownSdk::class.java.name,context.getString(R.string.msg_cporderid_required))
            return
        }

        val intent = Intent(context, IAP::class.java)
        // Pass object to next activity
        val bundle = Bundle()
        // IAP must read the object back as the "paymentData" parcelable inside the "bundle" extra.
        // Changing either key on one side only breaks the handoff.
        bundle.putParcelable("paymentData", paymentData)
        intent.putExtra("bundle", bundle)
        activity.startActivityForResult(intent,IAP.REQUEST_CODE_IAP)
        // Must follow startActivityForResult so the enter and exit animations apply to this
        // transition.
        activity.overridePendingTransition(R.anim.bottom_to_original_in,R.anim.fade_out)
    }

    /**
     * Fails through the listener with IAPHELPER_MISSING_TOKEN while no init token is stored.
     * Otherwise it posts limit and offset, as decimal strings, plus appID when stored.
     */
    fun queryInventory ( limit:Int, offset:Int, queryInventoryListener: QueryInventoryListener? ) {
        if (getInitToken() == null) {
            Log.d(UptodownSdk::class.java.name,context.getString(R.string.error_init_token))
            queryInventoryListener?.onQueryInventoryFailed(IAPHELPER_MISSING_TOKEN,context.getString(R.string.error_init_token))
            return
        }

        val queue = getRequestQueue(context)
        val url = "https://secure.syleria.com/udpweb/purchases/inventory"

        // Request a string response from the provided URL.
        val stringRequest: StringRequest = object : StringRequest(Method.POST, url,
            Response.Listener<String> { response ->
                lastRetryTime = 0
                handleInventoryResponse(queryInventoryListener, response)
            },
            Response.ErrorListener { error -> handleInventoryError(queryInventoryListener, limit, offset,  error) }) {
            override fun getHeaders(): Map<String, String> {
                return Headers(context).headers
            }

            override fun getParams(): Map<String, String> {
                val params: MutableMap<String, String> = HashMap()
                params["limit"] = limit.toString()
                params["offset"] = offset.toString()
                getAppId()?.let { params["appID"] = it }
                return params
            }

        }

        // Add the request to the RequestQueue.
        queue.add(stringRequest)
    }

    /**
     * Parses the inventory reply. Success needs a non-null "data" holding "receipts", and each
     * array element becomes a Receipt via fromJSONObject. A JSON error anywhere yields
     * error_invalid_json with IAPHELPER_UNKNOWN_ERROR.
     */
    private fun handleInventoryResponse(queryInventoryListener: QueryInventoryListener? , response: String) {
        var success:Int
        var errorMessage = context.getString(R.string.generic_error)
        var errorCode = IAPHELPER_UNKNOWN_ERROR

        try {
            val jsonResponse = JSONObject(response)
            success = if (!jsonResponse.isNull("success")) {
                jsonResponse.getInt("success")
            } else {
                0
            }

            if (success == 0) {
                if (!jsonResponse.isNull("errorCode")) {
                    errorCode = jsonResponse.getInt("errorCode")
                }

                if (!jsonResponse.isNull("errorMessage")) {
                    errorMessage = jsonResponse.getString("errorMessage")
                }
                queryInventoryListener?.onQueryInventoryFailed(errorCode, errorMessage)
            } else if (!jsonResponse.isNull("data")) {
                val dataJson = jsonResponse.getJSONObject("data")
                if (!dataJson.isNull("receipts")) {
                    val receipts = ArrayList<Receipt>()
                    val receiptArray = dataJson.getJSONArray("receipts")
                    // An empty receipts array still counts as success, and the listener gets an
                    // empty list.
                    if (receiptArray.length() > 0) {
                        for (i in 0 until receiptArray.length()) {
                            val receipt = Receipt()
                            receipt.fromJSONObject(receiptArray.getJSONObject(i))
                            receipts.add(receipt)
                        }
                    }
                    queryInventoryListener?.onQueryInventoryReceived(receipts)
                } else {
                    // "data" is present but has no "receipts". The generic error is reported even
                    // though success was non-zero.
                    queryInventoryListener?.onQueryInventoryFailed(IAPHELPER_UNKNOWN_ERROR, errorMessage)
                }
            } else {
                queryInventoryListener?.onQueryInventoryFailed(IAPHELPER_UNKNOWN_ERROR, errorMessage)
            }
        } catch(jsone: JSONException) {
            jsone.printStackTrace()
            queryInventoryListener?.onQueryInventoryFailed(errorCode, context.getString(R.string.error_invalid_json))
        } catch(e:Exception){
            e.printStackTrace()
            queryInventoryListener?.onQueryInventoryFailed(errorCode, errorMessage)
        }
    }

    /**
     * Same retry rule as handleInitError: one delayed retry on a qualifying 401, otherwise the
     * error body's code and message. Unlike init, it leaves the stored token alone.
     */
    private fun handleInventoryError(queryInventoryListener: QueryInventoryListener?, limit: Int, offset: Int, error: VolleyError) {
        var errorCode = IAPHELPER_UNKNOWN_ERROR
        var errorMessage = context.getString(R.string.generic_error)
        var retry = false
        try {
            val networkResponse = error.networkResponse
            if (networkResponse.statusCode == 401) {
                val clockOffset = Crypto.getOffsetInMillis()
                if (debug ||
                    !(clockOffset in Constants.TIMEOUT_ACCEPTABLE..3541000L)) {
                    if (lastRetryTime != 0L) {
                        lastRetryTime = 0
                    } else {
                        retry = true
                        Handler().postDelayed(
                            { retryQueryInventory(queryInventoryListener, limit, offset ) },Constants.DELAY_RETRY)
                    }
                }
            }

            if (!retry) {
                val responseString = String(networkResponse.data, Charsets.UTF_8)
                val jsonResponse = JSONObject(responseString)
                if (!jsonResponse.isNull("errorCode")) {
                    errorCode = jsonResponse.getInt("errorCode")
                }

                if (!jsonResponse.isNull("errorMessage")) {
                    errorMessage = jsonResponse.getString("errorMessage")
                }
            }

        } catch(jsone: JSONException) {
            jsone.printStackTrace()
            errorMessage = context.getString(R.string.error_invalid_json)
        } catch(e:Exception){
            e.printStackTrace()
        }
        if (!retry) {
            queryInventoryListener?.onQueryInventoryFailed(errorCode, errorMessage)
        }
    }

    /**
     * Sets the shared marker, then re-sends with the same limit, offset and listener, so the
     * second attempt posts the same form.
     */
    private fun retryQueryInventory( queryInventoryListener: QueryInventoryListener?,limit: Int,offset:Int) {
        lastRetryTime = System.currentTimeMillis()
        queryInventory(limit, offset, queryInventoryListener)
    }

    /**
     * Passing null productIds leaves the productIDs field out of the request entirely.
     */
    fun queryProducts ( limit:Int, offset:Int, queryProductsListener: QueryProductsListener? ) {
        queryProducts(null, limit, offset, queryProductsListener)
    }

    /**
     * Stops with IAPHELPER_MISSING_TOKEN while no init token is stored. Otherwise it posts the
     * optional id list, appID, limit, offset and the country saved by init.
     */
    fun queryProducts ( productIds: List<String>?, limit:Int, offset:Int, queryProductsListener: QueryProductsListener? ) {
        if (getInitToken() == null) {
            Log.d(UptodownSdk::class.java.name,context.getString(R.string.error_init_token))
            queryProductsListener?.onQueryProductsFailed(IAPHELPER_MISSING_TOKEN,context.getString(R.string.error_init_token))
            return
        }

        val queue = getRequestQueue(context)
        val url = "https://secure.syleria.com/udpweb/products/list"

        // Request a string response from the provided URL.
        val stringRequest: StringRequest = object : StringRequest(Method.POST, url,
            Response.Listener<String> { response ->
                lastRetryTime = 0
                handleProductsResponse(queryProductsListener, response)
            },
            Response.ErrorListener { error -> handleProductsError(queryProductsListener, productIds, limit, offset,  error) }) {
            override fun getHeaders(): Map<String, String> {
                return Headers(context).headers
            }

            override fun getParams(): Map<String, String> {
                val params: MutableMap<String, String> = HashMap()
                // Joins the ids with commas. For example, ["a","b","c"] becomes "a,b,c". An empty
                // list still sends productIDs as an empty string. An empty id met while the
                // builder is still empty is dropped, so ["", "b"] becomes "b".
                if (productIds != null) {
                    var productString = StringBuilder()
                    for (productId in productIds) {
                        if (productString.isEmpty()) {
                            productString = StringBuilder(productId)
                        } else {
                            productString.append(",").append(productId)
                        }
                    }

                    params["productIDs"] = productString.toString()
                }

                getAppId()?.let { params["appID"] = it }
                params["limit"] = limit.toString()
                params["offset"] = offset.toString()
                // Country comes from the last successful init that returned one, or from
                // setCountry. It is omitted when none is stored.
                getCountry()?.let { params["country"] = it }

                return params
            }
        }

        // Add the request to the RequestQueue.
        queue.add(stringRequest)
    }

    /**
     * Same success and failure mapping as the inventory handler, but it reads "products" into
     * Product objects. An empty array gives the listener an empty list.
     */
    private fun handleProductsResponse(queryProductsListener: QueryProductsListener? , response: String) {
        var success:Int
        var errorMessage = context.getString(R.string.generic_error)
        var errorCode = IAPHELPER_UNKNOWN_ERROR

        try {
            val jsonResponse = JSONObject(response)
            success = if (!jsonResponse.isNull("success")) {
                jsonResponse.getInt("success")
            } else {
                0
            }

            if (success == 0) {
                if (!jsonResponse.isNull("errorCode")) {
                    errorCode = jsonResponse.getInt("errorCode")
                }

                if (!jsonResponse.isNull("errorMessage")) {
                    errorMessage = jsonResponse.getString("errorMessage")
                }
                queryProductsListener?.onQueryProductsFailed(errorCode, errorMessage)
            } else if (!jsonResponse.isNull("data")) {
                val dataJson = jsonResponse.getJSONObject("data")
                if (!dataJson.isNull("products") ) {
                    val products = ArrayList<Product>()
                    val productsArray = dataJson.getJSONArray("products")
                    if (productsArray.length() > 0) {
                        for (i in 0 until productsArray.length()) {
                            val product = Product()
                            product.fromJSONObject(productsArray.getJSONObject(i))
                            products.add(product)
                        }
                    }
                    queryProductsListener?.onQueryProductsReceived(products)
                } else {
                    queryProductsListener?.onQueryProductsFailed(IAPHELPER_UNKNOWN_ERROR, errorMessage)
                }
            } else {
                queryProductsListener?.onQueryProductsFailed(IAPHELPER_UNKNOWN_ERROR, errorMessage)
            }
        } catch(jsone: JSONException) {
            jsone.printStackTrace()
            queryProductsListener?.onQueryProductsFailed(errorCode, context.getString(R.string.error_invalid_json))
        } catch(e:Exception){
            e.printStackTrace()
            queryProductsListener?.onQueryProductsFailed(errorCode, errorMessage)
        }
    }

    /**
     * Keeps productIds along with limit and offset so the delayed retry re-sends the same query.
     */
    private fun handleProductsError(queryProductsListener: QueryProductsListener?, productIds:List<String>?, limit: Int, offset: Int, error: VolleyError) {
        var errorCode = IAPHELPER_UNKNOWN_ERROR
        var errorMessage = context.getString(R.string.generic_error)
        var retry = false
        try {
            val networkResponse = error.networkResponse
            if (networkResponse.statusCode == 401) {
                val clockOffset = Crypto.getOffsetInMillis()
                if (debug ||
                    !(clockOffset in Constants.TIMEOUT_ACCEPTABLE..3541000L)) {
                    if (lastRetryTime != 0L) {
                        lastRetryTime = 0
                    } else {
                        retry = true
                        Handler().postDelayed(
                            { retryQueryProducts(queryProductsListener, productIds, limit, offset ) },Constants.DELAY_RETRY)
                    }
                }
            }

            if (!retry) {
                val responseString = String(networkResponse.data, Charsets.UTF_8)
                val jsonResponse = JSONObject(responseString)
                if (!jsonResponse.isNull("errorCode")) {
                    errorCode = jsonResponse.getInt("errorCode")
                }

                if (!jsonResponse.isNull("errorMessage")) {
                    errorMessage = jsonResponse.getString("errorMessage")
                }
            }

        } catch(jsone: JSONException) {
            jsone.printStackTrace()
            errorMessage = context.getString(R.string.error_invalid_json)
        } catch(e:Exception){
            e.printStackTrace()
        }
        if (!retry) {
            queryProductsListener?.onQueryProductsFailed(errorCode, errorMessage)
        }
    }

    /**
     * Sets the shared marker before re-sending, which limits this query to one retry.
     */
    private fun retryQueryProducts( queryProductsListener: QueryProductsListener?, productIds: List<String>?,limit: Int,offset:Int) {
        lastRetryTime = System.currentTimeMillis()
        queryProducts(productIds, limit, offset, queryProductsListener)
    }

    /**
     * Needs a stored token and a receipt with both cpOrderId and productId. All of these checks
     * report the same IAPHELPER_MISSING_TOKEN code and error_init_token message.
     */
    fun consumePurchase( receipt: Receipt?, purchaseListener: PurchaseListener? ) {
        if (getInitToken() == null || receipt == null || receipt.cpOrderId == null || receipt.productId == null) {
            Log.d(UptodownSdk::class.java.name,context.getString(R.string.error_init_token))
            purchaseListener?.onPurchaseConsumeFailed(IAPHELPER_MISSING_TOKEN,context.getString(R.string.error_init_token))
            return
        }

        val queue = getRequestQueue(context)
        val url = "https://secure.syleria.com/udpweb/purchases/consume"

        // Request a string response from the provided URL.
        val stringRequest: StringRequest = object : StringRequest(Method.POST, url,
            Response.Listener<String> { response ->
                lastRetryTime = 0
                handleConsumeResponse(purchaseListener, response)
            },
            Response.ErrorListener { error -> handleConsumeError(purchaseListener,  receipt, error) }) {
            override fun getHeaders(): Map<String, String> {
                return Headers(context).headers
            }

            override fun getParams(): Map<String, String> {
                val params: MutableMap<String, String> = HashMap()
                // Both fields were checked non-null above, so these let blocks always add them.
                // appID is added only when stored.
                receipt.cpOrderId?.let { params["cpOrderID"] = it }
                receipt.productId?.let { params["productID"] = it }
                getAppId()?.let { params["appID"] = it }
                return params
            }
        }

        // Add the request to the RequestQueue.
        queue.add(stringRequest)
    }

    /**
     * On success, the "data" object is parsed as the consumed Receipt. When success is 0, the
     * listener gets the body's errorMessage, or the generic error when it carries none.
     */
    private fun handleConsumeResponse(purchaseListener: PurchaseListener? , response: String) {
        var errorMessage = context.getString(R.string.generic_error)
        var errorCode = IAPHELPER_UNKNOWN_ERROR

        try {
            val jsonResponse = JSONObject(response)
            val success = if (!jsonResponse.isNull("success")) {
                jsonResponse.getInt("success")
            } else {
                0
            }

            if (success == 0) {
                if (!jsonResponse.isNull("errorCode")) {
                    errorCode = jsonResponse.getInt("errorCode")
                }

                if (!jsonResponse.isNull("errorMessage")) {
                    errorMessage = jsonResponse.getString("errorMessage")
                }
                purchaseListener?.onPurchaseConsumeFailed(errorCode, errorMessage)
            } else {
                // A success reply without "data" fails with the generic message, and the listener
                // never gets a receipt.
                if (!jsonResponse.isNull("data")) {
                    val dataJson = jsonResponse.getJSONObject("data")
                    val receipt = Receipt()
                    receipt.fromJSONObject(dataJson)
                    purchaseListener?.onPurchaseConsumed(receipt)
                } else {
                    purchaseListener?.onPurchaseConsumeFailed(IAPHELPER_UNKNOWN_ERROR, errorMessage)
                }
            }
        } catch(jsone: JSONException) {
            jsone.printStackTrace()
            purchaseListener?.onPurchaseConsumeFailed(errorCode, context.getString(R.string.error_invalid_json))
        } catch(e:Exception){
            e.printStackTrace()
            purchaseListener?.onPurchaseConsumeFailed(errorCode, errorMessage)
        }
    }

    /**
     * Same retry rule as the other error handlers. The non-null receipt is kept so the retry can
     * call consumePurchase with it again.
     */
    private fun handleConsumeError(purchaseListener: PurchaseListener?, receipt: Receipt, error: VolleyError) {
        var errorCode = IAPHELPER_UNKNOWN_ERROR
        var errorMessage = context.getString(R.string.generic_error)
        var retry = false
        try {
            val networkResponse = error.networkResponse
            if (networkResponse.statusCode == 401) {
                val offset = Crypto.getOffsetInMillis()
                if (debug ||
                    !(offset in Constants.TIMEOUT_ACCEPTABLE..3541000L)) {
                    if (lastRetryTime != 0L) {
                        lastRetryTime = 0
                    } else {
                        retry = true
                        Handler().postDelayed(
                            { retryConsume(receipt, purchaseListener) },Constants.DELAY_RETRY)
                    }
                }
            }

            if (!retry) {
                val responseString = String(networkResponse.data, Charsets.UTF_8)
                val jsonResponse = JSONObject(responseString)
                if (!jsonResponse.isNull("errorCode")) {
                    errorCode = jsonResponse.getInt("errorCode")
                }

                if (!jsonResponse.isNull("errorMessage")) {
                    errorMessage = jsonResponse.getString("errorMessage")
                }
            }

        } catch(jsone: JSONException) {
            jsone.printStackTrace()
            errorMessage = context.getString(R.string.error_invalid_json)
        } catch(e:Exception){
            e.printStackTrace()
        }
        if (!retry) {
            if (purchaseListener != null) {
                purchaseListener.onPurchaseConsumeFailed(errorCode, errorMessage)
            }
        }
    }

    /**
     * Re-enters consumePurchase, which checks the token and receipt fields again before sending.
     */
    private fun retryConsume( receipt: Receipt?, purchaseListener: PurchaseListener? ) {
        lastRetryTime = System.currentTimeMillis()
        consumePurchase(receipt, purchaseListener)
    }

    /**
     * Uses apply, so the write is asynchronous on disk but visible to the next read at once. A
     * null value removes the key. Exceptions are printed and not rethrown.
     */
    private fun storePreference(context: Context, keyPreference: String, value: String?) {
        try {
            val sharedPreferences = context.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE)
            val editor = sharedPreferences.edit()
            editor.putString(keyPreference, value)
            editor.apply()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Returns null when the key is absent or reading throws. defaultValue is passed to getString
     * only after contains confirms the key exists.
     */
    private fun readPreference(context: Context, key: String, defaultValue: String?): String? {
        var value: String? = null
        try {
            val sharedPreferences = context.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE)
            if (sharedPreferences.contains(key)) {
                value = sharedPreferences.getString(key, defaultValue)
            }
        } catch (e: Exception) {
        }
        return value
    }
}
