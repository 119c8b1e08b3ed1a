/*
 * Lists phone contacts in a RecyclerView, lets the user toggle a selection on each row, and
 * filters the rows by a search string. The shown list is the caller's own list object, and a
 * separate copy holds every contact so that search can rebuild the view. Both lists hold the same
 * MobileContact objects, so a selection made while filtered stays on the contact when the filter
 * changes. Taps and selection changes go to the hosting context, which must be a
 * PickMobileContactActivity that also implements RecylecrItemClickListner.
 */
package com.torviro.troopim.activity.contacts.adapter;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.TextAppearanceSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.torviro.troopim.Helper.GlideRoundImageTransform;
import com.torviro.troopim.Helper.Helper;
import com.torviro.troopim.Helper.Theme;
import com.torviro.troopim.Helper.ToastUtil;
import com.torviro.troopim.Helper.Values;
import com.torviro.troopim.R;
import com.torviro.troopim.activity.contacts.PickMobileContactActivity;
import com.torviro.troopim.activity.contacts.model.MobileContact;
import com.torviro.troopim.listner.RecylecrItemClickListner;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class MobileContactsAdapter extends RecyclerView.Adapter<MobileContactsAdapter.ViewHolder> {

    /**
     * Rows currently shown; search clears and refills this list in place, so the list passed to
     * the constructor changes with it.
     */
    List<MobileContact> mobileContacts=new ArrayList<>();
    /**
     * Full unfiltered set, filled once in the constructor and read by search to rebuild the shown
     * rows.
     */
    ArrayList<MobileContact> mobileContactsOriginal = new ArrayList<>();
    Context context;
    /**
     * Last text given to search; onBindViewHolder uses it to highlight the match in each name.
     */
    String mSearchText;
    private long mLastClickTime = 0;
    /**
     * When true, every row hides its selection control.
     */
    boolean reply=false;

    public MobileContactsAdapter(List<MobileContact> mobileContacts, Context context, boolean isReply) {
        this.mobileContacts=mobileContacts;
        mobileContactsOriginal.addAll(mobileContacts);
        this.context=context;
        this.reply=isReply;
    }

    /**
     * Flips the selected flag of the contact shown at this position and hands that contact to the
     * hosting activity so it can update its selected list. It then rebinds every row so the check
     * marks redraw. The context cast throws if the adapter was built with any other context.
     */
    private void check(int positiion) {
        if (mobileContacts.get(positiion).isSelected())
            mobileContacts.get(positiion).setSelected(false);
        else
            mobileContacts.get(positiion).setSelected(true);

        MobileContact c=getItem(positiion);
        ((PickMobileContactActivity) context).updateTheSelectedList(c);
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_mobile_contact, parent, false);

        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final ViewHolder holder, final int position) {

        final MobileContact item = getItem(position);

        try {
            if (reply) {
                holder.contact_selection_holder.setVisibility(View.GONE);
            } else {
                holder.contact_selection_holder.setVisibility(View.VISIBLE);
            }

            holder.userName.setText(Helper.getInstance().captilizeText(item.getName()));

            holder.checkMark.setImageResource(item.isSelected()? R.drawable.ic_check_mark_active :R.drawable.ic_check_mark_normal);



            holder.userContact.setText(item.getPhone());

            // The photo counts as absent when it is null, empty or the literal text null.
            // Otherwise it is parsed as a Uri and loaded rounded, with the default avatar shown
            // while loading and on failure.
            if (item.getPhoto() != null && !item.getPhoto().isEmpty() && !item.getPhoto().equals("null")) {
                holder.userPic.setVisibility(View.VISIBLE);
                holder.no_user_pic.setVisibility(View.GONE);
                Glide.with(context)
                        .load(Uri.parse(item.getPhoto()))
                        .transform(new GlideRoundImageTransform(context))
                        .error(ContextCompat.getDrawable(context, R.drawable.ic_no_user_pic))
                        .placeholder(ContextCompat.getDrawable(context, R.drawable.ic_no_user_pic))
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .into(holder.userPic);
            } else {
                holder.userPic.setVisibility(View.GONE);
                holder.no_user_pic.setVisibility(View.VISIBLE);

                // Without a photo, the row shows initials built from the name instead.
                holder.no_user_pic.setText(Helper.getInstance().getTheFirstCharFromEachWord(item.getName()));

                if (Theme.PRESENT_THEME==Theme.DARK_THEME) {
                    holder.no_user_pic.setTextColor(ContextCompat.getColor(context, R.color.white_color));
                } else {
                    // The colour comes from the name length modulo 8, so the array needs at least
                    // 8 entries. A four-letter name such as Anna gives index 4, and the same name
                    // always gets the same colour.
                    holder.no_user_pic.setTextColor(Color.parseColor(Values.AppColors.COLOR_GROUP_CHAT_USER_NAMES[item.getName().length() % 8]));
                }
            }

            String name = Helper.getInstance().captilizeText(item.getName());
            if (mSearchText != null && !mSearchText.isEmpty()) {
                // Finds the first case-insensitive occurrence of the search text anywhere in the
                // name. For the name John Smith and the search smi, startPos is 5 and endPos is 8,
                // so Smi is drawn bold, in cyan on the dark theme and blue otherwise. A contact
                // kept by search only for its phone prefix usually gets no highlight here.
                int startPos = name.toLowerCase(Locale.US).indexOf(mSearchText.toLowerCase(Locale.US));
                int endPos = startPos + mSearchText.length();
                if (startPos != -1) {
                    Spannable spannable = new SpannableString(name);

                    ColorStateList colorStateList = new ColorStateList(new int[][]{new int[]{}}, new int[]{Theme.PRESENT_THEME==Theme.DARK_THEME?Color.CYAN:Color.BLUE});

                    TextAppearanceSpan highlightSpan = new TextAppearanceSpan(null, Typeface.BOLD, -1, colorStateList,
                            null);
                    spannable.setSpan(highlightSpan, startPos, endPos, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    holder.userName.setText(spannable);
                } else {
                    holder.userName.setText(name);
                }
            } else {
                holder.userName.setText(name);

            }
        } catch (Exception e) {
            // A failure while binding is only logged, and the row may be left partly filled.
            e.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        return mobileContacts.size();
    }

    public MobileContact getItem(int position) {
        return mobileContacts.get(position);
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        ImageView userPic,checkMark;
        TextView userContact, userName,no_user_pic;
        RelativeLayout contact_selection_holder;
        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            // Only the root item view gets this listener, so onClick acts only when that root view
            // carries the id item in the layout.
            itemView.setOnClickListener(this);
            userPic = itemView.findViewById(R.id.userPic);
            userContact = itemView.findViewById(R.id.userContact);
            userName = itemView.findViewById(R.id.userName);
            no_user_pic = itemView.findViewById(R.id.no_user_pic);
            checkMark=itemView.findViewById(R.id.checkMark);
            contact_selection_holder=itemView.findViewById(R.id.contact_selection_holder);
        }

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.item:
                    // Toggles the row first, then tells the host, as a RecylecrItemClickListner,
                    // about the same position.
                    int position = getAdapterPosition();
                    check(position);
                    if ((RecylecrItemClickListner) context != null) {
                        ((RecylecrItemClickListner) context).onRecylerItemClick(position);
                    }
                    break;
            }
        }
    }

    /**
     * Rebuilds the shown rows from the full set. A contact matches when the helper matches the
     * search text against its name, or when its phone number starts with the text, both compared
     * in lowercase. Empty text, or no match, restores the full list. The no results toast appears
     * only when a non-empty text matches nothing.
     */
    public void search(String searchText) {
        try {
            if (mobileContacts != null && mobileContacts.size() > 0) {
                mobileContacts.clear();
                notifyDataSetChanged();
            }
            mSearchText = searchText;
            if (searchText.length() > 0) {
                for (MobileContact contact : mobileContactsOriginal) {
                    if ((Helper.getInstance().stringMatchWithFirstWordofString(searchText.toLowerCase(), contact.getName().toLowerCase()))||contact.getPhone().toLowerCase().startsWith(searchText.toLowerCase())) {
                        mobileContacts.add(contact);
                    }
                }
            }
            if (mobileContacts.size() == 0) {
                if(searchText.length()>0) {
                    ToastUtil.getInstance().showToast(context, context.getString(R.string.No_results_Found));
                }
                mobileContacts.addAll(mobileContactsOriginal);
            }
            notifyDataSetChanged();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
