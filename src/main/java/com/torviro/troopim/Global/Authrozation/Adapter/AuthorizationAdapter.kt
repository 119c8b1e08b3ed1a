/*
 * Shows authorization requests as RecyclerView rows, each with the name, a unit and designation
 * subtitle, the request time, an avatar or initials, a status label and action buttons. Which
 * buttons appear depends on the request status and on whether the adapter lists received or sent
 * requests. Taps are not handled here: each one posts a Message with a GlobalAuthButtonClick code
 * and the row's user to the supplied Handler. Name filtering replaces the displayed list while the
 * full list is kept for later searches, so item count and binding always read the filtered list.
 */
package com.torviro.troopim.Global.Authrozation.Adapter

import android.content.Context
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Filter
import android.widget.Filterable
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.torviro.troopim.Global.Model.GlobalSearchUserData
import com.torviro.troopim.Helper.GlideRoundImageTransform
import com.torviro.troopim.Helper.Helper
import com.torviro.troopim.Helper.TimeHelper
import com.torviro.troopim.Helper.Values
import com.torviro.troopim.R
import java.util.Locale

/**
 * isReceivedRequest picks the received-side buttons (accept, reject, info) or the sent-side button
 * (cancel); adapterHandler is the only outlet for button taps.
 */
class AuthorizationAdapter(val context: Context, reqReceivedUserList: ArrayList<GlobalSearchUserData>, val isReceivedRequest: Boolean, val adapterHandler: Handler) : RecyclerView.Adapter<AuthorizationAdapter.ViewHolder>(), Filterable {
    /**
     * The rows currently displayed; the filter reassigns it, and getItemCount and onBindViewHolder
     * read from it.
     */
    var list=ArrayList<GlobalSearchUserData>()
    /**
     * The full data set; the filter always searches this one, never the filtered list.
     */
    var originalList=ArrayList<GlobalSearchUserData>()
    init {
        // Both fields are set to the same ArrayList the caller passed in, not to copies, so until
        // the first filter they are one object.
        list = reqReceivedUserList
        originalList = reqReceivedUserList
    }
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.authorization_list_item, parent, false))
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val user = list[position]
        holder.userName.text=user.name

        // Builds the subtitle from unit_name and designation, treating blank or the literal text
        // "null" as missing. For example, unit "Ops" with designation "Lead" gives "Ops | Lead",
        // designation alone gives "Lead", and neither gives "N/A".
        var lastMessage="";
        lastMessage = if (user.unit_name != null && (user.unit_name.trim().isNotEmpty() && user.unit_name.trim()!="null")) {
            user.unit_name
        } else ""
        if (user.designation != null && ((user.designation.trim().isNotEmpty() && user.designation.trim()!="null"))) {
            if (lastMessage.trim().isEmpty()) {
                lastMessage = user.designation
            } else {
                lastMessage = lastMessage + " | " + user.designation
            }
        }
        if (lastMessage.trim().isEmpty()||lastMessage.trim()=="null") {
            lastMessage = "N/A"
        }

        holder.lastMessage.text=lastMessage
        // The label shows only for REJECTED or PENDING. INVISIBLE rather than GONE keeps its space
        // in the row, so the layout does not shift between statuses.
        holder.tvStatus.visibility=(if (user.status==Values.GlobalAuthorizationRequestStatus.REJECTED || user.status==Values.GlobalAuthorizationRequestStatus.PENDING) View.VISIBLE else View.INVISIBLE)

        // Relies on the visibility set just above, so the text and colour are only touched when
        // the label shows.
        if (holder.tvStatus.visibility==View.VISIBLE){
            if (user.status==Values.GlobalAuthorizationRequestStatus.PENDING){
                holder.tvStatus.text=context.getString(R.string.Pending)
                holder.tvStatus.setTextColor(ContextCompat.getColor(context,R.color.pending_text_color))
            }else if (user.status==Values.GlobalAuthorizationRequestStatus.REJECTED){
               holder.tvStatus.text=context.getString(R.string.Rejected)
                holder.tvStatus.setTextColor(ContextCompat.getColor(context,R.color.rejected_text_color))
            }
        }

        // Every branch sets all seven action views explicitly, because ViewHolders are recycled
        // and any view left untouched would keep the state of the row bound before.
        when(user.status){
            //Rejected
            Values.GlobalAuthorizationRequestStatus.REJECTED-> if(isReceivedRequest){
                holder.tvCancelRequest.visibility = View.GONE
                holder.tvReject.visibility = View.GONE
                holder.tvIgnored.visibility = View.GONE
                holder.tvAccept.visibility = View.GONE
                holder.ivAuthInfo.visibility = View.GONE
                holder.tvChat.visibility = View.GONE
                holder.tvRevoke.visibility = View.VISIBLE // set revoke visible
            }else{

                //make buttons gone
                holder.tvCancelRequest.visibility = View.GONE
                holder.tvReject.visibility = View.GONE
                holder.tvIgnored.visibility = View.GONE
                holder.tvAccept.visibility = View.GONE
                holder.ivAuthInfo.visibility = View.GONE
                holder.tvChat.visibility = View.GONE
                holder.tvRevoke.visibility = View.GONE
            }
            // Approved requests offer chat and revoke whichever side the list shows.
            Values.GlobalAuthorizationRequestStatus.APPROVED-> {
                holder.tvCancelRequest.visibility = View.GONE
                holder.tvReject.visibility = View.GONE
                holder.tvIgnored.visibility = View.GONE
                holder.tvAccept.visibility = View.GONE
                holder.ivAuthInfo.visibility = View.GONE
                holder.tvChat.visibility = View.VISIBLE
                holder.tvRevoke.visibility = View.VISIBLE // set revoke visible
            }
            Values.GlobalAuthorizationRequestStatus.PENDING-> {

                // The receiver decides on a pending request. The info icon appears only when a
                // reason exists that is not blank or the text "null".
                if (isReceivedRequest){
                    holder.tvCancelRequest.visibility = View.GONE
                    holder.tvReject.visibility = View.VISIBLE
                    holder.tvIgnored.visibility = View.GONE
                    holder.tvAccept.visibility = View.VISIBLE

                    holder.ivAuthInfo.visibility = if (user.reason!=null&&(user.reason.trim().isNotEmpty()&&user.reason.trim()!="null") ) View.VISIBLE else View.GONE
                    holder.tvChat.visibility = View.GONE
                    holder.tvRevoke.visibility = View.GONE

                } else {
                    // The sender of a pending request can only cancel it.
                    holder.tvCancelRequest.visibility = View.VISIBLE
                    holder.tvReject.visibility = View.GONE
                    holder.tvIgnored.visibility = View.GONE

                    holder.tvAccept.visibility = View.GONE
                    holder.ivAuthInfo.visibility = View.GONE
                    holder.tvChat.visibility = View.GONE
                    holder.tvRevoke.visibility = View.GONE
                }
            }
            // Ignored requests show no actions on either side.
            Values.GlobalAuthorizationRequestStatus.IGNORED-> {
                //make buttons gone
                holder.tvCancelRequest.visibility = View.GONE
                holder.tvReject.visibility = View.GONE
                holder.tvIgnored.visibility = View.GONE
                holder.tvAccept.visibility = View.GONE
                holder.ivAuthInfo.visibility = View.GONE
                holder.tvChat.visibility = View.GONE
                holder.tvRevoke.visibility = View.GONE
            }
            // Revoked requests keep only the revoke button, on both sides.
            Values.GlobalAuthorizationRequestStatus.REVOKED->{

                holder.tvCancelRequest.visibility = View.GONE
                holder.tvReject.visibility = View.GONE
                holder.tvIgnored.visibility = View.GONE
                holder.tvAccept.visibility = View.GONE
                holder.ivAuthInfo.visibility = View.GONE
                holder.tvChat.visibility = View.GONE
                holder.tvRevoke.visibility = View.VISIBLE // set revoke visible
            }
        }

        // A usable avatar path swaps the initials view for the image. Glide shows ic_no_user_pic
        // while loading and on error, applies the round transform, caches on disk and skips the
        // fade.
        if (user.user_avatar != null && (user.user_avatar.trim().isNotEmpty() && user.user_avatar!="null")) {
            holder.no_user_pic.visibility = View.GONE
            holder.userPic.visibility = View.VISIBLE
            val imagePath = Helper.getInstance().getAttachmentPath(context, user.user_avatar)
            Glide.with(context).load(imagePath).error(
                ContextCompat.getDrawable(context, R.drawable.ic_no_user_pic)).placeholder(
                ContextCompat.getDrawable(context, R.drawable.ic_no_user_pic))
                .transform(GlideRoundImageTransform(context)).dontAnimate()
                .diskCacheStrategy(DiskCacheStrategy.ALL).into(holder.userPic)
        } else {
            // Without an avatar, the text view shows letters Helper derives from the name, and the
            // image view is hidden.
            holder.no_user_pic.visibility = View.VISIBLE
            holder.userPic.visibility = View.GONE
            val userInitial = Helper.getInstance().getTheFirstCharFromEachWord(user.name)
            holder.no_user_pic.text=userInitial

        }

        // created_at is first passed through Helper.indiaTimeTolocalTime, then TimeHelper formats
        // the result for display.
        holder.tvreqTime.text= TimeHelper.getInstance().getTheReqTime(Helper.getInstance().indiaTimeTolocalTime(user.created_at))

        // Listeners are reset on every bind so each lambda captures this row's user. Hidden
        // buttons keep a listener, but GONE views receive no taps.
        holder.tvCancelRequest.setOnClickListener {
            adapterHandler.obtainMessage(Values.GlobalAuthButtonClick.CANCEL_REQ_AUTH,user).sendToTarget()
        }
        holder.tvReject.setOnClickListener {
            adapterHandler.obtainMessage(Values.GlobalAuthButtonClick.REJECTED,user).sendToTarget()
        }
        holder.tvIgnored.setOnClickListener {
            adapterHandler.obtainMessage(Values.GlobalAuthButtonClick.IGNORED,user).sendToTarget()
        }
        holder.tvRevoke.setOnClickListener {
            adapterHandler.obtainMessage(Values.GlobalAuthButtonClick.REVOKE,user).sendToTarget()
        }
        holder.tvChat.setOnClickListener {
            adapterHandler.obtainMessage(Values.GlobalAuthButtonClick.CHAT,user).sendToTarget()
        }
        holder.tvAccept.setOnClickListener {
            adapterHandler.obtainMessage(Values.GlobalAuthButtonClick.ACCEPT,user).sendToTarget()
        }
        holder.ivAuthInfo.setOnClickListener {
            adapterHandler.obtainMessage(Values.GlobalAuthButtonClick.OPEN_AUTH_INFO,user).sendToTarget()
        }
    }
    /**
     * Counts the filtered list, so the RecyclerView shrinks and grows with the search.
     */
    override fun getItemCount(): Int {
        return list.size
    }
    override fun getFilter(): Filter {
        return object: Filter(){
            /**
             * Android runs this on a worker thread. An empty query returns originalList itself. A
             * null constraint becomes the text "null" through toString and is matched like any
             * other query.
             */
            override fun performFiltering(constraint: CharSequence?): FilterResults {
                val resultList: ArrayList<GlobalSearchUserData>
                if (constraint.toString().isEmpty()){
                    resultList=originalList
                }else{
                    val filteredList=ArrayList<GlobalSearchUserData>()

                    // Always filter from the full list so shortening the query brings rows back
                    for (i in originalList.indices) {
                        // Case-insensitive substring match under the default locale: "an" keeps
                        // both "Anand" and "Susan".
                        if (originalList[i].name.lowercase(Locale.getDefault())
                                .contains(constraint.toString().lowercase(Locale.getDefault()))
                        ) {
                            filteredList.add(originalList[i])
                        }
                    }
                    resultList=filteredList
                }
                val filterResults= FilterResults()
                filterResults.values = resultList
                return filterResults
            }

            /**
             * Runs on the main thread. The cast expects the list built above, and the full refresh
             * redraws every row because no per-item diff is computed.
             */
            override fun publishResults(constraint: CharSequence?, results: FilterResults?) {
                list=results?.values as ArrayList<GlobalSearchUserData>
                notifyDataSetChanged()
            }
        }
    }
    /**
     * Looks up each child view once per inflated row, and binding reuses these references. Each
     * cast throws if the layout id refers to a view of another type.
     */
    class ViewHolder (itemView: View) : RecyclerView.ViewHolder(itemView) {
        var userName = itemView.findViewById(R.id.userName) as TextView
        var tvreqTime = itemView.findViewById(R.id.tvreqTime) as TextView
        var lastMessage = itemView.findViewById(R.id.lastMessage) as TextView
        var tvStatus = itemView.findViewById(R.id.tvStatus) as TextView
        var no_user_pic = itemView.findViewById(R.id.no_user_pic) as TextView
        var tvCancelRequest = itemView.findViewById(R.id.tvCancelRequest) as TextView
        var tvRevoke = itemView.findViewById(R.id.tvRevoke) as TextView
        var tvChat = itemView.findViewById(R.id.tvChat) as TextView
        var tvReject = itemView.findViewById(R.id.tvReject) as TextView
        var tvIgnored = itemView.findViewById(R.id.tvIgnored) as TextView
        var tvAccept = itemView.findViewById(R.id.tvAccept) as TextView
        var llButtons = itemView.findViewById(R.id.llButtons) as HorizontalScrollView
        var userPic = itemView.findViewById(R.id.userPic) as ImageView
        var iv_orange_member_view = itemView.findViewById(R.id.iv_orange_member_view) as ImageView
        var ivAuthInfo = itemView.findViewById(R.id.ivAuthInfo) as ImageView

    }
}
