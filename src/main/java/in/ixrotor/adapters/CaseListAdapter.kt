/*
 * Supplies rows for a list of cases through the BaseAdapter contract, each row showing the case
 * and brief numbers, the two parties, the case type, the client's name and the court's name and
 * address. The list widget sizes itself with getCount and calls getView per visible position.
 * getView inflates a fresh row, looks up its text views once through CasesViewHolder and copies
 * the Case fields into them. Rows can carry their own background color.
 */
package `in`.ixrotor.adapters

import android.content.Context
import android.graphics.Color
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView

import `in`.ixrotor.R
import `in`.ixrotor.models.Case

import timber.log.Timber

class CaseListAdapter (val items : ArrayList<Case>, val context: Context) : BaseAdapter() {

	/**
	 * Builds a new row on every call without reading convertView, so no state carries over between
	 * rows.
	 */
	override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
		val layout = LayoutInflater.from(context).inflate(R.layout.case_list_item, parent, false)
		val viewHolder = CasesViewHolder(layout)
		val color = items.get(position).color
		viewHolder.casenumber.text = items.get(position).caseNo
		viewHolder.petitioner.text = items.get(position).forParty
		viewHolder.respondent.text = items.get(position).oppositeParty
		viewHolder.casetype.text = items.get(position).caseType?.caseType
		viewHolder.clientname.text = "${items.get(position).client?.firstName} ${items.get(position).client?.lastName}"
		// The court and the case type are nullable, and a null one leaves its text view empty
		// through the safe call.
		viewHolder.court.text = items.get(position).court?.name
		viewHolder.courtaddr.text = items.get(position).court?.address
		viewHolder.briefno.text = items.get(position).briefNo
		// Null or empty means the layout's default background stays. An unparsable value such as
		// "#12" makes parseColor throw, and the catch paints the row opaque white.
		if (!color.isNullOrEmpty()){
			Timber.d("Backgrond color for Cell $color")
			try {
				layout.setBackgroundColor(Color.parseColor(color))
			}catch (e:Exception){
				layout.setBackgroundColor(Color.parseColor("#ffffffff"))
			}
		}
		return layout
	}

	override fun getItem(position: Int): Any {
		return items.get(position)
	}

	override fun getItemId(position: Int): Long {
		// Returns the position as the id, so ids follow the list order rather than any case field.
		return position.toLong()
	}

	override fun getCount(): Int {
		return items.size
	}

	class CasesViewHolder (view: View) : RecyclerView.ViewHolder(view) {
		val clientname = view.findViewById<TextView>(R.id.text_case_client_name)
		val casenumber = view.findViewById<TextView>(R.id.text_case_val)
		val petitioner = view.findViewById<TextView>(R.id.text_case_party1)
		val respondent = view.findViewById<TextView>(R.id.text_case_party2)
		val casetype = view.findViewById<TextView>(R.id.text_case_type_val)
		val court = view.findViewById<TextView>(R.id.text_court_val)
		val courtaddr = view.findViewById<TextView>(R.id.text_court_address)
		val briefno = view.findViewById<TextView>(R.id.text_case_brief_no)
	}
}
