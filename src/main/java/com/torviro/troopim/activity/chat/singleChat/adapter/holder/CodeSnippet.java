/*
 * Looks up a code snippet row's container, its CodeView from the app's syntax package and three
 * text views by id once, at construction, and keeps them in public fields; none of them is passed
 * to clickable.
 */
package com.torviro.troopim.activity.chat.singleChat.adapter.holder;

import android.view.View;
import android.widget.TextView;

import com.torviro.troopim.syntax.CodeView;
import com.torviro.troopim.R;
import com.torviro.troopim.activity.chat.singleChat.adapter.MessageClickListner;

/**
 * A code snippet: its title, language and the first lines of the code.
 */
public class CodeSnippet extends BaseHolder {
    public View rlCodeView;
    public CodeView cvCodeView;
    public TextView tvFileTitle;
    public TextView tvFileExtention;
    public TextView tvTapMore;

    public CodeSnippet(View itemView, MessageClickListner listener) {
        super(itemView, listener);
        rlCodeView = itemView.findViewById(R.id.rlCodeView);
        // findViewById is generic, so if the view with this id is not a CodeView the assignment
        // throws ClassCastException here.
        cvCodeView = itemView.findViewById(R.id.cvCodeView);
        tvFileTitle = itemView.findViewById(R.id.tvFileTitle);
        tvFileExtention = itemView.findViewById(R.id.tvFileExtention);
        tvTapMore = itemView.findViewById(R.id.tvTapMore);

    }
}
