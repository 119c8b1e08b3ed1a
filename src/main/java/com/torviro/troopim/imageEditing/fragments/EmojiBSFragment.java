/*
 * Shows a fixed list of emoji code points in a four-column grid built in code. The adapter creates
 * one centred 32sp TextView per cell and, on bind, turns the code point at that position into a
 * string. It also sets a click handler that hands the string to the listener from
 * setEmojiListener, then dismisses the sheet. A tap with no listener set just closes the sheet.
 */
package com.torviro.troopim.imageEditing.fragments;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

/**
 * A bottom sheet of emoji; a tap hands the emoji to the listener and closes the sheet.
 */
public class EmojiBSFragment extends BottomSheetDialogFragment {

    public interface EmojiListener {
        void onEmojiClick(String emojiUnicode);
    }

    /**
     * Sixteen entries, shown as four rows of four; some values lie above 0xFFFF and need two
     * chars.
     */
    private static final int[] EMOJI_CODES = {0x1F600, 0x1F602, 0x1F60D, 0x1F618, 0x1F60E, 0x1F622, 0x1F621, 0x1F44D,
            0x1F44E, 0x1F44F, 0x1F64F, 0x2764, 0x1F525, 0x1F389, 0x2B50, 0x1F31F};
    private EmojiListener mEmojiListener;

    public void setEmojiListener(EmojiListener emojiListener) {
        mEmojiListener = emojiListener;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        RecyclerView recyclerView = new RecyclerView(getContext());
        recyclerView.setLayoutManager(new GridLayoutManager(getContext(), 4));
        recyclerView.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @NonNull
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                TextView text = new TextView(parent.getContext());
                text.setTextSize(32);
                text.setGravity(Gravity.CENTER);
                // Anonymous subclass because RecyclerView.ViewHolder is abstract.
                return new RecyclerView.ViewHolder(text) {
                };
            }

            @Override
            public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
                // Character.toChars gives one char for 0x2764 and a surrogate pair for 0x1F600;
                // new String joins them.
                final String emoji = new String(Character.toChars(EMOJI_CODES[position]));
                ((TextView) holder.itemView).setText(emoji);
                // Set again on every bind, so a recycled cell reports the emoji it now shows, not
                // the one it showed before.
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mEmojiListener != null) {
                            mEmojiListener.onEmojiClick(emoji);
                        }
                        // Dismisses even when no listener is set.
                        dismiss();
                    }
                });
            }

            @Override
            public int getItemCount() {
                // The item count is taken from the array, so adding a code point adds a cell.
                return EMOJI_CODES.length;
            }
        });
        return recyclerView;
    }
}
