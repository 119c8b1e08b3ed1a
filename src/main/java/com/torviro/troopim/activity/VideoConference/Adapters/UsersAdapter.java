/*
 * Turns a list of contacts into RecyclerView rows for picking people on call screens and on
 * video-conference screens, and keeps each contact's selected, lead and video flags in step with
 * the hosting activity. Two lists are kept: contactList is what the rows show and what search
 * narrows, while contactListOriginal holds every contact and is what the selection counts and the
 * selected-contact getters read. Taps go through ViewHolder.onClick to check, addOrRemoveLead or
 * enableOrdisableVideo. Each of these changes the shown Contact, writes it back into the full list
 * (by user id while a search is active, by position otherwise), reports the change and the
 * selected count to a conference activity when one is the host, and refreshes the row. The Context
 * captured in onCreateViewHolder picks the row mode: a single tick on call-list screens, or lead
 * badge, video icon and check mark on the other screens.
 */
package com.torviro.troopim.activity.VideoConference.Adapters;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableString;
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
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.torviro.troopim.Helper.GlideRoundImageTransform;
import com.torviro.troopim.Helper.Helper;
import com.torviro.troopim.Helper.Theme;
import com.torviro.troopim.Helper.ToastUtil;
import com.torviro.troopim.Helper.Values;
import com.torviro.troopim.NewCall.CallUserAddList;
import com.torviro.troopim.NewCall.GroupCallList;
import com.torviro.troopim.R;
import com.torviro.troopim.activity.VideoConference.VideoConferenceAddMemebersActivity;
import com.torviro.troopim.activity.VideoConference.VideoConferenceAddParticipantActivity;
import com.torviro.troopim.activity.contacts.model.Contact;
import com.torviro.troopim.socket.AppSocket;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class UsersAdapter extends RecyclerView.Adapter<UsersAdapter.ViewHolder> {
    /**
     * Starts as the very list object passed to the constructor, not a copy, so search clearing and
     * refilling it also changes the caller's list.
     */
    List<Contact> contactList;
    /**
     * Null until onCreateViewHolder runs; the ViewHolder constructor, every click handler and the
     * toast in search read it, so it must be set before rows are built or a search runs.
     */
    Context context;

    boolean selectable, check_box_visible;
    /**
     * Full, unfiltered list that search filters from and that the selection counts and getters
     * read; the click handlers write each changed row back into it.
     */
    ArrayList<Contact> contactListOriginal = new ArrayList<>();
    SharedPreferences sharedPreferences;
    /**
     * Last text given to search, null before the first search. Non-empty text turns on name
     * highlighting in onBindViewHolder, and non-blank text makes the write-back steps match the
     * full list by user id instead of by index.
     */
    String mSearchText;
    /**
     * Static, so the value from the most recently built adapter is the one every reader sees.
     */
    public static boolean isOrnageDot;

    public UsersAdapter(List<Contact> contacts, boolean selectable, boolean check_box_visible, boolean isOrnageDot, String mCurrentSearchText) {
        this.contactList = contacts;
        UsersAdapter.isOrnageDot = isOrnageDot;
        // Copies references only, so both lists hold the same Contact objects and a flag set
        // through one list shows in the other.
        contactListOriginal.addAll(contacts);
        this.selectable = selectable;
        this.check_box_visible = check_box_visible;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int i) {
        // Captured here because the constructor takes no Context; the ViewHolder built two lines
        // below reads it to choose its mode.
        context = parent.getContext();
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.conference_users_layout, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // A picture is loaded only when the stored value is non-null, not blank and not the
        // literal text "null"; anything else falls back to initials.
        if (contactList.get(position).getUserPic() != null && !contactList.get(position).getUserPic().trim().isEmpty() && !contactList.get(position).getUserPic().equals("null")) {
            holder.userPic.setVisibility(View.VISIBLE);
            holder.no_user_pic.setVisibility(View.GONE);
            // The stored value is turned into a loadable path by the helper before Glide receives
            // it.
            String userPic = Helper.getInstance().getAttachmentPath(context, contactList.get(position).getUserPic());
            // Glide shows the default avatar while loading and on error, rounds the bitmap, skips
            // the fade-in and caches both the source and the transformed image on disk.
            Glide.with(context)
                    .load(userPic)
                    .error(ContextCompat.getDrawable(context, R.drawable.ic_no_user_pic))
                    .placeholder(ContextCompat.getDrawable(context, R.drawable.ic_no_user_pic))
                    .transform(new BitmapTransformation[]{new GlideRoundImageTransform(context)})
                    .dontAnimate()
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .into(holder.userPic);
        } else {
            // Both views are set in each branch so that a recycled row never keeps the other
            // branch's state.
            holder.userPic.setVisibility(View.GONE);
            holder.no_user_pic.setVisibility(View.VISIBLE);

            holder.userPic.setVisibility(View.GONE);
            holder.no_user_pic.setVisibility(View.VISIBLE);
            // The initials are the first character of each word of the contact's name.
            holder.no_user_pic.setText(Helper.getInstance().getTheFirstCharFromEachWord(contactList.get(position).getName()));

            if (Theme.PRESENT_THEME == Theme.DARK_THEME) {
                holder.no_user_pic.setTextColor(ContextCompat.getColor(context, R.color.white_color));
            } else {
                // Picks a palette slot from name length modulo 8, so one name always gets the same
                // color; a 10-character name gives 10 % 8 = 2, the third entry.
                holder.no_user_pic.setTextColor(Color.parseColor(Values.AppColors.COLOR_GROUP_CHAT_USER_NAMES[((contactList.get(position).getName().length() % 8))]));
            }

        }
        // Visibility is set in both branches so that a recycled row never keeps the badge of the
        // previous contact.
        if (contactList.get(position).isOrangeMember()) {
            holder.iv_orange_member_view.setVisibility(View.VISIBLE);
        } else {
            holder.iv_orange_member_view.setVisibility(View.GONE);
        }

        // here we will check the lead and video status if user is selected
        // this user is self user
        // self user should be shown as H
        // other user will show as L
        // if they are selected lead then tv_lead background need to be change of this user
        // videoStatus update for both current user and other user
        if (context instanceof CallUserAddList || context instanceof GroupCallList) {
            // Rows that cannot be clicked are drawn ticked whatever their isSelected flag holds.
            if (contactList.get(position).getClickable()) {
                holder.ivSelected.setImageResource(contactList.get(position).isSelected() ? R.drawable.ic_check_mark_active : R.drawable.ic_check_mark_normal);
            } else {
                holder.ivSelected.setImageResource(R.drawable.ic_check_mark_active);
            }

        } else {
            // this is meeting module
            if (contactList.get(position).getUserId().equals(AppSocket.loginUserID)) {
                holder.tv_headLead.setText("H");
                holder.tv_headLead.setTextColor(ContextCompat.getColor(context, R.color.white_color));
                holder.tv_headLead.setBackground(ContextCompat.getDrawable(context, R.drawable.conference_text_bg_actvie));
                if (contactList.get(position).isVideoEnabled()) {
                    holder.iv_video.setImageResource(R.drawable.ic_video_active_conf);
                } else {
                    holder.iv_video.setImageResource(R.drawable.ic_video_inactive);
                }
                holder.checkMark.setAlpha((float) 0.5);
            } else {
                holder.tv_headLead.setText("L");
                // For other users the badge is active only when the row is both selected and lead.
                // An unselected row shows an inactive badge and an inactive video icon whatever
                // its flags hold.
                if (contactList.get(position).isSelected()) {
                    if (contactList.get(position).isSelectedLead()) {
                        holder.tv_headLead.setTextColor(ContextCompat.getColor(context, R.color.white_color));
                        holder.tv_headLead.setBackground(ContextCompat.getDrawable(context, R.drawable.conference_text_bg_actvie));
                    } else {
                        holder.tv_headLead.setTextColor(ContextCompat.getColor(context, R.color.textColorLight));
                        holder.tv_headLead.setBackground(ContextCompat.getDrawable(context, R.drawable.conference_text_bg_inactvie));
                    }
                    if (contactList.get(position).isVideoEnabled()) {
                        holder.iv_video.setImageResource(R.drawable.ic_video_active_conf);
                    } else {
                        holder.iv_video.setImageResource(R.drawable.ic_video_inactive);
                    }
                } else {
                    holder.tv_headLead.setTextColor(ContextCompat.getColor(context, R.color.textColorLight));
                    holder.tv_headLead.setBackground(ContextCompat.getDrawable(context, R.drawable.conference_text_bg_inactvie));
                    holder.iv_video.setImageResource(R.drawable.ic_video_inactive);
                }
                // Full opacity undoes the dimming a recycled self row may have left behind.
                holder.checkMark.setAlpha((float) 1.0);
            }
            holder.checkMark.setImageResource(contactList.get(position).isSelected() ? R.drawable.ic_check_mark_active : R.drawable.ic_check_mark_normal);
        }

        // Capitalized once, then shown as is, highlighted, or replaced by "Myself".
        String user_name = Helper.getInstance().captilizeText(contactList.get(position).getName());


        if (mSearchText != null && !mSearchText.isEmpty()) {
            // While searching, the signed-in user's own USER entry reads "Myself" and is never
            // highlighted.
            if (contactList.get(position).getUserId() != null && contactList.get(position).getEntityType() == Values.Entity.USER && AppSocket.loginUserID != null && contactList.get(position).getUserId().equals(AppSocket.loginUserID)) {
                holder.userName.setText("Myself");
            } else {
                // Case-insensitive match with Locale.US on both sides. For the name "Team Blue"
                // and the search "blu", startPos is 5 and endPos is 8, so "Blu" is styled.
                int startPos = user_name.toLowerCase(Locale.US).indexOf(mSearchText.toLowerCase(Locale.US));
                // Computed before the -1 check but used only when a match was found.
                int endPos = startPos + mSearchText.length();
                if (startPos != -1) {
                    Spannable spanText = new SpannableString(user_name);
                    // A state list with one empty state set matches every state, so the span gets
                    // one fixed color that depends only on the theme.
                    ColorStateList blueColor = new ColorStateList(new int[][]{new int[]{}}, new int[]{Theme.PRESENT_THEME == Theme.DARK_THEME ? 0xFF00FFFF : 0xFF0000FF});
                    // Bold text in the theme's highlight color over the matched range.
                    TextAppearanceSpan highlightSpan = new TextAppearanceSpan(null, android.graphics.Typeface.BOLD, -1, blueColor, null);
                    spanText.setSpan(highlightSpan, startPos, endPos, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    holder.userName.setText(spanText);
                } else {
                    holder.userName.setText(user_name);
                }
            }
        } else {
            // Without a search the same self check applies, and the name is set as plain text.
            if (contactList.get(position).getUserId() != null && contactList.get(position).getEntityType() == Values.Entity.USER && AppSocket.loginUserID != null && contactList.get(position).getUserId().equals(AppSocket.loginUserID)) {
                user_name = "Myself";
            }
            holder.userName.setText(user_name);
        }

    }

    @Override
    public int getItemCount() {
        // Counts the shown rows, which a search may have narrowed.
        return contactList.size();
    }

    /**
     * Looks up one row's views, fixes the row's mode once when the holder is created, and sends
     * taps on the row, the video icon and the lead badge to onClick.
     */
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        LinearLayout item;
        ImageView checkMark, userPic, iv_orange_member_view, iv_video, ivSelected, ivRightArrow;
        TextView no_user_pic, userName, tv_headLead;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);

            checkMark = itemView.findViewById(R.id.checkMark);
            userPic = itemView.findViewById(R.id.userPic);
            iv_orange_member_view = itemView.findViewById(R.id.iv_orange_member_view);
            iv_video = itemView.findViewById(R.id.iv_video);
            ivSelected = itemView.findViewById(R.id.ivSelected);
            ivRightArrow = itemView.findViewById(R.id.ivRightArrow);
            no_user_pic = itemView.findViewById(R.id.no_user_pic);
            userName = itemView.findViewById(R.id.userName);
            tv_headLead = itemView.findViewById(R.id.tv_headLead);
            item = itemView.findViewById(R.id.item);

            // All three views share one handler, which branches on the tapped view's id.
            item.setOnClickListener(this::onClick);
            iv_video.setOnClickListener(this::onClick);
            tv_headLead.setOnClickListener(this::onClick);

            // The arrow is hidden in every mode.
            ivRightArrow.setVisibility(View.GONE);

            // Reads the adapter's context, which onCreateViewHolder sets just before building this
            // holder. Visibility is decided here once per holder, not on each bind.
            if (context instanceof CallUserAddList || context instanceof GroupCallList) {
                ivSelected.setVisibility(View.VISIBLE);
                checkMark.setVisibility(View.GONE);
                iv_video.setVisibility(View.GONE);
                ivRightArrow.setVisibility(View.GONE);
                tv_headLead.setVisibility(View.GONE);
            } else {
                checkMark.setVisibility(View.VISIBLE);
                ivSelected.setVisibility(View.GONE);
            }
        }

        @Override
        public void onClick(View v) {
            // Each case finds the row at tap time through getAdapterPosition, so the action
            // applies to the contact shown there now.
            switch (v.getId()) {
                case R.id.iv_video:
                    // The icon cannot toggle video for the signed-in user or for a row that is
                    // already lead.
                    if (!getItem(getAdapterPosition()).getUserId().equals(AppSocket.loginUserID) && !getItem(getAdapterPosition()).getSelectedLead()) {
                        enableOrdisableVideo(getAdapterPosition());
                    }
                    break;
                case R.id.tv_headLead:
                    // The lead badge can be changed for anyone except the signed-in user.
                    if (!getItem(getAdapterPosition()).getUserId().equals(AppSocket.loginUserID)) {
                        addOrRemoveLead(getAdapterPosition());
                    }
                    break;
                case R.id.item:
                    // On CallUserAddList the row must also be clickable. Every other host,
                    // GroupCallList included, needs the adapter's selectable flag instead.
                    if (context instanceof CallUserAddList) {
                        if (!getItem(getAdapterPosition()).getUserId().equals(AppSocket.loginUserID)) {
                            if (getItem(getAdapterPosition()).getClickable()){
                                check(getAdapterPosition());
                            }
                        }
                    } else {
                        if (selectable) {
                            if (!getItem(getAdapterPosition()).getUserId().equals(AppSocket.loginUserID)) {
                                check(getAdapterPosition());
                            }
                        }
                    }
                    break;
            }
        }
    }

    /**
     * Clears video, lead and selection on the first contact in the full list with this user id and
     * stops there. No row is refreshed here; the shown row shows the change on its next bind only
     * if it holds the same Contact object.
     */
    public void updateTheOriginaleContactList(String userId) {
        if (contactListOriginal != null && contactListOriginal.size() > 0) {
            for (int i = 0; i < contactListOriginal.size(); i++) {
                if (contactListOriginal.get(i).getUserId().equals(userId)) {
                    contactListOriginal.get(i).setVideoEnabled(false);
                    contactListOriginal.get(i).setSelectedLead(false);
                    contactListOriginal.get(i).setSelected(false);
                    break;
                }
            }
        }
    }

    /**
     * Selected and clickable contacts from the full list, so rows hidden by a search are included
     * and a selected signed-in user is not filtered out. Null is returned only if the loop throws.
     */
    public ArrayList<Contact> getSelectedUsersAsParcelable() {
        try {
            ArrayList<Contact> contacts = new ArrayList<>();
            for (Contact contact : contactListOriginal) {
                if (contact.isSelected() && contact.getClickable()) {
                    contacts.add(contact);
                }
            }
            return contacts;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Selected contacts from the full list, leaving out the signed-in user. If a contact has a
     * null id, the loop stops and the contacts gathered so far are returned.
     */
    public List<Contact> getSelectedContact() {
        List<Contact> selectedContact = new ArrayList<>();
        try {
            for (Contact contact : contactListOriginal) {
                if (!contact.getUserId().equals(AppSocket.loginUserID)) {
                    if (contact.isSelected()) {
                        selectedContact.add(contact);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return selectedContact;
    }

    /**
     * Handles a tap on another user's lead badge. An unselected row becomes selected with video on
     * and is made lead. An already selected row keeps video on and flips its lead flag. Both paths
     * respect a cap on selected video rows and then write back, report and enforce a single lead.
     */
    private void addOrRemoveLead(int position) {
        // On the add-participant screen nothing changes while that activity's static
        // isLeadAvailable is set.
        if (context instanceof VideoConferenceAddParticipantActivity) {
            if (VideoConferenceAddParticipantActivity.isLeadAvailable) {
                return;
            }
        }
        // True when any contact other than the signed-in user is selected, whatever its lead flag.
        boolean leadSelected = false;
        for (Contact contact : contactListOriginal) {
            if (contact.isSelected() && !contact.getUserId().equals(AppSocket.loginUserID)) {
                leadSelected = true;
                break;
            }
        }
        // Counts selected contacts with video on across the full list, including the signed-in
        // user when selected.
        int selectedUsersVideo = 0;
        for (Contact user : contactListOriginal) {
            if (user.isSelected() && user.getVideoEnabled()) {
                selectedUsersVideo += 1;
            }
        }
        if (contactList != null && contactList.size() > 0) {
            if (contactList.get(position) != null) {
                if (!contactList.get(position).isSelected()) {
                    // At a count of 5 or more, an unselected row is refused with a toast on both
                    // conference screens; for example, the signed-in user plus four others on
                    // video gives 5. On any other host the check falls through and the row is
                    // selected.
                    if (selectedUsersVideo >= 5) {
                        // this member cant able to check
                        // selected member as more than 5
                        if (context instanceof VideoConferenceAddMemebersActivity) {
                            ((VideoConferenceAddMemebersActivity) context).showToast(context.getString(R.string.You_can_give_video_access_upto_6_members));
                            return;
                        } else if (context instanceof VideoConferenceAddParticipantActivity) {
                            ((VideoConferenceAddParticipantActivity) context).showToast(context.getString(R.string.You_can_give_video_access_upto_6_members));
                            return;
                        }
                    }
                    // here we will check any on member is selected or not
                    if (!leadSelected) {
                        // there is no any member selected
                        // set selected status ... isSelected =true  isSelectedLead = true
                        contactList.get(position).setSelectedLead(true);
                        contactList.get(position).setVideoEnabled(true);
                    } else {
                        contactList.get(position).setVideoEnabled(true);
                        contactList.get(position).setSelectedLead(!contactList.get(position).getSelectedLead());
                    }
                    // The row was unselected on this path, so this makes it selected.
                    contactList.get(position).setSelected(!contactList.get(position).isSelected());
                    if (context instanceof VideoConferenceAddMemebersActivity) {
                        if (contactList.get(position).isSelected()) {
                            ((VideoConferenceAddMemebersActivity) context).addMemberintoList(getItem(position));
                        } else {
                            ((VideoConferenceAddMemebersActivity) context).removeMemberintoList(getItem(position));
                        }
                        // Counts over the full list, so selections hidden by a search still count,
                        // and a selected signed-in user is counted too.
                        int seleted = 0;
                        for (int i = 0; i < contactListOriginal.size(); i++) {
                            if (contactListOriginal.get(i).isSelected()) {
                                seleted += 1;
                            }
                        }
                        ((VideoConferenceAddMemebersActivity) context).setSelectedCount(seleted);
                    } else if (context instanceof VideoConferenceAddParticipantActivity) {
                        if (contactList.get(position).isSelected()) {
                            ((VideoConferenceAddParticipantActivity) context).addMemberintoList(getItem(position));
                        } else {
                            ((VideoConferenceAddParticipantActivity) context).removeMemberintoList(getItem(position));
                        }
                        int seleted = 0;
                        for (int i = 0; i < contactListOriginal.size(); i++) {
                            if (contactListOriginal.get(i).isSelected()) {
                                seleted += 1;
                            }
                        }
                        ((VideoConferenceAddParticipantActivity) context).setSelectedCount(seleted);
                    }
                } else {
                    // An already selected row whose video is off can gain video only while fewer
                    // than 5 selected rows have it; with video already on, its lead can be flipped
                    // at any count.
                    if (selectedUsersVideo >= 5 && !contactList.get(position).getVideoEnabled()) {
                        if (context instanceof VideoConferenceAddMemebersActivity) {
                            ((VideoConferenceAddMemebersActivity) context).showToast(context.getString(R.string.You_can_give_video_access_upto_6_members));
                            return;
                        } else if (context instanceof VideoConferenceAddParticipantActivity) {
                            ((VideoConferenceAddParticipantActivity) context).showToast(context.getString(R.string.You_can_give_video_access_upto_6_members));
                            return;
                        }
                    }
                    // Video is forced on and lead is flipped, so turning lead off here leaves
                    // video on.
                    contactList.get(position).setVideoEnabled(true);
                    contactList.get(position).setSelectedLead(!contactList.get(position).getSelectedLead());
                }

                // While a search is active the two lists are in different orders, so the contact
                // is written back at the slot with the same user id. Otherwise the index is
                // reused, which relies on the shown list being the full list in the same order.
                if (mSearchText != null && !mSearchText.trim().isEmpty()) {
                    if (mSearchText.trim().length() > 0) {
                        if (contactListOriginal != null && contactListOriginal.size() > 0) {
                            for (int i = 0; i < contactListOriginal.size(); i++) {
                                if (contactListOriginal.get(i).getUserId() != null) {
                                    if (contactListOriginal.get(i).getUserId().equals(getItem(position).getUserId())) {
                                        contactListOriginal.set(i, contactList.get(position));
                                        break;
                                    }
                                }
                            }
                        }
                    }
                } else {
                    contactListOriginal.set(position, contactList.get(position));
                }
                // With no payload-aware overload here, RecyclerView passes this call to the
                // two-argument onBindViewHolder, which redraws the whole row.
                notifyItemChanged(position, contactList.get(position));
                // we will check the lead, if need to reset the already available lead selection
                chcekAndRemoveTheLead(position, true);
            }
        }
    }

    /**
     * Handles a tap on the video icon of another user who is not lead. It can select the row with
     * video on, or toggle video on a row that is already selected. Both stay within a cap that, on
     * the add-participant screen, also counts that activity's selcted_video_count.
     */
    private void enableOrdisableVideo(int position) {
        if (contactList != null && contactList.size() > 0) {
            if (contactList.get(position) != null) {
                // selected users who has check and video is on
                boolean leadSelected = context instanceof VideoConferenceAddParticipantActivity;
                for (Contact contact : contactListOriginal) {
                    if (contact.isSelected()) {
                        if (!contact.getUserId().equals(AppSocket.loginUserID)) {
                            leadSelected = true;
                            break;
                        }
                    }
                }
                // With no one else selected, the row becomes lead with video on, and the toggle
                // further down is skipped so video stays on.
                if (!leadSelected) {
                    contactList.get(position).setSelectedLead(true);
                    contactList.get(position).setVideoEnabled(true);
                }
                int selectedUsersVideo = 0;
                for (Contact user : contactListOriginal) {
                    if (user.isSelected() && user.getVideoEnabled()) {
                        selectedUsersVideo += 1;
                    }
                }

                // On the add-participant screen the activity's running count minus one is added;
                // for example, 2 selected video rows here and selcted_video_count 3 give 2 + 3 - 1
                // = 4, under 5, so the tap is allowed.
                int totalOldMappingVideo = selectedUsersVideo;

                if (context instanceof VideoConferenceAddParticipantActivity) {
                    totalOldMappingVideo += VideoConferenceAddParticipantActivity.selcted_video_count - 1;
                    // At 6 or more in that static count, every video tap on that screen is refused
                    // before any flag changes, including one that would turn video off.
                    if (VideoConferenceAddParticipantActivity.selcted_video_count >= 6) {
                        ((VideoConferenceAddParticipantActivity) context).showToast(context.getString(R.string.You_can_give_video_access_upto_6_members));
                        return;
                    }
                }

                if (!contactList.get(position).isSelected()) {
                    // An unselected row is selected only while the total is under 5; its video
                    // flag is then flipped by the toggle below when leadSelected is true.
                    if (totalOldMappingVideo < 5) {
                        // this user video can be on
                        // here we will allow this user to check
                        // make true to isSelected and isVideoEnable
                        contactList.get(position).setSelected(!contactList.get(position).isSelected());
                        if (context instanceof VideoConferenceAddMemebersActivity) {
                            if (contactList.get(position).isSelected()) {
                                ((VideoConferenceAddMemebersActivity) context).addMemberintoList(getItem(position));
                            } else {
                                ((VideoConferenceAddMemebersActivity) context).removeMemberintoList(getItem(position));
                            }
                            // Counts over the full list, so hidden and self selections are
                            // included in the total sent to the activity.
                            int seleted = 0;
                            for (int i = 0; i < contactListOriginal.size(); i++) {
                                if (contactListOriginal.get(i).isSelected()) {
                                    seleted += 1;
                                }
                            }
                            ((VideoConferenceAddMemebersActivity) context).setSelectedCount(seleted);
                        } else if (context instanceof VideoConferenceAddParticipantActivity) {
                            if (contactList.get(position).isSelected()) {
                                ((VideoConferenceAddParticipantActivity) context).addMemberintoList(getItem(position));
                            } else {
                                ((VideoConferenceAddParticipantActivity) context).removeMemberintoList(getItem(position));
                            }
                            int seleted = 0;
                            for (int i = 0; i < contactListOriginal.size(); i++) {
                                if (contactListOriginal.get(i).isSelected()) {
                                    seleted += 1;
                                }
                            }
                            ((VideoConferenceAddParticipantActivity) context).setSelectedCount(seleted);
                        }

                    } else {
                        //already 6 video on
                        if (context instanceof VideoConferenceAddMemebersActivity) {
                            ((VideoConferenceAddMemebersActivity) context).showToast(context.getString(R.string.You_can_give_video_access_upto_6_members));
                            return;
                        } else if (context instanceof VideoConferenceAddParticipantActivity) {
                            ((VideoConferenceAddParticipantActivity) context).showToast(context.getString(R.string.You_can_give_video_access_upto_6_members));
                            return;
                        }
                    }
                } else {
                    // this user is already selected
                    // now this peron as been selcted and now
                    // need to add or remove the video from this
                    // check current selected video count
                    // if video count is less then 6
                    // add or remove video to current selected
                    if (!contactList.get(position).getVideoEnabled() && totalOldMappingVideo >= 5) {
                        if (context instanceof VideoConferenceAddMemebersActivity) {
                            ((VideoConferenceAddMemebersActivity) context).showToast(context.getString(R.string.You_can_give_video_access_upto_6_members));
                            return;
                        } else if (context instanceof VideoConferenceAddParticipantActivity) {
                            ((VideoConferenceAddParticipantActivity) context).showToast(context.getString(R.string.You_can_give_video_access_upto_6_members));
                            return;
                        }
                    }
                }
                // The toggle runs only when someone else was already selected, or on the
                // add-participant screen; for a first pick elsewhere, the flags set above stand.
                if (leadSelected) {
                    // here we will check and toggle the isVideoEnable
                    contactList.get(position).setVideoEnabled(!contactList.get(position).getVideoEnabled());
                }

                // Same write-back rule as in addOrRemoveLead: match by user id while searching,
                // reuse the index otherwise.
                if (mSearchText != null && !mSearchText.trim().isEmpty()) {
                    if (mSearchText.trim().length() > 0) {
                        if (contactListOriginal != null && contactListOriginal.size() > 0) {
                            for (int i = 0; i < contactListOriginal.size(); i++) {
                                if (contactListOriginal.get(i).getUserId() != null) {
                                    if (contactListOriginal.get(i).getUserId().equals(getItem(position).getUserId())) {
                                        contactListOriginal.set(i, contactList.get(position));
                                        break;
                                    }
                                }
                            }
                        }
                    }
                } else {
                    contactListOriginal.set(position, contactList.get(position));
                }
                notifyItemChanged(position, contactList.get(position));
            }
        }
    }

    /**
     * Toggles a row's selection from a tap on its body. The first other user selected becomes lead
     * with video on, and deselecting clears video and lead. Unlike the badge and video taps, this
     * applies no video cap.
     */
    private void check(int position) {
        if (contactList != null && contactList.size() > 0) {
            if (contactList.get(position) != null) {

                // Same rule as in enableOrdisableVideo: always true on the add-participant screen,
                // otherwise true once another user is selected.
                boolean leadSelected = context instanceof VideoConferenceAddParticipantActivity;
                for (Contact contact : contactListOriginal) {
                    if (contact.isSelected()) {
                        if (!contact.getUserId().equals(AppSocket.loginUserID)) {
                            leadSelected = true;
                            break;
                        }
                    }
                }
                if (!leadSelected) {
                    contactList.get(position).setSelectedLead(true);
                    contactList.get(position).setVideoEnabled(true);
                }
                // Deselecting clears video and lead before the selected flag flips, so a removed
                // row keeps no stale lead.
                if (contactList.get(position).isSelected()) {
                    contactList.get(position).setVideoEnabled(false);
                    contactList.get(position).setSelectedLead(false);
                }
                contactList.get(position).setSelected(!contactList.get(position).isSelected());

                // Written back by user id while searching and by index otherwise, so the counts
                // below read the updated flags.
                if (mSearchText != null && !mSearchText.trim().isEmpty()) {
                    if (mSearchText.trim().length() > 0) {
                        if (contactListOriginal != null && contactListOriginal.size() > 0) {
                            for (int i = 0; i < contactListOriginal.size(); i++) {
                                if (contactListOriginal.get(i).getUserId() != null) {
                                    if (contactListOriginal.get(i).getUserId().equals(getItem(position).getUserId())) {
                                        contactListOriginal.set(i, contactList.get(position));
                                        break;
                                    }
                                }
                            }
                        }
                    }
                } else {
                    contactListOriginal.set(position, contactList.get(position));
                }
                if (context instanceof VideoConferenceAddMemebersActivity) {
                    if (contactList.get(position).isSelected()) {
                        ((VideoConferenceAddMemebersActivity) context).addMemberintoList(getItem(position));
                    } else {
                        ((VideoConferenceAddMemebersActivity) context).removeMemberintoList(getItem(position));
                    }
                    // Counted after the write-back, so the total includes this tap.
                    int seleted = 0;
                    for (int i = 0; i < contactListOriginal.size(); i++) {
                        if (contactListOriginal.get(i).isSelected()) {
                            seleted += 1;
                        }
                    }
                    ((VideoConferenceAddMemebersActivity) context).setSelectedCount(seleted);
                } else if (context instanceof VideoConferenceAddParticipantActivity) {
                    if (contactList.get(position).isSelected()) {
                        ((VideoConferenceAddParticipantActivity) context).addMemberintoList(getItem(position));
                    } else {
                        ((VideoConferenceAddParticipantActivity) context).removeMemberintoList(getItem(position));
                    }
                    int seleted = 0;
                    for (int i = 0; i < contactListOriginal.size(); i++) {
                        if (contactListOriginal.get(i).isSelected()) {
                            seleted += 1;
                        }
                    }
                    ((VideoConferenceAddParticipantActivity) context).setSelectedCount(seleted);
                }
                // Redraws only the tapped row; the other rows are not changed by this method.
                notifyItemChanged(position, contactList.get(position));
            }
        }
    }

    /**
     * Keeps at most one lead among selected users other than the signed-in one. When two or more
     * are found, every such lead is cleared and the row at position is made lead with video on.
     */
    private void chcekAndRemoveTheLead(int position, boolean isSelected) {

        // Counting stops at 2, which is enough to know that a reset is needed.
        int totalSelectedAsLead = 0;
        for (Contact contact : contactListOriginal) {
            if (contact.isSelected()) {
                if (!contact.getUserId().equals(AppSocket.loginUserID)) {
                    if (contact.getSelectedLead()) {
                        totalSelectedAsLead += 1;
                        if (totalSelectedAsLead > 1) {
                            break;
                        }
                    }
                }
            }
        }
        if (totalSelectedAsLead > 1) {
            // Taken from the shown list before the reset, because the loops below also clear this
            // contact's own lead flag.
            Contact contact1 = getItem(position);

            // While searching, the full list is reset and every row is redrawn, because other
            // leads may sit in hidden rows or at other positions.
            if (mSearchText != null && !mSearchText.trim().isEmpty()) {
                if (mSearchText.trim().length() > 0) {
                    for (int i = 0; i < contactListOriginal.size(); i++) {
                        Contact contact = contactListOriginal.get(i);
                        if (contact.isSelected()) {
                            if (!contact.getUserId().equals(AppSocket.loginUserID)) {
                                if (contact.getSelectedLead()) {
                                    contact.setSelectedLead(false);
                                    contactListOriginal.set(i, contactListOriginal.get(i));
                                }
                            }
                        }
                    }
                    notifyDataSetChanged();
                }
            } else {
                // Without a search, index i of the shown list is used for the full list too, and
                // only the rows that changed are redrawn.
                for (int i = 0; i < contactList.size(); i++) {
                    Contact contact = contactList.get(i);
                    if (contact.isSelected()) {
                        if (!contact.getUserId().equals(AppSocket.loginUserID)) {
                            if (contact.getSelectedLead()) {
                                contact.setSelectedLead(false);
                                contactListOriginal.set(i, contactList.get(i));
                                notifyItemChanged(i, contactList.get(i));
                            }
                        }
                    }
                }
            }
            // The tapped row ends up as the single lead with video on.
            contact1.setSelectedLead(true);
            contact1.setVideoEnabled(true);
            // Written back to every full-list slot with the same user id while searching, or at
            // the same index otherwise.
            if (mSearchText != null && !mSearchText.trim().isEmpty()) {
                for (int i = 0; i < contactListOriginal.size(); i++) {
                    if (contactListOriginal.get(i).getUserId() != null) {
                        if (contactListOriginal.get(i).getUserId().equals(contact1.getUserId())) {
                            contactListOriginal.set(i, contact1);
                        }
                    }
                }
            } else {
                contactListOriginal.set(position, contact1);
            }
            notifyItemChanged(position, contact1);
        }
    }

    /**
     * Indexes the shown list, not the full one.
     */
    private Contact getItem(int position) {
        return contactList.get(position);
    }

    /**
     * Replaces the shown rows' contents without notifying the adapter. A null or empty current
     * list is swapped for a new one; only a non-empty list object is cleared and refilled in
     * place.
     */
    public void setTheData(List<Contact> contacts) {
        if (contactList != null && contactList.size() > 0) {
            contactList.clear();
        } else {
            contactList = new ArrayList<>();
        }
        contactList.addAll(contacts);
    }

    /**
     * Replaces the full list used by search, counts and write-backs; no rows are refreshed here.
     */
    public void setTheOriginalList(List<Contact> contacts) {
        if (contactListOriginal != null && contactListOriginal.size() > 0) {
            contactListOriginal.clear();
        }
        contactListOriginal.addAll(contacts);
    }

    /**
     * Rebuilds the shown rows from the full list, keeping non-header contacts whose name passes
     * the helper's first-word match, with one row per user id and entity type.
     */
    public void search(String text) {
        try {
            if (contactList != null && contactList.size() > 0) {
                // The cleared list is announced before refilling so that the view drops the old
                // rows.
                contactList.clear();
                notifyDataSetChanged();
            }
            // Stored before filtering, so binds and the click write-backs see the new text even
            // when nothing matches.
            mSearchText = text;
            // Empty text skips filtering; the fallback below then shows the full list without a
            // toast.
            if (text.length() > 0) {
                for (Contact contact : contactListOriginal) {
                    if (!contact.isHeader()) {
                        // Both strings are lowercased with the default locale before the helper
                        // compares them.
                        if (!Helper.getInstance().stringMatchWithFirstWordofString(text.toLowerCase(), contact.getName().toLowerCase()))
                            continue;
                        if (!checkIsDuplicate(contact.getUserId(), contact.getEntityType())) {
                            contactList.add(contact);
                        }
                    }
                }
            }
            // When nothing matched, non-blank text also shows a toast, and the full list is shown;
            // for example, text matching no name gives every contact plus the No_results_Found
            // message.
            if (contactList.size() == 0) {
                if (text.trim().length() > 0) {
                    ToastUtil.getInstance().showToast(context, context.getString(R.string.No_results_Found));
                }
                contactList.addAll(contactListOriginal);
            }
            notifyDataSetChanged();
        } catch (Exception e) {
            // Any exception, such as one from null text, is printed, and the rows stay as built so
            // far.
            e.printStackTrace();
        }
    }

    /**
     * Scans the shown list for a contact with the same trimmed user id and entity type. Any
     * exception, such as one from a null id in the list, makes it return false.
     */
    public boolean checkIsDuplicate(String user_id, int entity_type) {
        try {
            if (contactList.size() > 0) {
                for (Contact contact : contactList) {
                    if (contact.getUserId().trim().equals(user_id)) {
                        if (contact.getEntityType() == entity_type) {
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
