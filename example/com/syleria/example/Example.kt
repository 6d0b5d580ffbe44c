// The start: UptodownProviderService is a plug-in, so this example plays the host store SDK for
// it, under Robolectric (which plays Android), against the payment-server stand-in in stubs/.
// Run it with: mvn -q -Pexample test
package com.syleria.example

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
import com.zenbevio.udp.sdk.provider.uptodown.UptodownProviderService
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * Drives the provider through init, an inventory query, a purchase and a consume, printing each
 * step's answer. Each step builds a fresh HostCallback, starts the call with it as the callback,
 * and blocks in await until the main looper delivers a result.
 */
@RunWith(RobolectricTestRunner::class)
class Example {

    @Test
    fun run() {
        // Created before any provider call so that init and the later requests have a server to
        // answer them; it is stopped once the last step has printed.
        val server = PaymentServer()
        val game = Robolectric.buildActivity(Activity::class.java).setup().get()
        // init reports this id back to the host as its data, so step 1 prints "example-device".
        Settings.Secure.putString(game.contentResolver, Settings.Secure.ANDROID_ID, "example-device")
        // The provider reads this manifest meta-data in init; an app id the server does not know
        // makes init answer SDK_NOT_INIT.
        setManifestAppId(game, "1001")

        val provider = UptodownProviderService()
        val appInfo = AppInfo().apply { clientId = "example-client"; rsaPublicKey = RSA_PUBLIC_KEY }
        // Only the consumable flags come from here: the product list, prices and currencies come
        // from the server, and no_ads stays non-consumable.
        val catalog = mapOf("gems_100" to ProductInfo().setConsumable(true), "gold_pack" to ProductInfo().setConsumable(true),
            "no_ads" to ProductInfo())
        val handler = ChannelHandler(provider, appInfo, catalog)

        show("1. init", HostCallback().apply { provider.init(game, appInfo, handler, this) }.await())
        // A null id array asks for every product the server has; the next call asks for just the
        // two named ones.
        show("2. queryInventory(null)", HostCallback().apply { provider.queryInventory(null, this) }.await())
        show("   queryInventory(gems_100, no_ads)",
            HostCallback().apply { provider.queryInventory(arrayOf("gems_100", "no_ads"), this) }.await())
        val gems = PurchaseInfo.Builder("gems_100", "example-order-1").developerPayload("example-payload").build()
        // playPurchase acts as Android, opening the purchase screens and closing the page. No
        // order status is set on the server first, so the payment check finds the order unpaid and
        // step 3 reports a failed purchase.
        show("3. purchase(gems_100)", HostCallback().apply { provider.purchase(game, gems, this); playPurchase(game) }.await())
        show("4. consumePurchase(gems_100)", HostCallback().apply { provider.consumePurchase(gems, this) }.await())
        server.stop()
    }

    private fun show(step: String, result: Triple<Int, String?, Any?>) {
        // Looks the number up among ResultCode's public static fields and prints the name of the
        // first field holding it; first throws if no field matches.
        val code = ResultCode::class.java.fields.first { it.getInt(null) == result.first }.name
        // Inventories are printed with their products sorted by id so the output keeps one order.
        // Any other data, such as a client id or purchase JSON, prints as it came.
        val data = (result.third as? InventoryInfo)?.let { inventory ->
            "products " + inventory.productInfoList.sortedBy { it.productId }.joinToString {
                "${it.productId} ${it.price} (${it.priceAmountMicros} micros${if (it.isConsumable) ", consumable" else ""})"
            } + "; purchases " + inventory.purchaseInfoList.map { it.gameOrderId }
        } ?: result.third
        println("$step -> $code, message \"${result.second}\", data $data")
    }
}
