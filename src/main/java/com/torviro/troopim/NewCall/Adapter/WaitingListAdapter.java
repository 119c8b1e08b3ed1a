/*
 * Shows each contact waiting to join a call as a row with a name, a photo or initials badge,
 * status icons, and reject and accept buttons. It does not decide anything itself: each button tap
 * is passed as a Message to the Handler given to the constructor, and that Handler's owner handles
 * it. The adapter reads the caller's list object directly, so the row count and content always
 * follow that list's current state.
 */
package com.torviro.troopim.NewCall.Adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.torviro.troopim.Helper.GlideRoundImageTransform;
import com.torviro.troopim.Helper.Helper;
import com.torviro.troopim.Helper.Theme;
import com.torviro.troopim.Helper.Values;
import com.torviro.troopim.R;
import com.torviro.troopim.activity.contacts.model.Contact;

import java.util.ArrayList;
import java.util.List;

public class WaitingListAdapter extends RecyclerView.Adapter<WaitingListAdapter.ViewHolder> {
    /**
     * Used for Glide and resource lookups; when null it is filled from the parent in
     * onCreateViewHolder.
     */
    Context context;
    List<Contact> contactList = new ArrayList<>();
    Handler uiHanlder;
    /**
     * Stores the given list reference itself, replacing the empty ArrayList from the field
     * initializer.
     */
    public WaitingListAdapter(Context context,List<Contact> contactList,Handler uiHanlder) {
        this.context = context;
        this.uiHanlder = uiHanlder;
        this.contactList = contactList;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Ensures a usable Context exists before any bind call needs one, even if the constructor
        // received null.
        if (context == null) {
            context = parent.getContext();
        }
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.call_join_item, parent, false);
        return new ViewHolder(v);

    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, @SuppressLint("RecyclerView") int position) {
        holder.userName.setText(contactList.get(position).getName());
        // A photo is used only when the value is non-null, not blank, and not the literal text
        // "null"; otherwise the initials badge is shown.
        if (contactList.get(position).getUserPic() != null && !contactList.get(position).getUserPic().trim().isEmpty() && !contactList.get(position).getUserPic().equals("null")) {
            holder.userPic.setVisibility(View.VISIBLE);
            holder.no_user_pic.setVisibility(View.GONE);

            // Helper turns the stored picture value into a loadable path; the default no-user
            // image covers both loading and failure.
            String attachmentPath = Helper.getInstance().getAttachmentPath(context, contactList.get(position).getUserPic());
            Glide.with(context)
                    .load(attachmentPath)
                    .error(ContextCompat.getDrawable(context, R.drawable.ic_no_user_pic))
                    .placeholder(ContextCompat.getDrawable(context, R.drawable.ic_no_user_pic))
                    .transform(new GlideRoundImageTransform(context))
                    .dontAnimate()
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .into(holder.userPic);
        } else {
            // Hides the image and shows a text badge of initials, so a recycled row never keeps a
            // previous contact's photo.
            holder.userPic.setVisibility(View.GONE);
            holder.no_user_pic.setVisibility(View.VISIBLE);
            holder.userPic.setVisibility(View.GONE);
            holder.no_user_pic.setVisibility(View.VISIBLE);
            holder.no_user_pic.setText(Helper.getInstance().getTheFirstCharFromEachWord(contactList.get(position).getName()));

            if (Theme.PRESENT_THEME == Theme.DARK_THEME) {
                holder.no_user_pic.setTextColor(ContextCompat.getColor(context, R.color.white_color));
            } else {
                // The colour comes from the name length modulo 8, so the same name always gets the
                // same colour; for example, "Alice" (length 5) uses entry 5 of
                // COLOR_GROUP_CHAT_USER_NAMES.
                holder.no_user_pic.setTextColor(Color.parseColor(Values.AppColors.COLOR_GROUP_CHAT_USER_NAMES[contactList.get(position).getName().length() % 8]));
            }
        }
        if (contactList.get(position).isOrangeMember()) {
            holder.iv_orange_member_view.setVisibility(View.VISIBLE);
        } else {
            holder.iv_orange_member_view.setVisibility(View.GONE);
        }
        // Message what 0 means reject and carries the contact's user id as obj; the handler's
        // owner tells it apart from accept by this code.
        holder.ivRejectJoin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Uses the position captured when this row was bound to look up the user id.
                uiHanlder.obtainMessage(0,contactList.get(position).getUserId()).sendToTarget();
            }
        });
        holder.ivAcceptJoin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Message what 1 means accept and carries the same user id payload.
                uiHanlder.obtainMessage(1,contactList.get(position).getUserId()).sendToTarget();
            }
        });

        // Only the value 1 counts as a global user; any other value hides the globe icon.
        if(contactList.get(position).getIsGlobalUser() == 1){
            holder.groupIcon.setVisibility(View.VISIBLE);
        }else {
            holder.groupIcon.setVisibility(View.GONE);
        }
        // The globe drawable is set on every bind, whether or not the icon is visible.
        holder.groupIcon.setImageResource(R.drawable.ic_globe_user);
    }

    @Override
    public int getItemCount() {
        return contactList.size();
    }

    /**
     * Looks up the row's views once per inflated row so binding does not repeat findViewById
     * calls.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {

        TextView no_user_pic,userName;
        ImageView userPic,iv_orange_member_view,ivRejectJoin,ivAcceptJoin,groupIcon;
        public ViewHolder(@NonNull View itemView) {
            super(itemView);

            no_user_pic = itemView.findViewById(R.id.no_user_pic);
            userName = itemView.findViewById(R.id.userName);
            userPic = itemView.findViewById(R.id.userPic);
            iv_orange_member_view = itemView.findViewById(R.id.iv_orange_member_view);
            ivRejectJoin = itemView.findViewById(R.id.ivRejectJoin);
            ivAcceptJoin = itemView.findViewById(R.id.ivAcceptJoin);
            groupIcon = itemView.findViewById(R.id.groupIcon);
        }
    }
}
