/*
 * Lists clients, inflating a client_list_item row per position and filling it with the client's
 * id, full name, email and first mobile number. getView, getItem and getCount all read the items
 * list passed to the constructor, with no copy kept.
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
import `in`.ixrotor.models.Client

import java.util.ArrayList

class ClientListAdapter (val items : ArrayList<Client>, val context: Context) : BaseAdapter() {

	override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
		//inflate view for each item.
		val layout = LayoutInflater.from(context).inflate(R.layout.client_list_item, parent, false)
		val viewHolder = ClientViewHolder(layout)
		// The id is turned into text first, since a number passed to setText would be read as a
		// string resource id.
		viewHolder.clientid.text = items[position].clientId.toString()
		// The full name joins first and last names with one space, e.g. "Asha" and "Rao" give
		// "Asha Rao".
		viewHolder.name.text = "${items[position].firstName} ${items[position].lastName}"
		viewHolder.email.text = items[position].emailId
		viewHolder.mobile.text = items[position].mobileNo1
		return layout
	}

	override fun getItem(position: Int): Any {
		return items.get(position)
	}

	override fun getItemId(position: Int): Long {
		// The position serves as the item id; the client's own clientId is shown in the row but
		// not used here.
		return position.toLong()
	}

	override fun getCount(): Int {
		return items.size
	}

	class ClientViewHolder (view: View) : RecyclerView.ViewHolder(view) {
		val clientid = view.findViewById<TextView>(R.id.text_client_id_val)
		val name = view.findViewById<TextView>(R.id.text_client_name_val)
		val email = view.findViewById<TextView>(R.id.text_client_email_val)
		val mobile = view.findViewById<TextView>(R.id.text_client_mobile_val)
	}
}
