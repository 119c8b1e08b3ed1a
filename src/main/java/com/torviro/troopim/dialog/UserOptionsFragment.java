/*
 * Shows a bottom sheet of options for one user. setupDialog inflates the layout and calls
 * initViews, which routes the buttons' taps to onClick. Every tap closes the sheet, and the two
 * status buttons also report the choice to the listener given through setGroupClickListener.
 */
package com.torviro.troopim.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.torviro.troopim.GroupOptionsClickListner;
import com.torviro.troopim.R;
import com.torviro.troopim.activity.contacts.model.Contact;

public class UserOptionsFragment extends BottomSheetDialogFragment implements View.OnClickListener {

    View contentView;
    Button close;
    TextView userName;
    ImageButton message, viewProfile;
    Button available, dnd;
    Button removeFromGroup;
    Contact contact;
    int USER_ROLE;

    GroupOptionsClickListner groupOptionsClickListner;
    SharedPreferences sp;

    @Override
    public void setupDialog(Dialog dialog, int style) {
        // R.style.common_dialog is passed in place of the style argument, so whatever style the
        // caller supplies is ignored.
        super.setupDialog(dialog, R.style.common_dialog);

        sp = getContext().getSharedPreferences("com.torviro.troopim_SP", Context.MODE_PRIVATE);
        contentView = View.inflate(getContext(), R.layout.dialog_user_options, null);
        dialog.setContentView(contentView);
        ((View) contentView.getParent()).setBackgroundColor(ContextCompat.getColor(getContext(), android.R.color.transparent));
        initViews();

    }

    public void initViews() {
        // A failed lookup or listener call is printed and swallowed, so the sheet still opens, but
        // the buttons after the failing line stay without click handling.
        try {
            close = contentView.findViewById(R.id.close);
            message = contentView.findViewById(R.id.message);
            viewProfile = contentView.findViewById(R.id.viewProfile);
            available = contentView.findViewById(R.id.available);
            dnd = contentView.findViewById(R.id.dnd);

            close.setOnClickListener(this);
            message.setOnClickListener(this);
            viewProfile.setOnClickListener(this);
            available.setOnClickListener(this);
            dnd.setOnClickListener(this);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    public void onClick(View v) {
        // Dismissal runs before the switch for every tap, so close, message and viewProfile only
        // close the sheet because the switch has no case for them.
        dismiss();
        switch (v.getId()) {
            case R.id.available:
                // With no listener set, tapping a status button only closes the sheet.
                if (groupOptionsClickListner != null) {
                    groupOptionsClickListner.available();
                }
                break;

            case R.id.dnd:
                if (groupOptionsClickListner != null) {
                    groupOptionsClickListner.donotdisturb();
                }
                break;
        }
    }

    /**
     * The listener is read at tap time, so it only needs to be set before the user taps a status
     * button.
     */
    public void setGroupClickListener(GroupOptionsClickListner groupClickListner) {
        this.groupOptionsClickListner = groupClickListner;
    }
}
