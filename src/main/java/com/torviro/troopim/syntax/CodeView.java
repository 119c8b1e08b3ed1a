/*
 * Keeps an editable code box coloured: once setSyntax has given it a language and theme, every
 * change to its text re-colours the whole text through SyntaxManager.
 */
package com.torviro.troopim.syntax;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

/**
 * A monospace box of code that keeps its text highlighted in the language and theme that
 * SyntaxManager gives it, whenever its text changes.
 */
public class CodeView extends AppCompatEditText {

    private Language language;
    private Theme theme;

    public CodeView(Context context) {
        this(context, null);
    }

    public CodeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setTypeface(Typeface.MONOSPACE);
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Until setSyntax has run there is no language, so typed text stays plain.
                if (language != null) {
                    // Colours again from offset 0, not just the edited range, so a quote or
                    // comment opened by the edit colours everything after it.
                    SyntaxManager.highlight(s, 0, language, theme);
                }
            }
        });
    }

    /**
     * The theme is read at once, so it must not be null; text already in the box is coloured here,
     * since no edit triggers it.
     */
    void setSyntax(Language language, Theme theme) {
        this.language = language;
        this.theme = theme;
        setBackgroundColor(theme.background);
        setTextColor(theme.text);
        if (getText() != null) {
            SyntaxManager.highlight(getText(), 0, language, theme);
        }
    }
}
