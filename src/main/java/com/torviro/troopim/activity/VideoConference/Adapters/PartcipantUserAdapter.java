/*
 * Shows video conference participants as rows, each with a photo or initials, an orange member
 * badge, audio and video status icons, and the name with any search match highlighted. The adapter
 * keeps two lists of the same Contact objects: contactList holds the rows on screen, and
 * contactListOriginal holds the full set that search and the selected count read from. Row taps
 * arrive in ViewHolder.onClick. A tap on the item posts message 11 to a shared handler. A tap on
 * the lead label or the video icon runs addOrRemoveLead or enableOrdisableVideo, which flip
 * Contact flags, report to VideoConferenceAddMemebersActivity when the context is one, and then
 * let chcekAndRemoveTheLead enforce a single lead.
 */
package com.torviro.troopim.activity.VideoConference.Adapters;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.TextAppearanceSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.torviro.troopim.HandlerHolder;
import com.torviro.troopim.Helper.GlideRoundImageTransform;
import com.torviro.troopim.Helper.Helper;
import com.torviro.troopim.Helper.Theme;
import com.torviro.troopim.Helper.ToastUtil;
import com.torviro.troopim.Helper.Values;
import com.torviro.troopim.R;
import com.torviro.troopim.activity.VideoConference.VideoConferenceAddMemebersActivity;
import com.torviro.troopim.activity.contacts.model.Contact;
import com.torviro.troopim.socket.AppSocket;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class PartcipantUserAdapter extends RecyclerView.Adapter<PartcipantUserAdapter.ViewHolder> {
    Context context;
    /**
     * The list passed to the constructor, held by reference, so clearing it in search also clears
     * the caller's list.
     */
    List<Contact> contactList;
    /**
     * Holds the same Contact objects as contactList, so a flag set through either list shows in
     * both; only the list structure is separate.
     */
    ArrayList<Contact> contactListOriginal = new ArrayList<>();
    boolean selectable, check_box_visible;
    /**
     * The last text given to search; onBindViewHolder highlights its first case-insensitive match
     * in each name.
     */
    String mSearchText;
    SharedPreferences sharedPreferences;
    /**
     * Static, so every adapter instance sees the value from the most recently built one.
     */
    public static boolean isOrnageDot = false;

    /**
     * The constructor copies the elements into contactListOriginal but does not store added_text.
     */
    public PartcipantUserAdapter(List<Contact> list, boolean selectable, boolean check_box_visible, boolean isOrnageDot, String added_text) {
        contactList = list;
        contactListOriginal.addAll(list);
        // Assigning through this still writes the shared static field.
        this.isOrnageDot = isOrnageDot;
        this.selectable = selectable;
        this.check_box_visible = check_box_visible;
    }

    @NonNull
    @Override
    public PartcipantUserAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        // context is only set here, so the methods below that use it, such as the toast in search
        // or the activity callbacks, depend on at least one row having been created.
        context = viewGroup.getContext();
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.conference_users_layout, viewGroup, false);
        return new PartcipantUserAdapter.ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull PartcipantUserAdapter.ViewHolder viewHolder, int i) {

        // A picture value that is null, blank or the literal text "null" counts as missing, and
        // the initials view is shown instead.
        if (contactList.get(i).getUserPic() == null || contactList.get(i).getUserPic().trim().isEmpty() || contactList.get(i).getUserPic().equals("null")) {
            viewHolder.userPic.setVisibility(View.GONE);
            viewHolder.no_user_pic.setVisibility(View.VISIBLE);
            viewHolder.userPic.setVisibility(View.GONE);
            viewHolder.no_user_pic.setVisibility(View.VISIBLE);
            // Initials come from the first character of each word of the name.
            viewHolder.no_user_pic.setText(Helper.getInstance().getTheFirstCharFromEachWord(contactList.get(i).getName()));
            if (Theme.PRESENT_THEME == Theme.DARK_THEME) {
                viewHolder.no_user_pic.setTextColor(ContextCompat.getColor(context, R.color.white_color));
            } else {
                // The colour index is the name length mod 8, so "Anita" (5 letters) uses entry 5;
                // the colour array needs at least 8 entries.
                viewHolder.no_user_pic.setTextColor(Color.parseColor(Values.AppColors.COLOR_GROUP_CHAT_USER_NAMES[contactList.get(i).getName().length() % 8]));
            }
        } else {
            viewHolder.userPic.setVisibility(View.VISIBLE);
            viewHolder.no_user_pic.setVisibility(View.GONE);
            // The stored picture value is turned into a loadable path, then Glide shows the
            // fallback drawable while loading and on error, rounds the image and caches it on
            // disk.
            String proPic = Helper.getInstance().getAttachmentPath(context, contactList.get(i).getUserPic());
            Glide.with(context)
                    .load(proPic)
                    .error(ContextCompat.getDrawable(context, R.drawable.ic_no_user_pic))
                    .placeholder(ContextCompat.getDrawable(context, R.drawable.ic_no_user_pic))
                    .transform(new GlideRoundImageTransform(context))
                    .dontAnimate()
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .into(viewHolder.userPic);

        }
        // Both branches set visibility because row holders are reused and would otherwise keep a
        // previous contact's badge.
        if (contactList.get(i).isOrangeMember()) {
            viewHolder.iv_orange_member_view.setVisibility(View.VISIBLE);
        } else {
            viewHolder.iv_orange_member_view.setVisibility(View.GONE);
        }

        // The video icon is active only when video was added, the conference status is 1 and video
        // is enabled; every other case shows the inactive icon.
        if (contactList.get(i).getVideoAdded()) {
            if (contactList.get(i).getUserConfStatus() == 1) {
                viewHolder.ivVideoEnableDisable.setImageResource(contactList.get(i).getVideoEnabled() ? R.drawable.ic_conf_video_active : R.drawable.ic_conf_video_inactive);
            } else {
                viewHolder.ivVideoEnableDisable.setImageResource(R.drawable.ic_video_inactive);
                viewHolder.ivAudioEnableDisable.setImageResource(R.drawable.ic_microphone_inactive);
            }
        } else {
            viewHolder.ivVideoEnableDisable.setImageResource(R.drawable.ic_video_inactive);
        }
        // The audio icon is set again here for every row: with status 1 it is green when
        // getAudioisMuted is true and red when false, otherwise it is inactive.
        if (contactList.get(i).getUserConfStatus() == 1) {
            viewHolder.ivAudioEnableDisable.setImageResource(contactList.get(i).getAudioisMuted() ? R.drawable.ic_microphone_active_green : R.drawable.ic_microphone_active_red);
        } else {
            viewHolder.ivAudioEnableDisable.setImageResource(R.drawable.ic_microphone_inactive);
        }
        String userName = Helper.getInstance().captilizeText(contactList.get(i).getName());
        String fillterTitle = userName;
        // The match is found in the capitalized name using lower case in the US locale. For
        // example, with "John Smith" and the search "sm", startPos is 5 and endPos is 7, so "Sm"
        // is drawn bold.
        if (mSearchText != null && !mSearchText.isEmpty()) {
            int startPos = fillterTitle.toLowerCase(Locale.US).indexOf(mSearchText.toLowerCase(Locale.US));
            int endPos = startPos + mSearchText.length();
            if (startPos != -1) {
                Spannable spannable = new SpannableString(fillterTitle);
                // A single empty state set matches every view state, so the highlight colour is
                // cyan in the dark theme and blue otherwise, whatever the row's state.
                ColorStateList blueColor
                        = new ColorStateList(new int[][]{new int[]{}}, new int[]{Theme.PRESENT_THEME == Theme.DARK_THEME ? Color.CYAN : Color.BLUE});

                TextAppearanceSpan highlightSpan
                        = new TextAppearanceSpan(null, Typeface.BOLD, -1, blueColor, null);

                spannable.setSpan(highlightSpan, startPos, endPos, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                viewHolder.userName.setText(spannable);
            } else {
                viewHolder.userName.setText(userName);
            }
        } else {
            viewHolder.userName.setText(userName);
        }
    }

    @Override
    public int getItemCount() {
        return contactList.size();
    }

    /**
     * Looks up the row views once, hides the check mark, lead label, video toggle and arrow, and
     * keeps the audio and video status icons shown.
     */
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        ImageView checkMark, userPic, iv_orange_member_view, iv_video, ivRightArrow;
        TextView no_user_pic, userName, tv_headLead;
        LinearLayout item;
        ImageView ivAudioEnableDisable, ivVideoEnableDisable;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);

            checkMark = itemView.findViewById(R.id.checkMark);

            userPic = itemView.findViewById(R.id.userPic);

            iv_orange_member_view = itemView.findViewById(R.id.iv_orange_member_view);
            iv_video = itemView.findViewById(R.id.iv_video);
            no_user_pic = itemView.findViewById(R.id.no_user_pic);
            userName = itemView.findViewById(R.id.userName);
            tv_headLead = itemView.findViewById(R.id.tv_headLead);
            ivRightArrow = itemView.findViewById(R.id.ivRightArrow);

            item = itemView.findViewById(R.id.item);
            // All four clickable views share this holder as their listener, and onClick tells them
            // apart by view id.
            item.setOnClickListener(this);
            iv_video.setOnClickListener(this);
            tv_headLead.setOnClickListener(this);
            ivRightArrow.setOnClickListener(this);
            tv_headLead.setVisibility(View.GONE);
            iv_video.setVisibility(View.GONE);
            ivRightArrow.setVisibility(View.GONE);
            ivAudioEnableDisable = itemView.findViewById(R.id.ivAudioEnableDisable);
            ivVideoEnableDisable = itemView.findViewById(R.id.ivVideoEnableDisable);
            ivVideoEnableDisable.setVisibility(View.VISIBLE);
            ivAudioEnableDisable.setVisibility(View.VISIBLE);
            checkMark.setVisibility(View.GONE);

        }

        @Override
        public void onClick(View v) {

            switch (v.getId()) {
                case R.id.item:
                    // Only for selectable adapters, and never for the logged-in user's own row,
                    // the user id is posted as the object of message 11 if the handler is
                    // currently set.
                    if (selectable) {
                        if (!getItem(getAdapterPosition()).getUserId().equals(AppSocket.loginUserID)) {
                            if (HandlerHolder.videoConferencePartcipantHandler != null) {
                                HandlerHolder.videoConferencePartcipantHandler.obtainMessage(11, getItem(getAdapterPosition()).getUserId()).sendToTarget();
                            }
                        }
                    }
                    break;
                case R.id.ivRightArrow:
                    if (selectable) {
                        if (!getItem(getAdapterPosition()).getUserId().equals(AppSocket.loginUserID)) {
                        }
                    }
                    break;
                case R.id.tv_headLead:
                    // The lead label and video icon taps also ignore the logged-in user's own row.
                    if (!getItem(getAdapterPosition()).getUserId().equals(AppSocket.loginUserID)) {
                        addOrRemoveLead(getAdapterPosition());
                    }
                    break;
                case R.id.iv_video:
                    if (!getItem(getAdapterPosition()).getUserId().equals(AppSocket.loginUserID)) {
                        enableOrdisableVideo(getAdapterPosition());
                    }
                    break;
            }
        }
    }

    /**
     * Reads the rows on screen, which may be a filtered subset after search, and leaves out the
     * logged-in user. If an exception occurs, the contacts collected so far are returned.
     */
    public List<Contact> getSelectedContact() {
        List<Contact> tempList = new ArrayList<>();
        try {
            for (Contact c : contactList) {
                if (!c.getUserId().equals(AppSocket.loginUserID) && c.isSelected()) {
                    tempList.add(c);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return tempList;
    }

    /**
     * For an unselected row, it first checks whether any other non-self contact is selected. If
     * none is, the row becomes lead with video on; otherwise video is turned on and lead is
     * toggled. The row is then selected and reported to the activity. For a row that is already
     * selected, only video is turned on and lead is toggled.
     */
    private void addOrRemoveLead(int adapterPosition) {
        if (contactList != null && contactList.size() > 0 && contactList.get(adapterPosition) != null) {

            if (!contactList.get(adapterPosition).isSelected()) {
                boolean isHeadLeadChecked = false;
                for (Contact contact : contactList) {
                    if (contact.isSelected()) {
                        if (!contact.getUserId().equals(AppSocket.loginUserID)) {
                            isHeadLeadChecked = true;
                            break;
                        }
                    }
                }
                if (!isHeadLeadChecked) {
                    contactList.get(adapterPosition).setSelectedLead(true);
                    contactList.get(adapterPosition).setVideoEnabled(true);
                } else {
                    contactList.get(adapterPosition).setVideoEnabled(true);
                    contactList.get(adapterPosition).setSelectedLead(!contactList.get(adapterPosition).getSelectedLead());
                }
                // The row was unselected on entry to this branch, so this flip always selects it.
                contactList.get(adapterPosition).setSelected(!contactList.get(adapterPosition).isSelected());
                if (context instanceof VideoConferenceAddMemebersActivity) {
                    if (contactList.get(adapterPosition).isSelected()) {
                        ((VideoConferenceAddMemebersActivity) context).addMemberintoList(getItem(adapterPosition));
                    } else {
                        ((VideoConferenceAddMemebersActivity) context).removeMemberintoList(getItem(adapterPosition));
                    }
                    // The count runs over contactListOriginal without excluding the logged-in
                    // user, so with 3 contacts of which 2 are selected the activity is told 2.
                    int count = 0;
                    for (int i = 0; i < contactListOriginal.size(); i++) {
                        if (contactListOriginal.get(i).isSelected()) {
                            count++;
                        }
                    }
                    ((VideoConferenceAddMemebersActivity) context).setSelectedCount(count);
                }
            } else if (contactList.get(adapterPosition).isSelected()) {
                contactList.get(adapterPosition).setVideoEnabled(true);
                contactList.get(adapterPosition).setSelectedLead(!contactList.get(adapterPosition).getSelectedLead());
            }
            // The contact is written back at the same index in contactListOriginal, then the row
            // is refreshed before the single-lead rule runs.
            contactListOriginal.set(adapterPosition, contactList.get(adapterPosition));
            notifyItemChanged(adapterPosition, contactList.get(adapterPosition));
            chcekAndRemoveTheLead(adapterPosition);
        }

    }

    /**
     * If no non-self contact is selected, the row first gets lead and video on. An unselected row
     * is then selected and reported to the activity. Finally video is flipped. So for the first
     * pick, video goes from true to false, while for a row already selected alongside others, only
     * its video flag is toggled.
     */
    private void enableOrdisableVideo(int adapterPosition) {
        if (contactList != null && contactList.size() > 0 && contactList.get(adapterPosition) != null) {

            boolean isHeadLeadChecked = false;
            for (Contact contact : contactList) {
                if (contact.isSelected()) {
                    if (!contact.getUserId().equals(AppSocket.loginUserID)) {
                        isHeadLeadChecked = true;
                        break;
                    }
                }
            }
            if (!isHeadLeadChecked) {
                contactList.get(adapterPosition).setSelectedLead(true);
                contactList.get(adapterPosition).setVideoEnabled(true);
            }
            if (!contactList.get(adapterPosition).isSelected()) {
                contactList.get(adapterPosition).setSelected(!contactList.get(adapterPosition).isSelected());
                if (context instanceof VideoConferenceAddMemebersActivity) {
                    if (contactList.get(adapterPosition).isSelected()) {
                        ((VideoConferenceAddMemebersActivity) context).addMemberintoList(getItem(adapterPosition));
                    } else {
                        ((VideoConferenceAddMemebersActivity) context).removeMemberintoList(getItem(adapterPosition));
                    }
                    int count = 0;
                    for (int i = 0; i < contactListOriginal.size(); i++) {
                        if (contactListOriginal.get(i).isSelected()) {
                            count++;
                        }
                    }
                    ((VideoConferenceAddMemebersActivity) context).setSelectedCount(count);
                }
            }
            contactList.get(adapterPosition).setVideoEnabled(!contactList.get(adapterPosition).getVideoEnabled());
            contactListOriginal.set(adapterPosition, contactList.get(adapterPosition));
            notifyItemChanged(adapterPosition, contactList.get(adapterPosition));
            chcekAndRemoveTheLead(adapterPosition);
        }

    }

    /**
     * Toggles selection. Deselecting a row clears its video and lead flags. Selecting a row while
     * no other non-self contact is selected makes it lead with video on. The selected count is
     * then recomputed from contactListOriginal.
     */
    private void check(int adapterPosition) {
        if (contactList != null && contactList.size() > 0 && contactList.get(adapterPosition) != null) {

            boolean isHeadLeadChecked = false;
            for (Contact contact : contactList) {
                if (contact.isSelected()) {
                    if (!contact.getUserId().equals(AppSocket.loginUserID)) {
                        isHeadLeadChecked = true;
                        break;
                    }
                }
            }
            if (!isHeadLeadChecked) {
                contactList.get(adapterPosition).setSelectedLead(true);
                contactList.get(adapterPosition).setVideoEnabled(true);
            }
            // The scan above counts this row too when it is already selected, so this branch
            // deselects the row and clears its flags.
            if (contactList.get(adapterPosition).isSelected()) {
                contactList.get(adapterPosition).setVideoEnabled(false);
                contactList.get(adapterPosition).setSelectedLead(false);
            }
            contactList.get(adapterPosition).setSelected(!contactList.get(adapterPosition).isSelected());
            contactListOriginal.set(adapterPosition, contactList.get(adapterPosition));
            if (context instanceof VideoConferenceAddMemebersActivity) {
                if (contactList.get(adapterPosition).isSelected()) {
                    ((VideoConferenceAddMemebersActivity) context).addMemberintoList(getItem(adapterPosition));
                } else {
                    ((VideoConferenceAddMemebersActivity) context).removeMemberintoList(getItem(adapterPosition));
                }
                int count = 0;
                for (int i = 0; i < contactListOriginal.size(); i++) {
                    if (contactListOriginal.get(i).isSelected()) {
                        count++;
                    }
                }
                ((VideoConferenceAddMemebersActivity) context).setSelectedCount(count);
            }
            notifyItemChanged(adapterPosition, contactList.get(adapterPosition));
            chcekAndRemoveTheLead(adapterPosition);
        }
    }

    /**
     * Counts selected non-self contacts marked as lead and stops at two. If A is lead and B has
     * just become lead, both are cleared and B is set again, so the most recently tapped row keeps
     * the lead with video on.
     */
    private void chcekAndRemoveTheLead(int adapterPosition) {

        boolean isMoreThenOneHeader = false;
        int count = 0;

        for (Contact contact : contactList) {
            if (contact.isSelected()) {
                if (!contact.getUserId().equals(AppSocket.loginUserID)) {
                    if (contact.getSelectedLead()) {
                        count++;
                        if (count > 1) {
                            isMoreThenOneHeader = true;
                            break;
                        }
                    }

                }
            }
        }
        if (isMoreThenOneHeader) {
            for (int i = 0; i < contactList.size(); i++) {
                if (contactList.get(i).isSelected()) {
                    if (!contactList.get(i).getUserId().equals(AppSocket.loginUserID)) {
                        if (contactList.get(i).getSelectedLead()) {
                            contactList.get(i).setSelectedLead(false);
                            contactListOriginal.set(adapterPosition, contactList.get(i));
                            // Each row whose lead flag is cleared is refreshed individually.
                            notifyItemChanged(i, contactList.get(i));
                        }
                    }
                }
            }
            contactList.get(adapterPosition).setSelectedLead(true);
            contactList.get(adapterPosition).setVideoEnabled(true);
            contactListOriginal.set(adapterPosition, contactList.get(adapterPosition));
        }
    }


    /**
     * Positions refer to the rows on screen, not to contactListOriginal.
     */
    private Contact getItem(int adapterPosition) {
        return contactList.get(adapterPosition);
    }

    /**
     * Refills the list in place when it has rows, or replaces it with a new list when it is empty,
     * after which edits no longer reach the caller's list. It does not notify the RecyclerView and
     * leaves contactListOriginal unchanged.
     */
    public void setTheData(List<Contact> list) {
        if (contactList != null && contactList.size() > 0) {
            contactList.clear();
        } else {
            contactList = new ArrayList<>();
        }
        contactList.addAll(list);
    }

    /**
     * Clears video, lead and selection on the first matching contact in contactListOriginal.
     * Because the objects are shared, the rows on screen show the change the next time they are
     * bound.
     */
    public void updateTheOriginaleContactList(String userID) {
        if (contactListOriginal != null && contactListOriginal.size() > 0) {
            for (int i = 0; i < contactListOriginal.size(); i++) {
                if (contactListOriginal.get(i).getUserId().equals(userID)) {
                    contactListOriginal.get(i).setVideoEnabled(false);
                    contactListOriginal.get(i).setSelectedLead(false);
                    contactListOriginal.get(i).setSelected(false);
                    break;
                }
            }
        }
    }

    /**
     * Replaces only the full list's contents; the rows on screen are not changed or notified.
     */
    public void setTheOriginalList(List<Contact> list) {
        if (contactListOriginal != null && contactListOriginal.size() > 0) {
            contactListOriginal.clear();
        }
        contactListOriginal.addAll(list);
    }

    /**
     * Empties the rows and notifies first, then refills them from contactListOriginal with
     * non-header contacts whose name passes Helper's first-word match, skipping a contact whose
     * user id and entity type are already listed. With no match, the full list is restored, and a
     * toast appears only when the trimmed text is non-empty. Empty text restores the full list
     * without a toast.
     */
    public void search(String text) {
        try {
            if (contactList != null && contactList.size() > 0) {
                contactList.clear();
                notifyDataSetChanged();
            }
            mSearchText = text;
            if (text.length() > 0) {
                for (Contact contactModel : contactListOriginal) {
                    if (!contactModel.isHeader()) {
                        String name = contactModel.getName();
                        if (Helper.getInstance().stringMatchWithFirstWordofString(text.toLowerCase(), name.toLowerCase())) {
                            if (!checkIsDuplicate(contactModel.getUserId(), contactModel.getEntityType())) {
                                contactList.add(contactModel);
                            }
                        }
                    }
                }

            }
            if (contactList.size() == 0) {
                if (text.trim().length() > 0) {
                    ToastUtil.getInstance().showToast(context, context.getString(R.string.No_results_Found));
                }
                contactList.addAll(contactListOriginal);
            }
            notifyDataSetChanged();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Compares the trimmed stored id with userId as given, and also requires the same entity type.
     * An exception while scanning counts as no duplicate.
     */
    public boolean checkIsDuplicate(String userId, int entityType) {
        try {
            if (contactList.size() > 0) {
                for (Contact contactModel : contactList) {
                    if (contactModel.getUserId().trim().equals(userId)) {
                        if (contactModel.getEntityType() == entityType) {
                            return true;
                        }

                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }
}
