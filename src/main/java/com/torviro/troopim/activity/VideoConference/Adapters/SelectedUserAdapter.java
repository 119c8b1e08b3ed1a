/*
 * Holds a list of contacts, three flags and a context for a RecyclerView. Rows are inflated from
 * contact_select_item, and onBindViewHolder writes nothing into them. The item count follows the
 * size of the list passed to the constructor.
 */
package com.torviro.troopim.activity.VideoConference.Adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.torviro.troopim.R;
import com.torviro.troopim.activity.contacts.model.Contact;

import java.util.ArrayList;
import java.util.List;

public class SelectedUserAdapter extends RecyclerView.Adapter<SelectedUserAdapter.ViewHolder> {
    Context context;
    /**
     * The constructor replaces this initial list with the caller's list, held by reference, so
     * changes to the caller's list change the item count.
     */
    List<Contact> contactList = new ArrayList<>();
    boolean selectable, check,isForkout;

    public SelectedUserAdapter(Context context, List<Contact> contactList,boolean selectable,boolean check,boolean isForkout) {
        this.context = context;
        this.selectable=selectable;
        this.check=check;
        this.isForkout=isForkout;
        this.contactList = contactList;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        // The parent's context replaces the one passed to the constructor once the first row is
        // created.
        context = viewGroup.getContext();
        // Because the parent is given as root without attaching, the layout_ params on the layout's
        // root view are applied to the row.
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.contact_select_item, viewGroup, false);
        return new ViewHolder(view);
    }

    /**
     * No views are filled here, so every row shows the layout as inflated.
     */
    @Override
    public void onBindViewHolder(@NonNull ViewHolder viewHolder, int i) {
    }

    @Override
    public int getItemCount() {
        return contactList.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
        }
    }
}
