package com.syleria.sdk

import android.content.Intent
import android.os.Bundle
import android.os.Looper
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView
import com.syleria.sdk.activities.IAP
import com.syleria.sdk.models.PaymentData
import com.syleria.sdk.models.Product
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class IapCountryListTest {

    @Test
    fun listsCountriesByNameAndStoresTheTappedOne() {
        val app = RuntimeEnvironment.getApplication()
        val product = Product().apply { id = 7; productId = "gems"; title = "Gems" }
        val bundle = Bundle().apply { putParcelable("paymentData", PaymentData("client", "order-1", product, null)) }
        val iap = Robolectric.buildActivity(IAP::class.java, Intent(app, IAP::class.java).putExtra("bundle", bundle)).setup().get()
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals(View.GONE, iap.findViewById<View>(R.id.wv_iap).visibility)
        assertEquals(View.VISIBLE, iap.findViewById<View>(R.id.rl_selector_country_iap).visibility)
        val list = iap.findViewById<RecyclerView>(R.id.rv_countries_iap)
        val adapter = list.adapter!!
        val names = (0 until adapter.itemCount).map { position ->
            val holder = adapter.createViewHolder(list, 0)
            adapter.bindViewHolder(holder, position)
            holder.itemView.findViewById<TextView>(R.id.tv_name_country).text.toString()
        }
        assertEquals(29, names.size)
        assertEquals(listOf("Austria", "Belgium", "Bulgaria"), names.take(3))
        assertEquals("Other", names.last())

        list.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        assertEquals("BE", UptodownSdk(app).getCountry())
        assertEquals(View.VISIBLE, iap.findViewById<View>(R.id.wv_iap).visibility)
    }
}
