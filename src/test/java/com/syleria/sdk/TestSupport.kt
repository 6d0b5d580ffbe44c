/*
 * Holds the helpers both test classes share. Volley's answers arrive as tasks on the main looper,
 * so awaitMain idles that looper in a loop until a condition holds. Outcome and HostCallback store
 * what a listener or host callback was told, and their await methods wait on it.
 * PostRecordingWebView and the IAP extensions read the payment page's POST and close the page.
 * playPurchase strings together the activity starts of a whole provider purchase.
 */
package com.syleria.sdk

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import android.os.SystemClock
import android.support.v7.widget.RecyclerView
import android.webkit.WebView
import com.syleria.sdk.activities.IAP
import com.syleria.sdk.listeners.InitListener
import com.syleria.sdk.listeners.PurchaseListener
import com.syleria.sdk.listeners.QueryInventoryListener
import com.syleria.sdk.listeners.QueryProductsListener
import com.syleria.sdk.models.Product
import com.syleria.sdk.models.Receipt
import com.zenbevio.udp.sdk.InitCallback
import com.zenbevio.udp.sdk.InventoryInfo
import com.zenbevio.udp.sdk.PurchaseCallback
import com.zenbevio.udp.sdk.provider.uptodown.UptodownPurchaseActivity
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWebView
import java.time.Duration

/** Idles the main looper, where Volley answers, until done() holds; ten seconds at most. */
fun awaitMain(done: () -> Boolean) {
    // 200 rounds with a 50 ms sleep in each give the ten seconds. idle runs only tasks that are
    // already due, so a delayed task such as a retry waits for an explicit idleFor.
    repeat(200) {
        shadowOf(Looper.getMainLooper()).idle()
        // The condition is checked after idling, so an answer that was already queued counts
        // without a sleep.
        if (done()) return
        // The sleep gives Volley's network threads time to post their answers.
        Thread.sleep(50)
    }
    throw AssertionError("no answer in time")
}

/** Waits for the retry that a 401 schedules five seconds ahead, and lets four of them pass. */
fun awaitRetryDue() {
    val looper = shadowOf(Looper.getMainLooper())
    // Waits, without running anything, until a task is queued at least four seconds ahead. Only
    // the retry is that far off. For a retry due at now+5000, idleFor(4 s) leaves it 1000 ms away,
    // so the test can check that nothing has happened yet and then fire it with one more second.
    awaitMain { looper.nextScheduledTaskTime.toMillis() >= SystemClock.uptimeMillis() + 4000 }
    looper.idleFor(Duration.ofSeconds(4))
}

/** Records what a store SDK listener was told. */
class Outcome : InitListener, QueryProductsListener, QueryInventoryListener, PurchaseListener {
    var value: Any? = null
    var failure: Pair<Int, String?>? = null

    /**
     * Returns once either field is set. A listener told null, such as onInitialized(null), sets
     * neither field, so this times out.
     */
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
        // Only the last POST is kept. The body is decoded as UTF-8 and appended after "?", which
        // is why tests look for "?productID=" in the result.
        posted = url + "?" + String(postData)
    }
}

private fun IAP.webView(): WebView = findViewById(R.id.wv_iap)

fun IAP.posted() = Shadow.extract<PostRecordingWebView>(webView()).posted

/**
 * The object the IAP screen registered as its "UptodownSDK" JavaScript interface; tests call it as
 * the page's script would.
 */
fun IAP.page() = Shadow.extract<ShadowWebView>(webView()).getJavascriptInterface("UptodownSDK") as IAP.WebAppInterface

/** Waits for the payment page or the end of the screen. */
fun IAP.awaitPage() = apply { awaitMain { isFinishing || posted() != null } }

/** The page's closeIAP, then the payment check; returns the screen's result. */
fun IAP.closePage(): Pair<Int, Intent?> {
    // Closing the page starts the payment check; its answer finishes the screen, and that is what
    // awaitMain waits for.
    page().closeIAP()
    awaitMain { isFinishing }
    return shadowOf(this).resultCode to shadowOf(this).resultIntent
}

/** The host's RSA public key in the one-line form UptodownProviderService.init takes apart. */
const val RSA_PUBLIC_KEY = "-----BEGIN PUBLIC KEY----- MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQDcpUJ9qfEG+hW8Jj+c13YAnPNI " +
    "NGwc74IgPJAXrG86cLq6/mzEQJzNxPe2MaSYE3+o/scqBqAyb4Ay0VmefVnj0nw1 rkD5N2UqYPFVldh5ZvhCtGeWegaGFuG9gHWollAwTfbmXKhLDr/mGaClKJvbreqF " +
    "pMq4Pg1tbfCSa+DHZwIDAQAB -----END PUBLIC KEY-----"

/** Gives the app the appId meta-data of its manifest, as the game embedding the library has it. */
fun setManifestAppId(context: Context, appId: String) {
    // Replaces the whole meta-data Bundle, so any other meta-data is dropped, and a later call
    // with another id overwrites this one.
    shadowOf(context.packageManager).getInternalMutablePackageInfo(context.packageName).applicationInfo.metaData =
        Bundle().apply { putString("appId", appId) }
}

/** What the host was told last: result code, message and data. */
class HostCallback : InitCallback, PurchaseCallback {
    var result: Triple<Int, String?, Any?>? = null

    /**
     * The !! cannot fail here, because awaitMain throws unless result has been set.
     */
    fun await() = apply { awaitMain { result != null } }.result!!

    /**
     * Every method overwrites result, so with one fresh HostCallback per call the stored result is
     * that call's answer.
     */
    override fun onInitFinished(resultCode: Int, message: String?, clientId: String?) { result = Triple(resultCode, message, clientId) }
    override fun onQueryInventoryFinished(resultCode: Int, message: String?, inventoryInfo: InventoryInfo?) { result = Triple(resultCode, message, inventoryInfo) }
    override fun onPurchaseFinished(resultCode: Int, message: String?, purchaseJson: String?) { result = Triple(resultCode, message, purchaseJson) }
    override fun onConsumeFinished(resultCode: Int, message: String?, purchaseJson: String?) { result = Triple(resultCode, message, purchaseJson) }
}

/**
 * Plays Android's part in a provider purchase: starts the activity that IapHelper started from
 * the host, then the IAP screen that activity started for result, taps a country where the list
 * shows, runs beforeClose, closes the page and hands the screen's result back. Returns the
 * purchase activity.
 */
fun playPurchase(host: Activity, beforeClose: () -> Unit = {}): Activity {
    // IapHelper starts the purchase activity from the host, possibly a little later, so the test
    // waits for the started intent.
    awaitMain { shadowOf(host).peekNextStartedActivity() != null }
    // nextStartedActivity takes the intent off the queue, so a later purchase sees only its own
    // start.
    val purchase = Robolectric.buildActivity(UptodownPurchaseActivity::class.java, shadowOf(host).nextStartedActivity).setup().get()
    // The purchase activity either finishes by itself, as it does for a product already owned, or
    // starts the IAP screen for a result.
    awaitMain { purchase.isFinishing || shadowOf(purchase).peekNextStartedActivity() != null }
    // When it finished without starting the screen, the host callback already holds the failure.
    val started = shadowOf(purchase).nextStartedActivity ?: return purchase
    val iap = Robolectric.buildActivity(IAP::class.java, started).setup().get()
    // Runs the screen's first queued work, so the country list or the page is in place before the
    // checks that follow.
    shadowOf(Looper.getMainLooper()).idle()
    // The country list is shown only when no country is stored. Tapping row 0 picks the first
    // country; otherwise the chain stops at takeIf.
    iap.findViewById<RecyclerView>(R.id.rv_countries_iap).takeIf { it.isShown }?.findViewHolderForAdapterPosition(0)?.itemView?.performClick()
    iap.awaitPage()
    // This is where tests set the order's status on the server, after the page has loaded but
    // before closing it runs the payment check.
    beforeClose()
    val (resultCode, data) = iap.closePage()
    // Hands the screen's result to the purchase activity, as Android would on return, so the
    // activity can answer the host.
    shadowOf(purchase).receiveResult(started, resultCode, data)
    return purchase
}
