/*
 * Holds a receipt's status, IDs, payment time, amount, currency, country and payload as nullable
 * strings, parsed from a JSON object and passed between components as a Parcelable. fromJSONObject
 * sets only the keys that are present and not null. writeToParcel and the Parcel constructor share
 * one nine-field order.
 */
package com.syleria.sdk.models

import android.os.Parcel
import android.os.Parcelable

import kotlin.jvm.JvmField

import org.json.JSONException
import org.json.JSONObject

class Receipt() : Parcelable {
    var status: String? = null
    var productId: String? = null
    var payTime: String? = null
    var cpOrderId: String? = null
    var uid: String? = null
    var currency: String? = null
    var country: String? = null
    var amount: String? = null
    var developerPayload: String? = null

    /**
     * Reads fields in exactly the order writeToParcel writes them; adding or reordering a field on
     * one side shifts every later value.
     */
    constructor(source: Parcel) : this() {
        status = source.readString()
        productId = source.readString()
        payTime = source.readString()
        cpOrderId = source.readString()
        uid = source.readString()
        currency = source.readString()
        country = source.readString()
        amount = source.readString()
        developerPayload = source.readString()
    }

    override fun describeContents() = 0

    @Throws(JSONException::class)
    fun fromJSONObject(jsonObject: JSONObject) {
        // getString turns non-string JSON values into text, so a numeric amount 4.99 arrives as
        // the string "4.99".
        if (!jsonObject.isNull("status")) {
            this.status = jsonObject.getString("status")
        }
        // The JSON keys productID and cpOrderID end in capital ID while the properties end in Id,
        // so renaming either side breaks the mapping.
        if (!jsonObject.isNull("productID")) {
            this.productId = jsonObject.getString("productID")
        }
        if (!jsonObject.isNull("payTime")) {
            this.payTime = jsonObject.getString("payTime")
        }
        if (!jsonObject.isNull("cpOrderID")) {
            this.cpOrderId = jsonObject.getString("cpOrderID")
        }
        if (!jsonObject.isNull("uid")) {
            this.uid = jsonObject.getString("uid")
        }
        if (!jsonObject.isNull("currency")) {
            this.currency = jsonObject.getString("currency")
        }
        if (!jsonObject.isNull("country")) {
            this.country = jsonObject.getString("country")
        }
        if (!jsonObject.isNull("amount")) {
            this.amount = jsonObject.getString("amount")
        }
        if (!jsonObject.isNull("developerPayload")) {
            this.developerPayload = jsonObject.getString("developerPayload")
        }

    }

    override fun toString(): String {
        return "Receipt(status=$status, productId=$productId, payTime=$payTime, cpOrderId=$cpOrderId, uid=$uid, currency=$currency, country=$country, amount=$amount, developerPayload=$developerPayload)"
    }


    override fun writeToParcel(parcel: Parcel, flags: Int) = with(parcel) {
        writeString(status)
        writeString(productId)
        writeString(payTime)
        writeString(cpOrderId)
        writeString(uid)
        writeString(currency)
        writeString(country)
        writeString(amount)
        writeString(developerPayload)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Receipt> = object : Parcelable.Creator<Receipt> {
            override fun createFromParcel(source: Parcel): Receipt = Receipt(source)
            override fun newArray(size: Int): Array<Receipt?> = arrayOfNulls(size)
        }
    }
}
