/*
 * Tests UptodownSdk's listener-based calls against a local PaymentServer. Each test gets a new
 * server and device id "device-1", inits with a token and app id, then queries products and
 * inventory, pays through the IAP screen and consumes receipts. It asserts what the listeners were
 * told and what the server received. debug is static, so tearDown turns it off to keep it from
 * reaching later tests.
 */
package com.syleria.sdk

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import android.provider.Settings
import android.support.v7.widget.RecyclerView
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import com.android.volley.NetworkDispatcher
import com.sun.net.httpserver.HttpServer
import com.syleria.sdk.activities.IAP
import com.syleria.sdk.models.PaymentData
import com.syleria.sdk.models.Product
import com.syleria.sdk.models.Receipt
import com.syleria.sdk.stub.PaymentServer
import com.syleria.sdk.util.Constants
import com.syleria.sdk.util.CustomWebViewClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import java.net.InetAddress
import java.net.InetSocketAddress
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class UptodownSdkTest {
    private val app = RuntimeEnvironment.getApplication()
    private val sdk = UptodownSdk(app)
    private lateinit var server: PaymentServer

    @Before
    fun setUp() {
        server = PaymentServer()
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "device-1")
    }

    @After
    fun tearDown() {
        server.stop()
        UptodownSdk.debug = false
    }

    /**
     * The default token and app id "1001" are ones the server knows; its answer gives the app the
     * country ES.
     */
    private fun init(token: String = TOKEN, appId: String = "1001") = Outcome().apply { sdk.init(token, appId, "test", this) }.await()

    @Suppress("UNCHECKED_CAST")
    private fun products(vararg ids: String) =
        Outcome().apply { if (ids.isEmpty()) sdk.queryProducts(10, 0, this) else sdk.queryProducts(ids.toList(), 10, 0, this) }.await().value as List<Product>

    @Suppress("UNCHECKED_CAST")
    private fun inventory() = Outcome().apply { sdk.queryInventory(10, 0, this) }.await().value as List<Receipt>

    /** Starts the payment from an app's activity, as the app does; returns the IAP screen. */
    private fun startPayment(product: Product, order: String): IAP {
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        sdk.startPayment(PaymentData("client-1", order, product, "payload-1"), host)
        val started = shadowOf(host).nextStartedActivityForResult
        assertEquals(IAP.REQUEST_CODE_IAP, started.requestCode)
        // The extras must be plain data: an intent that carries file descriptors cannot be used to
        // start an activity.
        assertFalse(started.intent.hasFileDescriptors())
        return Robolectric.buildActivity(IAP::class.java, started.intent).setup().get()
    }

    /**
     * Starts the payment for one product, waits for the posted page and closes it.
     */
    private fun buy(productId: String, order: String, paid: Boolean): Pair<Int, Intent?> {
        val iap = startPayment(products(productId).single(), order).awaitPage()
        // The status must be set before closePage, because closing runs the payment check. Without
        // it the receipt stays UNCONFIRMED, as order-2 in the inventory test shows.
        if (paid) server.setStatus(order, "SUCCESS")
        return iap.closePage()
    }

    @Test
    fun initReportsTheDeviceAndStoresTheAppsCountry() {
        assertEquals("device-1", init().value)
        assertEquals("ES", sdk.getCountry())
    }

    @Test
    fun queryProductsGivesAllOrTheAskedOnesWithLocalizations() {
        init()
        // With no ids the server's products come back in this order.
        assertEquals(listOf("gems_100", "gold_pack", "no_ads"), products().map { it.productId })
        val two = products("gems_100", "no_ads")
        assertEquals(listOf("gems_100", "no_ads"), two.map { it.productId })
        // consumable arrives as the number 1, not a boolean.
        assertEquals(listOf(11, "0.99", "EUR", 1), two[0].let { listOf(it.id, it.price, it.currency, it.consumable) })
        assertEquals("100 gemas", two[0].localization!!.single { it.key == "es" }.name)
        val all = products()
        // Putting every product and localization into one Bundle and finding no file descriptors
        // shows both can be handed to another activity.
        val bundle = Bundle().apply { putParcelableArrayList("products", ArrayList(all)); putParcelableArrayList("localizations", ArrayList(all.flatMap { it.localization!! })) }
        assertFalse(bundle.hasFileDescriptors())
    }

    @Test
    fun queryInventoryGivesTheDevicesReceipts() {
        init()
        buy("gems_100", "order-1", paid = true)
        buy("gold_pack", "order-2", paid = false)
        // Keyed by order id. A paid order reads SUCCESS and an unpaid one UNCONFIRMED, so a
        // receipt is listed whether or not it was paid.
        val receipts = inventory().associateBy { it.cpOrderId }
        assertEquals(listOf("SUCCESS", "gems_100", "0.99", "EUR"), receipts["order-1"]!!.let { listOf(it.status, it.productId, it.amount, it.currency) })
        assertEquals("UNCONFIRMED", receipts["order-2"]!!.status)
    }

    @Test
    fun consumePurchaseConsumesAPaidReceipt() {
        // Counts Volley network dispatcher threads. A request queue starts four of them by
        // default, so more than four new threads after init, buy, consume and two inventories
        // would mean more than one queue.
        val dispatchers = { Thread.getAllStackTraces().keys.count { it is NetworkDispatcher } }
        val before = dispatchers()
        init()
        buy("gems_100", "order-1", paid = true)
        val consumed = Outcome().apply { sdk.consumePurchase(inventory().single(), this) }.await().value as Receipt
        assertEquals("order-1", consumed.cpOrderId)
        // Consuming changes the status both in the receipt sent to the listener and in the receipt
        // on the server.
        assertNotEquals("SUCCESS", consumed.status)
        assertNotEquals("SUCCESS", inventory().single().status)
        assertTrue(dispatchers() - before <= 4)

        // Port 0 lets the system pick a free port. This server answers every path with a success
        // of 0 and errorCode 404.
        val bare = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        bare.createContext("/") { it.sendResponseHeaders(200, 0); it.responseBody.use { body -> body.write("{\"success\":0,\"errorCode\":404}".toByteArray()) } }
        bare.start()
        // Sending the SDK's requests here shows that a failure answer reaches the listener as its
        // errorCode with the generic error text.
        System.setProperty(PaymentServer.SETTING, "http://127.0.0.1:${bare.address.port}")
        assertEquals(404 to app.getString(R.string.generic_error), Outcome().apply { sdk.consumePurchase(consumed, this) }.await().failure)
        bare.stop(0)
    }

    @Test
    fun startPaymentPostsTheOrderFormAndReturnsTheCheckedReceipt() {
        init()
        val iap = startPayment(products("gems_100").single(), "order-1").awaitPage()
        assertEquals(View.VISIBLE, iap.findViewById<View>(R.id.wv_iap).visibility)
        val posted = iap.posted()!!
        // The form's fields are posted in this order, with source taken from init's third argument
        // and country from the stored ES.
        assertTrue(posted, posted.startsWith("https://secure.syleria.com/udpweb/payment/form/"))
        assertTrue(posted, posted.contains("?productID=11&cpOrderID=order-1&developerPayload=payload-1&androidID=device-1&clientID=client-1"))
        assertTrue(posted, posted.endsWith("&source=test&country=ES"))

        iap.page().alertIAP("Card declined")
        // Idling lets the alert that alertIAP asked for be shown before the dialog is read.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("Card declined", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message)

        val (result, data) = iap.closePage()
        // An unpaid order still gives RESULT_CODE_IAP_OK: only the receipt's status tells whether
        // it was paid.
        assertEquals(IAP.RESULT_CODE_IAP_OK, result)
        assertEquals("UNCONFIRMED", data!!.getParcelableExtra<Receipt>(IAP.EXTRA_KEY_RECEIPT)!!.status)
        val (_, paid) = buy("gems_100", "order-2", paid = true)
        assertEquals("SUCCESS", paid!!.getParcelableExtra<Receipt>(IAP.EXTRA_KEY_RECEIPT)!!.status)
        assertFalse(data.hasFileDescriptors() || paid.hasFileDescriptors())
    }

    @Test
    fun withoutAStoredCountryTheScreenListsTheCountriesAndGoesOnWithTheTappedOne() {
        // The server has no country for this token and app, and only one product, which
        // products().single() relies on.
        init("token-without-country", "2002")
        val iap = startPayment(products().single(), "order-1")
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(View.GONE, iap.findViewById<View>(R.id.wv_iap).visibility)
        assertEquals(View.VISIBLE, iap.findViewById<View>(R.id.rl_selector_country_iap).visibility)
        val list = iap.findViewById<RecyclerView>(R.id.rv_countries_iap)
        val adapter = list.adapter!!
        // Each position is bound into a fresh holder, because the RecyclerView lays out only the
        // rows that fit on screen.
        val names = (0 until adapter.itemCount).map { position ->
            val holder = adapter.createViewHolder(list, 0)
            adapter.bindViewHolder(holder, position)
            holder.itemView.findViewById<TextView>(R.id.tv_name_country).text.toString()
        }
        assertEquals(29, names.size)
        assertEquals(listOf("Austria", "Belgium", "Bulgaria"), names.take(3))
        assertEquals("Other", names.last())

        // Position 1 is Belgium. Tapping it stores BE, hides the list and loads the page with
        // country=BE.
        list.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        assertEquals("BE", sdk.getCountry())
        assertTrue(iap.awaitPage().posted()!!.endsWith("&country=BE"))
        assertEquals(View.VISIBLE, iap.findViewById<View>(R.id.wv_iap).visibility)
    }

    @Test
    fun paymentPageLinksOpenOutsideOnlyWhereAllowed() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val client = CustomWebViewClient(activity)
        // The client opens links outside only when the WebView's page is on UPTODOWN_DOMAIN:
        // mailto goes to SENDTO, tel to DIAL and other https links to VIEW.
        val page = WebView(activity).apply { loadUrl(Constants.UPTODOWN_DOMAIN + "udpweb/pay") }
        assertTrue(client.shouldOverrideUrlLoading(page, "mailto:help@store.example"))
        assertEquals(Intent.ACTION_SENDTO, shadowOf(activity).nextStartedActivity.action)
        assertTrue(client.shouldOverrideUrlLoading(page, "tel:+34123456789"))
        assertEquals(Intent.ACTION_DIAL, shadowOf(activity).nextStartedActivity.action)
        assertTrue(client.shouldOverrideUrlLoading(page, "https://help.store.example/"))
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).nextStartedActivity.action)
        // The payment-OK URL stays in the WebView, and a page from elsewhere opens nothing, as the
        // assertNull after them confirms.
        assertFalse(client.shouldOverrideUrlLoading(page, Constants.UPTODOWN_PAYMENT_OK + "?order=1"))
        assertFalse(client.shouldOverrideUrlLoading(WebView(activity).apply { loadUrl("https://elsewhere.example/") }, "https://help.store.example/"))
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun initFailuresLeaveNoTokenForTheOtherCalls() {
        // A null token fails at once, without await, and no app id is stored.
        val atOnce = Outcome().apply { sdk.init(null, "1001", "test", this) }
        assertEquals(UptodownSdk.IAPHELPER_UNKNOWN_ERROR to app.getString(R.string.error_init_token), atOnce.failure)
        assertNull(sdk.getAppId())

        assertEquals(app.getString(R.string.error_invalid_json), init(appId = "no/such").failure!!.second)
        assertEquals(UptodownSdk.IAPHELPER_UNKNOWN_ERROR, init(token = "wrong-token").failure!!.first)
        val missing = UptodownSdk.IAPHELPER_MISSING_TOKEN
        // Each call is read straight after it is made, so with no token it fails at once instead
        // of asking the server.
        assertEquals(missing, Outcome().apply { sdk.queryInventory(10, 0, this) }.failure!!.first)
        assertEquals(missing, Outcome().apply { sdk.queryProducts(10, 0, this) }.failure!!.first)
        val receipt = Receipt().apply { cpOrderId = "order-1"; productId = "gems_100" }
        assertEquals(missing, Outcome().apply { sdk.consumePurchase(receipt, this) }.failure!!.first)
    }

    @Test
    fun a401IsRetriedOnceAfterFiveSecondsThenReported() {
        init()
        UptodownSdk.debug = true
        // Four keys refused covers both tries. The listener hears nothing before five seconds have
        // passed, the count rises from 3 to 5 calls across the one retry, and then the 401 is
        // reported with the server's message.
        server.refuseKeys(4)
        val outcome = Outcome().apply { sdk.queryInventory(10, 0, this) }
        awaitRetryDue()
        assertEquals(3, server.calls.size)
        assertNull(outcome.failure)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(401 to "Invalid API key", outcome.await().failure)
        assertEquals(5, server.calls.size)
    }

    @Test
    fun startPaymentWithoutAClientIdStartsNothing() {
        init()
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        // An empty client id stops startPayment before any activity is started.
        sdk.startPayment(PaymentData("", "order-1", products("gems_100").single(), null), host)
        assertNull(shadowOf(host).nextStartedActivity)
    }

    @Test
    fun anOwnedProductIsNotSoldAgainAlsoWhenItsCheckIsRetried() {
        init()
        // no_ads is not consumable, so once paid it counts as owned.
        assertEquals(IAP.RESULT_CODE_IAP_OK, buy("no_ads", "order-1", paid = true).first)
        val product = products("no_ads").single()
        UptodownSdk.debug = true
        // With two keys refused, the IAP screen's ownership check gets a 401 and is retried after
        // five seconds. The screen stays open until the retry answers, then ends with
        // RESULT_CODE_IAP_ERROR and the already-purchased message.
        server.refuseKeys(2)
        val iap = startPayment(product, "order-2")
        awaitRetryDue()
        assertFalse(iap.isFinishing)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        awaitMain { iap.isFinishing }
        assertEquals(IAP.RESULT_CODE_IAP_ERROR, shadowOf(iap).resultCode)
        assertEquals(app.getString(R.string.error_product_already_purchased), shadowOf(iap).resultIntent.getStringExtra(IAP.EXTRA_KEY_ERRORMSG))
    }

    companion object {
        const val TOKEN = "45a474caf8df1a74083f1ada434bb783"
    }
}
