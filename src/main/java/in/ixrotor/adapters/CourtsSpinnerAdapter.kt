package `in`.ixrotor.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView

import `in`.ixrotor.R
import `in`.ixrotor.models.Court

import java.util.ArrayList

class CourtsSpinnerAdapter(
        val context: Context,
        // Courts whose names are shown in the spinner
        var listItems: ArrayList<Court>
) : BaseAdapter() {

    val mInflater: LayoutInflater

    init {
        this.mInflater = LayoutInflater.from(context)
    }

    override fun getView(position: Int, v: View?, parent: ViewGroup?): View {
        var convertView = v
        val holder: ItemRowHolder

        // A null convertView means there is no row to reuse; a new one is inflated and its holder
        // kept in the tag so later calls skip findViewById.
        if (convertView == null) {
            val layoutId = R.layout.spinner_cell

            convertView = mInflater.inflate(layoutId, parent, false)
            holder = ItemRowHolder(convertView)
            convertView?.tag = holder
        } else {
            // The cast holds only for rows made by this adapter, which always carry an
            // ItemRowHolder tag.
            holder = convertView.tag as ItemRowHolder
        }

        //PUT THE ITEM TEXT IN THE SPINNERS HEADER
        holder.label.text = listItems[position].name

        // Return the view to show selected items
        return convertView!!
    }

    override fun getItem(position: Int): Any? {
        // Return the actual data item to be populated in the list item
        return listItems[position]
    }

    /**
     * The id is the court's own courtId, so it stays with the court when the list order changes.
     */
    override fun getItemId(position: Int): Long {
        // Return the id of the item at the position
        return listItems[position].courtId.toLong()
    }

    override fun getCount(): Int {
        return listItems.size
    }

    /**
     * The cast throws if row is null or spinner_cell has no txtDropDownLabel TextView.
     */
    private class ItemRowHolder(row: View?) {
        // here we are getting the textview and putting that in this textview variable
        val label: TextView = row?.findViewById<TextView>(R.id.txtDropDownLabel) as TextView
    }
}
