/*
 * Tests UptodownProviderService the way the host SDK drives it. Each test gets a new server, a
 * host activity with device id "device-1" and a reset IapHelper, then inits using the manifest app
 * id. Purchases go through playPurchase, which sets the order's server status just before the page
 * closes. The tests check HostCallback results, inventory contents and the JSON the provider
 * builds. provider, catalog and handler are shared by the calls within one test.
 */
package com.zenbevio.udp.sdk.provider.uptodown

import android.app.Activity
import android.provider.Settings
import com.syleria.sdk.HostCallback
import com.syleria.sdk.RSA_PUBLIC_KEY
import com.syleria.sdk.playPurchase
import com.syleria.sdk.setManifestAppId
import com.syleria.sdk.stub.PaymentServer
import com.zenbevio.udp.sdk.AppInfo
import com.zenbevio.udp.sdk.InventoryInfo
import com.zenbevio.udp.sdk.ProductInfo
import com.zenbevio.udp.sdk.PurchaseInfo
import com.zenbevio.udp.sdk.ResultCode
import com.zenbevio.udp.sdk.internal.ChannelHandler
import com.zenbevio.udp.sdk.rest.OrderCheckRequest
import com.zenbevio.udp.uptodown.IapHelper
import com.zenbevio.udp.uptodown.ReceiptInfo
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class UptodownProviderServiceTest {
    private lateinit var server: PaymentServer
    private lateinit var host: Activity
    private val provider = UptodownProviderService()
    /**
     * The catalog supplies only consumable flags: queryInventory still lists gold_pack, which is
     * missing here, because the products come from the server.
     */
    private val catalog = mapOf("gems_100" to ProductInfo().setConsumable(true), "no_ads" to ProductInfo())
    private val appInfo = AppInfo().apply { clientId = "client-1"; rsaPublicKey = RSA_PUBLIC_KEY }
    private val handler = ChannelHandler(provider, appInfo, catalog)

    @Before
    fun setUp() {
        server = PaymentServer()
        host = Robolectric.buildActivity(Activity::class.java).setup().get()
        Settings.Secure.putString(host.contentResolver, Settings.Secure.ANDROID_ID, "device-1")
        // IapHelper is a process-wide singleton: each test's app gets an SDK of its own.
        IapHelper::class.java.getDeclaredField("uptodownSdk").apply { isAccessible = true }.set(IapHelper.getInstance(), null)
    }

    @After
    fun tearDown() {
        server.stop()
    }

    private fun init(appId: String = "1001") = HostCallback().apply {
        // Set before init because init reads it; the unknown "9999" makes init answer
        // SDK_NOT_INIT.
        setManifestAppId(host, appId)
        provider.init(host, appInfo, handler, this)
    }.await()

    private fun buy(productId: String, order: String, status: String?) = HostCallback().apply {
        provider.purchase(host, PurchaseInfo.Builder(productId, order).developerPayload("payload-$order").build(), this)
        // A null status leaves the order unpaid; a given status is set after the page loads and
        // before the close runs the check.
        playPurchase(host) { status?.let { server.setStatus(order, it) } }
    }.await()

    private fun inventory() = HostCallback().apply { provider.queryInventory(null, this) }.await().third as InventoryInfo

    @Test
    fun initSucceedsWithTheDeviceIdForAKnownAppOnly() {
        // The message is empty and the clientId slot carries the device id.
        assertEquals(Triple(ResultCode.SDK_INIT_SUCCESS, "", "device-1"), init())
        assertEquals(ResultCode.SDK_NOT_INIT, init(appId = "9999").first)
    }

    @Test
    fun queryInventoryGivesEveryProductAndThePaidPurchases() {
        init()
        val empty = inventory()
        assertEquals(listOf("gems_100", "gold_pack", "no_ads"), empty.productInfoList.map { it.productId }.sorted())
        val gems = empty.productInfoList.single { it.productId == "gems_100" }
        // The price is the amount joined with its currency, "0.99" + "EUR", and 0.99 × 1,000,000
        // gives 990000 micros.
        assertEquals(Triple("0.99EUR", 990000L, true), Triple(gems.price, gems.priceAmountMicros, gems.isConsumable))
        assertTrue(empty.purchaseInfoList.isEmpty())

        buy("gems_100", "order-1", "SUCCESS")
        val asked = HostCallback().apply { provider.queryInventory(arrayOf("gems_100", "no_ads"), this) }.await().third as InventoryInfo
        assertEquals(listOf("gems_100", "no_ads"), asked.productInfoList.map { it.productId }.sorted())
        val purchase = asked.purchaseInfoList.single()
        assertEquals(listOf("order-1", "payload-order-1"), listOf(purchase.gameOrderId, purchase.developerPayload))
        // orderQueryToken is a JSON object that carries the channel product, channel type,
        // package, client id and game order id.
        val token = JSONObject(purchase.orderQueryToken)
        assertEquals(listOf("gems_100", "UPTODOWN", "com.syleria.sdk", "client-1", "order-1"),
            listOf("channelProductId", "channelType", "packageName", "clientId", "cpOrderId").map { token.getString(it) })
    }

    @Test
    fun aPaidPurchaseSucceedsWithTheReceiptJson() {
        init()
        val (code, _, json) = buy("gems_100", "order-1", "SUCCESS")
        assertEquals(ResultCode.SDK_PURCHASE_SUCCESS, code)
        // jsonString2Purchase parses the purchase JSON the host received back into the receipt.
        val receipt = provider.helper.jsonString2Purchase(json as String) as ReceiptInfo
        assertEquals(listOf("order-1", "gems_100", "SUCCESS"), listOf(receipt.cpOrderId, receipt.productId, receipt.status))
    }

    @Test
    fun consumingPaidConsumablesTakesThemOutOfTheInventory() {
        init()
        buy("gems_100", "order-1", "SUCCESS")
        // A consumed purchase drops out of the inventory. consumePurchases then does the same for
        // a whole list with one callback.
        val one = HostCallback().apply { provider.consumePurchase(inventory().purchaseInfoList.single(), this) }.await()
        assertEquals(ResultCode.SDK_CONSUME_PURCHASE_SUCCESS, one.first)
        assertEquals("order-1", JSONObject(one.third as String).getString("cpOrderId"))
        assertTrue(inventory().purchaseInfoList.isEmpty())

        buy("gems_100", "order-2", "SUCCESS")
        val all = HostCallback().apply { provider.consumePurchases(inventory().purchaseInfoList, this) }.await()
        assertEquals(ResultCode.SDK_CONSUME_PURCHASE_SUCCESS, all.first)
        assertTrue(inventory().purchaseInfoList.isEmpty())
    }

    @Test
    fun theOrderCheckCarriesTheReceipt() {
        init()
        buy("gems_100", "order-1", "SUCCESS")
        val request = OrderCheckRequest()
        @Suppress("UNCHECKED_CAST")
        (provider.helper as UptodownHelper).setOrderCheckRequest(inventory().purchaseInfoList.single(), request)
        val check = JSONObject(request.checkData)
        assertEquals(0, check.getInt("RESPONSE_CODE"))
        assertEquals("order-1", JSONObject(check.getString("INAPP_PURCHASE_DATA")).getString("cpOrderId"))
    }

    @Test
    fun purchasesThatAreNotPaidOrAreOwnedFail() {
        init()
        // An unpaid order fails with "Payment unconfirmed" and empty data, while a CANCELED one
        // reports a cancel.
        assertEquals(Triple(ResultCode.SDK_PURCHASE_FAILED, "Payment unconfirmed", ""), buy("gems_100", "order-1", null))
        assertEquals(ResultCode.SDK_PURCHASE_CANCEL, buy("gems_100", "order-2", "CANCELED").first)

        buy("gems_100", "order-3", "SUCCESS")
        // Counts the ownership checks made so far. order-3 is paid and not consumed, so gems_100
        // is now owned.
        val checks = server.calls.count { "purchasable" in it }
        val owned = HostCallback()
        provider.purchase(host, PurchaseInfo.Builder("gems_100", "order-4").build(), owned)
        val purchase = playPurchase(host)
        assertEquals(ResultCode.SDK_PURCHASE_FAILED, owned.await().first)
        assertTrue(owned.result!!.second!!.startsWith("You have already purchased this product"))
        assertTrue(purchase.isFinishing)
        // The owned product is refused and the purchase activity finishes without any further
        // purchasable request reaching the server.
        assertEquals(checks, server.calls.count { "purchasable" in it })
    }
}
