/*
 * Collects a text and a colour in a dialog built entirely in code. The show factories put the
 * starting text and colour in the fragment arguments and display the dialog under TAG.
 * onCreateView reads them back into an edit field and colorCode, then adds a row of swatches from
 * R.array.text_colors and a done button. Swatch taps and the done handler share colorCode and the
 * edit field. Done dismisses the dialog and passes the text and colour on only when the text is
 * not empty and a listener has been set.
 */
package com.torviro.troopim.imageEditing.fragments.Dialogs;

import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;

import com.torviro.troopim.R;

/**
 * Asks for a text and its colour (one of R.array.text_colors); Done hands both to the listener.
 */
public class TextEditorDialogFragment extends DialogFragment {
    public static final String TAG = TextEditorDialogFragment.class.getSimpleName();
    /**
     * Argument keys written by show and read back in onCreateView.
     */
    private static final String EXTRA_INPUT_TEXT = "extra_input_text";
    private static final String EXTRA_COLOR_CODE = "extra_color_code";

    public interface TextEditor {
        void onDone(String inputText, int colorCode);
    }

    /**
     * Set through setOnTextEditorListener after show returns. While it is null, done just closes
     * the dialog.
     */
    private TextEditor mTextEditor;
    EditText addTextEditText;
    int colorCode;

    public static TextEditorDialogFragment show(@NonNull AppCompatActivity appCompatActivity) {
        // Starts with an empty text in white.
        return show(appCompatActivity, "", Color.WHITE);
    }

    public static TextEditorDialogFragment show(@NonNull AppCompatActivity appCompatActivity, @NonNull String inputText, int colorCode) {
        Bundle args = new Bundle();
        args.putString(EXTRA_INPUT_TEXT, inputText);
        args.putInt(EXTRA_COLOR_CODE, colorCode);
        TextEditorDialogFragment fragment = new TextEditorDialogFragment();
        // Passed as arguments rather than constructor fields, so the text and colour are still
        // there when the fragment is recreated.
        fragment.setArguments(args);
        fragment.show(appCompatActivity.getSupportFragmentManager(), TAG);
        return fragment;
    }

    public void setOnTextEditorListener(TextEditor textEditor) {
        mTextEditor = textEditor;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        LinearLayout root = new LinearLayout(getContext());
        root.setOrientation(LinearLayout.VERTICAL);
        addTextEditText = new EditText(getContext());
        addTextEditText.setText(getArguments().getString(EXTRA_INPUT_TEXT));
        addTextEditText.setHint(R.string.Text);
        // Starts at the given colour, so pressing done without tapping a swatch returns the
        // original colour.
        colorCode = getArguments().getInt(EXTRA_COLOR_CODE);
        addTextEditText.setTextColor(colorCode);
        root.addView(addTextEditText);
        LinearLayout colors = new LinearLayout(getContext());
        TypedArray array = getResources().obtainTypedArray(R.array.text_colors);
        for (int i = 0; i < array.length(); i++) {
            // Color.BLACK is the fallback when an entry of the array is not a colour.
            final int color = array.getColor(i, Color.BLACK);
            View swatch = new View(getContext());
            swatch.setBackgroundColor(color);
            swatch.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The last swatch tapped wins; done reads colorCode at click time.
                    colorCode = color;
                    addTextEditText.setTextColor(color);
                }
            });
            // Width 0 with weight 1 shares the row equally among the swatches; each is 80 px high.
            colors.addView(swatch, new LinearLayout.LayoutParams(0, 80, 1));
        }
        // Recycled after the loop; each click handler already holds its colour in a final local.
        array.recycle();
        root.addView(colors);
        TextView done = new TextView(getContext());
        done.setText(android.R.string.ok);
        done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismissing first is fine, because the edit field still holds its text when it is
                // read next.
                dismiss();
                String inputText = addTextEditText.getText().toString();
                // Empty text is dropped silently, and the listener never sees it.
                if (!inputText.isEmpty() && mTextEditor != null) {
                    mTextEditor.onDone(inputText, colorCode);
                }
            }
        });
        root.addView(done);
        return root;
    }
}
