/*
 * Supplies a RecyclerView with Country rows: each row inflates the country layout, binds the
 * Country at its position, and passes clicks to the one shared listener.
 */
package com.syleria.sdk.adapters

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.syleria.sdk.R
import com.syleria.sdk.listeners.CountryClickListener
import com.syleria.sdk.models.Country
import com.syleria.sdk.viewholders.CountryViewHolder

class CountryAdapter(private var countries: ArrayList<Country>?, private val listener: CountryClickListener) : RecyclerView.Adapter<CountryViewHolder>() {

    /**
     * Only swaps the list reference; the caller must still notify the adapter so the RecyclerView
     * redraws.
     */
    fun setData(data: ArrayList<Country>?) {
        this.countries = data
    }

    override fun onBindViewHolder(viewHolder: CountryViewHolder, pos: Int) {
        viewHolder.bindCountry(this.countries!![pos])
    }

    override fun getItemCount(): Int {
        // A null list counts as zero rows.
        return this.countries?.size ?: 0
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): CountryViewHolder {
        val itemView: View = LayoutInflater.from(viewGroup.context).inflate(R.layout.country, viewGroup, false)

        return CountryViewHolder(itemView, this.listener)
    }


}
