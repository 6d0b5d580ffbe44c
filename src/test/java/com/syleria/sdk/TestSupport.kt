package com.syleria.sdk

import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.webkit.WebView
import com.syleria.sdk.activities.IAP
import com.syleria.sdk.listeners.InitListener
import com.syleria.sdk.listeners.PurchaseListener
import com.syleria.sdk.listeners.QueryInventoryListener
import com.syleria.sdk.listeners.QueryProductsListener
import com.syleria.sdk.models.Product
import com.syleria.sdk.models.Receipt
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWebView
import java.time.Duration

/** Idles the main looper, where Volley answers, until done() holds; ten seconds at most. */
fun awaitMain(done: () -> Boolean) {
    repeat(200) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        Thread.sleep(50)
    }
    throw AssertionError("no answer in time")
}

/** Waits for the retry that a 401 schedules five seconds ahead, and lets four of them pass. */
fun awaitRetryDue() {
    val looper = shadowOf(Looper.getMainLooper())
    awaitMain { looper.nextScheduledTaskTime.toMillis() >= SystemClock.uptimeMillis() + 4000 }
    looper.idleFor(Duration.ofSeconds(4))
}

/** Records what a store SDK listener was told. */
class Outcome : InitListener, QueryProductsListener, QueryInventoryListener, PurchaseListener {
    var value: Any? = null
    var failure: Pair<Int, String?>? = null

    fun await() = apply { awaitMain { value != null || failure != null } }

    override fun onInitialized(androidId: String?) { value = androidId }
    override fun onInitializedFailed(errorCode: Int, error: String?) { failure = errorCode to error }
    override fun onQueryProductsReceived(products: ArrayList<Product>?) { value = products }
    override fun onQueryProductsFailed(errorCode: Int, error: String?) { failure = errorCode to error }
    override fun onQueryInventoryReceived(receipts: ArrayList<Receipt>?) { value = receipts }
    override fun onQueryInventoryFailed(errorCode: Int, error: String?) { failure = errorCode to error }
    override fun onPurchaseConsumed(receipt: Receipt?) { value = receipt }
    override fun onPurchaseConsumeFailed(errorCode: Int, error: String?) { failure = errorCode to error }
}

/** Robolectric's WebView records no POST: this one keeps the last, as "url?body". */
@Implements(WebView::class)
class PostRecordingWebView : ShadowWebView() {
    var posted: String? = null

    @Implementation
    fun postUrl(url: String, postData: ByteArray) {
        posted = url + "?" + String(postData)
    }
}

private fun IAP.webView(): WebView = findViewById(R.id.wv_iap)

fun IAP.posted() = Shadow.extract<PostRecordingWebView>(webView()).posted

fun IAP.page() = Shadow.extract<ShadowWebView>(webView()).getJavascriptInterface("UptodownSDK") as IAP.WebAppInterface

/** Waits for the payment page or the end of the screen. */
fun IAP.awaitPage() = apply { awaitMain { isFinishing || posted() != null } }

/** The page's closeIAP, then the payment check; returns the screen's result. */
fun IAP.closePage(): Pair<Int, Intent?> {
    page().closeIAP()
    awaitMain { isFinishing }
    return shadowOf(this).resultCode to shadowOf(this).resultIntent
}
