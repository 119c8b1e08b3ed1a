/*
 * Lists a group's members with a role label and a picture or initials, and filters them by name.
 * allMembers is the caller's list itself, while shownMembers is a separate copy that the
 * RecyclerView reads, so updateTheList and search both rebuild the copy. updateTheList does not
 * notify, so callers must refresh the view after it. Taps and the admin check both look at the
 * full list, so neither depends on the current search.
 */
package com.torviro.troopim.activity.group.adapter;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.torviro.troopim.Helper.Helper;
import com.torviro.troopim.Helper.Values;
import com.torviro.troopim.R;
import com.torviro.troopim.activity.contacts.model.Contact;

import java.util.ArrayList;
import java.util.List;

/**
 * A group's members. A tap sends message 1 to the handler with the member's index in the full
 * list, whatever the search shows. Role "1" is an admin, "3" a moderator.
 */
public class GroupMembersAdapter extends RecyclerView.Adapter<GroupMembersAdapter.ViewHolder> {
    private final Context context;
    private final Handler handler;
    /**
     * This is the caller's list, not a copy, so changes made to it elsewhere show up here without
     * notice.
     */
    private List<Contact> allMembers;
    private final List<Contact> shownMembers = new ArrayList<>();
    public boolean isOrangeDot;

    public GroupMembersAdapter(Context context, List<Contact> members, Handler handler, boolean isOrangeDot) {
        this.context = context;
        this.handler = handler;
        this.isOrangeDot = isOrangeDot;
        updateTheList(members);
    }

    /**
     * Any active search is dropped, because shownMembers is refilled with the whole new list.
     */
    public void updateTheList(List<Contact> members) {
        allMembers = members;
        shownMembers.clear();
        shownMembers.addAll(members);
    }

    /**
     * Shows the members whose name contains the text, ignoring case; empty text shows all.
     */
    public void search(String text) {
        shownMembers.clear();
        for (Contact contact : allMembers) {
            // The text is trimmed before both the empty check and the match, so " ann " matches
            // "Joanna". Members with a null name are shown only when the text is empty.
            if (text.trim().isEmpty() || (contact.getName() != null && contact.getName().toLowerCase().contains(text.trim().toLowerCase()))) {
                shownMembers.add(contact);
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Whether someone other than userId is an admin of the group.
     */
    public boolean checkForOtherAdmin(String userId) {
        for (Contact contact : allMembers) {
            // Assumes every member has a non-null user id. With userId "u1" and roles u1="1" and
            // u2="2", the result is false, because only u1 is an admin.
            if (!contact.getUserId().equals(userId) && "1".equals(contact.getUserRole())) {
                return true;
            }
        }
        return false;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_contact, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        final Contact contact = shownMembers.get(position);
        holder.userName.setText(contact.getName());
        String role = contact.getUserRole();
        // Any role other than "1" or "3" gets an empty label, which also clears text left by a
        // recycled row.
        holder.lastMessage.setText("1".equals(role) ? context.getString(R.string.Admin) : "3".equals(role) ? context.getString(R.string.Moderator) : "");
        // Blank text and the literal string "null" both count as no picture, and such members get
        // their initials instead.
        if (contact.getUserPic() != null && !contact.getUserPic().trim().isEmpty() && !contact.getUserPic().equals("null")) {
            holder.userPic.setVisibility(View.VISIBLE);
            holder.no_user_pic.setVisibility(View.GONE);
            Glide.with(context).load(Helper.getInstance().getAttachmentPath(context, contact.getUserPic())).into(holder.userPic);
        } else {
            holder.userPic.setVisibility(View.GONE);
            holder.no_user_pic.setVisibility(View.VISIBLE);
            holder.no_user_pic.setText(Helper.getInstance().getTheFirstCharFromEachWord(contact.getName()));
        }
        // The dot needs both the adapter-wide flag and the member's own flag.
        holder.iv_orange_member_view.setVisibility(isOrangeDot && contact.isOrangeMember() ? View.VISIBLE : View.GONE);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // indexOf returns the first member of the full list equal to this one, so the
                // index refers to allMembers even while a search is active. If the contact has
                // since left the list, -1 is sent.
                handler.obtainMessage(Values.GroupValues.SHOW_USER_OPTIONS, allMembers.indexOf(contact)).sendToTarget();
            }
        });
    }

    @Override
    public int getItemCount() {
        return shownMembers.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView userName, lastMessage, no_user_pic;
        ImageView userPic, iv_orange_member_view;

        ViewHolder(View itemView) {
            super(itemView);
            userName = itemView.findViewById(R.id.userName);
            lastMessage = itemView.findViewById(R.id.lastMessage);
            no_user_pic = itemView.findViewById(R.id.no_user_pic);
            userPic = itemView.findViewById(R.id.userPic);
            iv_orange_member_view = itemView.findViewById(R.id.iv_orange_member_view);
        }
    }
}
