package com.torviro.troopim.activity.chat.singleChat.adapter;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.DisplayMetrics;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;
import com.torviro.troopim.Helper.FileFormatHelper;
import com.torviro.troopim.Helper.Helper;
import com.torviro.troopim.Helper.Navigation;
import com.torviro.troopim.Helper.TimeHelper;
import com.torviro.troopim.R;
import com.torviro.troopim.activity.chat.singleChat.CattleCallConversationActivity;
import com.torviro.troopim.activity.chat.singleChat.ChatActivity;
import com.torviro.troopim.activity.chat.singleChat.adapter.holder.BaseHolder;
import com.torviro.troopim.activity.chat.singleChat.adapter.holder.FileNameEditedText;
import com.torviro.troopim.activity.chat.singleChat.adapter.holder.VideoText;
import com.torviro.troopim.activity.chat.singleChat.model.ChatMessage;
import com.torviro.troopim.socket.AppSocket;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Binds chat message rows to BaseHolder subclasses and handles message clicks. Call, screen-share
 * and file-rename rows are system messages whose body is a JSON string.
 */
public class ChatAdapter extends RecyclerView.Adapter<BaseHolder> implements MessageClickListner {

    int width;
    int height;
    float dpHeight, dpWidth;
    float scale = 0;
    private Context context;
    private Handler mainHandler;

    /**
     * The embed URL is built only when a YouTube id can be read from the message text. Otherwise
     * url stays empty.
     */
    public void openWebView(BaseHolder viewHolder, ChatMessage message) {
        Helper helper = Helper.getInstance();
        String message_data = message.getMessage();
        String url = "";
        String video_id = helper.getYoutubeVideoId(message_data);

        if (video_id != null) {
            url = "http://youtube.com/embed/" + video_id;
        }
    }

    /**
     * The argument goes into the iframe's src exactly as passed, followed by "?fs=0", so callers
     * supply the full source address.
     */
    public String getHTML(String videoId) {
        String html = "<iframe class=\"youtube-player\" style=\"border: 0; width: 100%; height: 95%; padding:0px; margin:0px\" "
                + "id=\"ytplayer\" type=\"text/html\" src="
                + videoId
                + "?fs=0" + " frameborder= 0"
                + "></iframe>";
        return html;
    }

    /**
     * Pixel size comes from whichever of the two chat activities hosts the adapter. Any other
     * context falls back to the sizes stored on AppSocket. Failures are only logged, so the fields
     * keep their earlier values.
     */
    private void getScreenHeightAndWidth() {
        try {
            DisplayMetrics displaymetrics = new DisplayMetrics();
            if (context instanceof ChatActivity) {
                ((ChatActivity) context).getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
                height = displaymetrics.heightPixels;
                width = displaymetrics.widthPixels;
            } else if (context instanceof CattleCallConversationActivity) {
                ((CattleCallConversationActivity) context).getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
                height = displaymetrics.heightPixels;
                width = displaymetrics.widthPixels;
            } else {
                height = AppSocket.deviceHeight;
                width = AppSocket.deviceWidth;
            }

            float density = context.getResources().getDisplayMetrics().density;
            dpHeight = displaymetrics.heightPixels / density;
            dpWidth = displaymetrics.widthPixels / density;
            // scale is the display density, the factor for converting dp to pixels.
            scale = context.getResources().getDisplayMetrics().density;
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    /**
     * The holder must be a VideoText. A wrong holder type throws ClassCastException, which is
     * caught and logged, leaving the row unbound.
     */
    private void setTheBurnoutView(ChatMessage message, BaseHolder baseHolder) {
        try {
            Drawable drawable = null;

            drawable = context.getResources().getDrawable(R.drawable.ic_burnout_active_without_beta);

            ((VideoText) baseHolder).calling_time_text.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);

            ((VideoText) baseHolder).call_duration.setVisibility(View.GONE);
            ((VideoText) baseHolder).calling_time_text.setText(context.getResources().getString(R.string.Burnout_Activated));
            ((VideoText) baseHolder).call_text_views.setBackground(ContextCompat.getDrawable(context, R.drawable.red_dotted_bg));

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Renders screen-share events: 15 is a completed session, 16 is a declined one, and 17 is a
     * call with several outcomes. The body must be a JSON object; if parsing fails, the catch
     * leaves the row as it was last bound.
     */
    private void setTheScreenShareView(ChatMessage message, BaseHolder baseHolder) {
        try {
            JSONObject jsonObject = Helper.stringToJsonObject(message.getMessage());
            // call_time is converted from India time to local time before it is formatted for
            // display.
            String modified_time = Helper.getInstance().indiaTimeTolocalTime(jsonObject.optString("call_time"));
            modified_time = TimeHelper.getInstance().getMessagesTime(modified_time);
            Drawable drawable = null;

            // Type 15 gets a green icon and every other type a red one, with separate variants for
            // own and received messages.
            if (message.getMessageType() == 15) {
                if (!message.isMine()) {
                    drawable = context.getResources().getDrawable(R.drawable.ic_screensharing_greenme);
                } else {
                    drawable = context.getResources().getDrawable(R.drawable.ic_screensharing_green);
                }
            } else {
                if (!message.isMine()) {
                    drawable = context.getResources().getDrawable(R.drawable.ic_screensharing_red);
                } else {
                    drawable = context.getResources().getDrawable(R.drawable.ic_screensharing_red_me);
                }
            }
            ((VideoText) baseHolder).calling_time_text.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
            // Holders are recycled, so each branch sets the visibility of call_duration and
            // llLiveText itself. Otherwise a row would keep the state of the message it last
            // showed.
            switch (message.getMessageType()) {
                case 15:
                    ((VideoText) baseHolder).call_duration.setVisibility(View.VISIBLE);
                    ((VideoText) baseHolder).calling_time_text.setText(context.getString(R.string.Screensharing) + modified_time.trim());
                    ((VideoText) baseHolder).call_duration.setText(" (" + jsonObject.optString("duration") + ")");
                    ((VideoText) baseHolder).call_text_views.setBackground(ContextCompat.getDrawable(context, R.drawable.green_dotted_bg));
                    ((VideoText) baseHolder).llLiveText.setVisibility(View.GONE);
                    break;
                case 16:
                    if (message.isMine()) {
                        ((VideoText) baseHolder).calling_time_text.setText(context.getString(R.string.user_declined_screensharing) + modified_time.trim());
                    } else {
                        ((VideoText) baseHolder).calling_time_text.setText(context.getString(R.string.you_declined_screensharing) + modified_time.trim());
                    }

                    ((VideoText) baseHolder).call_text_views.setBackground(ContextCompat.getDrawable(context, R.drawable.red_dotted_bg));
                    ((VideoText) baseHolder).call_duration.setVisibility(View.GONE);
                    ((VideoText) baseHolder).llLiveText.setVisibility(View.GONE);
                    break;
                case 17:
                    // optString never returns null, but a JSON null can show up as the text
                    // "null". Empty or "null" call_id and call_ended values are treated as a
                    // missed share.
                    if (jsonObject.optString("call_id") != null && !jsonObject.optString("call_id").trim().isEmpty() && !jsonObject.optString("call_id").trim().equals("null")) {
                        if (jsonObject.optString("call_ended") != null && !jsonObject.optString("call_ended").trim().isEmpty() && !jsonObject.optString("call_ended").trim().equals("null")) {
                            // call_ended 0 means the call can still be joined, 2 means the user is
                            // waiting, and any other value means missed.
                            if (jsonObject.optInt("call_ended") == 0) {
                                JSONArray jSON2Array = Helper.stringToJsonArray(jsonObject.optString("participants"));
                                // Two entries of the participants array are excluded from the
                                // count. With 5 entries the text reads "+3", and with exactly 2
                                // the number is left out.
                                String calling_participents = String.valueOf(jSON2Array.length() - 2);
                                if (calling_participents.trim().equals("0")) {
                                    calling_participents = "";
                                }
                                ((VideoText) baseHolder).calling_time_text.setText(jsonObject.optString("sender_name") + ", +" + calling_participents + " tried calling you @" + modified_time.trim());
                                ((VideoText) baseHolder).llLiveText.setVisibility(View.VISIBLE);
                                ((VideoText) baseHolder).tvJoinButton.setText(context.getString(R.string.Join_Now));
                                ((VideoText) baseHolder).tvJoinButton.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        try {
                                            JSONObject jsonObject1 = new JSONObject();
                                            jsonObject1.put("message", message.getMessage());
                                            jsonObject1.put("message_id", message.getMsgId());
                                            // What code 20 carries the raw message body and
                                            // message id to the screen's handler, which starts the
                                            // join.
                                            mainHandler.obtainMessage(20, jsonObject1).sendToTarget();
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                });
                                ((VideoText) baseHolder).calling_time_text.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                                ((VideoText) baseHolder).call_text_views.setBackground(ContextCompat.getDrawable(context, R.drawable.green_dotted_bg));
                                ((VideoText) baseHolder).call_duration.setVisibility(View.GONE);
                            } else if (jsonObject.optInt("call_ended") == 2) {
                                JSONArray jSON2Array = Helper.stringToJsonArray(jsonObject.optString("participants"));
                                String calling_participents = String.valueOf(jSON2Array.length() - 2);
                                if (calling_participents.trim().equals("0")) {
                                    calling_participents = "";
                                }
                                ((VideoText) baseHolder).calling_time_text.setText(jsonObject.optString("sender_name") + ", +" + calling_participents + " tried calling you @" + modified_time.trim());
                                ((VideoText) baseHolder).llLiveText.setVisibility(View.VISIBLE);
                                ((VideoText) baseHolder).tvJoinButton.setText(context.getString(R.string.Waiting));
                                ((VideoText) baseHolder).calling_time_text.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                                ((VideoText) baseHolder).call_text_views.setBackground(ContextCompat.getDrawable(context, R.drawable.green_dotted_bg));
                                ((VideoText) baseHolder).call_duration.setVisibility(View.GONE);
                            } else {
                                if (message.isMine()) {
                                    ((VideoText) baseHolder).calling_time_text.setText(context.getString(R.string.user_missed_screensharing) + modified_time.trim());
                                } else {
                                    ((VideoText) baseHolder).calling_time_text.setText(context.getString(R.string.you_missed_screensharing) + modified_time.trim());
                                }
                                ((VideoText) baseHolder).llLiveText.setVisibility(View.GONE);
                                ((VideoText) baseHolder).call_text_views.setBackground(ContextCompat.getDrawable(context, R.drawable.red_dotted_bg));
                                ((VideoText) baseHolder).call_duration.setVisibility(View.GONE);
                            }
                        } else {
                            if (message.isMine()) {
                                ((VideoText) baseHolder).calling_time_text.setText(context.getString(R.string.user_missed_screensharing) + modified_time.trim());
                            } else {
                                ((VideoText) baseHolder).calling_time_text.setText(context.getString(R.string.you_missed_screensharing) + modified_time.trim());
                            }
                            ((VideoText) baseHolder).llLiveText.setVisibility(View.GONE);
                            ((VideoText) baseHolder).call_text_views.setBackground(ContextCompat.getDrawable(context, R.drawable.red_dotted_bg));
                            ((VideoText) baseHolder).call_duration.setVisibility(View.GONE);
                        }
                    } else {
                        if (message.isMine()) {
                            ((VideoText) baseHolder).calling_time_text.setText(context.getString(R.string.user_missed_screensharing) + modified_time.trim());
                        } else {
                            ((VideoText) baseHolder).calling_time_text.setText(context.getString(R.string.you_missed_screensharing) + modified_time.trim());
                        }
                        ((VideoText) baseHolder).llLiveText.setVisibility(View.GONE);
                        ((VideoText) baseHolder).call_text_views.setBackground(ContextCompat.getDrawable(context, R.drawable.red_dotted_bg));
                        ((VideoText) baseHolder).call_duration.setVisibility(View.GONE);
                    }
                    break;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Builds the "modified" or "renamed" notice for an attachment and makes only the file name
     * clickable. The holder must be a FileNameEditedText.
     */
    public void setTheFileNameChanged(ChatMessage msgFileNameChanged, BaseHolder baseHolder) {
        try {
            JSONObject jsonObject = Helper.stringToJsonObject(msgFileNameChanged.getMessage());
            // modified_time is converted from India time to local time and then into the chat time
            // format.
            String modified_time = Helper.getInstance().indiaTimeTolocalTime(jsonObject.optString("modified_time"));
            modified_time = TimeHelper.getInstance().getMessagesTime(modified_time);

            int fileType = FileFormatHelper.getInstance().getFileType(jsonObject.optString("attachment_extension"));

            ((FileNameEditedText) baseHolder).ivAttachmentFile.setImageResource(Helper.getInstance().getAttachmentIconSmall(fileType));
            // When modified_by is present, its user_id is compared with the logged-in user to
            // choose "You" or the editor's name. Without it, isMine() and the sender name decide.
            JSONObject object = jsonObject.optJSONObject("modified_by");

            String fileNameChangeInfo = "";
            int starting, ending;
            if (object != null) {
                // Type 1 means the content was modified. Any other type is a rename and also shows
                // the old name.
                if (jsonObject.optInt("type") == 1) {
                    if (object.optString("user_id").equals(AppSocket.loginUserID)) {
                        fileNameChangeInfo = "You modified " + jsonObject.optString("attachment_name") + " @ " + modified_time.trim();
                        String one = "You modified ";
                        // starting and ending must cover exactly attachment_name inside
                        // fileNameChangeInfo, so each prefix "one" has to match the start of the
                        // sentence character for character. For example, "You modified " is 13
                        // chars, so "a.pdf" is spanned from 13 to 18.
                        starting = one.length();
                        ending = one.length() + jsonObject.optString("attachment_name").length();
                    } else {
                        fileNameChangeInfo = object.optString("name") + " modified " + jsonObject.optString("attachment_name") + " @ " + modified_time.trim();
                        String one = object.optString("name") + " modified ";
                        starting = one.length();
                        ending = one.length() + jsonObject.optString("attachment_name").length();
                    }
                } else {
                    if (object.optString("user_id").equals(AppSocket.loginUserID)) {
                        fileNameChangeInfo = "You renamed " + jsonObject.optString("old_attachment_name") + " to " + jsonObject.optString("attachment_name") + " @ " + modified_time.trim();
                        String one = "You renamed " + jsonObject.optString("old_attachment_name") + " to ";
                        starting = one.length();
                        ending = one.length() + jsonObject.optString("attachment_name").length();
                    } else {
                        fileNameChangeInfo = object.optString("name") + " renamed " + jsonObject.optString("old_attachment_name") + " to " + jsonObject.optString("attachment_name") + " @ " + modified_time.trim();
                        String one = object.optString("name") + " renamed " + jsonObject.optString("old_attachment_name") + " to ";
                        starting = one.length();
                        ending = one.length() + jsonObject.optString("attachment_name").length();
                    }
                }
            } else {
                if (!msgFileNameChanged.isMine()) {
                    if (jsonObject.optInt("type") == 1) {
                        fileNameChangeInfo = msgFileNameChanged.getSenderName() + " modified " + jsonObject.optString("attachment_name") + " @ " + modified_time.trim();
                        String one = msgFileNameChanged.getSenderName() + " modified ";
                        starting = one.length();
                        ending = one.length() + jsonObject.optString("attachment_name").length();
                    } else {
                        fileNameChangeInfo = msgFileNameChanged.getSenderName() + " renamed " + jsonObject.optString("old_attachment_name") + " to " + jsonObject.optString("attachment_name") + " @ " + modified_time.trim();
                        String one = msgFileNameChanged.getSenderName() + " renamed " + jsonObject.optString("old_attachment_name") + " to ";
                        starting = one.length();
                        ending = one.length() + jsonObject.optString("attachment_name").length();
                    }
                } else if (jsonObject.optInt("type") == 1) {
                    fileNameChangeInfo = "You modified " + jsonObject.optString("attachment_name") + " @ " + modified_time.trim();
                    String one = "You modified ";
                    starting = one.length();
                    ending = one.length() + jsonObject.optString("attachment_name").length();
                } else {
                    fileNameChangeInfo = "You renamed " + jsonObject.optString("old_attachment_name") + " to " + jsonObject.optString("attachment_name") + " @ " + modified_time.trim();
                    String one = "You renamed " + jsonObject.optString("old_attachment_name") + " to ";
                    starting = one.length();
                    ending = one.length() + jsonObject.optString("attachment_name").length();
                }
            }

            // Every branch above assigns starting and ending, which the compiler requires before
            // setSpan.
            SpannableString spannablefileNameChangeInfo = new SpannableString(fileNameChangeInfo);

            // The file name part of the text opens the conversation's files
            ClickableSpan clickableSpan = new ClickableSpan() {
                @Override
                public void onClick(View view) {
                    // The receiver details come from ChatActivity's static fields, not from this
                    // message.
                    Navigation.getInstance().openUserFiles(context, ChatActivity.receiverId, ChatActivity.reciverName, msgFileNameChanged.getEntityType(),
                            ChatActivity.isReceiverIsOrangeMember, ChatActivity.isOragneGroup, "Tm Files", jsonObject.optString("attachment_name"), true);
                }

                @Override
                public void updateDrawState(TextPaint ds) {
                    super.updateDrawState(ds);
                    // No underline and black text, so the link looks like the rest of the
                    // sentence.
                    ds.setUnderlineText(false);
                    ds.setColor(Color.BLACK);
                }
            };
            // SPAN_EXCLUSIVE_EXCLUSIVE keeps the span from growing onto text inserted at its
            // edges.
            spannablefileNameChangeInfo.setSpan(clickableSpan, starting, ending, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);


            ((FileNameEditedText) baseHolder).calling_time_text.setText(spannablefileNameChangeInfo);
            ((FileNameEditedText) baseHolder).call_text_views.setBackground(ContextCompat.getDrawable(context, R.drawable.green_dotted_bg));

            ((FileNameEditedText) baseHolder).calling_time_text.setMovementMethod(LinkMovementMethod.getInstance());
            ((FileNameEditedText) baseHolder).calling_time_text.setHighlightColor(Color.TRANSPARENT);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


}
