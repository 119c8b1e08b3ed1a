package com.torviro.troopim.CustomView.mention;

import android.app.Activity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.torviro.troopim.CustomView.Mentions.MentionArrayAdapter;
import com.torviro.troopim.CustomView.MyEditText;
import com.torviro.troopim.activity.contacts.model.Contact;

import java.util.ArrayList;
import java.util.List;

/**
 * Watches a message box: on each change it asks its delegate for the contacts matching the text,
 * lists them under the box, and a tapped contact replaces the "@" word before the caret with
 * "@Name" closed by a zero-width non-joiner, the form the app reads mentions in.
 */
public class MentionController {

    public static final String MENTION_END = "\u200c";

    private final MentionDelegate delegate;
    private final EditText editText;
    private final ListView listView;
    private final List<Contact> suggestions = new ArrayList<>();
    private final MentionArrayAdapter<Contact> adapter;
    private final Tokenizer tokenizer = new Tokenizer();

    public MentionController(MentionDelegate delegate, int listViewId, int editTextId, int nameId, int secondId, int imageId, int rowViewId, int rowLayoutId, List<Contact> members) {
        this.delegate = delegate;
        Activity activity = delegate.getActivity();
        editText = activity.findViewById(editTextId);
        listView = activity.findViewById(listViewId);
        adapter = new MentionArrayAdapter<>(delegate.getContext(), rowLayoutId, nameId, secondId, imageId, suggestions);
        if (listView != null) {
            listView.setAdapter(adapter);
            listView.setOnItemClickListener((parent, view, position, id) -> insertMention(suggestions.get(position)));
        }
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (editText instanceof MyEditText && ((MyEditText) editText).isMentionDisable()) {
                    return;
                }
                MentionController.this.delegate.getSuggestions(s, callback);
            }
        });
    }

    private final MentionSuggestionsCallback callback = new MentionSuggestionsCallback() {
        @Override
        public void onReceived(List<Contact> list) {
            suggestions.clear();
            suggestions.addAll(list);
            adapter.notifyDataSetChanged();
            if (listView != null) {
                listView.setVisibility(View.VISIBLE);
            }
        }
    };

    /**
     * Replaces the text from the last "@" before the caret up to the caret with the contact's name.
     */
    public void insertMention(Contact contact) {
        Editable text = editText.getText();
        int end = editText.getSelectionEnd();
        int start = text.toString().lastIndexOf('@', Math.max(end - 1, 0));
        if (start < 0) {
            return;
        }
        String mention = "@" + contact.getName() + MENTION_END + " ";
        if (editText instanceof MyEditText) {
            ((MyEditText) editText).setMentionDisable(true);
        }
        text.replace(start, end, mention);
        editText.setSelection(start + mention.length());
        if (editText instanceof MyEditText) {
            ((MyEditText) editText).setMentionDisable(false);
        }
        suggestions.clear();
        adapter.notifyDataSetChanged();
        if (listView != null) {
            listView.setVisibility(View.GONE);
        }
    }

    public Tokenizer getTokenizer() {
        return tokenizer;
    }

    /**
     * Reads the box's text as the message body holding its mentions, and writes a body back.
     */
    public class Tokenizer {

        public String getCommentBody() {
            return editText.getText().toString();
        }

        public void render(String body) {
            editText.setText(body);
        }
    }
}
