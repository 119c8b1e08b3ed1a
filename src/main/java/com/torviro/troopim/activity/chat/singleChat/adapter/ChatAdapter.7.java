package com.torviro.troopim.activity.chat.singleChat.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;
import com.torviro.troopim.Helper.Helper;
import com.torviro.troopim.Helper.TimeHelper;
import com.torviro.troopim.R;
import com.torviro.troopim.activity.chat.singleChat.adapter.holder.BaseHolder;
import com.torviro.troopim.activity.chat.singleChat.adapter.holder.VideoText;
import com.torviro.troopim.activity.chat.singleChat.model.ChatMessage;

import org.json.JSONObject;

/**
 * Adapter for the chat list. The two methods shown bind call-event messages (video and audio) onto
 * a holder, using the call details stored as JSON in the message body.
 */
public class ChatAdapter extends RecyclerView.Adapter<BaseHolder> implements MessageClickListner {
    private Context context;
    private Handler mainHandler;

    /**
     * Binds a video-call message of type 12, 13 or 14. The icon is chosen first and the text,
     * colours and join row second, so that the live-call branches can clear the icon that was just
     * set.
     */
    public void setTheVideoCallViews(final ChatMessage chatmMessage, BaseHolder holder) {
        try {
            // The message body is parsed as JSON. Any failure here or below is caught at the end,
            // so the holder can be left partly updated.
            JSONObject messageObject = Helper.stringToJsonObject(chatmMessage.getMessage());

            String calling_time = messageObject.optString("call_time");
            TimeHelper timeHelper = TimeHelper.getInstance();
            // A missing call_time becomes an empty string with optString, and that empty string is
            // still passed to indiaTimeTolocalTime and getMessagesTime.
            calling_time = timeHelper.getMessagesTime(Helper.getInstance().indiaTimeTolocalTime(calling_time));

            Drawable video_call_icon = null;
            Resources resources = context.getResources();
            // The icon depends on both the type and the direction. Type 12 uses the duration icon
            // when mine and the incoming icon otherwise.
            switch (chatmMessage.getMessageType()) {
                case 12:
                    video_call_icon = resources.getDrawable(R.drawable.video_call_duration);
                    if (!chatmMessage.isMine()) {
                        video_call_icon = resources.getDrawable(R.drawable.incoming_video_call_active);
                    }
                    break;
                case 14:
                case 13:
                // Types 13, 14 and any unknown type all share the missed-call icons.
                default:
                    video_call_icon = resources.getDrawable(R.drawable.missed_video_call_others);
                    if (!chatmMessage.isMine()) {
                        video_call_icon = resources.getDrawable(R.drawable.missed_video_call_you);
                    }
                    break;
            }
            // Only the icon assignment is guarded by the holder type.
            if (holder instanceof VideoText) {
                ((VideoText) holder).calling_time_text.setCompoundDrawablesWithIntrinsicBounds(video_call_icon, null, null, null);
            }
            // Type 12 shows the duration with a green background. Type 13 shows declined text, and
            // type 14 depends on call_id and call_ended. Any other type keeps whatever text the
            // holder already had.
            switch (chatmMessage.getMessageType()) {
                case 12:
                    ((VideoText) holder).call_duration.setVisibility(View.VISIBLE);
                    ((VideoText) holder).calling_time_text.setText(context.getString(R.string.Video_Call) + " @" + calling_time.trim());
                    ((VideoText) holder).call_duration.setText(" (" + messageObject.optString("duration") + ")");
                    ((VideoText) holder).call_text_views.setBackground(ContextCompat.getDrawable(context, R.drawable.green_dotted_bg));
                    ((VideoText) holder).llLiveText.setVisibility(View.GONE);
                    break;
                case 14:
                    // optString returns "null" for a JSON null value, so both an empty call_id and
                    // a "null" call_id fall through to the missed-call text.
                    if (null != messageObject.optString("call_id") && !messageObject.optString("call_id").trim().isEmpty() && !messageObject.optString("call_id").trim().equals("null")) {
                        //Check for the call end status
                        if (null != messageObject.optString("call_ended") && !messageObject.optString("call_ended").trim().isEmpty() && !messageObject.optString("call_ended").trim().equals("null")) {
                            // optInt returns 0 when call_ended cannot be read as a number. Such a
                            // value therefore takes this live-call branch, where the join row is
                            // shown and the icon is cleared.
                            if (messageObject.optInt("call_ended") == 0) {

                                // This is the participant count minus two. For example, 5
                                // participants give "3", so the text reads "name, +3 tried calling
                                // you @time".
                                String participantArray = String.valueOf(Helper.stringToJsonArray(messageObject.optString("participants")).length() - 2);
                                // With exactly 2 participants the count is blanked, and the text
                                // reads "name, + tried calling you @time".
                                if (participantArray.trim().equals("0"))
                                    participantArray = "";

                                ((VideoText) holder).calling_time_text.setText(messageObject.optString("sender_name") + ", +" + participantArray + " tried calling you @" + calling_time.trim());
                                ((VideoText) holder).llLiveText.setVisibility(View.VISIBLE);
                                ((VideoText) holder).tvJoinButton.setText(context.getString(R.string.Join_Now));
                                ((VideoText) holder).tvJoinButton.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        try {
                                            JSONObject obj = new JSONObject();
                                            obj.put("message", chatmMessage.getMessage());
                                            obj.put("message_id", chatmMessage.getMsgId());
                                            // The click posts what=20 to mainHandler, carrying the
                                            // raw message body and the message id. The closure
                                            // captures this message, so a recycled holder gets a
                                            // new listener only when it is bound again in this
                                            // state.
                                            mainHandler.obtainMessage(20, obj).sendToTarget();
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }

                                    }
                                });

                                ((VideoText) holder).calling_time_text.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                                ((VideoText) holder).call_text_views.setBackground(ContextCompat.getDrawable(context, R.drawable.green_dotted_bg));
                                ((VideoText) holder).call_duration.setVisibility(View.GONE);
                            } else if (messageObject.optInt("call_ended") == 2) {
                                // call_ended 2 shows the same caller text as 0, but with the
                                // Waiting label. No click listener is set in this branch.
                                String participantArray = String.valueOf(Helper.stringToJsonArray(messageObject.optString("participants")).length() - 2);
                                if (participantArray.trim().equals("0"))
                                    participantArray = "";

                                ((VideoText) holder).calling_time_text.setText(messageObject.optString("sender_name") + ", +" + participantArray + " tried calling you @" + calling_time.trim());
                                ((VideoText) holder).llLiveText.setVisibility(View.VISIBLE);
                                ((VideoText) holder).tvJoinButton.setText(context.getString(R.string.Waiting));

                                ((VideoText) holder).calling_time_text.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                                ((VideoText) holder).call_text_views.setBackground(ContextCompat.getDrawable(context, R.drawable.green_dotted_bg));
                                ((VideoText) holder).call_duration.setVisibility(View.GONE);

                            } else {
                                // Any other call_ended value is shown as a missed call. The
                                // wording depends on whether the message is mine.
                                if (chatmMessage.isMine()) {
                                    ((VideoText) holder).calling_time_text.setText(context.getString(R.string.user_missed_videocall) + calling_time.trim());
                                } else {
                                    ((VideoText) holder).calling_time_text.setText(context.getString(R.string.you_missed_videocall) + calling_time.trim());
                                }
                                ((VideoText) holder).llLiveText.setVisibility(View.GONE);
                                ((VideoText) holder).call_text_views.setBackground(ContextCompat.getDrawable(context, R.drawable.red_dotted_bg));
                                ((VideoText) holder).call_duration.setVisibility(View.GONE);
                            }

                        } else {
                            // A call_id without a usable call_ended is also shown as a missed
                            // call.
                            if (chatmMessage.isMine()) {
                                ((VideoText) holder).calling_time_text.setText(context.getString(R.string.user_missed_videocall) + calling_time.trim());
                            } else {
                                ((VideoText) holder).calling_time_text.setText(context.getString(R.string.you_missed_videocall) + calling_time.trim());
                            }
                            ((VideoText) holder).llLiveText.setVisibility(View.GONE);
                            ((VideoText) holder).call_text_views.setBackground(ContextCompat.getDrawable(context, R.drawable.red_dotted_bg));
                            ((VideoText) holder).call_duration.setVisibility(View.GONE);
                        }

                    } else {
                        if (chatmMessage.isMine()) {
                            ((VideoText) holder).calling_time_text.setText(context.getString(R.string.user_missed_videocall) + calling_time.trim());
                        } else {
                            ((VideoText) holder).calling_time_text.setText(context.getString(R.string.you_missed_videocall) + calling_time.trim());
                        }
                        ((VideoText) holder).llLiveText.setVisibility(View.GONE);
                        ((VideoText) holder).call_text_views.setBackground(ContextCompat.getDrawable(context, R.drawable.red_dotted_bg));
                        ((VideoText) holder).call_duration.setVisibility(View.GONE);
                    }
                    break;
                // Type 13 is shown as a declined call with a red background, and the join row is
                // hidden.
                case 13:
                    if (chatmMessage.isMine()) {
                        ((VideoText) holder).calling_time_text.setText(context.getString(R.string.user_declined_videocall) + calling_time.trim());
                    } else {
                        ((VideoText) holder).calling_time_text.setText(context.getString(R.string.you_declined_videocall) + calling_time.trim());
                    }

                    ((VideoText) holder).call_text_views.setBackground(ContextCompat.getDrawable(context, R.drawable.red_dotted_bg));
                    ((VideoText) holder).call_duration.setVisibility(View.GONE);
                    ((VideoText) holder).llLiveText.setVisibility(View.GONE);
                    break;
                // Unknown types leave the text, background and visibility untouched; only the icon
                // was set.
                default:
                    break;
            }
        } catch (Exception e) {
            // Errors are only logged, and the row keeps whatever values were assigned before the
            // failure.
            e.printStackTrace();
        }
    }

    /**
     * Binds an audio-call message of type 20, 21 or 22. It follows the same order and call_ended
     * rules as the video method, but with voice-call strings.
     */
    public void setTheAudioCallViews(final ChatMessage chatmMessage, BaseHolder holder) {
        try {
            JSONObject messageObject = Helper.stringToJsonObject(chatmMessage.getMessage());

            String calling_time = messageObject.optString("call_time");
            TimeHelper timeHelper = TimeHelper.getInstance();
            // As in the video method, a missing call_time becomes an empty string before
            // conversion.
            calling_time = timeHelper.getMessagesTime(Helper.getInstance().indiaTimeTolocalTime(calling_time));

            Drawable video_call_icon = null;
            Resources resources = context.getResources();
            // Here the sent icons are used when the message is mine, and the received icons
            // otherwise.
            switch (chatmMessage.getMessageType()) {
                case 20:
                    video_call_icon = resources.getDrawable(R.drawable.ic_received);
                    if (chatmMessage.isMine()) {
                        video_call_icon = resources.getDrawable(R.drawable.ic_sent);
                    }
                    break;
                case 21:
                // Types 21, 22 and any unknown type share the missed icons.
                default:
                    video_call_icon = resources.getDrawable(R.drawable.ic_receive_missed);
                    if (chatmMessage.isMine()) {
                        video_call_icon = resources.getDrawable(R.drawable.ic_send_missed);
                    }
                    break;
            }
            ((VideoText) holder).calling_time_text.setCompoundDrawablesWithIntrinsicBounds(video_call_icon, null, null, null);

            // Type 20 shows the duration in green. Type 21 shows declined text in red. Type 22
            // follows the call_id and call_ended checks.
            switch (chatmMessage.getMessageType()) {
                case 20:
                    ((VideoText) holder).call_duration.setVisibility(View.VISIBLE);
                    ((VideoText) holder).calling_time_text.setText(context.getString(R.string.Audio_Call) + " @" + calling_time.trim());
                    ((VideoText) holder).call_duration.setText(" (" + messageObject.optString("duration") + ")");
                    ((VideoText) holder).call_text_views.setBackground(ContextCompat.getDrawable(context, R.drawable.green_dotted_bg));
                    ((VideoText) holder).llLiveText.setVisibility(View.GONE);
                    break;
                case 21:
                    if (chatmMessage.isMine()) {
                        ((VideoText) holder).calling_time_text.setText(context.getString(R.string.user_declined_voicecall) + calling_time.trim());
                    } else {
                        ((VideoText) holder).calling_time_text.setText(context.getString(R.string.you_declined_voicecall) + calling_time.trim());
                    }

                    ((VideoText) holder).call_text_views.setBackground(ContextCompat.getDrawable(context, R.drawable.red_dotted_bg));
                    ((VideoText) holder).call_duration.setVisibility(View.GONE);
                    ((VideoText) holder).llLiveText.setVisibility(View.GONE);
                    break;
                case 22:

                    // This check treats an empty call_id and a "null" call_id the same way, as in
                    // the video branch.
                    if (null != messageObject.optString("call_id") && !messageObject.optString("call_id").trim().isEmpty() && !messageObject.optString("call_id").trim().equals("null")) {
                        //Check for the call end status
                        if (null != messageObject.optString("call_ended") && !messageObject.optString("call_ended").trim().isEmpty() && !messageObject.optString("call_ended").trim().equals("null")) {
                            // A non-numeric call_ended reads as 0 here as well, so it shows Join
                            // Now.
                            if (messageObject.optInt("call_ended") == 0) {

                                // Worked example: a participants array of 4 gives "+2", and an
                                // array of 2 gives "+".
                                String participantArray = String.valueOf(Helper.stringToJsonArray(messageObject.optString("participants")).length() - 2);
                                if (participantArray.trim().equals("0"))
                                    participantArray = "";

                                ((VideoText) holder).calling_time_text.setText(messageObject.optString("sender_name") + ", +" + participantArray + " tried calling you @" + calling_time.trim());
                                ((VideoText) holder).llLiveText.setVisibility(View.VISIBLE);
                                ((VideoText) holder).tvJoinButton.setText(context.getString(R.string.Join_Now));
                                ((VideoText) holder).tvJoinButton.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        try {
                                            JSONObject obj = new JSONObject();
                                            obj.put("message", chatmMessage.getMessage());
                                            obj.put("message_id", chatmMessage.getMsgId());
                                            // This posts the same what=20 payload as the video
                                            // join button.
                                            mainHandler.obtainMessage(20, obj).sendToTarget();
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }

                                    }
                                });

                                ((VideoText) holder).calling_time_text.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                                ((VideoText) holder).call_text_views.setBackground(ContextCompat.getDrawable(context, R.drawable.green_dotted_bg));
                                ((VideoText) holder).call_duration.setVisibility(View.GONE);
                            } else if (messageObject.optInt("call_ended") == 2) {
                                // call_ended 2 shows Waiting without setting a listener. The icon
                                // is cleared after the background and visibility changes.
                                String participantArray = String.valueOf(Helper.stringToJsonArray(messageObject.optString("participants")).length() - 2);
                                if (participantArray.trim().equals("0"))
                                    participantArray = "";

                                ((VideoText) holder).calling_time_text.setText(messageObject.optString("sender_name") + ", +" + participantArray + " tried calling you @" + calling_time.trim());
                                ((VideoText) holder).llLiveText.setVisibility(View.VISIBLE);
                                ((VideoText) holder).tvJoinButton.setText(context.getString(R.string.Waiting));

                                ((VideoText) holder).call_text_views.setBackground(ContextCompat.getDrawable(context, R.drawable.green_dotted_bg));
                                ((VideoText) holder).call_duration.setVisibility(View.GONE);
                                ((VideoText) holder).calling_time_text.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);

                            } else {
                                if (chatmMessage.isMine()) {
                                    ((VideoText) holder).calling_time_text.setText(context.getString(R.string.user_missed_voicecall) + calling_time.trim());
                                } else {
                                    ((VideoText) holder).calling_time_text.setText(context.getString(R.string.you_missed_voicecall) + calling_time.trim());
                                }
                                ((VideoText) holder).llLiveText.setVisibility(View.GONE);
                                ((VideoText) holder).call_text_views.setBackground(ContextCompat.getDrawable(context, R.drawable.red_dotted_bg));
                                ((VideoText) holder).call_duration.setVisibility(View.GONE);
                            }

                        } else {
                            if (chatmMessage.isMine()) {
                                ((VideoText) holder).calling_time_text.setText(context.getString(R.string.user_missed_voicecall) + calling_time.trim());
                            } else {
                                ((VideoText) holder).calling_time_text.setText(context.getString(R.string.you_missed_voicecall) + calling_time.trim());
                            }
                            ((VideoText) holder).llLiveText.setVisibility(View.GONE);
                            ((VideoText) holder).call_text_views.setBackground(ContextCompat.getDrawable(context, R.drawable.red_dotted_bg));
                            ((VideoText) holder).call_duration.setVisibility(View.GONE);
                        }

                    } else {
                        // A call_id that is missing, empty or "null" produces the missed
                        // voice-call text.
                        if (chatmMessage.isMine()) {
                            ((VideoText) holder).calling_time_text.setText(context.getString(R.string.user_missed_voicecall) + calling_time.trim());
                        } else {
                            ((VideoText) holder).calling_time_text.setText(context.getString(R.string.you_missed_voicecall) + calling_time.trim());
                        }
                        ((VideoText) holder).llLiveText.setVisibility(View.GONE);
                        ((VideoText) holder).call_text_views.setBackground(ContextCompat.getDrawable(context, R.drawable.red_dotted_bg));
                        ((VideoText) holder).call_duration.setVisibility(View.GONE);
                    }
                    break;
                // Unknown types keep the previous text and visibility, as in the video method.
                default:
                    break;
            }

        } catch (Exception e) {
            // Errors are logged only, and nothing is rethrown to the caller.
            e.printStackTrace();
        }


    }
}
