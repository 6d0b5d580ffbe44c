/*
 * Describes a priced item parsed from a JSON object and passed between components as a Parcelable.
 * fromJSONObject fills the scalar fields and builds one ProductLocalization for each locale key of
 * the nested localization object. The Parcel constructor reads fields in exactly the order
 * writeToParcel writes them, with the localization list stored as a typed list through
 * ProductLocalization.CREATOR.
 */
package com.syleria.sdk.models

import android.os.Parcel
import android.os.Parcelable

import java.util.ArrayList

import kotlin.jvm.JvmField

import org.json.JSONException
import org.json.JSONObject

class Product() : Parcelable {
    var id: Int = 0
    var title: String? = null
    var description: String? = null
    var price: String? = null
    var consumable: Int = 0
    var currency: String? = null
    var localization: ArrayList<ProductLocalization>? = null
    var productId: String? = null

    constructor(source: Parcel) : this() {
        id = source.readInt()
        title = source.readString()
        description = source.readString()
        price = source.readString()
        consumable = source.readInt()
        currency = source.readString()
        // createTypedArrayList returns null when writeTypedList was given null, so a null
        // localization list stays null after the round trip.
        localization = source.createTypedArrayList(ProductLocalization.CREATOR)
        productId = source.readString()
    }

    override fun describeContents() = 0

    @Throws(JSONException::class)
    fun fromJSONObject(jsonObject: JSONObject) {
        // Keys that are missing or JSON null keep their current value, 0 for id and consumable on
        // a fresh instance; getInt throws JSONException when the value cannot be read as a number.
        if (!jsonObject.isNull("id")) {
            this.id = jsonObject.getInt("id")
        }
        if (!jsonObject.isNull("title")) {
            this.title = jsonObject.getString("title")
        }
        if (!jsonObject.isNull("description")) {
            this.description = jsonObject.getString("description")
        }
        if (!jsonObject.isNull("price")) {
            this.price = jsonObject.getString("price")
        }
        if (!jsonObject.isNull("consumable")) {
            this.consumable = jsonObject.getInt("consumable")
        }
        if (!jsonObject.isNull("currency")) {
            this.currency = jsonObject.getString("currency")
        }
        if (!jsonObject.isNull("localization")) {
            // A fresh list replaces any earlier one, so parsing twice does not pile up
            // localizations.
            this.localization = ArrayList()
            val localizationObj = jsonObject.getJSONObject("localization")
            // Each key of the localization object is a locale holding name and description
            for (key in localizationObj.keys()) {
                val newLocalization = ProductLocalization()
                // A value that is not an object makes this cast throw ClassCastException. For
                // {"en":{"name":"X"}} the loop yields one entry with key en and name X.
                newLocalization.fromJSONObject(localizationObj.get(key) as JSONObject)
                // Set here because ProductLocalization.fromJSONObject reads only name and
                // description.
                newLocalization.key = key
                this.localization!!.add(newLocalization)
            }

        }
        // The JSON key is spelled productID, unlike the Kotlin property.
        if (!jsonObject.isNull("productID")) {
            this.productId = jsonObject.getString("productID")
        }
    }

    override fun toString(): String {
        return "Product(id=$id, title=$title, description=$description, price=$price, consumable=$consumable, currency=$currency, localization=$localization, productId=$productId)"
    }


    override fun writeToParcel(parcel: Parcel, flags: Int) = with(parcel) {
        writeInt(id)
        writeString(title)
        writeString(description)
        writeString(price)
        writeInt(consumable)
        writeString(currency)
        writeTypedList(localization)
        writeString(productId)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Product> = object : Parcelable.Creator<Product> {
            override fun createFromParcel(source: Parcel): Product = Product(source)
            override fun newArray(size: Int): Array<Product?> = arrayOfNulls(size)
        }
    }
}
