/*
 * Feeds a dropdown with clients, labelling each spinner_cell row with the first and last name
 * joined by a space. getView reuses a convertView when one is passed, keeping the label lookup in
 * an ItemRowHolder stored in the view's tag. getItemId returns the clientId, so a selection hands
 * back that id.
 */
package `in`.ixrotor.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView

import `in`.ixrotor.R
import `in`.ixrotor.models.Client

import java.util.ArrayList

class ClientSpinnerAdapter (
	val context: Context,
	var listItems: ArrayList<Client>
) : BaseAdapter() {

	val mInflater: LayoutInflater = LayoutInflater.from(context)

	override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
		val view: View
		val holder: ItemRowHolder
		if (convertView == null) {
			view = mInflater.inflate(R.layout.spinner_cell, parent, false)
			holder = ItemRowHolder(view)
			view.tag = holder
		} else {
			view = convertView
			// The tag cast only holds for views this method built; any other recycled view would
			// fail here.
			holder = view.tag as ItemRowHolder
		}
		//Add firstname and lastname
		val fullname = listItems[position].firstName + " " + listItems[position].lastName
		holder.label.text = fullname
		return view
	}

	override fun getItem(position: Int): Any? {
		return listItems[position]
	}

	override fun getItemId(position: Int): Long {
		// The id is the client's clientId, not the position, so it stays the same if the list is
		// reordered.
		return listItems[position].clientId.toLong()
	}

	override fun getCount(): Int {
		return listItems.size
	}

	// private class to hold row elements.
	private class ItemRowHolder
	(row:View?) {
		// The row layout must contain txtDropDownLabel, because a missing view cannot be cast to a
		// non-null TextView.
		val label = row?.findViewById<TextView>(R.id.txtDropDownLabel) as TextView
	}
}
