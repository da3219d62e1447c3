/*
 * Lists case types by name, inflating one casetype_list_item row per position and filling its
 * single text view from CaseType.caseType. The count and the items both come straight from the
 * items list.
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
import `in`.ixrotor.models.CaseType

class CaseTypeListAdapter (val items : ArrayList<CaseType>, val context: Context) : BaseAdapter() {

	override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
		//inflate view for each item.
		val layout = LayoutInflater.from(context).inflate(R.layout.casetype_list_item, parent, false)
		val viewHolder = CaseTypeViewHolder(layout)
		viewHolder.casetype.text = items[position].caseType
		return layout
	}

	override fun getItem(position: Int): Any {
		return items.get(position)
	}

	override fun getItemId(position: Int): Long {
		// The id is the position, not the case type's own id, which only the spinner adapter
		// exposes.
		return position.toLong()
	}

	override fun getCount(): Int {
		return items.size
	}

	class CaseTypeViewHolder (view: View) : RecyclerView.ViewHolder(view) {
		val casetype = view.findViewById<TextView>(R.id.text_case_type_val)
	}
}
