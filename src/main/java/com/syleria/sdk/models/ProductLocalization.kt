/*
 * Carries one locale's name and description for a Product. key holds the locale key, which the
 * caller sets because fromJSONObject reads only name and description. The Parcel order is key,
 * name, description in both directions.
 */
package com.syleria.sdk.models

import android.os.Parcel
import android.os.Parcelable

import kotlin.jvm.JvmField

import org.json.JSONException
import org.json.JSONObject

class ProductLocalization() : Parcelable {
    var key: String? = null
    var name: String? = null
    var description: String? = null

    constructor(source: Parcel) : this() {
        key = source.readString()
        name = source.readString()
        description = source.readString()
    }

    override fun describeContents() = 0

    @Throws(JSONException::class)
    fun fromJSONObject(jsonObject: JSONObject) {
        // Entries that are missing or JSON null leave the field as it was, which is null on a
        // fresh instance.
        if (!jsonObject.isNull("name")) {
            this.name = jsonObject.getString("name")
        }
        if (!jsonObject.isNull("description")) {
            this.description = jsonObject.getString("description")
        }
    }

    override fun toString(): String {
        return "ProductLocalization(key=$key, name=$name, description=$description)"
    }


    /**
     * Must mirror the Parcel constructor's read order; Product's writeTypedList calls this for
     * each entry.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) = with(parcel) {
        writeString(key)
        writeString(name)
        writeString(description)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<ProductLocalization> = object : Parcelable.Creator<ProductLocalization> {
            override fun createFromParcel(source: Parcel): ProductLocalization = ProductLocalization(source)
            override fun newArray(size: Int): Array<ProductLocalization?> = arrayOfNulls(size)
        }
    }
}
