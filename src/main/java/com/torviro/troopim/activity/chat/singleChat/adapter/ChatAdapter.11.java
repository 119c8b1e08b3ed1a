package com.torviro.troopim.activity.chat.singleChat.adapter;

import android.content.Context;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.torviro.troopim.Helper.Helper;
import com.torviro.troopim.R;
import com.torviro.troopim.activity.chat.singleChat.adapter.holder.AttachmentMessage;
import com.torviro.troopim.activity.chat.singleChat.adapter.holder.BaseHolder;
import com.torviro.troopim.activity.chat.singleChat.adapter.holder.ContactMessage;
import com.torviro.troopim.activity.chat.singleChat.adapter.holder.LocationMessage;
import com.torviro.troopim.activity.chat.singleChat.model.ChatMessage;
import com.torviro.troopim.activity.chat.singleChat.model.SharedLocationObject;

import org.json.JSONObject;

public class ChatAdapter extends RecyclerView.Adapter<BaseHolder> implements MessageClickListner {

        private Context context;

    /**
     * Updates an attachment row's download indicators. When status is 3 no indicator changes,
     * except that a downloaded message can still hide docprogressBar.
     */
    public void handleDownloadProgress(AttachmentMessage holder, ChatMessage message, int status) {
        try {
            if (!message.isAttachmentDownloaded()) {
                // A non-null download progress string is shown exactly as given, in place of the
                // download button.
                if (message.getDownloadProgress() != null) {
                    if (status != 3) {
                        // The visibility of doc_attachment decides which views are used. If it is
                        // not GONE, the document views (download_doc_attachment, progress_count)
                        // are updated; otherwise the media views are.
                        if (holder.doc_attachment.getVisibility() != View.GONE) {
                            if (holder.doc_attachment != null && holder.doc_attachment.getVisibility() == View.VISIBLE) {
                                holder.download_doc_attachment.setVisibility(View.GONE);
                                if (holder.download_doc_attachment.getVisibility() == View.GONE) {
                                    holder.progress_count.setVisibility(View.VISIBLE);
                                    holder.progress_count.setText(message.getDownloadProgress());
                                }
                            }
                        } else {
                            if (holder.downloadProgress != null) {
                                holder.downloadProgress.setVisibility(View.VISIBLE);
                                holder.download_video.setVisibility(View.GONE);
                                holder.download_attachment.setVisibility(View.GONE);
                                holder.downloadProgress.setText(message.getDownloadProgress());
                            }
                        }
                    }
                } else {
                    if (status != 3) {
                        if (holder.doc_attachment.getVisibility() != View.GONE) {
                            if (holder.download_doc_attachment != null) {
                                holder.download_doc_attachment.setVisibility(View.VISIBLE);
                                if (holder.download_doc_attachment.getVisibility() == View.VISIBLE && holder.progress_count != null) {
                                    holder.progress_count.setVisibility(View.GONE);
                                }
                                if (holder.download_data != null) {
                                    holder.download_data.setVisibility(View.VISIBLE);
                                }
                            }
                        } else {
                            holder.downloadProgress.setVisibility(View.GONE);
                            // Attachment icon 2 shows the video download button; any other value
                            // shows the generic one.
                            if (message.getAttachmentIcon() == 2) {
                                holder.download_attachment.setVisibility(View.GONE);
                                holder.download_video.setVisibility(View.VISIBLE);
                            } else {
                                holder.download_video.setVisibility(View.GONE);
                                holder.download_attachment.setVisibility(View.VISIBLE);
                            }
                            // Clears old progress text so a reused holder does not show a previous
                            // download's value.
                            holder.downloadProgress.setText("");
                        }
                    }
                }
            } else {
                // Hides the progress bar only for a message whose id is set and is not "0".
                if (message.getMsgId() != null && !message.getMsgId().equals("0")) {
                    if (holder.docprogressBar != null) {
                        holder.docprogressBar.setVisibility(View.GONE);
                    }
                }
                if (status != 3) {
                    if (holder.download_doc_attachment != null) {
                        holder.download_doc_attachment.setVisibility(View.GONE);
                        if (holder.download_data != null) {
                            holder.download_data.setVisibility(View.GONE);
                        }
                    } else if (holder.progress_count != null) {
                        holder.progress_count.setVisibility(View.GONE);
                        if (holder.download_data != null) {
                            holder.download_data.setVisibility(View.GONE);
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A null location object leaves the holder untouched, so locationHolder keeps its previous
     * visibility.
     */
    public void setSharedLocation(LocationMessage holder, SharedLocationObject sharedLocationObject, boolean right, int position) {
        try {
            if (sharedLocationObject != null) {
                holder.locationHolder.setVisibility(View.VISIBLE);
                String name = sharedLocationObject.getLocationName();
                // The literal text "null" counts as a missing name, so a name is looked up from
                // the coordinates instead.
                if (name == null || name.isEmpty() || name.equals("null")) {
                    name = Helper.getInstance().getLocationName(context,
                            name, sharedLocationObject.getPoints().latitude, sharedLocationObject.getPoints().longitude);
                }
                    holder.locationName.setText(name);
                holder.locationAddress.setText(sharedLocationObject.getLocation());
                holder.setMapLocation(sharedLocationObject);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * getString throws when a key is missing; the catch then blanks both name and phone. A null
     * contactDetail leaves the holder unchanged.
     */
    public void setSharedContactData(ContactMessage holder, JSONObject contactDetail, boolean right, int position) {
        if (contactDetail == null) {
            return;
        }
        try {
            holder.contactPhone.setText(contactDetail.getString("contact_number"));
            holder.contactName.setText(contactDetail.getString("contact_name"));
            String entityID = "";
            boolean isTroopContact = false;
            // optString returns "" for a missing key, so the empty check covers an absent number.
            if (contactDetail.optString("contact_number") != null &&
                    !contactDetail.optString("contact_number").trim().isEmpty() &&
                    !contactDetail.optString("contact_number").equals("null")) {
                entityID = Helper.getInstance().checkExitsTroopContact(context,
                        contactDetail.optString("contact_number"));
                // Only a non-blank id other than "null" marks the number as an existing Troop
                // contact.
                if (entityID != null && !entityID.trim().isEmpty() && !entityID.trim().equals("null")) {
                    isTroopContact = true;
                }
            }
            // Rows with right true use blue icons. Other rows switch the call icon to white only
            // for non-Troop contacts.
            if (right) {
                holder.sharedContactCall.setImageResource(R.drawable.ic_call_blue);
                if (isTroopContact) {
                    holder.sharedContactAddtoContacts.setImageResource(R.drawable.ic_group_view_profile);
                    // The flag and entity id are stored on the item at the holder's current
                    // adapter position, not at the position argument.
                    getItem(holder.getAdapterPosition()).setTroopContact(true);
                    if (entityID != null && !entityID.trim().isEmpty() && !entityID.equals("null")) {
                        getItem(holder.getAdapterPosition()).setEntityId(entityID);
                    }
                } else {
                    holder.sharedContactAddtoContacts.setImageResource(R.drawable.ic_add_contact_blue);
                    getItem(holder.getAdapterPosition()).setTroopContact(false);
                }
            } else {
                holder.sharedContactAddtoContacts.setImageResource(R.drawable.ic_add_contact);
                if (isTroopContact) {
                    holder.sharedContactAddtoContacts.setImageResource(R.drawable.ic_group_view_profile);
                    getItem(holder.getAdapterPosition()).setTroopContact(true);
                    if (entityID != null && !entityID.trim().isEmpty() && !entityID.equals("null")) {
                        getItem(holder.getAdapterPosition()).setEntityId(entityID);
                    }
                } else {
                    holder.sharedContactCall.setImageResource(R.drawable.ic_call_white);
                    getItem(holder.getAdapterPosition()).setTroopContact(false);
                }
            }
        } catch (Exception e) {
            holder.contactName.setText("");
            holder.contactPhone.setText("");
            e.printStackTrace();
        }

        }
    }
