/*
 * Shows a list of GlobalSearchModel entries in the item_mobile_contact row layout, with one name
 * field per row, and reports taps through a Handler. The caller passes the list, a Handler and a
 * search type. onBindViewHolder uses that type to choose which model field goes into userName. A
 * tap posts a Message with what = 1 and the tapped model as obj. Both list fields start as the
 * same list that was passed in, so the item count and the bound rows follow whatever that list
 * holds.
 */
package com.torviro.troopim.Global.Adapter

import android.content.Context
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.torviro.troopim.Global.Model.GlobalSearchModel
import com.torviro.troopim.Helper.Values
import com.torviro.troopim.R

class GloabalSearchItemAdapter(var context: Context, globalSearchModel: ArrayList<GlobalSearchModel>,var adapterHandler: Handler,var typeOfSearch:Int) : RecyclerView.Adapter<GloabalSearchItemAdapter.ViewHolder>() {
    /**
     * globalSearchmodelList and originalModelList point to the same ArrayList, not copies, so a
     * change made through either one, or by the caller to its own list, shows in both.
     */
    var globalSearchmodelList = globalSearchModel
    var originalModelList = globalSearchModel

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        var contact_selection_holder: RelativeLayout = view.findViewById(R.id.contact_selection_holder)
        var image_holder: RelativeLayout = view.findViewById(R.id.image_holder)
        var no_user_pic: TextView = view.findViewById(R.id.no_user_pic)
        var userName: TextView = view.findViewById(R.id.userName)
        var userContact: TextView = view.findViewById(R.id.userContact)
        /**
         * Each row hides the contact number, selection holder and picture holder when it is
         * created, so only userName stays visible.
         */
        init {
            userContact.visibility = View.GONE
            contact_selection_holder.visibility = View.GONE
            image_holder.visibility = View.GONE
        }
        var userPic: ImageView = view.findViewById(R.id.userPic)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view =
            LayoutInflater.from(parent.context).inflate(R.layout.item_mobile_contact, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // For example, when typeOfSearch equals Values.GlobalSearchType.DEPARTMENT, each row shows
        // that entry's departmentName.
        when (typeOfSearch) {
            Values.GlobalSearchType.UNIT ->{
                holder.userName.text = globalSearchmodelList[position].unitName
            }
            Values.GlobalSearchType.DEPARTMENT ->{
                holder.userName.text = globalSearchmodelList[position].departmentName
            }
            Values.GlobalSearchType.DESIGNATION ->{
                holder.userName.text = globalSearchmodelList[position].designation
            }
            Values.GlobalSearchType.LOCATION ->{
                holder.userName.text = globalSearchmodelList[position].locationLabel
            }
        }
        holder.itemView.setOnClickListener {
            // what = 1 is the code the receiving handler checks for, and position is the value
            // captured when this row was bound.
            adapterHandler.obtainMessage(1, globalSearchmodelList[position]).sendToTarget()
        }

    }

    override fun getItemCount(): Int {
        return globalSearchmodelList.size
    }

}
