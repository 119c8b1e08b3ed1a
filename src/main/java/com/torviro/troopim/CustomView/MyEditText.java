/*
 * An EditText whose text-selection action mode carries four formatting items. The chosen item's id
 * goes to a listener the screen registers through setListners. The mentionDisable flag is only
 * stored here. MentionController checks it in its text watcher and sets it around its own edits,
 * so that inserting a mention does not start a new suggestion lookup.
 */
package com.torviro.troopim.CustomView;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.widget.AppCompatEditText;

import com.torviro.troopim.R;
import com.torviro.troopim.listner.ItemClickListener;

/**
 * The caption box: its text selection menu offers bold, italic, strikethrough and underline, and
 * hands the chosen item's id to the screen. While mentions are disabled (the screen rewrites the
 * text), the mention controller offers no suggestions.
 */
public class MyEditText extends AppCompatEditText {

    /**
     * Null until setListners is called; while null, the formatting items fall through to default
     * handling.
     */
    private ItemClickListener listener;
    private boolean mentionDisable = false;

    public MyEditText(Context context) {
        super(context);
        init();
    }

    public MyEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public MyEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * Every constructor calls this, so the custom menu is present whether the view is inflated or
     * built in code.
     */
    private void init() {
        setCustomSelectionActionModeCallback(new ActionMode.Callback() {
            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                // Items are added to the menu the system passes in, so they appear beside the
                // standard selection actions.
                menu.add(Menu.NONE, R.id.itembold, Menu.NONE, R.string.Bold);
                menu.add(Menu.NONE, R.id.itemitalic, Menu.NONE, R.string.Italic);
                menu.add(Menu.NONE, R.id.itemstrikethrough, Menu.NONE, R.string.Strikethrough);
                menu.add(Menu.NONE, R.id.itemunderline, Menu.NONE, R.string.Underline);
                return true;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                // false tells the system the menu was not changed here.
                return false;
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                int id = item.getItemId();
                // Only the four formatting ids are handled; returning false for any other item
                // lets its default action run.
                if (listener != null && (id == R.id.itembold || id == R.id.itemitalic || id == R.id.itemstrikethrough || id == R.id.itemunderline)) {
                    listener.onItemClickListener(id);
                    // Finishing the mode closes the menu once the id has been handed over.
                    mode.finish();
                    return true;
                }
                return false;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
            }
        });
    }

    public void setListners(ItemClickListener listener) {
        this.listener = listener;
    }

    public void setMentionDisable(boolean mentionDisable) {
        this.mentionDisable = mentionDisable;
    }

    public boolean isMentionDisable() {
        return mentionDisable;
    }
}
