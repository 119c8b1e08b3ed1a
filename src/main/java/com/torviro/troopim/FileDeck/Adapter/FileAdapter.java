/*
 * Lists History rows for files in a RecyclerView, each showing a profile picture or coloured
 * initials, an entity icon, an italic time, the file name and the entity name, with the current
 * search text highlighted. Two lists are kept: filesDataList is what the rows show and
 * filesDataOriginal is the full set that search() rebuilds from. search() refills the shown list
 * by filter and search text, skips duplicate entity id and type pairs, and reports whether
 * anything was found to MainActivity or the file fragment's handler. Tapping a row sends message 1
 * to the handler. The static FILTER is shared by every instance and read during binding.
 */
package com.torviro.troopim.FileDeck.Adapter;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.TextAppearanceSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.torviro.troopim.HandlerHolder;
import com.torviro.troopim.Helper.GlideRoundImageTransform;
import com.torviro.troopim.Helper.Helper;
import com.torviro.troopim.Helper.Theme;
import com.torviro.troopim.Helper.TimeHelper;
import com.torviro.troopim.Helper.Values;
import com.torviro.troopim.R;
import com.torviro.troopim.activity.chat.recent.History;
import com.torviro.troopim.activity.chat.recent.MainActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class FileAdapter extends RecyclerView.Adapter<FileAdapter.MyViewHolder> {

    List<History> filesDataList = new ArrayList<>(); // works as adapter data and to filter for search
    List<History> filesDataOriginal = new ArrayList<>(); // to load original data when search string length<=0
    /**
     * Scratch list that search() clears and refills on each call, from deactivatedUsers for
     * FILTER_DEACTIVATED and from filesDataOriginal for every other filter.
     */
    ArrayList<History> mobileContactsOriginalWithOther = new ArrayList<>();
    /**
     * Source list for FILTER_DEACTIVATED searches; it is filled only through
     * setDeactivatedUserData.
     */
    List<History> deactivatedUsers = new ArrayList<>();

    Context context;

    /**
     * Current search text; onBindViewHolder bolds and colours its first case-insensitive match.
     * Both setTheUserData and search() set it.
     */
    String mSearchText = "";

    Handler handler;

    boolean searching = false;

    /**
     * Static, so a value set through one adapter changes how rows bind in every FileAdapter
     * instance.
     */
    public static int FILTER = Values.RecentList.FILER_NONE;
    /**
     * Both lists get their own copies of the given references, so later clears in setData or
     * search() leave the caller's list untouched.
     */
    public FileAdapter(Context context, List<History> fileDataList, Handler handler) {
        this.filesDataList.addAll(fileDataList);
        this.filesDataOriginal.addAll(fileDataList);
        this.context = context;
        this.handler = handler;
    }


    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Falls back to the parent's context when the constructor got null; Glide, colours and
        // strings below all need a non-null context.
        if (context == null)
            context = parent.getContext();
        View view = LayoutInflater.from(context).inflate(R.layout.item_contact, parent, false);
        return new MyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull MyViewHolder holder, int position) {
        History data = filesDataList.get(position);

        // A non-empty picture path is loaded by Glide with a rounded transform and the no-user
        // drawable as placeholder and error; otherwise the initials view is shown in its place.
        if (data.getReceiverProfilePic() != null && !data.getReceiverProfilePic().isEmpty()) {
            holder.userPic.setVisibility(View.VISIBLE);
            holder.no_user_pic.setVisibility(View.GONE);
            Glide.with(context)
                    .load(Helper.getInstance().getAttachmentPath(context,data.getReceiverProfilePic()))
                    .placeholder(ContextCompat.getDrawable(context, R.drawable.ic_no_user_pic))
                    .error(ContextCompat.getDrawable(context, R.drawable.ic_no_user_pic))
                    .transform(new BitmapTransformation[]{new GlideRoundImageTransform(context)})
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .into(holder.userPic);

        } else {

            holder.userPic.setVisibility(View.GONE);
            holder.no_user_pic.setVisibility(View.VISIBLE);

            holder.no_user_pic.setText(Helper.getInstance().getTheFirstCharFromEachWord(data.getEntityName() != null ? data.getEntityName() : ""));

            // Theme 2 uses white initials; other themes pick one of the name colours by name
            // length modulo 8, for example "Alice" gives index 5 and a null name gives index 0.
            if (Theme.PRESENT_THEME == 2)
                holder.no_user_pic.setTextColor(ContextCompat.getColor(context, R.color.white_color));
            else
                holder.no_user_pic.setTextColor(Color.parseColor(Values.AppColors.COLOR_GROUP_CHAT_USER_NAMES[(data.getEntityName() == null ? 0 : data.getEntityName().length()) % 8]));
        }

        // showing groupicon
        holder.groupIcon.setVisibility(data.getEntityType() == 2 || (data.getEntityType() == 1 && data.getIsGlobalUser() == 1) ? View.VISIBLE : View.GONE);

        // Setting entity icon
        int resourceId;
        // Only entity type 2 gets a group icon: group type 2 gets the air-group drawable, the rest
        // get the white or list group drawable by theme. Every other type gets the globe icon,
        // though the view is shown only for type 2 or for type 1 with isGlobalUser 1.
        if (data.getEntityType() == 2) {
            if (data.getGroupType() == 2)
                resourceId = R.drawable.ic_airgroup;
            else if (Theme.PRESENT_THEME == 2)
                resourceId = R.drawable.ic_group_white;
            else
                resourceId = R.drawable.ic_group_list_icon;
        } else {
            resourceId = R.drawable.ic_globe_user;
        }
        holder.groupIcon.setImageResource(resourceId);


        // Set filetime and filename
        holder.msgTime.setText(TimeHelper.getInstance().getMessagesDateTime(data.getCreatedAt()) + " ");

        // Passing the current typeface keeps its family and only adds italic.
        holder.msgTime.setTypeface(holder.msgTime.getTypeface(), Typeface.ITALIC);

        // A non-blank edited name wins; otherwise the original file name is shown.
        if (data.getEditedFileName() != null && !data.getEditedFileName().trim().isEmpty())
            holder.lastMessage.setText(data.getEditedFileName());
        else
            holder.lastMessage.setText(data.getFileName());


        // Set username
        holder.userName.setText(Helper.getInstance().captilizeText(data.getEntityName()));

        // Notify the handler of the selected item
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            // The listener is set again on each bind, so a recycled row always reports the History
            // it was last bound to.
            @Override
            public void onClick(View v) {
                // Sends what 1 with the History this row was bound to.
                handler.obtainMessage(1, data).sendToTarget();
            }
        });

        // Showing orange member view
        if (data.getEntityType() == 1)
            holder.iv_orange_member_view.setVisibility(data.isOrangeMember() ? View.VISIBLE : View.GONE);
        else if (data.getEntityType() == 2) // Showing orange group view
            holder.iv_orange_member_view.setVisibility(data.isOrangeGroup() ? View.VISIBLE : View.GONE);

        // fileName is the text the search match is looked for in. Under FILTER_MESSAGE it is the
        // file name, with a non-blank edited name preferred. Otherwise it is the capitalised
        // entity name, falling back to the search string when the name is blank or the literal
        // text "null".
        String fileName = "";

        if (FILTER == Values.RecentList.FILTER_MESSAGE)
            if (data.getEditedFileName() != null && !data.getEditedFileName().trim().isEmpty())
                fileName = data.getEditedFileName();
            else
                fileName = data.getFileName();
        else {
            if ((data.getEntityName() != null && !data.getEntityName().trim().isEmpty()) && !data.getEntityName().trim().equals("null"))
                fileName = Helper.getInstance().captilizeText(data.getEntityName());
            else
                fileName = Helper.getInstance().captilizeText(data.getSearchString());
        }

        // Setting default text color
        holder.lastMessage.setTextColor(ContextCompat.getColor(context, Theme.getColor(R.attr.itemTextColor, Theme.PRESENT_THEME, true)));


        // Setting color for search text
        if (mSearchText != null && !mSearchText.isEmpty() && !mSearchText.trim().equals("null")) {
            // Both sides are lowercased with Locale.US and the search text is trimmed; for example
            // fileName "Report.pdf" and search " rep " give startPos 0 and endPos 3, so "Rep" is
            // highlighted.
            int startPos = fileName
                    .toLowerCase(Locale.US)
                    .indexOf(mSearchText.trim().toLowerCase(Locale.US));
            int endPos = startPos + (mSearchText.trim().length());

            // indexOf returns -1 when there is no match; the else branch then sets plain text, so
            // a span left on a recycled holder does not carry over.
            if (startPos != -1) {
                Spannable spannable = new SpannableString(fileName);
                ColorStateList coloredText;
                // A ColorStateList with one empty state set applies the colour in every state:
                // cyan on theme 2, blue otherwise.
                if (Theme.PRESENT_THEME == 2)
                    coloredText = new ColorStateList(new int[][]
                            {new int[]{}},
                            new int[]{Color.CYAN});
                else
                    coloredText = new ColorStateList(new int[][]
                            {new int[]{}},
                            new int[]{Color.BLUE});

                // Null family and size -1 leave the font family and size unchanged; only bold and
                // the colour are applied.
                TextAppearanceSpan highlightSpan = new TextAppearanceSpan(null, Typeface.BOLD, -1, coloredText, null);
                spannable.setSpan(
                        highlightSpan, startPos, endPos, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                // The highlight goes to the file name line under FILTER_MESSAGE and to the user
                // name line for every other filter.
                if (FILTER == Values.RecentList.FILTER_MESSAGE)
                    holder.lastMessage.setText(spannable);
                else
                    holder.userName.setText(spannable);
            } else {
                if (FILTER == Values.RecentList.FILTER_MESSAGE) {
                    holder.lastMessage.setText(fileName);
                } else {
                    holder.userName.setText(fileName);
                }
            }

        }

    }

    /**
     * Reads from the filtered list, so a position refers to the current search results, not to the
     * original data.
     */
    public History getItemData(int position) {
        return filesDataList.get(position);
    }

    public class MyViewHolder extends RecyclerView.ViewHolder {
        // Views //
        TextView userName, lastMessage, no_user_pic, msgTime;
        ImageView userPic, groupIcon, iv_orange_member_view;

        public MyViewHolder(View itemView) {
            super(itemView);
            no_user_pic = (TextView) itemView.findViewById(R.id.no_user_pic);
            userName = (TextView) itemView.findViewById(R.id.userName);
            userPic = (ImageView) itemView.findViewById(R.id.userPic);
            // showing the view when  the contact is orange member or orange user/group
            iv_orange_member_view = (ImageView) itemView.findViewById(R.id.iv_orange_member_view);
            lastMessage = (TextView) itemView.findViewById(R.id.lastMessage);
            // Made visible when the holder is built, so each row shows the file name line.
            lastMessage.setVisibility(View.VISIBLE);
            groupIcon = (ImageView) itemView.findViewById(R.id.groupIcon);
            msgTime = (TextView) itemView.findViewById(R.id.msgTime);
        }
    }

    @Override
    public int getItemCount() {
        return filesDataList.size();
    }

    /**
     * Replaces the deactivated list without notifying; the new data is used the next time search()
     * runs with FILTER_DEACTIVATED.
     */
    public void setDeactivatedUserData(List<History> contactList) {
        if (deactivatedUsers != null && deactivatedUsers.size() > 0)
            deactivatedUsers.clear();
        if (deactivatedUsers == null)
            deactivatedUsers = new ArrayList<>();

        this.deactivatedUsers.addAll(contactList);
    }

    /**
     * Replaces both the shown and the original list with copies of the given data. It does not
     * call notifyDataSetChanged, so the caller must refresh or run search() afterwards, and any
     * earlier filter result is dropped.
     */
    public void setData(List<History> data) {
        if (filesDataList != null && filesDataList.size() > 0)
            filesDataList.clear();

        if (filesDataOriginal != null && filesDataOriginal.size() > 0)
            filesDataOriginal.clear();

        if (filesDataOriginal == null)
            filesDataOriginal = new ArrayList<>();

        if (filesDataList == null)
            filesDataList = new ArrayList<>();

        this.filesDataList.addAll(data);
        this.filesDataOriginal.addAll(data);
    }

    // Setting the user data for search functionality
    public void setTheUserData(int mFilter, String mSearchText) {
        FILTER = mFilter;
        this.mSearchText = mSearchText;
        // FILTER_MESSAGE does not filter the list; it only stores the text so that binding
        // highlights matching file names, and the caller has to refresh the rows.
        if (FILTER != Values.RecentList.FILTER_MESSAGE)
            search(mSearchText, mFilter);
    }

    // Search functionality
    public void search(String searchStr, int filter) {
        // Any exception is printed and not rethrown.
        try {
            if (mobileContactsOriginalWithOther != null)
                mobileContactsOriginalWithOther.clear();

            if (filter == Values.RecentList.FILTER_DEACTIVATED) {
                mobileContactsOriginalWithOther.addAll(this.deactivatedUsers);
            } else
                mobileContactsOriginalWithOther.addAll(this.filesDataOriginal);

            // Emptying and notifying first stops the RecyclerView from binding positions of the
            // old list while it is rebuilt.
            if (filesDataList != null && filesDataList.size() > 0) {
                filesDataList.clear();
                notifyDataSetChanged();
            }
            this.mSearchText = searchStr;
            // With search text, each entry must have a non-null search string containing the text,
            // case-insensitively. FILTER_USER and the default case accept any entity type, GROUP
            // needs type 2, ORANGE needs an active type-1 orange member and DEACTIVATED needs an
            // inactive type-1 user.
            if (searchStr.length() > 0) {
                for (History c : mobileContactsOriginalWithOther) {
                    switch (filter) {
                        case Values.RecentList.FILTER_USER:
                            if (c.getSearchString() != null && c.getSearchString().toLowerCase().contains(searchStr.toLowerCase())) {
                                // Skips an entity id and type pair already added; because
                                // checkIsListitemExits scans the whole list, the rebuild grows
                                // quadratically with the number of entries.
                                if (!checkIsListitemExits(c.getEntityId(), c.getEntityType())) {
                                    filesDataList.add(c);
                                }
                            }
                            break;
                        case Values.RecentList.FILTER_GROUP:
                            if (c.getEntityType() == 2)
                                if (c.getSearchString() != null && c.getSearchString().toLowerCase().contains(searchStr.toLowerCase())) {
                                    if (!checkIsListitemExits(c.getEntityId(), c.getEntityType())) {
                                        filesDataList.add(c);
                                    }
                                }
                            break;
                        case Values.RecentList.FILTER_ORANGE:
                            if (c.getEntityType() == 1 && c.isOrangeMember() && c.isUserActive())
                                if (c.getSearchString() != null && c.getSearchString().toLowerCase().contains(searchStr.toLowerCase())) {
                                    if (!checkIsListitemExits(c.getEntityId(), c.getEntityType())) {
                                        filesDataList.add(c);
                                    }
                                }
                            break;
                        case Values.RecentList.FILTER_DEACTIVATED:
                            if (c.getEntityType() == 1 && !c.isUserActive())
                                if (c.getSearchString() != null && c.getSearchString().toLowerCase().contains(searchStr.toLowerCase())) {
                                    if (!checkIsListitemExits(c.getEntityId(), c.getEntityType())) {
                                        filesDataList.add(c);
                                    }
                                }
                            break;
                        default:
                            if (c.getSearchString() != null && c.getSearchString().toLowerCase().contains(searchStr.toLowerCase())) {
                                if (!checkIsListitemExits(c.getEntityId(), c.getEntityType())) {
                                    filesDataList.add(c);
                                }
                            }
                            break;
                    }
                }
            } else {
                // Retrieve data from lists
                if (filter == Values.RecentList.FILER_NONE)
                    filesDataList.addAll(filesDataOriginal);
                else if (filter == Values.RecentList.FILTER_ORANGE) {
                    // With empty search text, FILER_NONE copies every original entry without the
                    // duplicate check. ORANGE keeps type-1 orange members whether or not they are
                    // active, USER keeps type 1 and GROUP keeps type 2. Any other filter leaves
                    // the list empty.
                    for (History c : mobileContactsOriginalWithOther) {
                        if (c.getEntityType() == 1 && c.isOrangeMember())
                            if (!checkIsListitemExits(c.getEntityId(), c.getEntityType()))
                                filesDataList.add(c);
                    }
                }else if (filter == Values.RecentList.FILTER_DEACTIVATED) {
                    for (History c : mobileContactsOriginalWithOther) {
                        if (c.getEntityType() == 1 && !c.isUserActive())
                            if (!checkIsListitemExits(c.getEntityId(), c.getEntityType()))
                                filesDataList.add(c);
                    }
                }else if (filter == Values.RecentList.FILTER_USER) {
                    for (History c : mobileContactsOriginalWithOther) {
                        if (c.getEntityType() == 1)
                            if (!checkIsListitemExits(c.getEntityId(), c.getEntityType()))
                                filesDataList.add(c);
                    }
                } else if (filter == Values.RecentList.FILTER_GROUP) {
                    for (History c : mobileContactsOriginalWithOther) {
                        if (c.getEntityType() == 2)
                            if (!checkIsListitemExits(c.getEntityId(), c.getEntityType()))
                                filesDataList.add(c);
                    }
                }
                notifyDataSetChanged();
            }

            // Empty results send code 1 with the no-results string whether or not text was typed.
            // Non-empty results send code 0, to MainActivity when it is the context and otherwise
            // to the static file fragment handler if it is set.
            if (filesDataList == null || filesDataList.size() == 0) {
                if (searchStr.length() > 0) {
                    if (context instanceof MainActivity)
                        ((MainActivity) context).showNodataView(1, context.getString(R.string.No_results_Found));
                    else if (HandlerHolder.tmFileFragment != null)
                        HandlerHolder.tmFileFragment.obtainMessage(1, context.getString(R.string.No_results_Found)).sendToTarget();
                } else {
                    if (context instanceof MainActivity)
                        ((MainActivity) context).showNodataView(1, context.getString(R.string.No_results_Found));
                    else if (HandlerHolder.tmFileFragment != null)
                        HandlerHolder.tmFileFragment.obtainMessage(1, context.getString(R.string.No_results_Found)).sendToTarget();
                }
                searching = false;
            } else {
                if (context instanceof MainActivity)
                    ((MainActivity) context).showNodataView(0, "");
                else if (HandlerHolder.tmFileFragment != null)
                    HandlerHolder.tmFileFragment.obtainMessage(0, "").sendToTarget();
                // The list was emptied before it was refilled, so one more full refresh is needed
                // once results exist.
                notifyDataSetChanged();
            }
        } catch (
                Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Returns true when a shown row has the same non-null entity id and the same entity type; a
     * null id never matches, so rows with null ids are never treated as duplicates.
     */
    public boolean checkIsListitemExits(String entityId, int entityType) {
        if (filesDataList != null && filesDataList.size() > 0)
            for (int i = 0; i < filesDataList.size(); i++)
                if (entityId != null && filesDataList.get(i).getEntityId() != null && entityId.equals(filesDataList.get(i).getEntityId()) && entityType == filesDataList.get(i).getEntityType())
                    return true;

        return false;
    }

}
