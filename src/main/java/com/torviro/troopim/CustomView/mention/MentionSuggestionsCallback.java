package com.torviro.troopim.CustomView.mention;

import com.torviro.troopim.activity.contacts.model.Contact;

import java.util.List;

/**
 * Hands the contacts that match the text typed after "@" back to the MentionController.
 */
public interface MentionSuggestionsCallback {

    void onReceived(List<Contact> suggestions);
}
