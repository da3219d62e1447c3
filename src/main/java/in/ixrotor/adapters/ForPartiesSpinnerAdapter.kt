package `in`.ixrotor.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView

import `in`.ixrotor.R

import java.util.ArrayList

class ForPartiesSpinnerAdapter(
        val context: Context,
        var listItems: ArrayList<String>) : BaseAdapter() {

    val mInflater: LayoutInflater

    init {
        this.mInflater = LayoutInflater.from(context)
    }

    override fun getView(position: Int, v: View?, parent: ViewGroup?): View {
        var convertView = v
        val holder: ItemRowHolder

        // With no row to reuse, one is inflated from spinner_cell and its holder stored in the tag
        // for later reuse.
        if (convertView == null) {
            val layoutId = R.layout.spinner_cell

            convertView = mInflater.inflate(layoutId, parent, false)
            holder = ItemRowHolder(convertView)
            convertView?.tag = holder
        } else {
            // Reused rows come from this adapter, so their tag is the ItemRowHolder set above.
            holder = convertView.tag as ItemRowHolder
        }

        //PUT THE ITEM TEXT IN THE SPINNERS HEADER
        holder.label.text = listItems[position]

        // Return the view to show selected items
        return convertView!!
    }

    override fun getItem(position: Int): Any? {
        // Return the actual data item to be populated in the list item
        return listItems[position]
    }

    /**
     * Ids therefore shift whenever party names are added, removed or reordered.
     */
    override fun getItemId(position: Int): Long {
        // The position serves as the item id
        return position.toLong()
    }

    override fun getCount(): Int {
        return listItems.size
    }

    /**
     * The cast throws if row is null or the layout lacks txtDropDownLabel.
     */
    private class ItemRowHolder(row: View?) {
        // here we are getting the textview and putting that in this textview variable
        val label: TextView = row?.findViewById<TextView>(R.id.txtDropDownLabel) as TextView
    }
}
