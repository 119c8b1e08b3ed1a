package com.torviro.troopim.activity.chat.singleChat.adapter;
import android.content.Context;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;
import com.torviro.troopim.Helper.Helper;
import com.torviro.troopim.Helper.Theme;
import com.torviro.troopim.Helper.TimeHelper;
import com.torviro.troopim.R;
import com.torviro.troopim.activity.chat.singleChat.ChatActivity;
import com.torviro.troopim.activity.chat.singleChat.adapter.holder.AudioMessage;
import com.torviro.troopim.activity.chat.singleChat.adapter.holder.BaseHolder;
import com.torviro.troopim.activity.chat.singleChat.adapter.holder.ChatHeader;
import com.torviro.troopim.activity.chat.singleChat.adapter.holder.CodeSnippet;
import com.torviro.troopim.activity.chat.singleChat.adapter.holder.LocationMessage;
import com.torviro.troopim.activity.chat.singleChat.adapter.holder.VideoText;
import com.torviro.troopim.activity.chat.singleChat.model.ChatMessage;
import com.torviro.troopim.socket.AppSocket;
import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * This adapter binds chat messages to BaseHolder subtypes, choosing layout, colours and status by
 * view type, message type and entity type.
 */
public class ChatAdapter extends RecyclerView.Adapter<BaseHolder> implements MessageClickListner {

    private Context context;
    /**
     * This is the basis for the text max-width calculation in setTheTextHeight.
     */
    int width;
    /**
     * This defaults to 1. Only the value 2 changes the header layout in chatHeaders.
     */
    private int entity_type=1;

    // Set the width of the message text and the theme colors of the message views
    private void setTheTextHeight(BaseHolder holder, int position, ChatMessage chat) {
        if (chat != null) {
            // The text may use 80% of the width minus a quarter of that, which is 60% overall. For
            // example, width 1080 gives maxWidth 864 and a text max width of 864 - 216 = 648.
            // While width is 0, the max width is 0.
            int maxWidth = (int) (width / 100.0 * 80.0);
            // Status 2 is checked before any view type, so it always gets wrap-content width,
            // whatever the item's view type.
            if (chat.getStatus() == 2) {
                if (holder.txtMsg != null) {
                    holder.txtMsg.setVisibility(View.VISIBLE);
                    RelativeLayout.LayoutParams lay = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                    lay.width = RelativeLayout.LayoutParams.WRAP_CONTENT;
                    holder.txtMsg.setMaxWidth(maxWidth - maxWidth / 4);
                    holder.txtMsg.setLayoutParams(lay);
                }
            } else if (getItemViewType(position) != 31 && getItemViewType(position) != 32 && getItemViewType(position) != 9
                    && getItemViewType(position) != 3 && getItemViewType(position) != 8 && getItemViewType(position) != 14
                    && getItemViewType(position) != 34 && getItemViewType(position) != 33) {
                // The parentheses group all four alternatives, so the txtMsg null check covers
                // each of them. In effect this matches message type 2 or 3, or view type 26 or 27.
                if ((chat.getMessageType() != -1 && chat.getMessageType() == 2 || chat.getMessageType() == 3
                        || getItemViewType(position) == 26 || getItemViewType(position) == 27) && holder.txtMsg != null) {
                    holder.txtMsg.setVisibility(View.VISIBLE);
                    RelativeLayout.LayoutParams lay = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                    lay.width = RelativeLayout.LayoutParams.MATCH_PARENT;
                    holder.txtMsg.setMaxWidth(maxWidth - maxWidth / 4);
                    holder.txtMsg.setLayoutParams(lay);
                }
            } else if (holder.replyItemHolder != null && holder.replyItemHolder.getVisibility() == View.VISIBLE
                    && holder.txtMsg != null || chat.getMessageType() == 24 || chat.getMessageType() == 29
                    || getItemViewType(position) == 34 || getItemViewType(position) == 33) {
                // This branch is reached only for the eight view types excluded above. It matches
                // when the reply preview is visible, when the message type is 24 or 29, or when
                // the view type is 34 or 33, and it gives those a full-width text.
                holder.txtMsg.setVisibility(View.VISIBLE);
                RelativeLayout.LayoutParams lay = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                lay.width = RelativeLayout.LayoutParams.MATCH_PARENT;
                holder.txtMsg.setMaxWidth(maxWidth - maxWidth / 4);
                holder.txtMsg.setLayoutParams(lay);
            } else if (holder.txtMsg != null) {
                holder.txtMsg.setVisibility(View.VISIBLE);
                RelativeLayout.LayoutParams lay = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                lay.width = RelativeLayout.LayoutParams.WRAP_CONTENT;
                holder.txtMsg.setMaxWidth(maxWidth - maxWidth / 4);
                holder.txtMsg.setLayoutParams(lay);
            }

            // Theme 2 selects white text. Any other theme uses the light colours.
            if (holder.txtMsg != null) {
                holder.txtMsg.setTextColor(ContextCompat.getColor(context, Theme.PRESENT_THEME == 2 ? R.color.white_color : R.color.chatListLastMessageColorLight));
            }
            boolean isCodeSnippet = holder instanceof CodeSnippet;
            if (isCodeSnippet) {
                CodeSnippet snippet = (CodeSnippet) holder;
                if (snippet.tvFileTitle != null) {
                    snippet.tvFileTitle.setTextColor(ContextCompat.getColor(context, Theme.PRESENT_THEME == 2 ? R.color.white_color : R.color.chatListLastMessageColorLight));
                }
            }
            if (isCodeSnippet) {
                CodeSnippet snippet = (CodeSnippet) holder;
                if (snippet.tvFileExtention != null) {
                    snippet.tvFileExtention.setTextColor(ContextCompat.getColor(context, Theme.PRESENT_THEME == 2 ? R.color.white_color : R.color.colorPrimary));
                }
            }
            // The timestamp colour depends on both the theme and whether the message is the user's
            // own.
            if (holder.timeStamp != null) {
                boolean mine = chat.isMine();
                holder.timeStamp.setTextColor(ContextCompat.getColor(context,
                        Theme.PRESENT_THEME == 2
                                ? mine ? R.color.timestamp_color_mine_dark : R.color.timestamp_color_other_dark
                                : mine ? R.color.timestamp_color_mine : R.color.timestamp_color_other));
            }
            if (holder.tv_edit_message_view != null) {
                holder.tv_edit_message_view.setTextColor(ContextCompat.getColor(context, Theme.PRESENT_THEME == 2 ? R.color.white_color : R.color.message_edit_color));
            }
            if (holder.tv_userDesignation != null) {
                holder.tv_userDesignation.setTextColor(ContextCompat.getColor(context, Theme.PRESENT_THEME == 2 ? R.color.white_color : R.color.userlable_color));
            }
            boolean isLocation = holder instanceof LocationMessage;
            if (isLocation) {
                LocationMessage locationHolder = (LocationMessage) holder;
                if (locationHolder.locationName != null) {
                    locationHolder.locationName.setTextColor(ContextCompat.getColor(context, Theme.PRESENT_THEME == 2 ? R.color.white_color : R.color.message_text_color));
                }
            }
            if (isLocation) {
                LocationMessage locationHolder = (LocationMessage) holder;
                if (locationHolder.locationAddress != null) {
                    locationHolder.locationAddress.setTextColor(ContextCompat.getColor(context, Theme.PRESENT_THEME == 2 ? R.color.white_color : R.color.message_text_color));
                }
            }
            // The condition is written inverted compared with the others, but the mapping is the
            // same: theme 2 gives white.
            if (holder instanceof AudioMessage) {
                AudioMessage audioHolder = (AudioMessage) holder;
                if (audioHolder.audioMessageTime != null) {
                    audioHolder.audioMessageTime.setTextColor(ContextCompat.getColor(context, Theme.PRESENT_THEME != 2 ? R.color.message_text_color : R.color.white_color));
                }
            }
        }
    }

    // Make the metadata image a square as high as the metadata view
    public void setTheMetadataImageViewW_H(BaseHolder holder, int position) {
        // The height is only known after layout, so the square size is applied from a global
        // layout listener. The listener is never removed and runs on every later layout pass. Each
        // run replaces the image's layout params with fresh RelativeLayout params, which drops any
        // rules or margins set earlier.
        holder.metadata_url_view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                holder.metadata_image.setLayoutParams(new RelativeLayout.LayoutParams(holder.metadata_url_view.getHeight(), holder.metadata_url_view.getHeight()));
            }
        });
    }

    // Set the header view of the adapter items
    public void chatHeaders(ChatHeader header, ChatMessage chat, int position) {
        // Both shadow views resolve to the same colour for a given theme. Theme 2 selects the dark
        // variant.
        header.view_show.setBackgroundColor(ContextCompat.getColor(context, Theme.PRESENT_THEME == 2 ? R.color.bgShadowColordark : R.color.bgShadowColor));
        header.view_show_right.setBackgroundColor(ContextCompat.getColor(context, Theme.PRESENT_THEME != 2 ? R.color.bgShadowColor : R.color.bgShadowColordark));
        if (chat != null) {
            // The message's own entity type is checked first. The adapter-level entity_type only
            // matters when the message is not of type 2.
            if (chat.getEntityType() == 2) {
                // A non-blank header label other than "null" replaces the time label. It is shown
                // centered in parentheses, and both side wrappers are hidden.
                if (chat.getHeaderLable() != null && !chat.getHeaderLable().trim().isEmpty() && !chat.getHeaderLable().equals("null")) {
                    LinearLayout.LayoutParams lay = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f);
                    lay.gravity = Gravity.CENTER;
                    header.textview_wrapper.setLayoutParams(lay);
                    header.chatNotificationLable.setGravity(Gravity.CENTER);
                    header.first_view_wrapper.setVisibility(View.GONE);
                    header.second_view_wrapper.setVisibility(View.GONE);
                    header.chatNotificationLable.setText("(" + chat.getHeaderLable() + ")");
                } else {
                    LinearLayout.LayoutParams lay = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
                    lay.gravity = Gravity.CENTER;
                    header.first_view_wrapper.setVisibility(View.VISIBLE);
                    header.second_view_wrapper.setVisibility(View.VISIBLE);
                    header.textview_wrapper.setLayoutParams(lay);
                    header.first_view_wrapper.setLayoutParams(lay);
                    header.second_view_wrapper.setLayoutParams(lay);
                    header.chatNotificationLable.setText(chat.getChatTimeHeaderLable());
                }
            } else if (entity_type == 2) {
                LinearLayout.LayoutParams lay = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
                lay.gravity = Gravity.CENTER;
                header.first_view_wrapper.setVisibility(View.VISIBLE);
                header.second_view_wrapper.setVisibility(View.VISIBLE);
                header.textview_wrapper.setLayoutParams(lay);
                header.first_view_wrapper.setLayoutParams(lay);
                header.second_view_wrapper.setLayoutParams(lay);
                header.chatNotificationLable.setText(chat.getChatTimeHeaderLable());
            } else {
                // The burnout colour is applied only on this non-group path. The group paths leave
                // the label colour unchanged.
                if (ChatActivity.is_burnout_active) {
                    header.chatNotificationLable.setTextColor(ContextCompat.getColor(context, R.color.white_color));
                } else {
                    header.chatNotificationLable.setTextColor(ContextCompat.getColor(context, R.color.notification_header_color));
                }
                header.chatNotificationLable.setText(chat.getChatTimeHeaderLable());
            }
            // Headers also get a timestamp and status, because ChatHeader is passed in as a
            // BaseHolder.
            setTimeStatus(header, chat, position);
        }
    }

    /**
     * The result is rounded to the nearest pixel. For example, 8 dp at density 2.75 gives 22 px.
     */
    public int dpToPx(int dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    // Set time and status of the message
    public void setTimeStatus(BaseHolder holder, ChatMessage chat, int position) {
        if (chat != null) {


                // Any exception thrown below, including a failed cast to VideoText, is only
                // printed, and the remaining steps for this holder are skipped, so its views keep
                // whatever state the recycled holder last had.
                try {


                    if (chat.getCreatedAt() != null) {
                        if (holder.timeStamp != null) {
                            holder.timeStamp.setText(TimeHelper.getInstance().getMessagesTime(chat.getCreatedAt()));
                        }
                    } else {
                        // Without a creation time, the current time is shown instead. It is
                        // formatted with six fraction digits, and SimpleDateFormat zero-pads the
                        // milliseconds to fill them. The string then passes through both Helper
                        // time conversions before it is formatted for display.
                        if (holder.timeStamp != null) {
                            Calendar calendar = Calendar.getInstance();
                            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSSSS");
                            String currentTime = dateFormat.format(calendar.getTime());
                            holder.timeStamp.setText(TimeHelper.getInstance().getMessagesTime(Helper.getInstance().indiaTimeTolocalTime(Helper.getInstance().localTimeToIndiaTime(currentTime))));
                        }
                    }

                    // This applies the light-theme timestamp colours without checking
                    // Theme.PRESENT_THEME. If it runs after setTheTextHeight, it replaces the
                    // theme-aware colour set there, so the call order decides the final colour.
                    if (holder.timeStamp != null) {
                        holder.timeStamp.setTextColor(chat.isMine() ? ContextCompat.getColor(context, R.color.timestamp_color_mine) : ContextCompat.getColor(context, R.color.timestamp_color_other));

                    }
                    if (chat.isMine()) {
                        // Type 27 never shows the sent-status icon.
                        if (chat.getMessageType() == 27) {

                            if (holder.msgSentStatus != null)
                                holder.msgSentStatus.setVisibility(View.GONE);
                        } else if (chat.getStatus() == 1 || chat.getStatus() == 3) {
                            if (holder.msgSentStatus != null) {
                                holder.msgSentStatus.setVisibility(View.VISIBLE);
                                // The first matching state wins: read, then delivered, then
                                // synced, then pending. If none matches, the icon and tag left
                                // from the recycled view stay. Each tag names the icon that was
                                // set.
                                if (chat.getIsRead() == 1) {
                                    holder.msgSentStatus.setImageResource(R.drawable.ic_msg_seen);
                                    holder.msgSentStatus.setTag("seen");
                                }
                                else if (chat.getIsRead() == 0 && chat.getIsDelivered() == 1) {
                                    holder.msgSentStatus.setImageResource(R.drawable.ic_msg_not_seen);
                                    holder.msgSentStatus.setTag("delivered");
                                }
                                else if (chat.getIsSync() == 1 && chat.getIsDelivered() == 0) {
                                    holder.msgSentStatus.setImageResource(R.drawable.ic_msg_sent);
                                    holder.msgSentStatus.setTag("sent");
                                }
                                else if (chat.getIsSync() == 0) {
                                    holder.msgSentStatus.setImageResource(R.drawable.ic_msg_pending);
                                    holder.msgSentStatus.setTag("pending");
                                }
                            }
                        } else if (chat.getStatus() == 2) {
                            if (holder.msgSentStatus != null)
                                holder.msgSentStatus.setVisibility(View.GONE);
                        }
                        if (chat.getEntityType() == 2) {
                            // For group chats (entity type 2), the sender row is shown only when
                            // the space flag is set and a username is present. The literal string
                            // "null" counts as no username.
                            if (chat.getSetSpace() ) {
                                if (chat.getUsername() != null && !chat.getUsername().isEmpty() && !chat.getUsername().equals("null")) {
                                    // Message types 13 to 24, except 23, keep their sent view
                                    // inside VideoText rather than in the base holder.
                                    if (chat.getMessageType() != 23 && chat.getMessageType() != 27 && chat.getMessageType() > 12 && chat.getMessageType() < 25) {
                                        if (((VideoText) holder).message_sent_view != null)
                                            ((VideoText) holder).message_sent_view.setVisibility(View.VISIBLE);
                                    } else {

                                        if (holder.message_sent_view != null) {
                                            holder.message_sent_view.setVisibility(View.VISIBLE);
                                        }
                                    }
                                }
                                else{
                                    // Here the VideoText range is 13 to 25, except 23 and 27.
                                    if (chat.getMessageType() != 23 && chat.getMessageType() != 27 && chat.getMessageType() > 12 && chat.getMessageType() < 26) {
                                        if (holder instanceof VideoText) {
                                            if (((VideoText) holder).message_sent_view != null)
                                                ((VideoText) holder).message_sent_view.setVisibility(View.GONE);
                                        }
                                    } else{

                                        if (holder.message_sent_view != null) {
                                            holder.message_sent_view.setVisibility(View.GONE);
                                        }
                                    }
                                }


                            }
                            else {

                                if (chat.getMessageType() != 23 && chat.getMessageType() != 27 && chat.getMessageType() > 12 && chat.getMessageType() < 26) {
                                    if (holder instanceof VideoText) {
                                        if (((VideoText) holder).message_sent_view != null)
                                            ((VideoText) holder).message_sent_view.setVisibility(View.GONE);
                                    }
                                } else {
                                    if (holder.message_sent_view != null) {
                                        holder.message_sent_view.setVisibility(View.GONE);
                                    }
                                }

                            }

                        } else if (chat.getEntityType() == 1) {

                            if (chat.getSetSpace()) {
                                if (chat.getMessageType() != 23 && chat.getMessageType() != 27 && chat.getMessageType() > 12 && chat.getMessageType() < 26) {
                                    if (((VideoText) holder).message_sent_view != null)
                                        ((VideoText) holder).message_sent_view.setVisibility(View.VISIBLE);
                                } else {
                                    if (holder.message_sent_view != null) {
                                        holder.message_sent_view.setVisibility(View.VISIBLE);
                                    }
                                }
                            }
                            else {

                                if (chat.getMessageType() != 23 && chat.getMessageType() != 27 && chat.getMessageType() > 12 && chat.getMessageType() < 26) {
                                    if (((VideoText) holder).message_sent_view != null)
                                        ((VideoText) holder).message_sent_view.setVisibility(View.GONE);
                                } else
                                    if(holder.message_sent_view != null) {

                                        holder.message_sent_view.setVisibility(View.GONE);
                                    }

                            }
                            // One-to-one chats never show a designation.
                            if(holder.tv_userDesignation!=null)
                                holder.tv_userDesignation.setVisibility(View.GONE);
                        }
                    } else {
                        if (chat.getEntityType() == 2) {
                            if(holder.messageSentBy!=null) {
                                if (chat.getSetSpace() && chat.getUsername() != null && !chat.getUsername().trim().isEmpty() && !chat.getUsername().equals("null")) {
                                    // The name header is styled and filled only for senders other
                                    // than the logged-in user. A null user id counts as another
                                    // sender. The same LayoutParams instance is shared by the name
                                    // view and the designation view.
                                    if (chat.getUserId() == null || !chat.getUserId().equals(AppSocket.loginUserID)) {
                                        LinearLayout.LayoutParams layDesign = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                                        layDesign.setMargins(0, context.getResources().getDimensionPixelOffset(R.dimen.domainTextSize), 0, context.getResources().getDimensionPixelOffset(R.dimen.appbar_padding_top));
                                        layDesign.gravity = Gravity.CENTER;
                                        holder.messageSentBy.setLayoutParams(layDesign);

                                        if(holder.tv_userDesignation!=null)
                                            holder.tv_userDesignation.setLayoutParams(layDesign);


                                        holder.messageSentBy.setCompoundDrawablesWithIntrinsicBounds(R.drawable.square, 0, 0, 0);
                                        // The username is shown in lower case.
                                        holder.messageSentBy.setText(chat.getUsername().toLowerCase());
                                    }

                                    if (chat.getMessageType() != 23 && chat.getMessageType() != 27 && chat.getMessageType() > 12 && chat.getMessageType() < 25)

                                    {

                                        if (( (VideoText) holder).message_sent_view != null)
                                            (( VideoText) holder).message_sent_view.setVisibility(View.VISIBLE);
                                    } else {

                                        if (holder.messageSentBy != null) {
                                            holder.message_sent_view.setVisibility(View.VISIBLE);
                                            holder.messageSentBy.setVisibility(View.VISIBLE);

                                            if(holder.tv_userDesignation!=null){
                                                // The designation appears only when
                                                // ChatActivity.employeelable is set and the label is
                                                // non-blank and not "null". It is shown in italics
                                                // with a " - " prefix.
                                                if (ChatActivity.employeelable && chat.getUserLable()!=null && !chat.getUserLable().trim().isEmpty() && ! chat.getUserLable().trim().equals("null")) {
                                                    holder.tv_userDesignation.setVisibility(View.VISIBLE);
                                                    holder.tv_userDesignation.setText(" - " + chat.getUserLable());
                                                    holder.tv_userDesignation.setTypeface(Typeface.defaultFromStyle(Typeface.ITALIC), Typeface.ITALIC);
                                                }else {
                                                    holder.tv_userDesignation.setVisibility(View.GONE);
                                                }

                                            }
                                        }

                                    }
                                } else {
                                    if (chat.getMessageType() != 23 && chat.getMessageType() != 27 && chat.getMessageType() > 12 && chat.getMessageType() < 26) {
                                        if (((VideoText) holder).message_sent_view != null)
                                            (( VideoText) holder).message_sent_view.setVisibility(View.GONE);
                                    } else {

                                        holder.message_sent_view.setVisibility(View.GONE);

                                        if(holder.messageSentBy!=null)
                                            holder.messageSentBy.setVisibility(View.GONE);

                                        if(holder.tv_userDesignation!=null)
                                            holder.tv_userDesignation.setVisibility(View.GONE);
                                    }
                                }
                            }
                        } else if (chat.getEntityType() == 1) {

                            if (chat.getSetSpace()) {
                                if (chat.getMessageType() != 23 && chat.getMessageType() != 27 && chat.getMessageType() > 12 && chat.getMessageType() < 26) {
                                    if (((VideoText) holder).message_sent_view != null)
                                        ((VideoText) holder).message_sent_view.setVisibility(View.VISIBLE);
                                } else {
                                    if (holder.message_sent_view != null) {
                                        holder.messageSentBy.setVisibility(View.VISIBLE);
                                        holder.message_sent_view.setVisibility(View.VISIBLE);

                                        // The WRAP_CONTENT height given here is replaced on the
                                        // next line. getDimensionPixelOffset truncates the width,
                                        // while getDimensionPixelSize rounds the height and never
                                        // returns less than 1 pixel for a non-zero dimension.
                                        LinearLayout.LayoutParams lay2 = new LinearLayout.LayoutParams(context.getResources().getDimensionPixelOffset(R.dimen.defultSpacing), LinearLayout.LayoutParams.WRAP_CONTENT);
                                        lay2.gravity = Gravity.CENTER;
                                        lay2.height = context.getResources().getDimensionPixelSize(R.dimen.appbar_padding_top);
                                        holder.messageSentBy.setLayoutParams(lay2);


                                    }
                                }
                            } else {

                                if (chat.getMessageType() != 23 && chat.getMessageType() != 27 && chat.getMessageType() > 12 && chat.getMessageType() < 26) {
                                    if (((VideoText) holder).message_sent_view != null)
                                        (( VideoText) holder).message_sent_view.setVisibility(View.GONE);
                                } else if (holder.message_sent_view != null) {

                                    holder.message_sent_view.setVisibility(View.GONE);
                                    holder.messageSentBy.setVisibility(View.GONE);
                                }

                            }
                            // One-to-one chats never show a designation, for incoming messages as
                            // well.
                            if(holder.tv_userDesignation!=null)
                                holder.tv_userDesignation.setVisibility(View.GONE);
                        }
                        // Messages from others never show the sent-status icon.
                        if (holder.msgSentStatus != null) {
                            holder.msgSentStatus.setVisibility(View.GONE);
                        }
                        // Binding an incoming message with status 5 sets it to 4 in the model
                        // before calling updateSeenStatus, so rebinding the same item does not
                        // report it again. Type 27 is never reported.
                        if (chat.getMessageStatus() == 5 && chat.getMessageType() != 27) {
                            chat.setMessageStatus(4);
                            updateSeenStatus(chat.getMsgId());
                        }

                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
        }
    }

}
