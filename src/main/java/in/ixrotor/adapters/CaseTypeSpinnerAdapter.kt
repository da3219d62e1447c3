/*
 * Feeds a dropdown with case types, each shown by its caseType text in a spinner_cell row. getView
 * reuses a convertView when given one and keeps the ItemRowHolder in the view's tag, so the label
 * lookup runs once per inflated row. BaseAdapter routes getDropDownView to getView, so the same
 * row serves both the closed spinner and its list.
 */
package `in`.ixrotor.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView

import `in`.ixrotor.R
import `in`.ixrotor.models.CaseType

import java.util.ArrayList

class CaseTypeSpinnerAdapter (
	val context: Context,
	var listItems: ArrayList<CaseType>
) : BaseAdapter() {

	val mInflater: LayoutInflater = LayoutInflater.from(context)

	override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
		val view: View
		val holder: ItemRowHolder
		// A recycled view must have come from this method, since its tag is cast straight back to
		// ItemRowHolder.
		if (convertView == null) {
			view = mInflater.inflate(R.layout.spinner_cell, parent, false)
			holder = ItemRowHolder(view)
			view.tag = holder
		} else {
			view = convertView
			holder = view.tag as ItemRowHolder
		}
		// set list content
		holder.label.text = listItems[position].caseType
		return view
	}

	override fun getItem(position: Int): Any? {
		return listItems[position]
	}

	override fun getItemId(position: Int): Long {
		// Returns the type's own caseTypeId, so a selection callback's id names the case type
		// rather than its position.
		return listItems[position].caseTypeId.toLong()
	}

	override fun getCount(): Int {
		return listItems.size
	}

	// private class to hold row elements.
	private class ItemRowHolder
	(row:View?) {
		val label = row?.findViewById<TextView>(R.id.txtDropDownLabel) as TextView
	}
}
