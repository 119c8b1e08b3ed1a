/*
 * Keeps the views of a shared-contact row, looked up by id once at construction, and registers the
 * call and add-to-contacts image views through the inherited clickable helper; the container and
 * the two text views are only looked up.
 */
package com.torviro.troopim.activity.chat.singleChat.adapter.holder;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import com.torviro.troopim.R;
import com.torviro.troopim.activity.chat.singleChat.adapter.MessageClickListner;

/**
 * A shared contact: its name and number, with call and add-to-contacts buttons.
 */
public class ContactMessage extends BaseHolder {
    public View contactSharedHolder;
    public TextView contactName;
    public TextView contactPhone;
    public ImageView sharedContactCall;
    public ImageView sharedContactAddtoContacts;

    public ContactMessage(View itemView, MessageClickListner listener) {
        super(itemView, listener);
        contactSharedHolder = itemView.findViewById(R.id.contactSharedHolder);
        contactName = itemView.findViewById(R.id.contactName);
        contactPhone = itemView.findViewById(R.id.contactPhone);
        sharedContactCall = itemView.findViewById(R.id.sharedContactCall);
        sharedContactAddtoContacts = itemView.findViewById(R.id.sharedContactAddtoContacts);
        // Both image views are registered in a single call; contactSharedHolder, contactName and
        // contactPhone are not passed here.
        clickable(sharedContactCall, sharedContactAddtoContacts);
    }
}
