package com.torviro.troopim.activity.chat.singleChat.adapter;
import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Build;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.recyclerview.widget.RecyclerView;
import com.torviro.troopim.Helper.Helper;
import com.torviro.troopim.Helper.Theme;
import com.torviro.troopim.R;
import com.torviro.troopim.activity.chat.singleChat.ChatActivity;
import com.torviro.troopim.activity.chat.singleChat.adapter.holder.AudioMessage;
import com.torviro.troopim.activity.chat.singleChat.adapter.holder.BaseHolder;
import com.torviro.troopim.activity.chat.singleChat.model.ChatMessage;
import com.torviro.troopim.socket.AppSocket;

import org.json.JSONObject;

public class ChatAdapter  extends RecyclerView.Adapter<BaseHolder> implements MessageClickListner {
    public boolean selectionMode;
    private Context context;
     private MediaPlayer mediaPlayer;

    /**
     * Selection highlight uses a dark shadow colour when PRESENT_THEME is 2, else the selected
     * colour. In selection mode, unselected rows are made transparent. Outside selection mode,
     * rows whose getBackground() is true keep their background.
     */
    public void setViewSelection(BaseHolder baseHolder, boolean selection, int pos, ChatMessage msg) {

        try {
            if (selection || selectionMode) {

                if (selection) {
                    if (baseHolder.itemView != null)
                        baseHolder.view_item.setBackgroundColor(
                                ContextCompat.getColor(context,
                                        Theme.PRESENT_THEME == 2 ? R.color.bgShadowColordark : R.color.burnout_item_selected_color));
                } else {
                    if (baseHolder.view_item != null)
                        baseHolder.view_item.setBackgroundColor(ContextCompat.getColor(context, R.color.transparent));
                }
                boolean burnout_alive=ChatActivity.is_burnout_active;

            } else {

                if(msg != null&&!msg.getBackground()) {


                    if(baseHolder.view_item!=null) {

                        baseHolder.view_item.setBackgroundColor(ContextCompat.getColor(context, R.color.transparent));

                    }

                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }


    /**
     * Binds an audio row either as a playable attachment or as a recall notice. Any exception is
     * logged and the holder stays as far as it was bound.
     */
    public void setAudioView(AudioMessage audioHolder, ChatMessage msg , int pos) {


        try {

            // Only statuses 1 and 3 show the playable audio attachment. Every other status takes
            // the else branch and shows the recalled-message text instead.
            if( msg.getStatus()==1||msg.getStatus()==3) {
                if(audioHolder.ivRecallImag!=null){
                    audioHolder.ivRecallImag.setVisibility(View.GONE);
                }

                audioHolder.audioAttachment.setVisibility(View.VISIBLE);
                if(audioHolder.txtMsg!=null){
                    audioHolder.txtMsg.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
                    // Clears text and drawables that the recall layout may have left on a recycled
                    // row.
                    audioHolder.txtMsg.setText(" ");
                    audioHolder.txtMsg.setCompoundDrawablesWithIntrinsicBounds(null,null,null,null);

                    if(msg.getMessageType() ==23){
                        RelativeLayout.LayoutParams params344 = (RelativeLayout.LayoutParams) audioHolder.txtMsg.getLayoutParams();
                        // Rows of type 23 pull txtMsg up with a negative top margin: -20 when
                        // screenIntches is under 7, otherwise -8.
                        if(AppSocket.screenIntches<7){
                            params344.setMargins(0, -20, 0 , 0);
                        }else {
                            params344.setMargins(0, -8, 0 , 0);
                        }
                        audioHolder.txtMsg.setLayoutParams(params344);
                    }

                }
                // Upload progress applies only to the user's own message that still has id "0",
                // has its file present and has isSync 0. Any other message hides all three
                // progress views.
                if(msg.getMsgId()!=null&&msg.getMsgId().equals("0")&&msg.isMine()&&audioHolder.tv_docuploadProgress!=null&&msg.isAttachmentDownloaded()&&msg.getIsSync()==0){
                    if(msg.getFileUploadProgress()!=null&&!msg.getFileUploadProgress().trim().isEmpty()&&!msg.getFileUploadProgress().equals("null")){
                        int progress=0;
                        if(msg.getFileUploadProgress().trim().length() > 0) {
                            // Drops a percent sign before parsing, so " 45% " becomes 45. A
                            // non-numeric string throws here, and the outer catch then leaves the
                            // rest of this holder unbound.
                            progress = Integer.parseInt(msg.getFileUploadProgress().trim().replace("%", ""));
                        }


                        // At 0 or 100 the row shows the indeterminate spinner instead of the
                        // determinate bar. For example, 45 shows docprogressBar at 45 and hides
                        // the spinner.
                        if(progress==0||progress==100){

                            if(audioHolder.normalProgress!=null){

                                // Below Lollipop, the spinner is tinted through a DrawableCompat
                                // wrapper. From Lollipop on, an SRC_IN colour filter is applied
                                // straight to the drawable.
                                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                                    Drawable unwrappedDrawable = audioHolder.normalProgress.getIndeterminateDrawable();
                                    Drawable wrappedDrawable = DrawableCompat.wrap(unwrappedDrawable);
                                    DrawableCompat.setTint(wrappedDrawable, ContextCompat.getColor(context, R.color.colorOnline));
                                    audioHolder.normalProgress.setIndeterminateDrawable(DrawableCompat.unwrap(wrappedDrawable));
                                } else {
                                    audioHolder.normalProgress.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(context, R.color.colorOnline), PorterDuff.Mode.SRC_IN);
                                }


                                audioHolder.normalProgress.setVisibility(View.VISIBLE);
                            }

                            if(audioHolder.docprogressBar!=null){
                                audioHolder.docprogressBar.setVisibility(View.GONE);
                            }
                        }else {
                            if(audioHolder.normalProgress!=null){
                                audioHolder.normalProgress.setVisibility(View.GONE);
                            }

                            if(audioHolder.docprogressBar!=null){

                                audioHolder.docprogressBar.setVisibility(View.VISIBLE);
                                audioHolder.docprogressBar.setProgress(progress);
                            }
                        }
                    }
                }else {
                    if(audioHolder.docprogressBar!=null){
                        audioHolder.docprogressBar.setVisibility(View.GONE);
                    }

                    if(audioHolder.normalProgress!=null){
                        audioHolder.normalProgress.setVisibility(View.GONE);
                    }

                    if(audioHolder.tv_docuploadProgress!=null){
                        audioHolder.tv_docuploadProgress.setVisibility(View.GONE);
                    }
                }

                if(msg.getMsgId()!=null&&msg.getMsgId().equals("0")&&msg.isMine()) {

                    if(msg.isAttachmentDownloaded()&&audioHolder.upload_retry_doc_attachment!=null&&(msg.getFileUpladError()||msg.getIsSync()==0)) {

                        // The retry icon shows only when there is no upload progress text. Any
                        // non-blank progress string hides it.
                        if(msg.getFileUploadProgress()==null||(msg.getFileUploadProgress().trim().isEmpty()&&msg.getFileUploadProgress().trim().length()==0)) {
                            if(audioHolder.upload_retry_doc_attachment!=null){
                                audioHolder.upload_retry_doc_attachment.setVisibility(View.VISIBLE);
                            }

                            if(audioHolder.tv_docuploadProgress!=null){
                                audioHolder.tv_docuploadProgress.setVisibility(View.GONE);
                            }
                        }else {
                            if(audioHolder.upload_retry_doc_attachment!=null){
                                audioHolder.upload_retry_doc_attachment.setVisibility(View.GONE);
                            }
                        }

                    }else {
                        if(audioHolder.upload_retry_doc_attachment!=null){
                            audioHolder.upload_retry_doc_attachment.setVisibility(View.GONE);
                        }
                    }
                }else {
                    if(audioHolder.upload_retry_doc_attachment!=null){
                        audioHolder.upload_retry_doc_attachment.setVisibility(View.GONE);
                    }
                }

                if(msg.getMessageAttachment()!=null&&!msg.getMessageAttachment().trim().isEmpty()&&!msg.getMessageAttachment().equals("null")) {
                    // Strips quotes and keeps the last path segment. For example,
                    // "\"media/a/voice.mp3\"" gives "voice.mp3". A name with no slash is kept
                    // whole.
                    String attachmentName=msg.getMessageAttachment().replaceAll("\"","");
                    String[] withoutPath=attachmentName.split("/");
                    String fileName=withoutPath[withoutPath.length-1];
                    // A downloaded file shows its name in the attachment label. Otherwise the name
                    // goes in the download status label.
                    if (msg.isAttachmentDownloaded()) {
                        audioHolder.attachment_fileName.setText(fileName);
                    } else {
                        audioHolder.audioDownloadStatus.setText(fileName);
                    }
                }

                if (msg.isAttachmentDownloaded()) {

                    if(audioHolder.downloadProgressBar!=null) {
                        audioHolder.downloadProgressBar.setVisibility(View.GONE);
                    }
                    if(audioHolder.docdownloadProgressBar!=null) {
                        audioHolder.docdownloadProgressBar.setVisibility(View.GONE);
                    }
                    // The upload bars are hidden only once the message is synced and has a server
                    // id other than "0".
                    if (msg.getIsSync()==1&&msg.getMsgId() != null && !msg.getMsgId().equals("0")) {
                        if(audioHolder.docprogressBar!=null) {
                            audioHolder.docprogressBar.setVisibility(View.GONE);
                        }
                        if(audioHolder.progressBar!=null) {
                            audioHolder.progressBar.setVisibility(View.GONE);
                        }
                    }

                    audioHolder.audioControlsPannel.setVisibility(View.VISIBLE);
                    audioHolder.audioDownLoadPannel.setVisibility(View.GONE);

                    // Type 23 uses the green icon pair. In both styles, audio state 1 shows the
                    // pause icon and any other state shows play.
                    if(msg.getMessageType() ==23) {
                        if (msg.getAudioState() != 1) {
                            audioHolder.playAudio.setImageResource(R.drawable.ic_play_right_green);
                        } else {
                            audioHolder.playAudio.setImageResource(R.drawable.ic_pause_left_green);
                        }
                    } else {
                        if (msg.getAudioState() == 1) {
                            audioHolder.playAudio.setImageResource(R.drawable.ic_audio_pause);
                        } else {
                            audioHolder.playAudio.setImageResource(R.drawable.ic_audio_play);
                        }
                    }

                    if(msg.getMessageType() ==23){
                        audioHolder.audioMessageTime.setVisibility(View.VISIBLE);
                        audioHolder.attachment_fileName.setVisibility(View.GONE);
                        // Shows elapsed play time when it holds a real value. Null, blank, "null"
                        // or "0" fall back to the full media length.
                        if(msg.getMediaProgrssTime()==null||msg.getMediaProgrssTime().trim().isEmpty()||msg.getMediaProgrssTime().trim().equals("null")||msg.getMediaProgrssTime().equals("0")){
                            audioHolder.audioMessageTime.setText(msg.getMediaTime());
                        }else {
                            audioHolder.audioMessageTime.setText(msg.getMediaProgrssTime());
                        }
                    }else {
                        audioHolder.attachment_fileName.setVisibility(View.VISIBLE);
                        audioHolder.audioMessageTime.setVisibility(View.GONE);
                    }

                    // The adapter holds a single MediaPlayer. While it is playing, the bar takes
                    // that player's position and duration. Otherwise it takes the progress stored
                    // on the message.
                    if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                        audioHolder.audioProgress.setProgress(mediaPlayer.getCurrentPosition());
                        audioHolder.audioProgress.setMax(mediaPlayer.getDuration());
                    } else {
                        audioHolder.audioProgress.setProgress(msg.getAudioProgress());
                        audioHolder.audioProgress.setMax(msg.getAudioTotalProgress());
                    }


                    // The listener is set again on every bind, so a recycled holder never seeks
                    // with a listener left from an earlier message. Seeking happens only when
                    // fromUser is true, so setProgress calls made in code do not move playback.
                    audioHolder.audioProgress.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                        @Override
                        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                            if (mediaPlayer != null && fromUser) {
                                mediaPlayer.seekTo(progress);
                            }
                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar) {

                        }

                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar) {

                        }
                    });
                } else {

                    audioHolder.audioControlsPannel.setVisibility(View.GONE);
                    audioHolder.audioDownLoadPannel.setVisibility(View.VISIBLE);

                    // Any non-null download progress, even blank, shows the status text. A blank
                    // value parses as 0.
                    if (msg.getDownloadProgress() != null) {
                        audioHolder.audioDownLoad.setVisibility(View.GONE);

                        audioHolder.audioDownloadStatus.setVisibility(View.VISIBLE);
                        audioHolder.audioDownloadStatus.setText(msg.getDownloadProgress());
                        int progress = 0;
                        if (msg.getDownloadProgress() != null && msg.getDownloadProgress().trim().length() > 0) {
                            progress = Integer.parseInt(msg.getDownloadProgress().trim().replace("%", ""));
                        }
                        if (null != audioHolder.downloadProgressBar) {
                            audioHolder.downloadProgressBar.setVisibility(View.VISIBLE);
                        }
                        audioHolder.downloadProgressBar.setProgress(progress);
                    } else {
                        audioHolder.audioDownloadStatus.setVisibility(View.GONE);
                        if (msg.getDownloadProgress() == null || msg.getDownloadProgress().trim().isEmpty() || (msg.getDownloadProgress().trim().equals("null"))) {
                            if(audioHolder.downloadProgressBar!=null){
                                audioHolder.downloadProgressBar.setVisibility(View.GONE);
                            }
                            if(audioHolder.docdownloadProgressBar!=null) {
                                audioHolder.docdownloadProgressBar.setVisibility(View.GONE);
                            }
                        }
                        audioHolder.audioDownLoad.setVisibility(View.VISIBLE);
                    }
                }

            }else {
                // The recall layout hides both audio panels and the attachment, and shows only the
                // notice text.
                audioHolder.audioControlsPannel.setVisibility(View.GONE);
                audioHolder.audioDownLoadPannel.setVisibility(View.GONE);
                audioHolder.audioAttachment.setVisibility(View.GONE);
                audioHolder.txtMsg.setVisibility(View.VISIBLE);

                if(audioHolder.msgSentStatus!=null){
                    audioHolder.msgSentStatus.setVisibility(View.GONE);
                }


                // Default recall text, chosen only by ownership. The JSON below may replace it.
                String recalledText="";
                if(msg.isMine()){
                    recalledText="You "+context.getString(R.string.recalled_this_message);
                }else {
                    recalledText=context.getString(R.string.This_message_was_recalled);
                }

                if(msg.getMessage() != null && !msg.getMessage().trim().isEmpty()
                        && !msg.getMessage().trim().equals("null")) {
                    try {
                        // The message body is read as JSON with the recaller's user_id and name.
                        // If the logged-in user recalled it, the text says "You". On a received
                        // message, the recaller's name is used only when the recaller differs from
                        // the sender. A parse failure keeps the default text set above.
                        JSONObject data =  Helper.stringToJsonObject(msg.getMessage());
                        if(msg.isMine()){
                            if(data.optString("user_id").equals(AppSocket.loginUserID)){
                                recalledText="You "+context.getString(R.string.recalled_this_message);
                            }else {
                                recalledText=data.optString("name")+" "+context.getString(R.string.recalled_this_message);
                            }
                        }else {
                            if(data.optString("user_id").equals(AppSocket.loginUserID)){
                                recalledText="You "+context.getString(R.string.recalled_this_message);
                            }else {
                                if(!data.optString("user_id").equals(msg.getMessageSenderId())){
                                    recalledText=data.optString("name")+" "+context.getString(R.string.recalled_this_message);
                                }
                            }
                        }

                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }


                if(audioHolder.txtMsg != null) {

                    audioHolder.txtMsg.setText(recalledText);

                    // In the recall layout, type 23 uses 10 above and below instead of the
                    // negative margin used for audio rows.
                    if(msg.getMessageType() ==23){
                        RelativeLayout.LayoutParams params3324 = (RelativeLayout.LayoutParams) audioHolder.txtMsg.getLayoutParams();
                        params3324.setMargins(0, 10, 0 , 10);
                        audioHolder.txtMsg.setLayoutParams(params3324);
                    }

                    // Italic is applied only once the shared typeface has been loaded.
                    if(AppSocket.italicTypeface!=null) {
                        audioHolder.txtMsg.setTypeface(AppSocket.italicTypeface);
                    }
                    if(audioHolder.ivRecallImag!=null){
                        audioHolder.ivRecallImag.setVisibility(View.VISIBLE);
                    }
                    audioHolder.txtMsg.setTextColor(ContextCompat.getColor(context, R.color.recall_textcolor));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
