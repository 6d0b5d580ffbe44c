/*
 * Binds one country row, showing its name and flag, and reports taps to an optional listener by
 * adapter position. Clicks are wired once in init. The click is skipped when there is no listener.
 */
package com.syleria.sdk.viewholders

import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.syleria.sdk.R
import com.syleria.sdk.listeners.CountryClickListener
import com.syleria.sdk.models.Country

class CountryViewHolder(itemView: View, private val listener: CountryClickListener?) : RecyclerView.ViewHolder(itemView) {
	private val nameView: TextView = itemView.findViewById(R.id.tv_name_country)
	private val flagView: ImageView = itemView.findViewById(R.id.iv_flag_country)

	init {
		itemView.setOnClickListener { onItemClick(this, it) }
	}

	private fun onItemClick(holder: CountryViewHolder, view: View){
		holder.listener?.let { countryClickListener ->
			holder.adapterPosition.takeIf { it != RecyclerView.NO_POSITION}?.let {
				countryClickListener.onCountryClick(it)
			}
		}
	}

	fun bindCountry(country: Country){
		nameView.text = country.name
		flagView.setImageDrawable(country.drawable)
	}
}
