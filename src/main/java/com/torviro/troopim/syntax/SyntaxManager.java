package com.torviro.troopim.syntax;

import android.content.Context;
import android.text.Spannable;
import android.text.style.ForegroundColorSpan;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Colours code: keywords, numbers, strings and comments each in the theme's colour. Strings and
 * comments are coloured last, so a keyword inside them takes their colour.
 */
public class SyntaxManager {

    private static final Pattern NUMBERS = Pattern.compile("\\b\\d+(\\.\\d+)?[fFlLdD]?\\b");
    private static final Pattern STRINGS = Pattern.compile("\"(?:\\\\.|[^\"\\\\\\n])*\"|'(?:\\\\.|[^'\\\\\\n])*'|`[^`]*`");

    /**
     * Colours text[start..] as code of the language, clearing what colours it had.
     */
    public static void highlight(Spannable text, int start, Language language, Theme theme) {
        for (ForegroundColorSpan span : text.getSpans(start, text.length(), ForegroundColorSpan.class)) {
            text.removeSpan(span);
        }
        String code = text.subSequence(start, text.length()).toString();
        colour(text, start, code, language.keywords, theme.keyword);
        colour(text, start, code, NUMBERS, theme.number);
        colourStringsAndComments(text, start, code, language.comments, theme);
    }

    private static void colourStringsAndComments(Spannable text, int start, String code, Pattern comments, Theme theme) {
        Matcher strings = STRINGS.matcher(code);
        Matcher comment = comments.matcher(code);
        boolean s = strings.find(), c = comment.find();
        while (s || c) {
            boolean useString = s && (!c || strings.start() < comment.start());
            Matcher m = useString ? strings : comment;
            text.setSpan(new ForegroundColorSpan(useString ? theme.string : theme.comment), start + m.start(), start + m.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            int end = m.end();
            if (useString) {
                s = strings.find();
                if (c && comment.start() < end) c = comment.find(end);
            } else {
                c = comment.find();
                if (s && strings.start() < end) s = strings.find(end);
            }
        }
    }

    private static void colour(Spannable text, int start, String code, Pattern pattern, int color) {
        Matcher matcher = pattern.matcher(code);
        while (matcher.find()) {
            text.setSpan(new ForegroundColorSpan(color), start + matcher.start(), start + matcher.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }

    /**
     * Shows the CodeView in the Noctis White colours, highlighting its text as the language.
     */
    public static void applyNoctisWhiteTheme(Context context, CodeView codeView, Language language, boolean editable) {
        codeView.setEnabled(editable);
        codeView.setSyntax(language, Theme.NOCTIS_WHITE);
    }
}
