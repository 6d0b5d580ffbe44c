/*
 * Decides, for each link a WebView is about to follow, whether another app opens it instead. Both
 * shouldOverrideUrlLoading overloads pass the target URI and the current page URL to
 * openExternalIntent. Returning true cancels the WebView load after an intent is launched;
 * returning false lets the WebView load the link itself. The activity is held weakly, so once it
 * is collected every link loads in the WebView.
 */
package com.syleria.sdk.util

import android.annotation.TargetApi
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.util.Log
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import java.lang.ref.WeakReference

class CustomWebViewClient(activity: Activity) : WebViewClient() {
    private val activityRef: WeakReference<Activity> = WeakReference(activity)

    private fun openExternalIntent(uri: Uri, viewUrl: String?): Boolean {
        activityRef.get()?.let { activity ->
            val intentStr: String? = when {
                uri.toString().startsWith("https://") -> {
                    if (viewUrl != null && isTrustedUrl(viewUrl) && !isPaymentReturnUrl(uri.toString())) {
                        Log.d("utd_debug", "action_view")
                        Intent.ACTION_VIEW
                    } else {
                        null
                    }
                }
                uri.toString().startsWith("mailto:") -> {
                    Intent.ACTION_SENDTO
                }
                uri.toString().startsWith("tel:") -> {
                    Intent.ACTION_DIAL
                }
                else -> {
                    null
                }
            }

            intentStr?.let { strIntent ->
                try {
                    val intent = Intent(strIntent, uri)
                    activity.startActivity(intent)
                    // let is inline, so this return exits openExternalIntent itself.
                    return true
                } catch (e: ActivityNotFoundException) {
                    // When no app can handle the intent, control falls through to return false and
                    // the WebView loads the link.
                    e.printStackTrace()
                }
            }
        }
        return false
    }

    private fun isPaymentReturnUrl(url: String): Boolean {
        return url.startsWith(Constants.UPTODOWN_PAYMENT_OK) || url.startsWith(Constants.UPTODOWN_PAYMENT_KO)
    }

    override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
        return openExternalIntent(Uri.parse(url), view.url)
    }

    @TargetApi(24)
    override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest): Boolean {
        return openExternalIntent(request.url, view?.url)
    }

    /**
     * Prefix match only: the page URL has to begin with one of the three listed domains.
     */
    private fun isTrustedUrl(viewUrl: String): Boolean {
        val trustedUrls = listOf(
            Constants.UPTODOWN_DOMAIN,
            Constants.REDSYS_DOMAIN_SIS,
            Constants.REDSYS_DOMAIN_SAS
        )
        return trustedUrls.any { viewUrl.startsWith(it) }
    }
}
