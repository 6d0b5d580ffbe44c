/*
 * Bundles a client ID, order ID, Product and payload so they can be passed between Android
 * components as a Parcelable. writeToParcel and the Parcel constructor must keep the same order:
 * string, string, Product, string.
 */
package com.syleria.sdk.models

import android.os.Parcel
import android.os.Parcelable

import kotlin.jvm.JvmField

/**
 * The no-arg constructor is private, so instances come only from the four-value or Parcel
 * constructor.
 */
class PaymentData private constructor() : Parcelable {
    var clientId: String? = null
    var cpOrderId: String? = null
    var product: Product? = null
    var developerPayload: String? = null

    constructor(clientId: String?,
                cpOrderId: String?,
                product: Product?,
                developerPayload: String?) : this() {
        this.clientId = clientId
        this.cpOrderId = cpOrderId
        this.product = product
        this.developerPayload = developerPayload
    }

    /**
     * Reading needs a non-null Product in the Parcel; a null one throws NullPointerException at
     * the !!.
     */
    constructor(source: Parcel) : this(
            source.readString(),
            source.readString(),
            source.readParcelable<Product>(Product::class.java.classLoader)!!,
            source.readString()
    )

    override fun describeContents() = 0

    /**
     * The productId entry prints the whole Product through its toString.
     */
    override fun toString() = "PaymentData{" +
            "clientId='${this.clientId}'" +
            ", cpOrderId='${this.cpOrderId}'" +
            ", productId='${this.product}'" +
            ", developerPayload='${this.developerPayload}'" +
            "}"

    override fun writeToParcel(parcel: Parcel, flags: Int) = with(parcel) {
        writeString(clientId)
        writeString(cpOrderId)
        writeParcelable(product, flags)
        writeString(developerPayload)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<PaymentData> = object : Parcelable.Creator<PaymentData> {
            override fun createFromParcel(source: Parcel): PaymentData = PaymentData(source)
            override fun newArray(size: Int): Array<PaymentData?> = arrayOfNulls(size)
        }
    }
}
