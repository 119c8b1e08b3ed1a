/*
 * Shows global user search results as rows, each with the user's name, a location line built from
 * unit and master unit, a designation line, and either a rounded avatar or the name's initials.
 * Each row reports taps by posting message 1, carrying the bound user, to the Handler given at
 * construction. The adapter keeps the caller's list object itself, so the owner changes that list
 * and then notifies the adapter for new rows to appear.
 */
package com.torviro.troopim.Global.Adapter

import android.content.Context
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.torviro.troopim.Global.Model.GlobalSearchUserModel
import com.torviro.troopim.Helper.GlideRoundImageTransform
import com.torviro.troopim.Helper.Helper
import com.torviro.troopim.R

/**
 * Holds the passed list by reference, not a copy, so getItemCount and onBindViewHolder read
 * whatever the caller has put in it.
 */
class GlobalUserAdapter(context: Context, globalSearchUserList: ArrayList<GlobalSearchUserModel>,adapterHandler: Handler): RecyclerView.Adapter<GlobalUserAdapter.ViewHolder>() {
     var context: Context
     var list: ArrayList<GlobalSearchUserModel>
/**
 * Receives row taps as messages; the owner of this Handler decides what a tap does.
 */
var handler: Handler

    init {
        this.context = context
        this.list = globalSearchUserList
        this.handler = adapterHandler
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // attachToRoot is false because RecyclerView attaches the row itself.
        val view = LayoutInflater.from(parent.context).inflate(R.layout.global_user_item, parent, false)

        return ViewHolder(view)
    }



    override fun onBindViewHolder(holder: GlobalUserAdapter.ViewHolder, position: Int) {
         val user = list[position]


        // Location rule, worked: unit "Alpha" and master "HQ" gives "Alpha/HQ"; a master unit that
        // is null, blank or the text "null" gives "Alpha"; a unit that is null, blank or "null"
        // gives "N/A". Checks use trimmed values but the untrimmed text is shown.
        if (user.getUnitName() == null) {
            holder.tvLocationName.text = "N/A"
        }
        else{
            if (user.getUnitName().trim().isNotEmpty()) {
                if (user.getUnitName().trim() != "null") {
                    if (user.getMasterunitName()?.trim()?.isNotEmpty() == true) {
                        if (user.getMasterunitName().trim() != "null") {
                            holder.tvLocationName.text = user.getUnitName() + "/" + user.getMasterunitName()
                        } else {
                            holder.tvLocationName.text = user.getUnitName()
                        }
                    } else {
                        holder.tvLocationName.text = user.getUnitName()
                    }

                } else {
                    holder.tvLocationName.text = "N/A"
                }
            } else {
                holder.tvLocationName.text = "N/A"
            }
        }

        // Designation follows the same rule as the unit: null, blank or the text "null" shows
        // "N/A".
        if (user.getDesignation() == null) {
            holder.lastMessage.setText("N/A")
        }  else{
            if (user.getDesignation().trim().isNotEmpty()) {
                if (user.getDesignation().trim() != "null") {
                    holder.lastMessage.setText(user.getDesignation())

                } else {
                    holder.lastMessage.setText("N/A")
                }
            } else {
                holder.lastMessage.setText("N/A")
            }
        }

        holder.userName.setText(list[position].name)



        // Only a non-blank avatar other than "null" loads an image. Every branch sets both views'
        // visibility, because recycled holders may still show the previous row's picture or
        // initials.
        if (list[position].userAvatar?.trim()?.isNotEmpty() == true) {
            if (!list[position].userAvatar.trim().equals("null")) {
                holder.no_user_pic.visibility = View.GONE
                holder.userPic.visibility = View.VISIBLE
                var imagePath = Helper.getInstance().getAttachmentPath(context, user.userAvatar)
                // The same ic_no_user_pic drawable serves as placeholder while loading and as
                // fallback on failure.
                Glide.with(context)
                    .load(imagePath)
                    .error(ContextCompat.getDrawable(context,
                            R.drawable.ic_no_user_pic))
                    .placeholder(ContextCompat.getDrawable(context,
                            R.drawable.ic_no_user_pic))
                    .transform(GlideRoundImageTransform(context))
                    .dontAnimate()
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .into(holder.userPic)
            } else {
                holder.no_user_pic.visibility = View.VISIBLE
                holder.userPic.visibility = View.GONE
                // Initials come from the user's name when there is no usable avatar.
                holder.no_user_pic.text = Helper.getInstance().getTheFirstCharFromEachWord(list[position].name)
            }
        } else {
            holder.no_user_pic.visibility = View.VISIBLE
            holder.userPic.visibility = View.GONE
            holder.no_user_pic.text = Helper.getInstance().getTheFirstCharFromEachWord(list[position].name)
        }

        // The listener captures the user bound now; a recycled row gets a new listener on its next
        // bind, so a tap always reports the row's current user.
        holder.itemView.setOnClickListener {
            handler.obtainMessage(1,user).sendToTarget()

        }


    }

    class ViewHolder(view: View):RecyclerView.ViewHolder(view) {

        var no_user_pic: TextView = view.findViewById(R.id.no_user_pic)
        var userName: TextView = view.findViewById(R.id.userName)
        var tvLocationName: TextView = view.findViewById(R.id.tvLocationName)
        var lastMessage: TextView = view.findViewById(R.id.lastMessage)
        var userPic: ImageView = view.findViewById(R.id.userPic)
        var iv_orange_member_view: ImageView = view.findViewById(R.id.iv_orange_member_view)
        var groupIcon: ImageView = view.findViewById(R.id.groupIcon)

    }

    override fun getItemCount(): Int {
        return list.size
    }
}
