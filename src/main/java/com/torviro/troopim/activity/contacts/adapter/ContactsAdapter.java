/*
 * Backs a RecyclerView of contacts and groups that several pick, share, forward and search screens
 * reuse. It keeps a full list of rows alongside the filtered list shown on screen, and splits rows
 * into header rows and contact rows by view type. Binding draws avatars or initials, search
 * highlighting, check marks, group and orange markers and, on group-creation screens, admin and
 * moderator toggles. A tap goes from the holder's click handler to check(), which toggles
 * selection and reports additions, removals and counts to whichever screen the captured context
 * is, chosen by instanceof. search() rebuilds the visible rows from the full list, and the
 * getSelected methods turn selection flags into IDs, JSON or contact lists.
 */
package com.torviro.troopim.activity.contacts.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.TextAppearanceSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.torviro.troopim.FileDeck.FileShareActivity;
import com.torviro.troopim.Helper.GlideRoundImageTransform;
import com.torviro.troopim.Helper.Helper;
import com.torviro.troopim.Helper.Navigation;
import com.torviro.troopim.Helper.Theme;
import com.torviro.troopim.Helper.Values;
import com.torviro.troopim.R;
import com.torviro.troopim.activity.Forkout.ForkoutActivity;
import com.torviro.troopim.activity.chat.recent.MainActivity;
import com.torviro.troopim.activity.chat.singleChat.AdvancedSearchActivity;
import com.torviro.troopim.activity.chat.singleChat.ReadReceiptUserSelectActvity;
import com.torviro.troopim.activity.contacts.SelectContactToShareActivity;
import com.torviro.troopim.activity.contacts.model.Contact;
import com.torviro.troopim.activity.group.CreateGroupActivity;
import com.torviro.troopim.activity.group.CreateGroupPicContactsActivity;
import com.torviro.troopim.socket.AppSocket;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The adapter holds two lists: contactList is what the RecyclerView shows and what positions refer
 * to, while contactListOriginal is the unfiltered set that search() filters from and that most
 * selection queries read.
 */
public class ContactsAdapter extends RecyclerView.Adapter<ContactsAdapter.ViewHolder> {
    /**
     * Rows shown on screen. The constructor stores the caller's list object itself, so clearing or
     * refilling it in search() or setTheData() changes that same list.
     */
    List<Contact> contactList;
    Context context;
    SharedPreferences sharedPreferences;
    /**
     * Last text passed to search(). When it is non-empty, onBindViewHolder bolds and colours the
     * first case-insensitive match of it in each contact name.
     */
    String mSearchText;
    /**
     * Static, so it is shared by every adapter instance. check() raises it when the All Members
     * row is tapped during a search, and checkList() applies it and resets it.
     */
    public static boolean isALlClicked=false;
    /**
     * Also static: each constructor call overwrites it, so the most recently built adapter decides
     * the orange drawable for rows in all instances.
     */
    public  static  boolean isOrnageDot=false;
    /**
     * Full row set kept apart from contactList so a search can be undone. It holds the Contact
     * references that were added to it, so a flag set on a Contact that is also in contactList is
     * seen through both lists.
     */
    ArrayList<Contact> contactListOriginal = new ArrayList<>();
    /**
     * Chooses the selectable row layout, and makes a tap toggle selection instead of opening a
     * chat or handing the contact back to the screen.
     */
    boolean selcetable;
    /**
     * When true, onBindViewHolder shows the check mark on every row except a first row that
     * belongs to the logged-in user.
     */
    boolean check_box_visible=false;
    private long mLastClickTime = 0L;

    /**
     * Replaces the unfiltered snapshot with the given contacts. The displayed list and the
     * RecyclerView are left as they are until search() or a notify call refreshes them.
     */
    public void setTheOriginalList(List<Contact> contactList) {

        if (contactListOriginal != null) {
            if (contactListOriginal.size() > 0) {
                contactListOriginal.clear();
            }
        }
        this.contactListOriginal.addAll(contactList);
    }

    /**
     * Replaces the displayed rows in place, creating the list if it was never set. It sends no
     * change notification, so the RecyclerView shows the new rows only after the caller notifies
     * it.
     */
    public void setTheData(List<Contact> contactList) {

        if (this.contactList != null) {
            if (this.contactList.size() > 0) {
                this.contactList.clear();
            }
        } else {
            this.contactList = new ArrayList<>();
        }
        this.contactList.addAll(contactList);
    }

    /**
     * The displayed list is the caller's own list object, while the original list is a separate
     * ArrayList filled with the same Contact references at construction time.
     */
    public ContactsAdapter(List<Contact> contactList, boolean selcetable,boolean check_box_visible, boolean isOrnageDot) {
        this.contactList = contactList;
        this.contactListOriginal.addAll(contactList);
        this.selcetable = selcetable;
        this.check_box_visible=check_box_visible;
        ContactsAdapter.isOrnageDot = isOrnageDot;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The context is taken from the parent and kept for binding and for the instanceof checks
        // in check() and search(). Until the first holder is created it is null, every instanceof
        // test on it is false, and no screen callbacks fire.
        context = parent.getContext();
        sharedPreferences = context.getSharedPreferences("com.torviro.troopim_SP", Context.MODE_PRIVATE);
        // View type 1 inflates the filter header layout; type 0 inflates the selectable or the
        // plain contact layout according to selcetable.
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(viewType == 0 ? (selcetable ? R.layout.item_contact_selectable : R.layout.item_contact) : R.layout.item_message_filter_header, parent, false));
    }

    @Override
    public int getItemViewType(int position) {
        // Header rows become view type 1 so they get their own layout; everything else is type 0.
        if (getItem(position) != null && getItem(position).isHeader()) {
            return 1;
        }
        return 0;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // The whole bind runs inside one try block, so a failure in any step is printed and the
        // remaining steps for this row are skipped, leaving the recycled holder partly updated.
        Contact contact = getItem(position);
        try {
            if (!contact.isHeader()) {
                holder.userName.setText(Helper.getInstance().captilizeText(contact.getName()));
                // The All Members pseudo-row has no avatar area; every other row shows either a
                // loaded picture or text initials.
                if (!contact.getName().equals("All Members")) {
                    holder.image_holder.setVisibility(View.VISIBLE);
                    if (contact.getUserPic() != null && !contact.getUserPic().isEmpty()) {
                        holder.userPic.setVisibility(View.VISIBLE);
                        holder.no_user_pic.setVisibility(View.GONE);
                        // Glide loads the attachment path with the no-picture drawable as both
                        // placeholder and error image, rounds it with GlideRoundImageTransform and
                        // caches all versions on disk.
                        Glide.with(this.context).load(Helper.getInstance().getAttachmentPath(context, contact.getUserPic())).placeholder(ContextCompat.getDrawable(this.context, R.drawable.ic_no_user_pic)).error(ContextCompat.getDrawable(this.context, R.drawable.ic_no_user_pic)).transform(new BitmapTransformation[]{new GlideRoundImageTransform(this.context)}).diskCacheStrategy(DiskCacheStrategy.ALL).into(holder.userPic);
                    } else {
                        holder.userPic.setVisibility(View.GONE);
                        holder.no_user_pic.setVisibility(View.VISIBLE);
                        // Without a picture, the row shows the first character of each word of the
                        // name as a text avatar.
                        holder.no_user_pic.setText(Helper.getInstance().getTheFirstCharFromEachWord(contact.getName()));
                        if (Theme.PRESENT_THEME == Theme.DARK_THEME) {
                            holder.no_user_pic.setTextColor(ContextCompat.getColor(context, R.color.white_color));
                        } else {
                            // On the light theme the initials colour is picked by name length
                            // modulo 8, so the palette needs at least eight entries; for example,
                            // a name of length 11 uses index 3. The dark theme always uses white.
                            holder.no_user_pic.setTextColor(Color.parseColor(Values.AppColors.COLOR_GROUP_CHAT_USER_NAMES[contact.getName().length() % 8]));
                        }
                    }
                } else {
                    holder.image_holder.setVisibility(View.GONE);
                    holder.no_user_pic.setVisibility(View.GONE);
                    holder.userPic.setVisibility(View.GONE);
                }

                sharedPreferences = context.getSharedPreferences("com.torviro.troopim_SP", Context.MODE_PRIVATE);

                // Only the first row can lose its mark, and INVISIBLE rather than GONE hides the
                // logged-in user's check mark while keeping its space so the row stays aligned
                // with the rest.
                if (check_box_visible) {
                    if (position == 0) {
                        if (contact.getUserId().trim().equals(AppSocket.loginUserID)) {
                            if (holder.checkMark != null) {
                                holder.checkMark.setVisibility(View.INVISIBLE);
                            }
                        } else {
                            if (holder.checkMark != null) {
                                holder.checkMark.setVisibility(View.VISIBLE);
                            }
                        }
                    } else {
                        if (holder.checkMark != null) {
                            holder.checkMark.setVisibility(View.VISIBLE);
                        }
                    }
                }
                // The name is capitalised again here because the highlight offsets must index into
                // the exact string that is displayed.
                String customer = Helper.getInstance().captilizeText(contact.getName());
                if (mSearchText != null && !mSearchText.isEmpty()) {
                    // Both sides are lowered with Locale.US and only the first match is marked.
                    // For example, the name Hannah Lee with search text nah gives startPos 3 and
                    // endPos 6, so characters 3 to 5 become bold and blue, or cyan on the dark
                    // theme. No match falls back to plain text.
                    int startPos = customer.toLowerCase(Locale.US).indexOf(mSearchText.toLowerCase(Locale.US));
                    int endPos = startPos + mSearchText.length();
                    if (startPos != -1) {
                        Spannable spannable = new SpannableString(customer);
                        // A ColorStateList with one empty state set applies its single colour in
                        // every view state.
                        ColorStateList blueColor = new ColorStateList(new int[][]{new int[]{}}, new int[]{Theme.PRESENT_THEME == Theme.DARK_THEME ? Color.CYAN : Color.BLUE});
                        // A size of -1 keeps the current text size, so only the style and colour
                        // change.
                        TextAppearanceSpan highlightSpan = new TextAppearanceSpan(null, Typeface.BOLD, -1, blueColor, null);
                        spannable.setSpan(highlightSpan, startPos, endPos, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        holder.userName.setText(spannable);
                    } else {
                        holder.userName.setText(customer);
                    }
                } else {
                    holder.userName.setText(customer);
                }

                // On the pick-contacts screen, rows that cannot be clicked show the read-style
                // mark whatever their selected flag; elsewhere the mark follows isSelected.
                if (selcetable) {
                    if (context instanceof CreateGroupPicContactsActivity) {
                        if (!contact.getClickable()) {
                            holder.checkMark.setImageResource(R.drawable.ic_check_mark_active_read);
                        } else {
                            holder.checkMark.setImageResource(contact.isSelected() ? R.drawable.ic_check_mark_active : R.drawable.ic_check_mark_normal);
                        }
                    } else {
                        holder.checkMark.setImageResource(contact.isSelected() ? R.drawable.ic_check_mark_active : R.drawable.ic_check_mark_normal);
                    }
                }

                // Entity type 2 rows get a group icon, with its own drawable for group type 2 and
                // a theme-dependent one otherwise; entity type 1 rows with global-user flag 1 get
                // a globe. Any other row hides the icon so a recycled holder does not keep the
                // previous row's one.
                if (contact.getEntityType() == 2) {
                    holder.groupIcon.setImageResource(contact.getGroupType() == 2 ? R.drawable.ic_airgroup : (Theme.PRESENT_THEME == Theme.DARK_THEME ? R.drawable.ic_group_white : R.drawable.ic_group_list_icon));
                    holder.groupIcon.setVisibility(View.VISIBLE);
                } else if (contact.getEntityType() == 1 && contact.getIsGlobalUser() == 1) {
                    holder.groupIcon.setImageResource(R.drawable.ic_globe_user);
                    holder.groupIcon.setVisibility(View.VISIBLE);
                } else {
                    holder.groupIcon.setVisibility(View.GONE);
                }


                // Entity type 1 rows read the member flag and all other rows the group flag; the
                // static isOrnageDot then picks the darker or the lighter orange drawable.
                if (contact.getEntityType() == 1) {
                    if (contact.isOrangeMember()) {
                        holder.iv_orange_member_view.setVisibility(View.VISIBLE);
                        if (isOrnageDot) {
                            holder.iv_orange_member_view.setImageResource(R.drawable.ic_circle_orange_member);
                        } else {
                            holder.iv_orange_member_view.setImageResource(R.drawable.ic_circle_light_orange_member);
                        }
                    } else {
                        holder.iv_orange_member_view.setVisibility(View.GONE);
                    }
                } else {
                    if (contact.isOrangeGroup()) {
                        holder.iv_orange_member_view.setVisibility(View.VISIBLE);
                        if (isOrnageDot) {
                            holder.iv_orange_member_view.setImageResource(R.drawable.ic_circle_orange_member);
                        } else {
                            holder.iv_orange_member_view.setImageResource(R.drawable.ic_circle_light_orange_member);
                        }
                    } else {
                        holder.iv_orange_member_view.setVisibility(View.GONE);
                    }
                }
            } else {
                // Header rows only show their label, with a user or group drawable at the end for
                // entity types 1 and 2; any other type keeps whatever drawable the holder already
                // had.
                holder.filterHeader.setText(contact.getHeaderLable());

                try {
                    if (contact.getEntityType() == 1) {
                        holder.filterHeader.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_user_active_new, 0);
                    } else if (contact.getEntityType() == 2) {
                        holder.filterHeader.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_group_active, 0);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            //For Create Group Selection Users
            if (context instanceof CreateGroupActivity || (context instanceof CreateGroupPicContactsActivity && CreateGroupPicContactsActivity.isAddMemeber)) {
                // The admin and moderator controls appear only for clickable rows other than the
                // logged-in user. The listeners are set again on every bind, so a recycled holder
                // always acts on the contact it currently shows.
                if (!contact.getUserId().trim().equals(AppSocket.loginUserID) && contact.getClickable()) {
                    if (holder.rl_group_a_m_view != null) {
                        holder.rl_group_a_m_view.setVisibility(View.VISIBLE);
                    }
                    if (holder.iv_groupAdmin != null) {
                        holder.iv_groupAdmin.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // For a selected row, tapping admin turns admin off if it is on,
                                // or turns it on after clearing moderator, so these handlers never
                                // leave both roles set.
                                if (contact.isSelected() && !contact.getUserId().trim().equals(AppSocket.loginUserID) && contact.getClickable()) {
                                    if (contact.isAdminClicked()) {
                                        contact.setAdminClicked(false);
                                        holder.iv_groupAdmin.setImageResource(R.drawable.ic_group_admin_unselect);
                                    } else {
                                        contact.setModeratorClicked(false);
                                        holder.iv_groupModerator.setImageResource(R.drawable.ic_group_moderator_unselect);

                                        contact.setAdminClicked(true);
                                        holder.iv_groupAdmin.setImageResource(R.drawable.ic_group_admin_select);
                                    }
                                } else {
                                    // For an unselected row, tapping admin also selects the
                                    // contact, reports it through notifyMemberSelected and updates
                                    // the check mark before granting admin; a row already flagged
                                    // admin is left as it is.
                                    if (contact.getClickable() && !contact.getUserId().trim().equals(AppSocket.loginUserID) && !contact.isAdminClicked()) {
                                        contact.setSelected(true);
                                        notifyMemberSelected(contact);
                                        holder.checkMark.setImageResource(contact.isSelected() ? R.drawable.ic_check_mark_active : R.drawable.ic_check_mark_normal);

                                        contact.setModeratorClicked(false);
                                        holder.iv_groupModerator.setImageResource(R.drawable.ic_group_moderator_unselect);

                                        contact.setAdminClicked(true);
                                        holder.iv_groupAdmin.setImageResource(R.drawable.ic_group_admin_select);
                                    }
                                }
                            }
                        });
                    }

                    if (holder.iv_groupModerator != null) {
                        holder.iv_groupModerator.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Mirrors the admin handler with the roles swapped: a selected row
                                // toggles moderator, and turning it on clears admin first.
                                if (contact.isSelected() && !contact.getUserId().trim().equals(AppSocket.loginUserID) && contact.getClickable()) {
                                    if (contact.isModeratorClicked()) {
                                        contact.setModeratorClicked(false);
                                        holder.iv_groupModerator.setImageResource(R.drawable.ic_group_moderator_unselect);
                                    } else {
                                        contact.setAdminClicked(false);
                                        holder.iv_groupAdmin.setImageResource(R.drawable.ic_group_admin_unselect);
                                        contact.setModeratorClicked(true);
                                        holder.iv_groupModerator.setImageResource(R.drawable.ic_group_moderator_select);
                                    }
                                } else {
                                    // An unselected row is selected and reported first, then made
                                    // moderator with admin cleared.
                                    if (contact.getClickable() && !contact.getUserId().trim().equals(AppSocket.loginUserID) && !contact.isModeratorClicked()) {
                                        contact.setSelected(true);
                                        notifyMemberSelected(contact);
                                        holder.checkMark.setImageResource(contact.isSelected() ? R.drawable.ic_check_mark_active : R.drawable.ic_check_mark_normal);

                                        contact.setAdminClicked(false);
                                        holder.iv_groupAdmin.setImageResource(R.drawable.ic_group_admin_unselect);

                                        contact.setModeratorClicked(true);
                                        holder.iv_groupModerator.setImageResource(R.drawable.ic_group_moderator_select);

                                    }
                                }
                            }
                        });
                    }

                    // Roles only apply to selected members, so an unselected row loses both flags
                    // and both icons on every bind.
                    if (!contact.isSelected()) {
                        contact.setAdminClicked(false);
                        contact.setModeratorClicked(false);
                        holder.iv_groupAdmin.setImageResource(R.drawable.ic_group_admin_unselect);
                        holder.iv_groupModerator.setImageResource(R.drawable.ic_group_moderator_unselect);
                    }

                } else {
                    // Rows for the logged-in user, or rows that cannot be clicked, hide the role
                    // controls.
                    if (context instanceof CreateGroupPicContactsActivity && CreateGroupPicContactsActivity.isAddMemeber) {
                        if (holder.rl_group_a_m_view != null) {
                            holder.rl_group_a_m_view.setVisibility(View.GONE);
                        }
                    } else {
                        if (holder.rl_group_a_m_view != null) {
                            holder.rl_group_a_m_view.setVisibility(View.GONE);
                        }
                    }
                }

                // Holders are recycled, so the role icons are reset from the contact's flags on
                // every bind. Admin wins the display if both flags are set; an unclickable row
                // keeps whatever icons the holder already had.
                if (contact.getClickable()) {
                    if (contact.isAdminClicked()) {
                        holder.iv_groupAdmin.setImageResource(R.drawable.ic_group_admin_select);
                        holder.iv_groupModerator.setImageResource(R.drawable.ic_group_moderator_unselect);
                    } else if (contact.isModeratorClicked()) {
                        holder.iv_groupAdmin.setImageResource(R.drawable.ic_group_admin_unselect);
                        holder.iv_groupModerator.setImageResource(R.drawable.ic_group_moderator_select);
                    } else {
                        holder.iv_groupAdmin.setImageResource(R.drawable.ic_group_admin_unselect);
                        holder.iv_groupModerator.setImageResource(R.drawable.ic_group_moderator_unselect);
                    }
                }

            } else {
                // Screens outside group creation never show the role controls.
                if (holder.rl_group_a_m_view != null) {
                    holder.rl_group_a_m_view.setVisibility(View.GONE);
                }
            }
            // Rows that cannot be clicked on this screen are dimmed: the background alpha is 128
            // of 255 and the view alpha is 0.5. Clickable rows reset both alphas.
            if (context instanceof CreateGroupPicContactsActivity) {
                if (!contact.getClickable()) {
                    // mutate() gives this row its own drawable state, so changing its alpha does
                    // not also fade other views sharing the same background drawable.
                    holder.item.getBackground().mutate().setAlpha(128);
                    holder.item.setAlpha(.5f);
                } else {
                    holder.item.getBackground().mutate().setAlpha(255);
                    holder.item.setAlpha(1f);
                }
            } else if (context instanceof AdvancedSearchActivity) {
                // On the advanced search screen, a first row named All Members also has its
                // picture and initials hidden; a Myself row at position 0 is left as drawn.
                if (position == 0 && contact.getName() != null && !contact.getName().equals("Myself")) {
                    if (contact.getName().equals("All Members")) {
                        holder.userPic.setVisibility(View.GONE);
                        holder.no_user_pic.setVisibility(View.GONE);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the displayed list, so positions are those of the current search result; an
     * out-of-range position throws from the list.
     */
    private Contact getItem(int position) {
        return contactList.get(position);
    }

    /**
     * Called when a role icon selects a row implicitly. Only the pick-contacts screen is told, and
     * the count it receives is one more than the selected contacts in the full list; for example,
     * two selected contacts give 3.
     */
    private void notifyMemberSelected(Contact contact) {
        if (context instanceof CreateGroupPicContactsActivity) {
            ((CreateGroupPicContactsActivity) context).addMemberintoList(contact);
            int count = 0;
            for (Contact c : contactListOriginal) {
                if (c.isSelected()) {
                    count += 1;
                }
            }
            ((CreateGroupPicContactsActivity) context).setSelectedCount(count + 1);
        }
    }

    @Override
    public int getItemCount() {
        // The count follows the displayed list, so after search() it is the size of the result, or
        // of the full list when nothing matched.
        return contactList.size();
    }

    /**
     * Looks up every id that a row layout may contain; findViewById leaves a field null when the
     * inflated layout lacks that id, which is why several bind steps check for null first.
     */
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView no_user_pic, userName, filterHeader, lastMessage, msgTime;
        ImageView userPic, checkMark, groupIcon, iv_orange_member_view, iv_groupAdmin, iv_groupModerator;
        LinearLayout item, rl_group_a_m_view;
        RelativeLayout image_holder;


        public ViewHolder(View view) {
            super(view);
            // The whole row view listens for clicks, and onClick acts only when that view's id is
            // R.id.item.
            view.setOnClickListener(this);
            no_user_pic = view.findViewById(R.id.no_user_pic);
            filterHeader = view.findViewById(R.id.filterHeader);
            userName = view.findViewById(R.id.userName);
            userPic = view.findViewById(R.id.userPic);
            checkMark = view.findViewById(R.id.checkMark);
            lastMessage = view.findViewById(R.id.lastMessage);
            msgTime = view.findViewById(R.id.msgTime);
            // The message preview and time views in the contact layout are always hidden by this
            // adapter.
            lastMessage.setVisibility(View.GONE);
            msgTime.setVisibility(View.GONE);
            groupIcon = view.findViewById(R.id.groupIcon);
            iv_orange_member_view = view.findViewById(R.id.iv_orange_member_view);
            image_holder = view.findViewById(R.id.image_holder);
            rl_group_a_m_view = view.findViewById(R.id.rl_group_a_m_view);
            iv_groupAdmin = view.findViewById(R.id.iv_groupAdmin);
            iv_groupModerator = view.findViewById(R.id.iv_groupModerator);
            item = view.findViewById(R.id.item);
        }

        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.item) {
                if (selcetable) {
                    // In selectable mode a tap toggles selection through check(), using the
                    // holder's current adapter position.
                    check(getAdapterPosition());
                } else {
                    // The share-contact picker receives the tapped contact itself instead of a
                    // selection toggle.
                    if (context instanceof SelectContactToShareActivity) {
                        if (contactList != null && contactList.size() > 0) {
                            if (contactList.get(getAdapterPosition()) != null)
                                ((SelectContactToShareActivity) context).sendDataToActivity(contactList.get(getAdapterPosition()));
                        }
                    } else {
                        // Any other screen opens a chat for the tapped row's user ID and entity
                        // type, with MainActivity's current filter type, and then closes itself,
                        // so the context must be an Activity.
                        Navigation.getInstance().chat(context, getItem(getAdapterPosition()).getUserId(), getItem(getAdapterPosition()).getEntityType(), 0, MainActivity.FILTER_TYPE, "", false, null);
                        ((Activity) context).finish();
                    }
                }

            }
        }

    }

    /**
     * Toggles the row at the given displayed position and reports to the hosting screen, chosen by
     * the context's class. Each branch has its own rules on which rows may change and how the
     * selected count is computed; any exception is printed and the remaining steps are skipped.
     */
    public void check(int adpterPosition) {
        try {
            if (context instanceof ForkoutActivity) {
                if (!contactList.get(adpterPosition).isHeader()) {
                    // Forkout skips headers and the contact whose user ID and entity type both
                    // equal the Forkout screen's select_user_id and entity_type; a row matching
                    // only one of them can still be toggled.
                    if (!contactList.get(adpterPosition).getUserId().equals(ForkoutActivity.select_user_id) || (ForkoutActivity.entity_type != getItem(adpterPosition).getEntityType())) {
                        if (selcetable) {
                            contactList.get(adpterPosition).setSelected(!contactList.get(adpterPosition).isSelected());
                        } else {
                            if (!getItem(adpterPosition).getUserId().equals(AppSocket.loginUserID)) {
                                contactList.get(adpterPosition).setSelected(!contactList.get(adpterPosition).isSelected());
                                contactListOriginal.get(adpterPosition).setSelected(!contactListOriginal.get(adpterPosition).isSelected());
                            }
                        }

                        // The screen's member list follows the new flag: the contact is added when
                        // now selected and removed when not.
                        if (contactList.get(adpterPosition).isSelected()) {
                            ((ForkoutActivity) context).addMemberintoList(getItem(adpterPosition));
                        } else {
                            ((ForkoutActivity) context).removeMemberintoList(getItem(adpterPosition));
                        }
                        // The count covers the full original list, not just the search result, and
                        // one is added; with two selected contacts the screen receives 3.
                        int count = 0;
                        for (int i = 0; i < contactListOriginal.size(); i++) {
                            if (contactListOriginal.get(i).isSelected()) {
                                count += 1;
                            }
                        }
                        ((ForkoutActivity) context).setSelectedCount(count + 1);
                        // The payload form of notifyItemChanged redraws only this row.
                        notifyItemChanged(adpterPosition, contactList.get(adpterPosition));
                    }
                }
            } else if (context instanceof CreateGroupPicContactsActivity) {

                // On the pick-contacts screen only clickable rows toggle; the reporting and
                // counting match the Forkout branch.
                if (contactList.get(adpterPosition).getClickable()) {
                    if (selcetable) {
                        contactList.get(adpterPosition).setSelected(!contactList.get(adpterPosition).isSelected());
                    } else {
                        if (!getItem(adpterPosition).getUserId().equals(AppSocket.loginUserID)) {
                            contactList.get(adpterPosition).setSelected(!contactList.get(adpterPosition).isSelected());
                            contactListOriginal.get(adpterPosition).setSelected(!contactListOriginal.get(adpterPosition).isSelected());
                        }
                    }

                    if (contactList.get(adpterPosition).isSelected()) {
                        ((CreateGroupPicContactsActivity) context).addMemberintoList(getItem(adpterPosition));
                    } else {
                        ((CreateGroupPicContactsActivity) context).removeMemberintoList(getItem(adpterPosition));
                    }
                    int count = 0;
                    for (int i = 0; i < contactListOriginal.size(); i++) {
                        if (contactListOriginal.get(i).isSelected()) {
                            count += 1;
                        }
                    }
                    ((CreateGroupPicContactsActivity) context).setSelectedCount(count + 1);
                    notifyItemChanged(adpterPosition, contactList.get(adpterPosition));
                }

            } else if (context instanceof ReadReceiptUserSelectActvity) {

                // Read-receipt selection toggles any clickable row, including the logged-in
                // user's, and reports the original-list count plus one.
                if (contactList.get(adpterPosition).getClickable()) {
                    if (selcetable) {
                        contactList.get(adpterPosition).setSelected(!contactList.get(adpterPosition).isSelected());
                    } else {
                        contactList.get(adpterPosition).setSelected(!contactList.get(adpterPosition).isSelected());
                        contactListOriginal.get(adpterPosition).setSelected(!contactListOriginal.get(adpterPosition).isSelected());
                    }

                    if (contactList.get(adpterPosition).isSelected()) {
                        ((ReadReceiptUserSelectActvity) context).addMemberintoList(getItem(adpterPosition));
                    } else {
                        ((ReadReceiptUserSelectActvity) context).removeMemberintoList(getItem(adpterPosition));
                    }
                    int count = 0;
                    for (int i = 0; i < contactListOriginal.size(); i++) {
                        if (contactListOriginal.get(i).isSelected()) {
                            count += 1;
                        }
                    }
                    ((ReadReceiptUserSelectActvity) context).setSelectedCount(count + 1);
                    notifyItemChanged(adpterPosition, contactList.get(adpterPosition));
                }

            } else if (context instanceof FileShareActivity) {

                // File sharing has no clickable check, and the count comes from the displayed list
                // with nothing added, so during a search it counts only matching rows.
                if (selcetable) {
                    contactList.get(adpterPosition).setSelected(!contactList.get(adpterPosition).isSelected());
                } else {
                    if (!getItem(adpterPosition).getUserId().equals(AppSocket.loginUserID)) {
                        contactList.get(adpterPosition).setSelected(!contactList.get(adpterPosition).isSelected());
                        contactListOriginal.get(adpterPosition).setSelected(!contactListOriginal.get(adpterPosition).isSelected());
                    }
                }

                if (contactList.get(adpterPosition).isSelected()) {
                    ((FileShareActivity) context).addMemberintoList(getItem(adpterPosition));
                } else {
                    ((FileShareActivity) context).removeMemberintoList(getItem(adpterPosition));
                }

                // For entity type 1 the burnout flag is refreshed on each toggle;
                // getSelectedUserIdsForForward later turns that flag into status 3 instead of 1.
                if (contactList.get(adpterPosition).getEntityType() == 1) {
                    contactList.get(adpterPosition).setIsBurnoutUser(Helper.getInstance().getTheBurnoutUserAvailable(contactList.get(adpterPosition).getUserId(), contactList.get(adpterPosition).getEntityType()));
                }

                int count = 0;
                for (int i = 0; i < contactList.size(); i++) {
                    if (contactList.get(i).isSelected()) {
                        count += 1;
                    }
                }
                ((FileShareActivity) context).setSelectedCount(count);
                notifyItemChanged(adpterPosition, contactList.get(adpterPosition));


            } else if (context instanceof SelectContactToShareActivity) {
                // The contact-share picker follows the file-sharing rules: no clickable check,
                // burnout refresh for entity type 1, and a count from the displayed list with
                // nothing added.
                if (selcetable) {
                    contactList.get(adpterPosition).setSelected(!contactList.get(adpterPosition).isSelected());
                } else {
                    if (!getItem(adpterPosition).getUserId().equals(AppSocket.loginUserID)) {
                        contactList.get(adpterPosition).setSelected(!contactList.get(adpterPosition).isSelected());
                        contactListOriginal.get(adpterPosition).setSelected(!contactListOriginal.get(adpterPosition).isSelected());
                    }
                }

                if (contactList.get(adpterPosition).isSelected()) {
                    ((SelectContactToShareActivity) context).addMemberintoList(getItem(adpterPosition));
                } else {
                    ((SelectContactToShareActivity) context).removeMemberintoList(getItem(adpterPosition));
                }

                if (contactList.get(adpterPosition).getEntityType() == 1) {
                    contactList.get(adpterPosition).setIsBurnoutUser(Helper.getInstance().getTheBurnoutUserAvailable(contactList.get(adpterPosition).getUserId(), contactList.get(adpterPosition).getEntityType()));
                }
                int count = 0;
                for (int i = 0; i < contactList.size(); i++) {
                    if (contactList.get(i).isSelected()) {
                        count += 1;
                    }
                }
                ((SelectContactToShareActivity) context).setSelectedCount(count);
                notifyItemChanged(adpterPosition, contactList.get(adpterPosition));
            } else if (context instanceof AdvancedSearchActivity) {

                try {
                    // On the advanced search screen row 0 is special: it may be an All Members row
                    // that selects or clears every other row, or a Myself row treated like a
                    // member.
                    if (adpterPosition == 0) {
                        contactList.get(adpterPosition).setSelected(!contactList.get(adpterPosition).isSelected());
                        // While searching, All Members is not expanded here; isALlClicked is
                        // raised and checkList() applies the expansion later.
                        if (AdvancedSearchActivity.isSearch && contactList.get(0).getName().equals("All Members")) {
                            isALlClicked = true;
                        } else {
                            if (AdvancedSearchActivity.isSearch) {
                                isALlClicked = false;
                            }

                            // Outside a search, the new state of All Members is copied to rows 1
                            // and beyond and to the screen's isAllMembersSelected flag; for
                            // example, selecting it with rows A and B selects both.
                            if (contactList != null && contactList.size() > 0) {
                                if (contactList.get(0).getName().equals("All Members")) {
                                    boolean isSelected = false;
                                    if (contactList.get(0).isSelected()) {
                                        isSelected = true;
                                        AdvancedSearchActivity.isAllMembersSelected = true;
                                    } else {
                                        isSelected = false;
                                        AdvancedSearchActivity.isAllMembersSelected = false;
                                    }
                                    for (int i = 1; i < contactList.size(); i++) {
                                        if (isSelected)
                                            contactList.get(i).setSelected(true);
                                        else
                                            contactList.get(i).setSelected(false);
                                    }
                                }
                            }
                        }
                    } else {
                        // Any other row toggles; if it ends up deselected, the All Members row and
                        // the screen flag are cleared as well.
                        contactList.get(adpterPosition).setSelected(!contactList.get(adpterPosition).isSelected());
                        // During a search with All Members first, a member tap cancels any pending
                        // All Members expansion and goes no further.
                        if (AdvancedSearchActivity.isSearch && contactList.get(0).getName().equals("All Members")) {
                            isALlClicked = false;
                        } else {
                            if (AdvancedSearchActivity.isSearch) {
                                isALlClicked = false;
                            }
                            if (!contactList.get(adpterPosition).isSelected()) {
                                AdvancedSearchActivity.isAllMembersSelected = false;
                                if (contactList.get(0).getName().equals("All Members")) {
                                    contactList.get(0).setSelected(false);
                                }
                            }

                            if (contactList != null && contactList.size() > 0) {
                                // When every row after the first is selected and no search is
                                // running, All Members is switched on; a list holding only the
                                // first row counts as all selected because the loop has nothing to
                                // check.
                                boolean isAll = true;
                                for (int i = 1; i < contactList.size(); i++) {
                                    if (!contactList.get(i).isSelected()) {
                                        isAll = false;
                                    }
                                }
                                if (isAll) {
                                    if (!AdvancedSearchActivity.isSearch) {
                                        if (contactList.get(0).getName().equals("All Members")) {
                                            AdvancedSearchActivity.isAllMembersSelected = true;
                                            contactList.get(0).setSelected(true);
                                        }
                                    }
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                }

                try {
                    // Several rows may have changed, so the whole list is redrawn.
                    notifyDataSetChanged();
                } catch (Exception e) {
                    e.printStackTrace();
                }

            } else {

                // Default screens: non-header clickable rows toggle and are redrawn, and the
                // reporting below runs only when the context is one of the listed screen classes.
                if (!contactList.get(adpterPosition).isHeader()) {

                    if (contactList.get(adpterPosition).getClickable()) {
                        if (selcetable) {
                            contactList.get(adpterPosition).setSelected(!contactList.get(adpterPosition).isSelected());
                        } else {
                            if (!getItem(adpterPosition).getUserId().equals(AppSocket.loginUserID)) {
                                contactList.get(adpterPosition).setSelected(!contactList.get(adpterPosition).isSelected());
                                contactListOriginal.get(adpterPosition).setSelected(!contactListOriginal.get(adpterPosition).isSelected());
                            }
                        }

                        if (context instanceof CreateGroupPicContactsActivity) {
                            if (contactList.get(adpterPosition).isSelected()) {
                                ((CreateGroupPicContactsActivity) context).addMemberintoList(getItem(adpterPosition));
                            } else {
                                ((CreateGroupPicContactsActivity) context).removeMemberintoList(getItem(adpterPosition));
                            }
                            int count = 0;
                            for (int i = 0; i < contactListOriginal.size(); i++) {
                                if (contactListOriginal.get(i).isSelected()) {
                                    count += 1;
                                }
                            }
                            ((CreateGroupPicContactsActivity) context).setSelectedCount(count + 1);
                        } else if (context instanceof SelectContactToShareActivity) {
                            int count = 0;
                            for (int i = 0; i < contactList.size(); i++) {
                                if (contactList.get(i).isSelected()) {
                                    count += 1;
                                }
                            }
                            ((SelectContactToShareActivity) context).setSelectedCount(count);
                        } else if (context instanceof FileShareActivity) {
                            int count = 0;
                            for (int i = 0; i < contactList.size(); i++) {
                                if (contactList.get(i).isSelected()) {
                                    count += 1;
                                }
                            }
                            ((FileShareActivity) context).setSelectedCount(count);
                        } else if (context instanceof ForkoutActivity) {
                            if (contactList.get(adpterPosition).isSelected()) {
                                ((ForkoutActivity) context).addMemberintoList(getItem(adpterPosition));
                            } else {
                                ((ForkoutActivity) context).removeMemberintoList(getItem(adpterPosition));
                            }
                            int count = 0;
                            for (int i = 0; i < contactListOriginal.size(); i++) {
                                if (contactListOriginal.get(i).isSelected()) {
                                    count += 1;
                                }
                            }
                            ((ForkoutActivity) context).setSelectedCount(count + 1);
                        }
                        notifyItemChanged(adpterPosition, contactList.get(adpterPosition));
                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Rebuilds the displayed list for the given text. Non-empty text keeps non-header contacts
     * whose name contains it, ignoring case; empty text restores every original row, headers
     * included.
     */
    public void search(String s) {
        try {
            if (contactList != null) {
                if (contactList.size() > 0) {
                    // This empties the displayed list object itself, which is the caller's list
                    // when it came from the constructor.
                    contactList.clear();
                    notifyDataSetChanged();
                }
            }
            // Saved before filtering so the next bind highlights matches of this text.
            mSearchText = s;
            if (s.length() > 0) {
                for (Contact contact : contactListOriginal) {
                    if (!contact.isHeader()) {
                        // Matching uses default-locale lowercasing and plain containment; for
                        // example, the text an keeps Anna and Hannah but not Bob.
                        if (contact.getName().toLowerCase().contains(s.toLowerCase())) {

                            // A contact whose user ID and entity type are already in the result is
                            // added only once, so repeated entries in the original list collapse.
                            if (!checkIsDuplicate(contact.getUserId(), contact.getEntityType())) {
                                contactList.add(contact);
                            }
                        }
                    }
                }
            } else {
                contactList.addAll(contactListOriginal);
            }
            // An empty result for non-empty text hides the list on the hosting screen; either way
            // the full original list is put back, so after a normal run the adapter holds zero
            // rows only when the original list is empty.
            if (contactList.size() == 0) {
                if (s.length() > 0) {
                    if (context instanceof ForkoutActivity) {
                        ((ForkoutActivity) context).hideTheListView();
                    } else if (context instanceof SelectContactToShareActivity) {
                        ((SelectContactToShareActivity) context).hideTheListView();
                    } else if (context instanceof FileShareActivity) {
                        ((FileShareActivity) context).hideTheListView();
                    } else if (context instanceof CreateGroupPicContactsActivity) {
                        ((CreateGroupPicContactsActivity) context).hideTheListView();
                    } else if (context instanceof ReadReceiptUserSelectActvity) {
                        ((ReadReceiptUserSelectActvity) context).hideTheListView();
                    } else if (context instanceof AdvancedSearchActivity) {
                        ((AdvancedSearchActivity) context).hideTheListView();
                    }
                }
                contactList.addAll(contactListOriginal);
            } else {
                // Any match shows the list again on whichever listed screen hosts the adapter.
                if (context instanceof ForkoutActivity) {
                    ((ForkoutActivity) context).showTheListView();
                } else if (context instanceof SelectContactToShareActivity) {
                    ((SelectContactToShareActivity) context).showTheListView();
                } else if (context instanceof FileShareActivity) {
                    ((FileShareActivity) context).showTheListView();
                } else if (context instanceof CreateGroupPicContactsActivity) {
                    ((CreateGroupPicContactsActivity) context).showTheListView();
                } else if (context instanceof ReadReceiptUserSelectActvity) {
                    ((ReadReceiptUserSelectActvity) context).showTheListView();
                } else if (context instanceof AdvancedSearchActivity) {
                    ((AdvancedSearchActivity) context).showTheListView();
                }
            }
            notifyDataSetChanged();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Compares against the displayed list, so during search() it only sees contacts added so far;
     * the stored ID is trimmed but the argument is not.
     */
    public boolean checkIsDuplicate(String userId, int entityType) {
        boolean isAlreadyExist = false;
        try {
            if (contactList.size() > 0) {
                for (Contact contact : contactList) {
                    if (contact.getUserId().trim().equals(userId) && contact.getEntityType() == entityType) {
                        isAlreadyExist = true;
                        break;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isAlreadyExist;
    }

    /**
     * Selected contacts from the full list, leaving out the logged-in user; getSelectedContacts,
     * by contrast, reads the displayed list and treats row 0 specially.
     */
    public List<Contact> getSelectedContact() {
        List<Contact> selectedUserList = new ArrayList<>();
        try {
            for (Contact contactActivity : contactListOriginal) {
                if (!contactActivity.getUserId().equals(AppSocket.loginUserID)) {
                    if (contactActivity.isSelected()) {
                        selectedUserList.add(contactActivity);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return selectedUserList;
    }

    /**
     * The user ID of every selected row in the full list, in list order, with no exclusions.
     */
    public List<String> getSelectedUserIds() {
        List<String> selectedMembers = new ArrayList<>();
        try {
            for (Contact contact : contactListOriginal) {
                if (contact.isSelected()) {
                    selectedMembers.add(contact.getUserId());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return selectedMembers;
    }

    /**
     * Only contacts that are selected, carry the orange member flag and are clickable qualify.
     */
    public List<String> getSelectedOrangeUser(){
        List<String> selectedMembers = new ArrayList<>();
        try {
            for (Contact contact : contactListOriginal) {
                if (contact.isSelected() && contact.isOrangeMember() && contact.getClickable()) {
                    selectedMembers.add(contact.getUserId());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return selectedMembers;
    }

    /**
     * Selected contacts without the orange member flag; unlike getSelectedOrangeUser, clickability
     * is not checked.
     */
    public List<String> getSelectedNormalUser() {
        List<String> selectedMembers = new ArrayList<>();
        try {
            for (Contact contact : contactListOriginal) {
                if (contact.isSelected() && !contact.isOrangeMember()) {
                    selectedMembers.add(contact.getUserId());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return selectedMembers;
    }

    /**
     * Both IDs are trimmed before comparing, so the excluded user matches even with surrounding
     * spaces; a null current_user_id throws at the first selected contact and returns what was
     * gathered before it.
     */
    public List<String> getSelectedGroupUserIds(String current_user_id) {
        List<String> selectedMembers = new ArrayList<>();
        try {
            for (Contact contact : contactListOriginal) {
                if (contact.isSelected() && !contact.getUserId().trim().equals(current_user_id.trim())) {
                    selectedMembers.add(contact.getUserId());
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return selectedMembers;
    }

    /**
     * Same filter as getSelectedGroupUserIds, keeping only contacts flagged admin through the
     * row's admin icon.
     */
    public List<String> getAdminSelectedMembers(String current_user_id) {
        List<String> adminMembers = new ArrayList<>();
        try {
            for (Contact contact : contactListOriginal) {
                if (contact.isSelected() && !contact.getUserId().trim().equals(current_user_id.trim())) {
                    if (contact.isAdminClicked()) {
                        adminMembers.add(contact.getUserId());
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return adminMembers;
    }

    /**
     * Same filter again, keeping only contacts flagged moderator through the row's moderator icon.
     */
    public List<String> getModeratorSelectedMembers(String current_user_id) {
        List<String> moderatorMembers = new ArrayList<>();
        try {
            for (Contact contact : contactListOriginal) {
                if (contact.isSelected() && !contact.getUserId().trim().equals(current_user_id.trim())) {
                    if (contact.isModeratorClicked()) {
                        moderatorMembers.add(contact.getUserId());
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return moderatorMembers;
    }

    /**
     * Builds one JSON object per selected contact in the full list, holding its entity type, its
     * user ID as receiver_id and a status of 3 for a burnout user or 1 otherwise.
     */
    public JSONArray getSelectedUserIdsForForward() {
        JSONArray userIds = new JSONArray();
        try {


            for (Contact contact : contactListOriginal) {
                if (contact.isSelected()) {
                    JSONObject userObject = new JSONObject();
                    userObject.put("entity", contact.getEntityType());
                    userObject.put("receiver_id", contact.getUserId());
                    userObject.put("status", contact.isBurnoutUser()?3:1);
                    userIds.put(userObject);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return userIds;
    }

    /**
     * Selected clickable contacts from the full list; the result is empty when none qualify and
     * null only if the loop throws.
     */
    public ArrayList<Contact> getSelectedUsersAsParcelable() {

        ArrayList<Contact> contactArrayList;
        try {
            contactArrayList = new ArrayList<>();
            for (Contact contact : contactListOriginal) {
                if (contact.isSelected() && contact.getClickable()) {
                    contactArrayList.add(contact);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return contactArrayList;
    }

    /**
     * Clears the flag through both lists and redraws, so contacts hidden by a search are cleared
     * too.
     */
    public void unselectContacts() {
        try {
            if (contactList != null && contactList.size() > 0) {
                for (int i = 0; i < contactList.size(); i++) {
                    contactList.get(i).setSelected(false);
                }
            }
            if (contactListOriginal != null && contactListOriginal.size() > 0) {
                for (int i = 0; i < contactListOriginal.size(); i++) {
                    contactListOriginal.get(i).setSelected(false);
                }
            }
            notifyDataSetChanged();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Reads the displayed list, treating row 0 as a control row and collecting members from row 1
     * onward.
     */
    public List<Contact> getSelectedContacts() {
        List<Contact> selectedUserList = new ArrayList<>();
        try {
            boolean isAllMember = false;
            if (contactList != null && contactList.size() > 0) {
                if (contactList.get(0).isSelected()) {
                    // A selected row 0 named All Members switches to the all-members path, while a
                    // selected row 0 named Myself is itself returned ahead of the members.
                    isAllMember = contactList.get(0).getName().equals("All Members");
                    if (contactList.get(0).getName() != null) {
                        if (contactList.get(0).getName().equals("Myself")) {
                            selectedUserList.add(contactList.get(0));
                        }
                    }
                } else {
                    isAllMember = false;
                }

                // For example, rows All Members selected, A and B unselected give A and B, both
                // now marked selected; rows Myself selected, A selected and B unselected give
                // Myself and A.
                if (isAllMember) {
                    AdvancedSearchActivity.isAllMembersSelected = true;
                    for (int i = 1; i < contactList.size(); i++) {
                        contactList.get(i).setSelected(true);
                        selectedUserList.add(contactList.get(i));
                    }
                } else {
                    // Otherwise only rows already selected are returned, and the screen's
                    // all-members flag is cleared.
                    AdvancedSearchActivity.isAllMembersSelected = false;
                    for (int i = 1; i < contactList.size(); i++) {
                        if (contactList.get(i).isSelected()) {
                            selectedUserList.add(contactList.get(i));
                        }
                    }
                }

            }
        } catch (Exception e) {
        }

        return selectedUserList;
    }

    /**
     * Reconciles the All Members row with the member rows of the advanced search list and redraws.
     * It either applies a pending All Members tap recorded by check(), or recalculates row 0 from
     * the members.
     */
    public void checkList() {
        try {
            if (contactList != null && contactList.size() > 0) {
                if (isALlClicked) {
                    // The pending flag is cleared first so the expansion is applied once.
                    isALlClicked = false;
                    if (contactList != null && contactList.size() > 0) {
                        if (contactList.get(0).getName().equals("All Members")) {
                            boolean isSelected = false;
                            if (contactList.get(0).isSelected()) {
                                isSelected = true;
                                AdvancedSearchActivity.isAllMembersSelected = true;
                            } else {
                                isSelected = false;
                                AdvancedSearchActivity.isAllMembersSelected = false;
                            }

                            // true only when every member after the first is selected
                            boolean isSelecte = true;
                            for (int i = 1; i < contactList.size(); i++) {
                                if (!contactList.get(i).isSelected()) {
                                    isSelecte = false;
                                }
                            }

                            // Selecting All Members selects every member; deselecting it clears
                            // the members only when all of them were selected, so a partial manual
                            // choice survives. For example, with A selected and B not, deselecting
                            // All Members leaves A selected.
                            for (int i = 1; i < contactList.size(); i++) {
                                if (isSelected) {
                                    contactList.get(i).setSelected(true);
                                } else {
                                    if (isSelecte) {
                                        contactList.get(i).setSelected(false);
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // Without a pending tap, an unselected row 0 clears the screen flag, and then
                    // row 0 is derived from the members below it.
                    if (!contactList.get(0).isSelected()) {
                        AdvancedSearchActivity.isAllMembersSelected = false;
                        if (contactList.get(0).getName().equals("All Members")) {
                            contactList.get(0).setSelected(false);
                        }
                    }

                    if (contactList != null && contactList.size() > 0) {
                        boolean isAll = true;
                        for (int i = 1; i < contactList.size(); i++) {
                            if (!contactList.get(i).isSelected()) {
                                isAll = false;
                            }
                        }
                        // Row 0 is selected when every later row is selected and cleared
                        // otherwise; a list holding only row 0 counts as all selected, so an All
                        // Members row alone ends up selected.
                        if (isAll) {
                            if (contactList.get(0).getName().equals("All Members")) {
                                AdvancedSearchActivity.isAllMembersSelected = true;
                                contactList.get(0).setSelected(true);
                            }
                        } else {
                            AdvancedSearchActivity.isAllMembersSelected = false;
                            if (contactList.get(0).getName().equals("All Members")) {
                                contactList.get(0).setSelected(false);
                            }
                        }
                    }
                }
            }
            notifyDataSetChanged();
        } catch (Exception e) {
        }
    }
}
