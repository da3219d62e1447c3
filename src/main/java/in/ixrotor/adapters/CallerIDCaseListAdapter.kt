/*
 * Supplies rows for a list of cases through the BaseAdapter contract, each row showing the
 * previous and next dates, the two parties, the case type, the client's name and the stage. The
 * list widget sizes itself with getCount and asks getView for each visible position. getView
 * inflates a row, finds its text views through CasesViewHolder and fills them from the Case at
 * that position. All four overrides read the shared items list directly, so they must see the same
 * list between calls.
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
import `in`.ixrotor.utils.Utilities

import timber.log.Timber

class CallerIDCaseListAdapter (val items : ArrayList<Case>, val context: Context) : BaseAdapter() {

	/**
	 * Builds the row from scratch on every call; convertView is never read, and the holder lives
	 * only for this call.
	 */
	override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
		val layout = LayoutInflater.from(context).inflate(R.layout.caller_id_case_list_item, parent, false)
		val viewHolder = CasesViewHolder(layout)
		val color = items.get(position).color
		// Both dates are stored as longs and turned into display text by
		// Utilities.convertLongToTime.
		viewHolder.predate.text = Utilities.convertLongToTime(items.get(position).prevDate)
		viewHolder.petitioner.text = items.get(position).forParty
		viewHolder.respondent.text = items.get(position).oppositeParty
		viewHolder.casetype.text = items.get(position).caseType?.caseType
		viewHolder.clientname.text = "${items.get(position).client?.firstName} ${items.get(position).client?.lastName}"
		viewHolder.stage.text = items.get(position).stage
		viewHolder.nextdate.text = Utilities.convertLongToTime(items.get(position).nextDate)
		// A null or empty color keeps the layout's own background. A string that Color.parseColor
		// rejects, such as "#12", throws and makes the row opaque white instead.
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
		// The id is just the position, so an item's id changes whenever the list is reordered.
		return position.toLong()
	}

	override fun getCount(): Int {
		return items.size
	}

	class CasesViewHolder (view: View) : RecyclerView.ViewHolder(view) {
		val clientname = view.findViewById<TextView>(R.id.text_case_client_name)
		val predate = view.findViewById<TextView>(R.id.text_case_pre_date_val)
		val petitioner = view.findViewById<TextView>(R.id.text_case_party1)
		val respondent = view.findViewById<TextView>(R.id.text_case_party2)
		val casetype = view.findViewById<TextView>(R.id.text_case_type_val)
		val stage = view.findViewById<TextView>(R.id.text_case_stage_val)
		val nextdate = view.findViewById<TextView>(R.id.text_next_date_val)
	}
}
