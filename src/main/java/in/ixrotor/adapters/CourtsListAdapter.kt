/*
 * Binds a list of Court objects to an AdapterView, one row per court. getCount reports how many
 * courts there are, and getView inflates courts_list_item for the requested position. It then
 * looks up the row's three text fields through CourtsViewHolder and fills them with that court's
 * name, place and designation. Every lookup indexes the items list, so positions must lie within
 * its current size.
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
import `in`.ixrotor.models.Court

import java.util.ArrayList

class CourtsListAdapter(
        val items: ArrayList<Court>, val context: Context
) : BaseAdapter() {
    override fun getView(position: Int, view: View?, parent: ViewGroup?): View {
        val v = LayoutInflater.from(context).inflate(R.layout.courts_list_item, parent, false)
        val holder = CourtsViewHolder(v)
        holder.courtname.text = items[position].name
        holder.courtplace.text = items[position].place
        holder.designationval.text = items[position].designation
        return v
    }

    class CourtsViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val courtname = view.findViewById<TextView>(R.id.text_court_name_val)
        val courtplace = view.findViewById<TextView>(R.id.text_place_val)
        val designationval = view.findViewById<TextView>(R.id.text_designation_val)
    }

    override fun getItem(position: Int): Any {
        return items[position]
    }

    override fun getItemId(position: Int): Long {
        // The position doubles as the id, so a court's id changes when earlier entries are added
        // or removed.
        return position.toLong()
    }

    override fun getCount(): Int {
        return items.size
    }

}
