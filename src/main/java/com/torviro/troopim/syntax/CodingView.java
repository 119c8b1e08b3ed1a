/*
 * Shows a read-only code snippet coloured by SyntaxManager. The setters only store options and
 * return the view for chaining. Nothing is shown until apply() runs: it detects the language when
 * AUTO, colours the code, prefixes line numbers if asked and sets the text. Touches go to a pinch
 * detector, only while zoom is enabled, and to a tap detector that maps the tapped row back to a
 * line of the stored code. The listener hears each stage and may be null.
 */
package com.torviro.troopim.syntax;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.ScrollingMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * Shows a code snippet highlighted: set its code, language (AUTO finds it from the code), theme
 * and options, then apply(). Line numbers run from the start number; a pinch changes the font
 * size where zoom is enabled; a tapped line is handed to the listener.
 */
public class CodingView extends AppCompatTextView {

    public interface OnHighlightListener {
        void onStartCodeHighlight();

        void onFinishCodeHighlight();

        void onLanguageDetected(LanguageNew language, int relevance);

        void onFontSizeChanged(int sizeInSp);

        void onLineClicked(int lineNumber, String content);
    }

    private OnHighlightListener listener;
    private Theme theme = Theme.ARDUINO_LIGHT;
    private String code = "";
    private LanguageNew language = LanguageNew.AUTO;
    private boolean wrapLine = false, zoomEnabled = false, showLineNumber = false;
    private float fontSize = 14;
    private int startLineNumber = 1;
    private final ScaleGestureDetector scaleDetector;
    private final GestureDetector tapDetector;

    public CodingView(Context context) {
        this(context, null);
    }

    public CodingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setTypeface(Typeface.MONOSPACE);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // Font size scales with the pinch and is held in 8..40 sp; e.g. 14 × 1.5 = 21,
                // while 30 × 1.5 = 45 is cut to 40.
                fontSize = Math.max(8, Math.min(40, fontSize * detector.getScaleFactor()));
                setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
                if (listener != null) listener.onFontSizeChanged(Math.round(fontSize));
                return true;
            }
        });
        tapDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                Layout layout = getLayout();
                if (listener == null || layout == null) return false;
                // Turns the touch y into a layout row, adding the scroll and removing the top
                // padding.
                int row = layout.getLineForVertical((int) e.getY() + getScrollY() - getTotalPaddingTop());
                int line = layout.getText().subSequence(0, layout.getLineStart(row)).toString().split("\n", -1).length - 1;
                String[] lines = code.split("\n", -1);
                // The content comes from the stored code, so it carries no line-number prefix.
                if (line < lines.length) listener.onLineClicked(startLineNumber + line, lines[line]);
                return true;
            }
        });
    }

    public CodingView setOnHighlightListener(OnHighlightListener listener) {
        this.listener = listener;
        return this;
    }

    public CodingView setTheme(Theme theme) {
        this.theme = theme;
        return this;
    }

    public CodingView setCode(String code) {
        this.code = code == null ? "" : code;
        return this;
    }

    public CodingView setLanguage(LanguageNew language) {
        this.language = language;
        return this;
    }

    public CodingView setWrapLine(boolean wrapLine) {
        this.wrapLine = wrapLine;
        return this;
    }

    public CodingView setFontSize(float fontSize) {
        this.fontSize = fontSize;
        return this;
    }

    public CodingView setZoomEnabled(boolean zoomEnabled) {
        this.zoomEnabled = zoomEnabled;
        return this;
    }

    public CodingView setShowLineNumber(boolean showLineNumber) {
        this.showLineNumber = showLineNumber;
        return this;
    }

    public CodingView setStartLineNumber(int startLineNumber) {
        this.startLineNumber = startLineNumber;
        return this;
    }

    public void apply() {
        if (listener != null) listener.onStartCodeHighlight();
        LanguageNew shown = language;
        // AUTO is resolved on each apply(); the listener gets the chosen language and its share of
        // all marks found, as a percentage.
        if (shown == LanguageNew.AUTO) {
            int[] relevance = new int[1];
            shown = LanguageNew.detect(code, relevance);
            if (listener != null) listener.onLanguageDetected(shown, relevance[0]);
        }
        SpannableStringBuilder text = new SpannableStringBuilder(code);
        // Colouring runs on the bare code before numbers are inserted, so the numbers don't take
        // the theme's number colour; each insertion pushes the existing spans along.
        SyntaxManager.highlight(text, 0, shown.language, theme);
        if (showLineNumber) {
            String[] lines = code.split("\n", -1);
            int width = String.valueOf(startLineNumber + lines.length - 1).length();
            int offset = code.length();
            // Walks lines from last to first so no insertion moves a line still to be numbered;
            // offset steps back over the line, then over the newline before it. For "ab\nc": 4 → 3
            // (insert for c) → 2 → 0 (insert for ab).
            for (int i = lines.length - 1; i >= 0; i--) {
                offset -= lines[i].length();
                String number = String.format("%" + width + "d  ", startLineNumber + i);
                text.insert(offset, number);
                text.setSpan(new ForegroundColorSpan(theme.lineNumber), offset, offset + number.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                offset--;
            }
        }
        setBackgroundColor(theme.background);
        setTextColor(theme.text);
        setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
        setHorizontallyScrolling(!wrapLine);
        setMovementMethod(ScrollingMovementMethod.getInstance());
        setText(text);
        if (listener != null) listener.onFinishCodeHighlight();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (zoomEnabled) scaleDetector.onTouchEvent(event);
        tapDetector.onTouchEvent(event);
        // While zoom is enabled the event is always claimed, so the pinch keeps receiving the
        // gesture's later events.
        return super.onTouchEvent(event) || zoomEnabled;
    }
}
