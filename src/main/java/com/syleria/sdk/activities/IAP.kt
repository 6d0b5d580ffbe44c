/*
 * Runs an in-app purchase inside a WebView. It reads a PaymentData from the launching intent and
 * asks the server whether the product can be bought. It then fetches a payment page URL, posts the
 * order fields to it, and checks the payment when the activity is closed. Control moves through
 * chained Volley requests; each response handler either starts the next request or ends the
 * activity through finishWithError or finishWithReceipt. If no country is stored yet, a country
 * list is shown first and a tap resumes the chain. The three error handlers share lastRetryTime so
 * that a 401 triggers at most one delayed retry per request.
 */
package com.syleria.sdk.activities

import android.annotation.SuppressLint
import android.annotation.TargetApi
import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.provider.Settings
import android.support.v7.widget.DefaultItemAnimator
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.Log
import android.view.View
import android.webkit.JavascriptInterface
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import com.android.volley.Response
import com.android.volley.VolleyError
import com.android.volley.toolbox.StringRequest
import com.syleria.sdk.R
import com.syleria.sdk.UptodownSdk
import com.syleria.sdk.adapters.CountryAdapter
import com.syleria.sdk.listeners.CountryClickListener
import com.syleria.sdk.models.Country
import com.syleria.sdk.models.PaymentData
import com.syleria.sdk.models.Receipt
import com.syleria.sdk.util.Constants
import com.syleria.sdk.util.Crypto
import com.syleria.sdk.util.CustomWebViewClient
import com.syleria.sdk.util.Headers
import com.syleria.sdk.util.SpacesItemDecoration

import java.io.IOException
import java.net.URLEncoder
import java.util.Locale

import org.json.JSONException
import org.json.JSONObject

/**
 * Implements CountryClickListener so the country adapter can report taps back. finish() is
 * overridden, so closing with payment data first verifies the payment. The two finishWith methods
 * call super.finish() to actually end the activity.
 */
class IAP : Activity(), CountryClickListener {

    /**
     * Country list parsed from the bundled asset and sorted. It is only loaded when no country is
     * stored, and onCountryClick indexes it by adapter position.
     */
    private var countries: ArrayList<Country>? = null
    private var webView: WebView? = null
    private var recyclerView: RecyclerView? = null
    private var countryLayout: RelativeLayout? = null
    /**
     * Last alert built by showAlert, kept so that a new alert can dismiss the previous one.
     */
    private var dialog: AlertDialog? = null
    /**
     * Order read from the intent bundle. When it is null, requestPurchasable ends with an error
     * and finish() skips the payment check.
     */
    private var paymentData: PaymentData? = null
    /**
     * Result sent back by finishWithError. Each response handler first resets errorMsg and
     * errorCode to the generic error, so every failure path has a code and message, then
     * overwrites them with server values when present.
     */
    private var errorMsg: String? = null
    private var errorCode: Int = 0

    /**
     * 0 means no retry is pending. A retry stamps the current time, so a second 401 on the same
     * request sees a non-zero value, clears it, and fails instead of retrying again. Any
     * successful response resets it to 0.
     */
    private var lastRetryTime: Long = 0

    /**
     * Stores the chosen code through UptodownSdk.setCountry; buildPostParams later reads it back
     * as the country field. It then starts the purchase chain and swaps the picker for the
     * WebView.
     */
    override fun onCountryClick(position: Int) {
        UptodownSdk(this).setCountry(countries?.get(position)?.code)
        requestPurchasable(paymentData)
        webView?.visibility = View.VISIBLE
        countryLayout?.visibility = View.GONE
    }

    /**
     * Callbacks that the page triggers through WebAppInterface; onCreate routes alerts to
     * showAlert and the close call to finish().
     */
    interface WebIAPListener {
        fun onAlertIAPLaunched(msg: String)
        fun onCloseIAPClick()
    }

    class WebAppInterface(private val listener: WebIAPListener) {

        @JavascriptInterface
        fun alertIAP(msg: String) {
            listener.onAlertIAPLaunched(msg)
        }

        @JavascriptInterface
        fun closeIAP() {
            listener.onCloseIAPClick()
        }
    }

    @SuppressLint("AddJavascriptInterface")
    @TargetApi(19)
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.iap)
        // Any exception during setup is only logged; the activity then stays open with whatever
        // views were already set up.
        try {
            // The PaymentData is nested inside a Bundle extra rather than placed directly on the
            // intent; if that bundle is missing, paymentData stays null.
            intent.getBundleExtra(EXTRA_KEY_BUNDLE)?.let {
                paymentData = it.getParcelable(EXTRA_KEY_PAYMENTDATA)
            }

            findViewById<ImageView>(R.id.iv_back_iap).setOnClickListener {
                onBackClicked(this@IAP, it)
            }

            findViewById<TextView>(R.id.tv_title_iap).text = paymentData?.product?.title

            webView = findViewById(R.id.wv_iap)
            webView?.settings?.layoutAlgorithm = WebSettings.LayoutAlgorithm.NORMAL
            webView?.settings?.javaScriptEnabled = true


            // Wide viewport plus overview mode fits the page to the screen width. Zoom is allowed
            // by gesture while the on-screen zoom buttons stay hidden.
            webView?.settings?.useWideViewPort = true
            webView?.settings?.loadWithOverviewMode = true
            webView?.settings?.builtInZoomControls = true
            webView?.settings?.displayZoomControls = false
            webView?.settings?.setSupportZoom(true)
            webView?.scrollBarStyle = View.SCROLLBARS_OUTSIDE_OVERLAY
            webView?.isScrollbarFadingEnabled = true

            // The initial scale is a percentage, so the page starts at 80% size.
            webView?.setInitialScale(80)

            // DOM storage and database support are enabled for page scripts. Below API 19 a
            // database path is also set, pointing at the app's own databases folder.
            webView?.settings?.domStorageEnabled = true
            webView?.settings?.databaseEnabled = true
            if (Build.VERSION.SDK_INT < 19) {
                webView?.settings?.databasePath =
                        "/data/data/$packageName/databases/"
            }
            webView?.webViewClient = CustomWebViewClient(this)
            val webIAPListener = object : WebIAPListener {
                override fun onAlertIAPLaunched(msg: String) {
                    showAlert(msg)
                }

                override fun onCloseIAPClick() {
                    finish()
                }
            }
            // Page scripts call UptodownSDK.alertIAP(msg) and UptodownSDK.closeIAP(). Closing goes
            // through the overridden finish(), so it also triggers the payment check.
            webView?.addJavascriptInterface(WebAppInterface(webIAPListener), "UptodownSDK")

            // Without a stored country, the WebView is hidden and the sorted picker is shown; the
            // chain starts only after onCountryClick. With a stored country, the chain starts at
            // once.
            if (UptodownSdk(this).getCountry() == null) {
                webView?.visibility = View.GONE
                countries = loadCountries()
                sortCountries()
                countryLayout = findViewById(R.id.rl_selector_country_iap)
                countryLayout?.visibility = View.VISIBLE

                recyclerView = findViewById(R.id.rv_countries_iap)
                recyclerView?.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
                recyclerView?.addItemDecoration(SpacesItemDecoration(2))
                recyclerView?.itemAnimator = DefaultItemAnimator()
                recyclerView?.adapter = CountryAdapter(countries, this)

            } else {
                requestPurchasable(paymentData)
            }

        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Back arrow handler. It goes through the overridden finish(), so a payment check runs before
     * the activity closes whenever there is payment data.
     */
    private fun onBackClicked(iap: IAP, view: View) {
        iap.finish()
    }

    /**
     * First request of the chain: asks the server whether the product in pData is purchasable for
     * this device, identified by ANDROID_ID. With no PaymentData or no product, it ends at once
     * with the generic error.
     */
    private fun requestPurchasable(pData: PaymentData?) {

        pData?.product?.let {
            val queue = UptodownSdk.getRequestQueue(applicationContext)
            val androidId = Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID)
            // The path is /udpweb/products/purchasable/{productId}/{androidId}; for example,
            // product 42 gives .../purchasable/42/<androidId>.
            val url = "https://secure.syleria.com".plus("/udpweb/products/purchasable/").plus(it.id).plus("/").plus(androidId)
            val iap = this
            // A success clears lastRetryTime, so a later 401 on the next request may again retry
            // once.
            val responseListener = Response.Listener<String> { response -> iap.lastRetryTime = 0; handlePurchasableResponse(iap, response) }
            val errorListener = Response.ErrorListener { error -> handlePurchasableError(iap, error) }
            // Anonymous StringRequest subclass, so that each request carries the headers built by
            // Headers for this context.
            val stringRequest: StringRequest = object : StringRequest(Method.GET, url, responseListener, errorListener) {
                override fun getHeaders(): Map<String, String> {
                    return Headers(applicationContext).headers
                }
            }

            queue.add(stringRequest)
        } ?: run {

            errorCode = UptodownSdk.IAPHELPER_UNKNOWN_ERROR
            errorMsg = getString(R.string.generic_error)
            finishWithError()
        }
    }

    /**
     * Shared pattern with handleUrlError and handlePaymentCheckError. A 401 may schedule one
     * delayed retry; otherwise the server's JSON error body fills errorCode and errorMsg and the
     * activity finishes with an error.
     */
    private fun handlePurchasableError(iap: IAP, error: VolleyError) {
        var retry = false
        try {
            // Volley leaves networkResponse null when there was no HTTP reply. The resulting
            // exception lands in the generic catch below, and the activity then finishes with the
            // current error fields.
            if (error.networkResponse.statusCode == 401) {
                val offsetInMillis = Crypto.getOffsetInMillis()
                // A retry is attempted only in debug mode, or when Crypto.getOffsetInMillis() is
                // below Constants.TIMEOUT_ACCEPTABLE or above 3541000; otherwise the 401 is
                // treated as final.
                if (UptodownSdk.debug || offsetInMillis < Constants.TIMEOUT_ACCEPTABLE || offsetInMillis > 3541000) {
                    // Trace: the first 401 sees lastRetryTime 0 and schedules
                    // retryPurchasableRequest after Constants.DELAY_RETRY. That call stamps the
                    // time, so a second 401 takes the else branch, resets to 0 and fails.
                    if (iap.lastRetryTime == 0L) {
                        retry = true
                        // Handler() binds to the calling thread's looper. Volley delivers listener
                        // callbacks on the main thread, so the retry is posted there.
                        Handler().postDelayed({ retryPurchasableRequest(iap) }, Constants.DELAY_RETRY)
                    } else {
                        iap.lastRetryTime = 0
                    }
                }
            }

            if (!retry) {
                iap.errorCode = UptodownSdk.IAPHELPER_UNKNOWN_ERROR
                iap.errorMsg = iap.getString(R.string.generic_error)

                // Parses the error body as JSON. A non-JSON body throws JSONException, so the
                // message becomes error_invalid_json while errorCode stays the generic one.
                val stringData = String(error.networkResponse.data)
                val json = JSONObject(stringData)
                if (!json.isNull("errorCode")) {
                    iap.errorCode = json.getInt("errorCode")
                }
                if (!json.isNull("errorMessage")) {
                    iap.errorMsg = json.getString("errorMessage")
                    Log.d(javaClass.name, iap.errorMsg!!)
                }
            }
        } catch (e: JSONException) {
            e.printStackTrace()
            iap.errorMsg = iap.getString(R.string.error_invalid_json)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // Finishing is skipped only when a retry was scheduled, so the activity stays open waiting
        // for it.
        if (!retry) {
            iap.finishWithError()
        }
    }

    /**
     * Stamps the retry time before re-sending; this stamp is what limits each request to one
     * retry.
     */
    private fun retryPurchasableRequest(iap: IAP) {
        iap.lastRetryTime = System.currentTimeMillis()
        iap.requestPurchasable(iap.paymentData)
    }

    /**
     * A missing success field counts as 0 (failure). Success with data.purchasable == 1 moves on
     * to requestPaymentUrl, and any other purchasable value reports the product as already
     * purchased. A success without data is treated as invalid JSON.
     */
    private fun handlePurchasableResponse(iap: IAP, response: String) {
        iap.errorCode = UptodownSdk.IAPHELPER_UNKNOWN_ERROR
        iap.errorMsg = iap.getString(R.string.generic_error)

        try {
            val json = JSONObject(response)
            val success = if (!json.isNull("success")) json.getInt("success") else 0

            if (success == 0) {
                if (!json.isNull("errorCode")) {
                    iap.errorCode = json.getInt("errorCode")
                }
                if (!json.isNull("errorMessage")) {
                    iap.errorMsg = json.getString("errorMessage")
                }
                iap.finishWithError()
            } else if (!json.isNull("data")) {
                val data = json.getJSONObject("data")
                if (!data.isNull("purchasable") && data.getInt("purchasable") == 1) {
                    iap.requestPaymentUrl()
                } else {
                    iap.errorMsg = iap.getString(R.string.error_product_already_purchased)
                    iap.finishWithError()
                }
            } else {
                iap.errorMsg = iap.getString(R.string.error_invalid_json)
                iap.finishWithError()
            }
        } catch (e: JSONException) {
            e.printStackTrace()
            iap.errorMsg = iap.getString(R.string.error_invalid_json)
            iap.finishWithError()
        } catch (e: Exception) {
            e.printStackTrace()
            iap.finishWithError()
        }
    }

    /**
     * Second request: fetches the payment page URL, with the three-letter language appended as an
     * extra path segment, for example /udpweb/payment/geturl/spa for a Spanish locale.
     */
    private fun requestPaymentUrl() {

        val queue = UptodownSdk.getRequestQueue(applicationContext)
        var url = "https://secure.syleria.com/udpweb/payment/geturl"
        val language = getLanguage()
        if (language != null) {
            url = url.plus("/").plus(language)
        }

        val iap = this
        val responseListener = Response.Listener<String> { response -> iap.lastRetryTime = 0; handleUrlResponse(iap, response) }
        val errorListener = Response.ErrorListener { error -> handleUrlError(iap, error) }
        val stringRequest: StringRequest = object : StringRequest(Method.GET, url, responseListener, errorListener) {
            override fun getHeaders(): Map<String, String> {
                return Headers(applicationContext).headers
            }
        }

        queue.add(stringRequest)
    }

    /**
     * Returns the ISO 639-2 code of the default locale, for example "spa" for Spanish.
     * getISO3Language throws MissingResourceException when no three-letter code exists; both that
     * case and an empty result fall back to "eng".
     */
    private fun getLanguage(): String {
        return try {
            var lang = Locale.getDefault().isO3Language
            if (lang.isEmpty()) {
                lang = "eng"
            }
            lang
        } catch (e: Exception) {
            "eng"
        }
    }

    /**
     * Same single-retry flow as handlePurchasableError, but the retry re-requests the payment URL.
     */
    private fun handleUrlError(iap: IAP, error: VolleyError) {
        var retry = false
        try {
            if (error.networkResponse.statusCode == 401) {

                val offsetInMillis = Crypto.getOffsetInMillis()
                if (UptodownSdk.debug || offsetInMillis < Constants.TIMEOUT_ACCEPTABLE || offsetInMillis > 3541000) {
                    if (iap.lastRetryTime == 0L) {
                        retry = true
                        Handler().postDelayed({ retryUrlRequest(iap) }, Constants.DELAY_RETRY)
                    } else {
                        iap.lastRetryTime = 0
                    }
                }
            }

            if (!retry) {
                iap.errorCode = UptodownSdk.IAPHELPER_UNKNOWN_ERROR
                iap.errorMsg = iap.getString(R.string.generic_error)

                val stringData = String(error.networkResponse.data)
                val json = JSONObject(stringData)
                if (!json.isNull("errorCode")) {
                    iap.errorCode = json.getInt("errorCode")
                }
                if (!json.isNull("errorMessage")) {
                    iap.errorMsg = json.getString("errorMessage")
                    Log.d(javaClass.name, iap.errorMsg!!)
                }
            }
        } catch (e: JSONException) {
            e.printStackTrace()
            iap.errorMsg = iap.getString(R.string.error_invalid_json)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        if (!retry) {
            iap.finishWithError()
        }
    }

    private fun retryUrlRequest(iap: IAP) {
        iap.lastRetryTime = System.currentTimeMillis()
        iap.requestPaymentUrl()
    }

    /**
     * On success with a url field, the page is opened through a POST of the order fields; a
     * success without url finishes with error_invalid_json.
     */
    private fun handleUrlResponse(iap: IAP, response: String) {
        iap.errorCode = UptodownSdk.IAPHELPER_UNKNOWN_ERROR
        iap.errorMsg = iap.getString(R.string.generic_error)

        try {
            val json = JSONObject(response)
            val success = if (!json.isNull("success")) json.getInt("success") else 0

            if (success == 0) {
                if (!json.isNull("errorCode")) {
                    iap.errorCode = json.getInt("errorCode")
                }
                if (!json.isNull("errorMessage")) {
                    iap.errorMsg = json.getString("errorMessage")
                }
            } else if (!json.isNull("url")) {
                val url = json.getString("url")
                iap.openUrlPost(url)
            } else {
                iap.errorMsg = iap.getString(R.string.error_invalid_json)
                iap.finishWithError()
            }
        } catch (e: JSONException) {
            e.printStackTrace()
            iap.errorMsg = iap.getString(R.string.error_invalid_json)
            iap.finishWithError()
        } catch (e: Exception) {
            e.printStackTrace()
            iap.finishWithError()
        }
    }

    /**
     * Builds the country list from the bundled country_vat.json asset. If the asset cannot be
     * read, parseCountries receives null and returns an empty list.
     */
    private fun loadCountries(): ArrayList<Country> {
        return parseCountries(readCountryAsset())
    }

    /**
     * Reads the asset in chunks sized by available() until it reports 0, decoding each chunk as
     * UTF-8 (Kotlin's String(ByteArray) default). Returns null on IOException.
     */
    private fun readCountryAsset(): String? {
        val buf = StringBuilder()
        try {
            val conf = assets.open("country_vat.json")
            var available = conf.available()
            while (available > 0) {
                var data = ByteArray(available)
                conf.read(data)
                buf.append(String(data))
                available = conf.available()
            }
            conf.close()
            return buf.toString()
        } catch (e: IOException) {
            e.printStackTrace()
            return null
        }
    }

    /**
     * Sorts in place with compareCountries; a null list is left alone.
     */
    private fun sortCountries() {

        countries?.sortWith(Comparator<Country> { country1, country2 -> compareCountries(country1, country2) })
    }

    /**
     * Named countries come before unnamed ones, and the "XX" entry after every other named
     * country; the rest are ordered by name ignoring case. For example, [unnamed, XX "Other",
     * "spain", "France"] sorts to France, spain, Other, unnamed.
     */
    private fun compareCountries(country1: Country, country2: Country): Int {
        return if (country1.name == null) (if (country2.name == null) 0 else 1)
        else if (country2.name == null) -1
        else if (country1.code == "XX") (if (country2.code == "XX") 0 else 1)
        else if (country2.code == "XX") -1
        else (country1.name!!).compareTo(country2.name!!, true)
    }

    /**
     * Expects an object with a "countries" array, and fills each element through
     * Country.fromJSONObject with this activity. Null input or a missing array gives an empty
     * list; malformed JSON throws JSONException up to onCreate's catch.
     */
    private fun parseCountries(jsonString: String?): ArrayList<Country> {
        var countries = ArrayList<Country>()

        if (jsonString != null) {
            val json = JSONObject(jsonString)

            if (!json.isNull("countries")) {
                val countriesArray = json.getJSONArray("countries")
                for (i in 0 until countriesArray.length()) {
                    val country = Country()
                    val countryJSON = countriesArray.getJSONObject(i)
                    country.fromJSONObject(countryJSON, this@IAP)
                    countries.add(country)
                }
            }
        }
        return countries
    }

    /**
     * Form body for the payment page POST. productID, androidID and clientID are always added;
     * cpOrderID, developerPayload, uid, source and country only when non-null. Values are
     * URL-encoded as UTF-8 except language, for example
     * productID=42&androidID=abc&clientID=7&language=eng.
     */
    private fun buildPostParams(): String {
        val productId = URLEncoder.encode(paymentData?.product?.id.toString(), "UTF-8")
        var params = "productID=".plus(productId)
        if (paymentData?.cpOrderId != null) {
            params = params.plus("&cpOrderID=").plus(URLEncoder.encode(paymentData?.cpOrderId, "UTF-8"))
        }
        if (paymentData?.developerPayload != null) {
            params = params.plus("&developerPayload=").plus(URLEncoder.encode(paymentData?.developerPayload, "UTF-8"))
        }
        val sdk = UptodownSdk(this)
        val userId = sdk.getUserId()
        if (userId != null) {
            params = params.plus("&uid=").plus(URLEncoder.encode(userId, "UTF-8"))
        }
        val androidId = Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID)
        params = params.plus("&androidID=").plus(URLEncoder.encode(androidId, "UTF-8"))
        params = params.plus("&clientID=").plus(URLEncoder.encode(paymentData?.clientId, "UTF-8"))
        val lng = getLanguage()
        if (lng != null) {
            params = params.plus("&language=").plus(lng)
        }
        val source = sdk.getSource()
        if (source != null) {
            params = params.plus("&source=").plus(URLEncoder.encode(source, "UTF-8"))
        }
        val country = sdk.getCountry()
        if (country != null) {
            params = params.plus("&country=").plus(URLEncoder.encode(country, "UTF-8"))
        }

        return params
    }

    /**
     * Returns errorCode and errorMsg under the extra keys with RESULT_CODE_IAP_ERROR. It calls
     * super.finish(), so the overridden finish() does not start another payment check.
     */
    private fun finishWithError() {
        val intent = Intent()
        intent.putExtra(EXTRA_KEY_ERRORCODE, errorCode)
        intent.putExtra(EXTRA_KEY_ERRORMSG, errorMsg)
        setResult(RESULT_CODE_IAP_ERROR, intent)
        super.finish()
    }

    /**
     * On API 21 and 22 the super call is skipped, so the override configuration is not applied
     * there; on other versions it is applied as usual.
     */
    override fun applyOverrideConfiguration(overrideConfiguration: Configuration) {
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) return

        super.applyOverrideConfiguration(overrideConfiguration)
    }

    /**
     * A finish() call while paymentData is set only starts the payment check. The activity
     * actually ends later, in finishWithReceipt or finishWithError, once that check answers.
     */
    override fun finish() {
        if (paymentData != null) {
            checkPayment(paymentData!!)
        } else {
            super.finish()
        }
    }

    /**
     * A result for REQUEST_CODE_ACTION_VIEW_URL triggers the payment check, or an error result
     * when there is no payment data. Other request codes only reach the super call.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == REQUEST_CODE_ACTION_VIEW_URL) {
            if (paymentData != null) {
                checkPayment(paymentData!!)
            } else {
                finishWithError()
            }
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Final request, on the path /udpweb/payment/check/{productId}/{cpOrderId}, for example
     * .../check/42/order7. Its handlers end the activity with a receipt or an error, or schedule
     * one retry on a qualifying 401.
     */
    private fun checkPayment(paymentData: PaymentData) {
        val queue = UptodownSdk.getRequestQueue(applicationContext)
        val url = "https://secure.syleria.com".plus("/udpweb/payment/check/").plus(paymentData.product?.id).plus("/").plus(paymentData.cpOrderId)
        val iap = this
        val responseListener = Response.Listener<String> { response -> iap.lastRetryTime = 0; handlePaymentCheckResponse(iap, response) }
        val errorListener = Response.ErrorListener { error -> handlePaymentCheckError(iap, paymentData, error) }
        val stringRequest: StringRequest = object : StringRequest(Method.GET, url, responseListener, errorListener) {
            override fun getHeaders(): Map<String, String> {
                return Headers(applicationContext).headers
            }
        }

        queue.add(stringRequest)
    }

    /**
     * Returns the Receipt under EXTRA_KEY_RECEIPT with RESULT_CODE_IAP_OK. It bypasses the
     * overridden finish(), so no further check is started.
     */
    private fun finishWithReceipt(receipt: Receipt) {
        val intent = Intent()
        intent.putExtra(EXTRA_KEY_RECEIPT, receipt)
        setResult(RESULT_CODE_IAP_OK, intent)
        super.finish()
    }

    /**
     * Same single-retry flow as handlePurchasableError; paymentData is passed through so that the
     * retry checks the same order.
     */
    private fun handlePaymentCheckError(iap: IAP, paymentData: PaymentData, error: VolleyError) {
        var retry = false
        try {
            if (error.networkResponse.statusCode == 401) {

                val offsetInMillis = Crypto.getOffsetInMillis()
                if (UptodownSdk.debug || offsetInMillis < Constants.TIMEOUT_ACCEPTABLE || offsetInMillis > 3541000) {
                    if (iap.lastRetryTime == 0L) {
                        retry = true
                        Handler().postDelayed({ retryPaymentCheck(iap, paymentData) }, Constants.DELAY_RETRY)
                    } else {
                        iap.lastRetryTime = 0
                    }
                }
            }

            if (!retry) {
                iap.errorCode = UptodownSdk.IAPHELPER_UNKNOWN_ERROR
                iap.errorMsg = iap.getString(R.string.generic_error)

                val stringData = String(error.networkResponse.data)
                val json = JSONObject(stringData)
                if (!json.isNull("errorCode")) {
                    iap.errorCode = json.getInt("errorCode")
                }
                if (!json.isNull("errorMessage")) {
                    iap.errorMsg = json.getString("errorMessage")
                    Log.d(javaClass.name, iap.errorMsg!!)
                }
            }
        } catch (e: JSONException) {
            e.printStackTrace()
            iap.errorMsg = iap.getString(R.string.error_invalid_json)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        if (!retry) {
            iap.finishWithError()
        }
    }

    private fun retryPaymentCheck(iap: IAP, paymentData: PaymentData) {
        iap.lastRetryTime = System.currentTimeMillis()
        iap.checkPayment(paymentData)
    }

    /**
     * success 1 with a data object builds a Receipt from it and returns that receipt. A success of
     * 0 or a missing success returns the server's error fields, and a success without data counts
     * as invalid JSON.
     */
    private fun handlePaymentCheckResponse(iap: IAP, response: String) {
        iap.errorCode = UptodownSdk.IAPHELPER_UNKNOWN_ERROR
        iap.errorMsg = iap.getString(R.string.generic_error)

        try {
            val json = JSONObject(response)
            val success = if (!json.isNull("success")) json.getInt("success") else 0

            if (success == 0) {
                if (!json.isNull("errorCode")) {
                    iap.errorCode = json.getInt("errorCode")
                }
                if (!json.isNull("errorMessage")) {
                    iap.errorMsg = json.getString("errorMessage")
                }
                iap.finishWithError()
            } else if (!json.isNull("data")) {
                val receipt = Receipt()
                val jsonReceipt = json.getJSONObject("data")
                receipt.fromJSONObject(jsonReceipt)
                iap.finishWithReceipt(receipt)
            } else {
                iap.errorMsg = iap.getString(R.string.error_invalid_json)
                iap.finishWithError()
            }
        } catch (e: JSONException) {
            e.printStackTrace()
            iap.errorMsg = iap.getString(R.string.error_invalid_json)
            iap.finishWithError()
        } catch (e: Exception) {
            e.printStackTrace()
            iap.finishWithError()
        }
    }

    /**
     * Shows the WebView and loads the payment page by POST, using the form body from
     * buildPostParams encoded as UTF-8 bytes.
     */
    fun openUrlPost(purchaseUrl: String) {

        webView?.visibility = View.VISIBLE
        val postData = buildPostParams().toByteArray(Charsets.UTF_8)
        webView?.postUrl(purchaseUrl, postData)
    }


    /**
     * Keeps at most one alert: the previous dialog is dismissed before a new one is built, and the
     * new one is shown only while the activity is not finishing.
     */
    private fun showAlert(msg: String) {
        if (dialog != null)
            dialog!!.dismiss()

        val builder = AlertDialog.Builder(this)
        builder.setMessage(msg)
        builder.setCancelable(true)
        builder.setPositiveButton(android.R.string.ok, { dialog, which ->
            onAlertOk(dialog, which)
        })

        dialog = builder.create()
        if (!isFinishing) {
            dialog!!.show()
        }
    }

    private fun onAlertOk(dialog: DialogInterface, which: Int) {
        dialog.dismiss()
    }

    /**
     * Result codes and extra keys used by the code that launches this activity and reads its
     * result.
     */
    companion object {

        const val RESULT_CODE_IAP_OK: Int = 0
        const val RESULT_CODE_IAP_ERROR: Int = 1
        /**
         * The PaymentData is read from a Bundle stored under EXTRA_KEY_BUNDLE, and inside that
         * bundle it sits under EXTRA_KEY_PAYMENTDATA.
         */
        const val EXTRA_KEY_BUNDLE = "bundle"
        const val EXTRA_KEY_PAYMENTDATA = "paymentData"
        const val EXTRA_KEY_RECEIPT = "receipt"
        const val EXTRA_KEY_ERRORCODE = "errorCode"
        const val EXTRA_KEY_ERRORMSG = "errorMsg"

        /**
         * REQUEST_CODE_ACTION_VIEW_URL is the request code matched in onActivityResult.
         */
        const val REQUEST_CODE_ACTION_VIEW_URL = 2356
        const val REQUEST_CODE_IAP = 2398
    }
}
