/*
 * Loads test_layout, installs its toolbar as the action bar, and reads all contacts from
 * UsersTable into contactList once in onCreate. As a MentionDelegate it answers every suggestion
 * request with that whole list, ignoring the typed text. It returns itself as both the Activity
 * and the Context.
 */
package com.torviro.troopim.activity.chat.recent;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import androidx.appcompat.widget.Toolbar;

import com.torviro.troopim.CustomView.Mentions.MentionArrayAdapter;
import com.torviro.troopim.CustomView.MyEditText;
import com.torviro.troopim.CustomView.mention.MentionController;
import com.torviro.troopim.CustomView.mention.MentionDelegate;
import com.torviro.troopim.CustomView.mention.MentionSuggestionsCallback;
import com.torviro.troopim.R;
import com.torviro.troopim.activity.chat.AppBaseCompactActivity;
import com.torviro.troopim.activity.contacts.model.Contact;
import com.torviro.troopim.database.UsersTable;

import java.util.ArrayList;
import java.util.List;

public class TestActivity extends AppBaseCompactActivity implements MentionDelegate {
    Toolbar toolbar;
    List<Contact> contactList=new ArrayList<>();
    MyEditText textView;
    MentionArrayAdapter<Contact> contactMentionArrayAdapter=null;
    MentionController mentionController;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.test_layout);
        toolbar=findViewById(R.id.toolbar);
        textView=findViewById(R.id.textView);
        setSupportActionBar(toolbar);

        // contactList starts empty, so suggestions contain only what this single synchronous load
        // added.
        contactList.addAll(UsersTable.getInstance(this).getContacts());
    }

    @Override
    public void getSuggestions(CharSequence charSequence, MentionSuggestionsCallback mentionSuggestionsCallback) {
        // The typed charSequence is not used to filter; the callback receives the same full
        // contactList object on every request.
        mentionSuggestionsCallback.onReceived(contactList);
    }

    @Override
    public Activity getActivity() {
        return this;
    }

    @Override
    public Context getContext() {
        return this;
    }
}
