/*
 * Callback through which a country row reports its clicked adapter position.
 */
package com.syleria.sdk.listeners

interface CountryClickListener {
    fun onCountryClick(position: Int)
}
