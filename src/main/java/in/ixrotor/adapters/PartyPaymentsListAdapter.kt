/*
 * Shows PartyPayment records as rows of an AdapterView. getCount gives the list size, and getView
 * inflates payments_list_item for each position. It finds the row's four text fields through
 * PaymentsViewHolder and copies that payment's total fees, party name, part-payment flag and date
 * into them.
 */
package `in`.ixrotor.adapters

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView

import `in`.ixrotor.R
import `in`.ixrotor.models.PartyPayment
import `in`.ixrotor.utils.Utilities

import java.util.ArrayList

class PartyPaymentsListAdapter(val items: ArrayList<PartyPayment>, val context: Context
) : BaseAdapter() {
    override fun getView(position: Int, view: View?, parent: ViewGroup?): View {
        val v = LayoutInflater.from(context).inflate(R.layout.payments_list_item, parent, false)
        val holder = PaymentsViewHolder(v)
        holder.totalfees.text = items[position].totalFees
        holder.partyname.text = items[position].partyName
        // The boolean flag is shown as the text Yes when true and No when false.
        holder.partpayment.text = if (items[position].partPayment) "Yes" else "No"
        // The stored date is turned into display text by Utilities.convertLongToTime before it is
        // shown.
        holder.dateval.text = Utilities.convertLongToTime(items[position].date)
        return v
    }

    class PaymentsViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val totalfees = view.findViewById<TextView>(R.id.text_fees_val)
        val partyname = view.findViewById<TextView>(R.id.text_party_name_val)
        val partpayment = view.findViewById<TextView>(R.id.text_part_payment_val)
        val dateval = view.findViewById<TextView>(R.id.text_date_val)
    }

    override fun getItem(position: Int): Any {
        return items[position]
    }

    override fun getItemId(position: Int): Long {
        // The row position serves as the id, so ids shift whenever the list changes order or size.
        return position.toLong()
    }

    override fun getCount(): Int {
        return items.size
    }

}
