package com.torviro.troopim.CustomView.mention;

import android.app.Activity;
import android.content.Context;

/**
 * The screen behind a MentionController: it finds the suggestions for the typed text and holds
 * the views the controller works on.
 */
public interface MentionDelegate {

    void getSuggestions(CharSequence charSequence, MentionSuggestionsCallback mentionSuggestionsCallback);

    Activity getActivity();

    Context getContext();
}
