/*
 * Shows the picker's chosen contacts as chips, reading and editing the very list the screen passed
 * in rather than a copy, so the screen and the strip share one selection. Binding fills each
 * chip's name and picture and wires its cross. A tap removes the item at its current adapter
 * position and then calls back into the hosting Context by reflection. The remaining methods turn
 * the same list into plain ids, or into a JSON array of id and entity type for requests.
 */
package com.torviro.troopim.activity.group.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.torviro.troopim.Helper.Values;
import com.torviro.troopim.R;
import com.torviro.troopim.activity.contacts.model.Contact;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The strip of chosen contacts above a picker. The list is the screen's own selected list. Where
 * removing is allowed, a chip's cross takes the contact off the list and hands it to the screen's
 * removeMemberintoContactList(Contact), which every picker screen has, to unselect its row.
 */
public class ContactSelectAdapter extends RecyclerView.Adapter<ContactSelectAdapter.ViewHolder> {

    private final Context context;
    private final List<Contact> selected;
    private final boolean isRemovable;
    private final boolean withGroups;

    /**
     * context must be the picker screen itself, because the removal callback is looked up on the
     * runtime class of this object.
     */
    public ContactSelectAdapter(Context context, List<Contact> selected, boolean isRemovable, boolean isFirstLoad, boolean withGroups) {
        this.context = context;
        this.selected = selected;
        this.isRemovable = isRemovable;
        this.withGroups = withGroups;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.contact_select_item, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        Contact contact = selected.get(position);
        holder.name.setText(contact.getName());
        // The group placeholder is used only when withGroups is on. Otherwise a group contact also
        // gets the user placeholder.
        boolean isGroup = withGroups && contact.getEntityType() == Values.Entity.GROUP;
        Glide.with(context).load(contact.getUserPic()).placeholder(isGroup ? R.drawable.ic_group_gray_small : R.drawable.ic_no_user_pic).into(holder.pic);
        holder.remove.setVisibility(isRemovable ? View.VISIBLE : View.GONE);
        holder.remove.setOnClickListener(v -> {
            // Reads the position at tap time rather than the bound position, because earlier
            // removals shift items. NO_POSITION (-1) during a pending layout, or a stale index
            // past the end, is ignored.
            int index = holder.getAdapterPosition();
            if (index < 0 || index >= selected.size()) return;
            // Removing from the shared list before notifying keeps the adapter count in step with
            // the list. The screen's callback then sees a list that already lacks the contact.
            Contact removed = selected.remove(index);
            notifyItemRemoved(index);
            try {
                // getMethod finds only public methods taking exactly a Contact. If the host lacks
                // one, the exception is printed, but the chip stays removed.
                context.getClass().getMethod("removeMemberintoContactList", Contact.class).invoke(context, removed);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    @Override
    public int getItemCount() {
        return selected.size();
    }

    /**
     * Returns the shared list itself, so a caller's edits change what the strip shows without any
     * notify.
     */
    public List<Contact> getTheAvailableList() {
        return selected;
    }

    /**
     * Builds one id per chip in list order. A contact listed twice gives its id twice.
     */
    public List<String> getSelectedUserIds() {
        List<String> ids = new ArrayList<>();
        for (Contact contact : selected) {
            ids.add(contact.getUserId());
        }
        return ids;
    }

    /**
     * The targets as the server and ConversationTable.saveForwardMessages read them: each
     * contact's id with its entity type (1 a user, 2 a group).
     */
    public JSONArray getSelectedContacts() {
        // On a JSON error the loop stops, and the targets built so far are returned.
        JSONArray targets = new JSONArray();
        try {
            for (Contact contact : selected) {
                JSONObject target = new JSONObject();
                target.put("user_id", contact.getUserId());
                target.put("entity_type", contact.getEntityType());
                targets.put(target);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return targets;
    }

    public JSONArray getSelectedUserId() {
        return getSelectedContacts();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final ImageView pic, remove;
        final TextView name;

        ViewHolder(@NonNull View itemView) {
            super(itemView);
            pic = itemView.findViewById(R.id.ivSelectedPic);
            remove = itemView.findViewById(R.id.ivRemoveSelected);
            name = itemView.findViewById(R.id.tvSelectedName);
        }
    }
}
