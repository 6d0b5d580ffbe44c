/*
 * Holds one country's code, display name and flag image, filled from a JSON object. fromJSONObject
 * copies code and name first, then picks the flag from the code. The drawable therefore matches
 * the code held at parse time, and setting code later does not reload it. A code missing from the
 * table, or no code at all, gets the generic flag.
 */
package com.syleria.sdk.models

import android.content.Context
import android.graphics.drawable.Drawable
import android.os.Build

import com.syleria.sdk.R

import org.json.JSONException
import org.json.JSONObject

class Country {
    var code: String? = null
    var name: String? = null
    var drawable: Drawable? = null

    /**
     * Uses Context.getDrawable on API 21 and above; older releases only offer the deprecated
     * Resources.getDrawable, which applies no theme.
     */
    private fun loadDrawable(context: Context, id: Int): Drawable? {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return context.getDrawable(id)
        } else {
            @Suppress("DEPRECATION")
            return context.resources.getDrawable(id)
        }
    }

    // Picks the flag for the country code, falling back to a generic one
    private fun resolveFlag(context: Context): Drawable? {
        // Matching is exact and case-sensitive, so "de" or a null code lands in the else branch
        // rather than the German flag.
        return when (this.code) {
            "AT" -> this.loadDrawable(context, R.drawable.austria)
            "BE" -> this.loadDrawable(context, R.drawable.belgium)
            "BG" -> this.loadDrawable(context, R.drawable.bulgaria)
            "CY" -> this.loadDrawable(context, R.drawable.cyprus)
            "CZ" -> this.loadDrawable(context, R.drawable.czech_republic)
            "DE" -> this.loadDrawable(context, R.drawable.germany)
            "DK" -> this.loadDrawable(context, R.drawable.denmark)
            "EE" -> this.loadDrawable(context, R.drawable.estonia)
            "ES" -> this.loadDrawable(context, R.drawable.spain)
            "FI" -> this.loadDrawable(context, R.drawable.finland)
            "FR" -> this.loadDrawable(context, R.drawable.france)
            "GB" -> this.loadDrawable(context, R.drawable.uk)
            "GR" -> this.loadDrawable(context, R.drawable.greece)
            "HR" -> this.loadDrawable(context, R.drawable.croatia)
            "HU" -> this.loadDrawable(context, R.drawable.hungary)
            "IE" -> this.loadDrawable(context, R.drawable.ireland)
            "IT" -> this.loadDrawable(context, R.drawable.italy)
            "LT" -> this.loadDrawable(context, R.drawable.lithuania)
            "LU" -> this.loadDrawable(context, R.drawable.luxembourg)
            "LV" -> this.loadDrawable(context, R.drawable.latvia)
            "MT" -> this.loadDrawable(context, R.drawable.malta)
            "NL" -> this.loadDrawable(context, R.drawable.netherlands)
            "PL" -> this.loadDrawable(context, R.drawable.poland)
            "PT" -> this.loadDrawable(context, R.drawable.portugal)
            "RO" -> this.loadDrawable(context, R.drawable.romania)
            "SE" -> this.loadDrawable(context, R.drawable.sweden)
            "SI" -> this.loadDrawable(context, R.drawable.slovenia)
            "SK" -> this.loadDrawable(context, R.drawable.slovakia)
            else -> this.loadDrawable(context, R.drawable.other)
        }
    }

    @Throws(JSONException::class)
    fun fromJSONObject(jsonObject: JSONObject, context: Context) {
        // Keys that are absent or JSON null leave the current value untouched, so a reused Country
        // keeps its old code or name; getString turns a non-string value into its text form.
        if (!jsonObject.isNull("code")) {
            this.code = jsonObject.getString("code")
        }
        if (!jsonObject.isNull("name")) {
            this.name = jsonObject.getString("name")
        }

        // Runs after code is read so the flag follows the newly parsed code.
        this.drawable = resolveFlag(context)
    }
}
