/*
 * Builds the rows of a call participant list for a RecyclerView and handles taps on them.
 * onBindViewHolder reads each Contact to show a photo or initials, either call-status text or
 * audio/video icons, a host marker, and the name with the current search text highlighted. search
 * rebuilds the visible list from a separate snapshot, contactListOriginal, and the selection and
 * lead methods change the same Contact objects in both lists. When the hosting context is the
 * add-members activity, selection changes and counts are reported to it. Row taps go to an
 * optional Handler as messages carrying the tapped Contact.
 */
package com.torviro.troopim.NewCall.Adapter;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.TextAppearanceSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.torviro.troopim.Helper.GlideRoundImageTransform;
import com.torviro.troopim.Helper.Helper;
import com.torviro.troopim.Helper.Theme;
import com.torviro.troopim.Helper.ToastUtil;
import com.torviro.troopim.Helper.Values;
import com.torviro.troopim.NewCall.CallParticipantsList;
import com.torviro.troopim.R;
import com.torviro.troopim.activity.VideoConference.VideoConferenceAddMemebersActivity;
import com.torviro.troopim.activity.contacts.model.Contact;
import com.torviro.troopim.socket.AppSocket;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The context field is only assigned when a view holder is created, so every method that reads
 * context depends on at least one row having been inflated.
 */
public class ParticipantListAdapater extends RecyclerView.Adapter<ParticipantListAdapater.ViewHolder> {

    /**
     * Rows currently shown. This is the same list object the caller passed in, so clearing or
     * filtering it also changes the caller's list.
     */
    List<Contact> contactList;
    boolean selectable;
    boolean check_box_visible;


    Context context;
    String mSearchText;

    /**
     * Unfiltered snapshot that search reads from. It is a separate ArrayList, but it holds the
     * same Contact references as contactList, so flag changes on a contact appear in both.
     */
    ArrayList<Contact> contactListOriginal = new ArrayList<>();
    /**
     * Static, so every adapter instance shares this value, and the most recently constructed
     * adapter decides it.
     */
    public static boolean isOrangeDot = false;
    String workspace_userid;

    /**
     * May be null. Each tap handler checks it before posting, so with no handler, row taps have no
     * effect.
     */
    Handler callBackHandler = null;
    String userid = "";

    /**
     * Both userid and workspace_userid receive the same argument. The first is compared in the
     * video and lead taps, the second in the row and retry taps and in the "Myself" label.
     */
    public ParticipantListAdapater(List<Contact> contactList, boolean selectable, boolean check_box_visible, boolean isOrangeDot, String userid, Handler callBackHandler) {
        this.contactList = contactList;
        this.contactListOriginal.addAll(contactList);
        ParticipantListAdapater.isOrangeDot = isOrangeDot;
        this.selectable = selectable;
        this.check_box_visible = check_box_visible;
        this.userid = userid;
        this.workspace_userid = userid;
        this.callBackHandler = callBackHandler;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Keeps the parent's context for Glide, resources, toasts and the instanceof checks on the
        // hosting activity.
        context = parent.getContext();
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.conference_users_layout, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // A picture path that is null, blank or the literal text "null" is treated as missing, and
        // initials are shown instead.
        if (contactList.get(position).getUserPic() != null && !contactList.get(position).getUserPic().trim().isEmpty() && !contactList.get(position).getUserPic().equals("null")) {
            holder.userPic.setVisibility(View.VISIBLE);
            holder.no_user_pic.setVisibility(View.GONE);
            // The stored value is turned into a loadable path by the helper. Glide shows the
            // default avatar both while loading and when loading fails.
            String ImageUrl = Helper.getInstance().getAttachmentPath(context, contactList.get(position).getUserPic());
            Glide.with(context).load(ImageUrl)
                    .error(ContextCompat.getDrawable(context, R.drawable.ic_no_user_pic))
                    .placeholder(ContextCompat.getDrawable(context, R.drawable.ic_no_user_pic))
                    .transform(new GlideRoundImageTransform(context))
                    .dontAnimate()
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .into(holder.userPic);
        } else {
            holder.userPic.setVisibility(View.GONE);
            holder.no_user_pic.setVisibility(View.VISIBLE);
            holder.userPic.setVisibility(View.GONE);
            holder.no_user_pic.setVisibility(View.VISIBLE);
            // Initials come from the first character of each word in the name and are shown in
            // place of the photo.
            holder.no_user_pic.setText(Helper.getInstance().getTheFirstCharFromEachWord(contactList.get(position).getName()));
            if (Theme.PRESENT_THEME == Theme.DARK_THEME) {
                holder.no_user_pic.setTextColor(ContextCompat.getColor(context,R.color.white_color));
            } else {
                // The text colour is picked by name length modulo 8, so a 5-character name uses
                // entry 5 and a 13-character name also uses entry 5. This assumes the palette has
                // at least 8 entries.
                holder.no_user_pic.setTextColor(Color.parseColor(Values.AppColors.COLOR_GROUP_CHAT_USER_NAMES[contactList.get(position).getName().length() % 8]));
            }
        }

        // The globe badge is shown only when the global-user flag equals 1.
        holder.groupIcon.setVisibility(contactList.get(position).getIsGlobalUser()==1?View.VISIBLE:View.GONE);
        holder.groupIcon.setImageResource(R.drawable.ic_globe_user);


        if (contactList.get(position).isOrangeMember()) {
            holder.iv_orange_member_view.setVisibility(View.VISIBLE);
        } else {
            holder.iv_orange_member_view.setVisibility(View.GONE);
        }

        // Status 1 shows the audio and video icons and hides the status text. Any other status
        // hides the icons and shows text instead.
        if (contactList.get(position).getCallStatus()==1) {
            holder.ivAudioEnableDisable.setVisibility(View.VISIBLE);
            holder.ivVideoEnableDisable.setVisibility(View.VISIBLE);
            holder.tvPariticipantCallStaus.setVisibility(View.GONE);

            // Inside CallParticipantsList, the icons reflect whether each track was added and
            // whether it is muted. Other screens use the conference status and the video-enabled
            // flag.
            if (context instanceof CallParticipantsList) {
                if (contactList.get(position).getVideoAdded()) {
                    holder.ivVideoEnableDisable.setImageResource(!contactList.get(position).isVideoisMuted() ? R.drawable.ic_video_active_new : R.drawable.ic_video_off_participenets);
                } else {
                    holder.ivVideoEnableDisable.setImageResource(R.drawable.ic_video_disable_new);
                }
                if (contactList.get(position).getAudioAdded()) {
                    holder.ivAudioEnableDisable.setImageResource(!contactList.get(position).isAudioisMuted() ? R.drawable.ic_audio_active_new : R.drawable.ic_audio_disable_new);
                } else {
                    holder.ivAudioEnableDisable.setImageResource(R.drawable.ic_audio_diable);
                }
            } else {

                // When the video branch falls to the else case, the audio icon it sets is replaced
                // by the next block, which assigns the audio icon on both of its paths.
                if (contactList.get(position).getVideoAdded() && contactList.get(position).getUserConfStatus() == 1) {
                    holder.ivVideoEnableDisable.setImageResource(contactList.get(position).isVideoEnabled() ? R.drawable.ic_conf_video_active : R.drawable.ic_conf_video_inactive);
                } else {
                    holder.ivVideoEnableDisable.setImageResource(R.drawable.ic_video_inactive);
                    holder.ivAudioEnableDisable.setImageResource(R.drawable.ic_microphone_inactive);
                }
                if (contactList.get(position).getUserConfStatus() == 1) {
                    holder.ivAudioEnableDisable.setImageResource(contactList.get(position).isAudioisMuted() ? R.drawable.ic_microphone_active_green : R.drawable.ic_microphone_active_red);
                } else {
                    holder.ivAudioEnableDisable.setImageResource(R.drawable.ic_microphone_inactive);
                }
            }
        } else {
            holder.ivVideoEnableDisable.setVisibility(View.GONE);
            holder.ivAudioEnableDisable.setVisibility(View.GONE);
            holder.tvPariticipantCallStaus.setVisibility(View.VISIBLE);
            String res = "";
            // Maps the status code to a label: 0 ringing, 2 rejected, 3 unable to take call, 4
            // disconnected, 5 busy. Any other code leaves the label empty.
            switch (contactList.get(position).getCallStatus()) {
                case 0:
                    res = " ringing ";
                    break;
                case 1:
                    res = "";
                    break;
                case 2:
                    res = " rejected ";
                    break;
                case 3:
                    res = " Unable to take call ";
                    break;
                case 4:
                    res = " disconnected ";
                    break;
                case 5:
                    res = " busy ";
                    break;

            }
            if(contactList.get(position).getCallStatus() != 1){
                holder.tvPariticipantCallStaus.setText(res);
                holder.tvPariticipantCallStaus.setVisibility(View.VISIBLE);
            }else {
                holder.tvPariticipantCallStaus.setVisibility(View.GONE);
            }

        }

        // The highlight search runs on this capitalised form. For example, with a displayed name
        // "Anna Lee" and search "lee", startIndex is 5 and endIndex is 8, so "Lee" is shown bold
        // and coloured.
        String name = Helper.getInstance().captilizeText(contactList.get(position).getName());
        if (mSearchText != null && !mSearchText.isEmpty()) {
            // The signed-in workspace user, with entity type 1, is labelled "Myself" instead of by
            // name, with or without a search.
            if (contactList.get(position).getUserId()!=null && contactList.get(position).getEntityType()==1 && workspace_userid!=null && contactList.get(position).getUserId().equals(workspace_userid)) {
                holder.userName.setText("Myself");
            } else {
                // Both sides are lowercased with Locale.US so the match ignores case. When there
                // is no match, indexOf returns -1 and the plain name is shown.
                int startIndex = name.toLowerCase(Locale.US).indexOf(mSearchText.toLowerCase(Locale.US));
                int endIndex = startIndex + mSearchText.length();
                int textcolor=Theme.PRESENT_THEME==Theme.DARK_THEME?Color.CYAN:Color.BLUE;
                if (startIndex != -1) {
                    Spannable highlightedName = new SpannableString(name);
                    // A ColorStateList with a single empty state set applies the same highlight
                    // colour in every view state: cyan for the dark theme, blue otherwise.
                    ColorStateList bgColor = new ColorStateList(new int[][]{new int[]{}}, new int[]{textcolor});
                    highlightedName.setSpan(new TextAppearanceSpan(null, Typeface.BOLD, -1, bgColor, null), startIndex, endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    holder.userName.setText(highlightedName);
                } else {
                    holder.userName.setText(name);
                }
            }
        } else {
            if (contactList.get(position).getUserId()!=null && contactList.get(position).getEntityType()==1 && workspace_userid!=null && contactList.get(position).getUserId().equals(workspace_userid)) {
                holder.userName.setText("Myself");
            } else {
                holder.userName.setText(name);
            }
        }
        // The host icon is placed at the end of the name. The else branch clears it, because
        // recycled rows would otherwise keep a previous row's icon.
        if(contactList.get(position).getIsHost()){
            Drawable img = context.getResources().getDrawable(R.drawable.ic_hosticon);
            holder.userName.setCompoundDrawablesWithIntrinsicBounds( null,null, img, null);
        }else{
            holder.userName.setCompoundDrawablesWithIntrinsicBounds( null,null, null, null);
        }

        // The retry button is shown when the holder is created, but hidden here for every bound
        // row.
        holder.ivCallRetry.setVisibility(View.GONE);
    }



    @Override
    public int getItemCount() {
        return contactList.size();
    }

    /**
     * Reads the visible list, so while a search filter is active only matching contacts can be
     * returned.
     */
    public List<Contact> getSelectedContact() {
        List<Contact> selectedContact = new ArrayList<>();
        try {
            for (Contact contact : contactList) {
                // The logged-in user is never returned. If an exception occurs, such as a contact
                // with a null userId, the contacts collected so far are still returned.
                if(!contact.getUserId().equals(AppSocket.loginUserID)){
                    if (contact.isSelected()) {
                        selectedContact.add(contact);
                    }
                }

            }
        } catch (Exception e) {
            // The exception is printed and swallowed, so the caller receives a partial list
            // instead of an error.
            e.printStackTrace();
        }

        return selectedContact;
    }

    /**
     * Toggles lead status for the row at position. An unselected contact is first selected with
     * video on. It becomes lead outright if no other non-login contact is selected; otherwise its
     * lead flag is toggled.
     */
    private void addOrRemoveLead(int position){

        if(contactList == null || contactList.size()<=0){
            return;
        }
        if (contactList.get(position)!=null){

            // An already selected contact skips to the else branch, which only turns video on and
            // flips the lead flag.
            if (!contactList.get(position).isSelected()){
                boolean isAnyContactSelected = false;
                for (Contact contact: contactList){
                    if (contact.isSelected() && !contact.getUserId().equals(AppSocket.loginUserID)){
                        isAnyContactSelected = true;
                        break;
                    }
                }
                if (!isAnyContactSelected){
                    contactList.get(position).setSelectedLead(true);
                    contactList.get(position).setVideoEnabled(true);
                }else {
                    contactList.get(position).setVideoEnabled(true);
                    contactList.get(position).setSelectedLead(!contactList.get(position).isSelectedLead());
                }
                // Flips selected from false to true, since this branch is only reached for
                // unselected contacts.
                contactList.get(position).setSelected(!contactList.get(position).isSelected());
                if(context instanceof VideoConferenceAddMemebersActivity) {
                    if (contactList.get(position).isSelected())
                        ((VideoConferenceAddMemebersActivity) context).addMemberintoList(getItem(position));
                    else
                        ((VideoConferenceAddMemebersActivity) context).removeMemberintoList(getItem(position));

                    // The count covers the whole snapshot, not just the filtered rows, so the
                    // activity sees the total number selected even during a search.
                    int count =0;
                    for(int i=0;i<contactListOriginal.size();i++){

                        if(contactListOriginal.get(i).isSelected()){
                            count++;
                        }
                    }
                    ((VideoConferenceAddMemebersActivity) context).setSelectedCount(count);
                }
            }else {
                // For a selected contact, each tap flips the lead flag and leaves video on.
                contactList.get(position).setVideoEnabled(true);
                contactList.get(position).setSelectedLead(!contactList.get(position).isSelectedLead());
            }

            // Writes the contact back at the same index in the snapshot, then refreshes only this
            // row before enforcing a single lead.
            contactListOriginal.set(position, contactList.get(position));
            notifyItemChanged(position, contactList.get(position));
            chcekAndRemoveTheLead(position);
        }
    }

    /**
     * Toggles video for the row at position. If no other non-login contact is selected, the
     * contact is first made lead with video on. An unselected contact is also selected and
     * reported to the add-members activity.
     */
    private void enableOrdisableVideo(int position){
        if(contactList == null || contactList.size()<=0){
            return;
        }
        if (contactList.get(position)!=null){

            String LoginUserId = AppSocket.loginUserID;
            // Reads the login user id once, for comparison inside the loop.
            boolean isAnyContactSelected = false;
            for (Contact contact: contactList){
                if (contact.isSelected() && !contact.getUserId().equals(LoginUserId)){
                    isAnyContactSelected = true;
                    break;
                }
            }
            if (!isAnyContactSelected){
                contactList.get(position).setSelectedLead(true);
                contactList.get(position).setVideoEnabled(true);
            }
            // Selection only ever turns on here. Video taps never deselect a contact.
            if (!contactList.get(position).isSelected()){
                contactList.get(position).setSelected(!contactList.get(position).isSelected());
                if(context instanceof VideoConferenceAddMemebersActivity) {
                    if (contactList.get(position).isSelected())
                        ((VideoConferenceAddMemebersActivity) context).addMemberintoList(getItem(position));
                    else
                        ((VideoConferenceAddMemebersActivity) context).removeMemberintoList(getItem(position));

                    int count =0;
                    for(int i=0;i<contactListOriginal.size();i++){
                        if(contactListOriginal.get(i).isSelected()){
                            count++;
                        }
                    }
                    ((VideoConferenceAddMemebersActivity) context).setSelectedCount(count);
                }
            }
            // The toggle runs last, after any earlier flag changes. For example, a selected
            // contact with video on, while others are also selected, simply ends with video off.
            contactList.get(position).setVideoEnabled(!contactList.get(position).isVideoEnabled());
            contactListOriginal.set(position, contactList.get(position));
            notifyItemChanged(position, contactList.get(position));
            chcekAndRemoveTheLead(position);
        }
    }

    /**
     * Toggles selection for the row at position. Deselecting also clears video and lead, so an
     * unselected contact never keeps those flags. If no other non-login contact is selected, the
     * contact is made lead with video on before the toggle.
     */
    private void check(int position) {
        if(contactList == null || contactList.size()<=0){
            return;
        }
        if (contactList.get(position)!=null){
            boolean isAnyContactSelected = false;
            for (Contact contact: contactList){
                if (contact.isSelected() && !contact.getUserId().equals(AppSocket.loginUserID)){
                    isAnyContactSelected = true;
                    break;
                }
            }
            if (!isAnyContactSelected){
                contactList.get(position).setSelectedLead(true);
                contactList.get(position).setVideoEnabled(true);
            }

            // Checks the value from before the toggle below: a selected contact is being
            // deselected here.
            if (contactList.get(position).isSelected()){
                contactList.get(position).setVideoEnabled(false);
                contactList.get(position).setSelectedLead(false);
            }

                // The snapshot is updated before the activity is told, so the count loop that
                // follows already includes this change.
                contactList.get(position).setSelected(!contactList.get(position).isSelected());
                contactListOriginal.set(position, contactList.get(position));
            if(context instanceof VideoConferenceAddMemebersActivity) {
                if (contactList.get(position).isSelected())
                    ((VideoConferenceAddMemebersActivity) context).addMemberintoList(getItem(position));
               else
                ((VideoConferenceAddMemebersActivity) context).removeMemberintoList(getItem(position));

                int count =0;
                for(int i=0;i<contactListOriginal.size();i++){

                    if(contactListOriginal.get(i).isSelected()){
                        count++;
                    }
            }
                ((VideoConferenceAddMemebersActivity) context).setSelectedCount(count);

            }

            notifyItemChanged(position, contactList.get(position));
            chcekAndRemoveTheLead(position);
        }
    }

    /**
     * Keeps at most one selected, non-login lead. When a second lead appears, every existing lead
     * is cleared and the contact at position is made the lead with video on.
     */
    private void chcekAndRemoveTheLead(int position){
        int selectedLead = 0;
        for (Contact contact: contactList){
            if (contact.isSelected() && !contact.getUserId().equals(AppSocket.loginUserID) && contact.isSelectedLead()){
                selectedLead++;
            }
            // Counting stops as soon as two leads are found, which is enough to know a reset is
            // needed.
            if (selectedLead>1){
                break;
            }
        }
        // Each cleared row is refreshed individually, so its view drops the lead state.
        if (selectedLead>1){
            for (int i = 0;i<contactList.size();i++) {
                Contact contact = contactList.get(i);
                if (contact.isSelected() && !contact.getUserId().equals(AppSocket.loginUserID) && contact.isSelectedLead()) {
                    contact.setSelectedLead(false);
                    contactListOriginal.set(position, contactList.get(i));
                    notifyItemChanged(i, contactList.get(i));
                }
            }
            // Runs after the clearing loop, so the contact at position ends as the sole lead even
            // if the loop had just cleared it.
            contactList.get(position).setSelectedLead(true);
            contactList.get(position).setVideoEnabled(true);
            contactListOriginal.set(position, contactList.get(position));
        }
    }



    private Contact getItem(int position) {
        return contactList.get(position);
    }

    /**
     * Reuses the existing list object when it has items, which also changes the caller's list. No
     * change notification is sent here, so the caller must notify the adapter.
     */
    public void setTheData(List<Contact> contactList) {
        if (this.contactList != null && this.contactList.size() > 0) {
            this.contactList.clear();
        } else {
            this.contactList = new ArrayList<>();
        }
        // Appends every given contact without the duplicate check that search applies.
        this.contactList.addAll(contactList);
    }

    /**
     * Resets video, lead and selection on the first snapshot contact with this userId, then stops.
     * The visible rows are not refreshed here.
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
     * Replaces the snapshot contents while keeping the same list object. Later searches and
     * selection counts read from it.
     */
    public void setTheOriginalList(List<Contact> contactList) {
        if (contactListOriginal != null && contactListOriginal.size() > 0) {
            contactListOriginal.clear();
        }
        contactListOriginal.addAll(contactList);
    }

    /**
     * Stores the text so onBindViewHolder can highlight it, then refills the visible list from the
     * snapshot with contacts whose name contains the text, ignoring case.
     */
    public void search(String text) {
        try {
            if (contactList != null && contactList.size() > 0) {
                // The visible list is emptied and the adapter notified before refilling, so the
                // view never binds stale positions mid-rebuild.
                contactList.clear();
                notifyDataSetChanged();
            }
            this.mSearchText = text;

            // An empty text adds nothing here and falls through to the restore below, which shows
            // the full snapshot without a toast.
            if (text.length() > 0) {
                for (Contact contact : contactListOriginal) {
                    if (!contact.isHeader()) {
                        if (contact.getName().toLowerCase().contains(text.toLowerCase())) {
                            // Header entries are skipped. A contact is added only once per userId
                            // and entity type pair, even if the snapshot repeats it.
                            if (!checkIsDuplicate(contact.getUserId(),contact.getEntityType())) {
                                contactList.add(contact);
                            }
                        }
                    }
                }
            }
            // With no matches, the full snapshot is shown again. For example, a search for "zz"
            // among Anna and Bob shows a toast and then both rows.
            if (contactList.size() == 0) {

                if (text.trim().length() > 0)
                    ToastUtil.getInstance().showToast(context, context.getString(R.string.No_results_Found));
                // The toast uses the stored context, which is null until a row has been created.
                // Any resulting exception is caught below.
                contactList.addAll(contactListOriginal);
            }
            notifyDataSetChanged();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Matches on the trimmed stored userId against the given id, together with the entity type. An
     * exception, such as a null id, makes the method return false.
     */
    public boolean checkIsDuplicate(String userId,int entityType) {
        try {
            if (contactList.size() > 0) {
                for (Contact contact : contactList) {
                    if (contact.getUserId().trim().equals(userId) && contact.getEntityType()==entityType) {
                        return true;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Also serves as the click listener for the row and its buttons, so onClick resolves the
     * current adapter position at tap time instead of storing it during bind.
     */
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        ImageView userPic, iv_video, iv_orange_member_view;
        ImageView checkMark;
        TextView userName;
        TextView tv_headLead;

        TextView no_user_pic;

        ImageView ivRightArrow,ivVideoEnableDisable,ivAudioEnableDisable;
        TextView tvPariticipantCallStaus;
        ImageView ivCallRetry;
        ImageView groupIcon;
        LinearLayout item;
        public ViewHolder(View itemView) {
            super(itemView);
            checkMark = itemView.findViewById(R.id.checkMark);
            userPic = itemView.findViewById(R.id.userPic);
            iv_orange_member_view = itemView.findViewById(R.id.iv_orange_member_view);
            iv_video = itemView.findViewById(R.id.iv_video);
            no_user_pic = itemView.findViewById(R.id.no_user_pic);

            userName = itemView.findViewById(R.id.userName);
            tv_headLead = itemView.findViewById(R.id.tv_headLead);
            ivRightArrow = itemView.findViewById(R.id.ivRightArrow);
            tvPariticipantCallStaus = itemView.findViewById(R.id.tvPariticipantCallStaus);
            ivCallRetry = itemView.findViewById(R.id.ivCallRetry);
            groupIcon=itemView.findViewById(R.id.groupIcon);
            item = itemView.findViewById(R.id.item);

            item.setOnClickListener(this);
            iv_video.setOnClickListener(this);
            tv_headLead.setOnClickListener(this);
            ivCallRetry.setOnClickListener(this);
            ivRightArrow.setOnClickListener(this);

            // The lead label, video toggle, arrow and check mark start hidden, so their click
            // handlers only fire if something makes them visible again.
            tv_headLead.setVisibility(View.GONE);
            iv_video.setVisibility(View.GONE);
            ivRightArrow.setVisibility(View.GONE);
            // Shown when the holder is created, but every bind sets it back to gone.
            ivCallRetry.setVisibility(View.VISIBLE);

            ivAudioEnableDisable = itemView.findViewById(R.id.ivAudioEnableDisable);
            ivVideoEnableDisable = itemView.findViewById(R.id.ivVideoEnableDisable);
            ivVideoEnableDisable.setVisibility(View.VISIBLE);
            ivAudioEnableDisable.setVisibility(View.VISIBLE);
            checkMark.setVisibility(View.GONE);
        }

        @Override
        public void onClick(View v) {
            // A row tapped while the list is refreshed or the item removed has no position.
            if (getAdapterPosition() == RecyclerView.NO_POSITION) {
                return;
            }
            switch (v.getId()) {

                // Taps on the row of the id passed as userid are ignored, so that contact's video
                // cannot be toggled.
                case R.id.iv_video:
                    if(!getItem(getAdapterPosition()).getUserId().equals(userid))
                    enableOrdisableVideo(getAdapterPosition());

                    break;

                case R.id.tv_headLead:
                   if(!getItem(getAdapterPosition()).getUserId().equals(userid))
                    addOrRemoveLead(getAdapterPosition());

                    break;
                case R.id.ivCallRetry:

                    // Skipped when no handler was supplied, or when the tapped row is the
                    // workspace user.
                    if(callBackHandler!=null && !getItem(getAdapterPosition()).getUserId().equals(workspace_userid)) {


                        // Posts message code 142 with the tapped Contact as the message object,
                        // for the handler's owner to act on.
                        callBackHandler.obtainMessage(142, getItem(getAdapterPosition())).sendToTarget();
                    }
                    break;
                case R.id.ivRightArrow:
                    if (selectable) {
                        if(!getItem(getAdapterPosition()).getUserId().equals(userid))
                        break;
                    }

                    break;
                // Posts message code 1 with the tapped Contact, except for the workspace user's
                // own row.
                case R.id.item:
                    if(callBackHandler!=null && !getItem(getAdapterPosition()).getUserId().equals(workspace_userid))
                        callBackHandler.obtainMessage(1, getItem(getAdapterPosition())).sendToTarget();
                    break;

            }
        }


    }


}
