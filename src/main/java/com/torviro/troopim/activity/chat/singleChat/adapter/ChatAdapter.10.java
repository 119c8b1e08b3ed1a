package com.torviro.troopim.activity.chat.singleChat.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.target.GlideDrawableImageViewTarget;
import com.torviro.troopim.Helper.FileFormatHelper;
import com.torviro.troopim.Helper.Helper;
import com.torviro.troopim.R;
import com.torviro.troopim.activity.chat.singleChat.adapter.holder.AttachmentMessage;
import com.torviro.troopim.activity.chat.singleChat.adapter.holder.BaseHolder;
import com.torviro.troopim.activity.chat.singleChat.model.ChatMessage;
import com.torviro.troopim.socket.AppSocket;

import org.json.JSONObject;

/**
 * RecyclerView adapter for single-chat messages. This method binds attachment rows.
 */
public class ChatAdapter extends RecyclerView.Adapter<BaseHolder> implements MessageClickListner {
    /**
     * Used for resources, Glide requests and the connectivity check, so it must be set before any
     * row is bound.
     */
    private Context context;

    public void handleAttachments(AttachmentMessage attachmentMessage, final ChatMessage chatMessage, int position) {
        // Any exception ends binding at the step that threw. Views not reached yet keep whatever
        // state this recycled holder had from its previous message.
        try {
            // Status 1 or 3 renders the attachment. Any other status renders the recall text
            // instead.
            if (chatMessage.getStatus() == 1||chatMessage.getStatus() == 3) {
                // The recall icon shown by the recall branch is hidden again for a normal
                // attachment on a reused holder.
                if(attachmentMessage.ivRecallImag!=null)
                    attachmentMessage.ivRecallImag.setVisibility(View.GONE);
                if (chatMessage.getStatus() == 3){
                    // Status 3 shows the download layer only while offline and the file is not
                    // local. Once online, the layer and both download bars are hidden even if the
                    // file is missing. Status 1 below shows the layer whenever the file is not
                    // local.
                    if (!Helper.getConnectivityStatus(context) && !chatMessage.isAttachmentDownloaded()) {
                        attachmentMessage.downloadLayer.setVisibility(View.VISIBLE);
                        // A null, blank or literal "null" progress value means no download is
                        // running, so both download bars stay hidden and only the layer shows.
                        if (chatMessage.getDownloadProgress() == null || chatMessage.getDownloadProgress().trim().isEmpty() || chatMessage.getDownloadProgress().trim().equals("null")) {

                            if (attachmentMessage.downloadProgressBar != null) {
                                attachmentMessage.downloadProgressBar.setVisibility(View.GONE);
                            }
                            if (attachmentMessage.docdownloadProgressBar != null) {
                                attachmentMessage.docdownloadProgressBar.setVisibility(View.GONE);
                            }

                        }
                    } else {
                        if (attachmentMessage.downloadProgressBar != null) {
                            attachmentMessage.downloadProgressBar.setVisibility(View.GONE);
                        }
                        if (attachmentMessage.docdownloadProgressBar != null) {
                            attachmentMessage.docdownloadProgressBar.setVisibility(View.GONE);
                        }
                        attachmentMessage.downloadLayer.setVisibility(View.GONE);
                    }
                }else {
                    if (!chatMessage.isAttachmentDownloaded()) {
                        attachmentMessage.downloadLayer.setVisibility(View.VISIBLE);
                        if (chatMessage.getDownloadProgress() == null || chatMessage.getDownloadProgress().trim().isEmpty() || chatMessage.getDownloadProgress().trim().equals("null")) {
                            if (attachmentMessage.downloadProgressBar != null) {
                                attachmentMessage.downloadProgressBar.setVisibility(View.GONE);
                            }
                            if (attachmentMessage.docdownloadProgressBar != null) {
                                attachmentMessage.docdownloadProgressBar.setVisibility(View.GONE);
                            }
                        }
                    } else {
                        if (attachmentMessage.downloadProgressBar != null) {
                            attachmentMessage.downloadProgressBar.setVisibility(View.GONE);
                        }
                        if (attachmentMessage.docdownloadProgressBar != null) {
                            attachmentMessage.docdownloadProgressBar.setVisibility(View.GONE);
                        }
                        attachmentMessage.downloadLayer.setVisibility(View.GONE);
                    }
                }


                // attachment icon: 1 image, 2 video, 3 audio, anything else a document
                final int attachmentIcon = chatMessage.getAttachmentIcon();

                if (!chatMessage.isAttachmentDownloaded()) {
                    if (chatMessage.getDownloadProgress() != null && chatMessage.getDownloadProgress().trim().length() > 0) {
                        if (attachmentIcon == 1 ||
                                attachmentIcon == 2) {
                            if (attachmentMessage.downloadProgressBar != null) {
                                if(attachmentMessage.downloadProgressBar.getVisibility()!=View.VISIBLE){
                                    attachmentMessage.downloadProgressBar.setVisibility(View.VISIBLE);
                                }
                                int progress = 0;
                                if (chatMessage.getDownloadProgress() != null && chatMessage.getDownloadProgress().trim().length() > 0) {
                                    // The progress text carries an optional percent sign that is
                                    // stripped before parsing, e.g. "45%" becomes 45 and " 7 "
                                    // becomes 7.
                                    progress = Integer.parseInt(chatMessage.getDownloadProgress().trim().replace("%", ""));
                                }
                                attachmentMessage.downloadProgressBar.setProgress(progress);
                            }

                        }else
                        {
                            if (attachmentMessage.docdownloadProgressBar != null) {
                                if(attachmentMessage.docdownloadProgressBar.getVisibility()!=View.VISIBLE){
                                    attachmentMessage.docdownloadProgressBar.setVisibility(View.VISIBLE);
                                }
                                int progress = 0;
                                if (chatMessage.getDownloadProgress() != null && chatMessage.getDownloadProgress().trim().length() > 0) {
                                    progress = Integer.parseInt(chatMessage.getDownloadProgress().trim().replace("%", ""));
                                }
                                attachmentMessage.docdownloadProgressBar.setProgress(progress);
                            }
                        }

                    }
                }

                // Resets the caption to full width, a single space and no drawables, because the
                // recall branch writes its own text into this same view on a recycled holder.
                if (attachmentMessage.txtMsg != null) {
                    attachmentMessage.txtMsg.setLayoutParams(new RelativeLayout.LayoutParams(
                            RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
                    attachmentMessage.txtMsg.setText(" ");
                    attachmentMessage.txtMsg.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                }




                // All three attachment views are hidden first so that only the branch for this
                // icon type turns one back on. A rebound holder then never shows two previews.
                attachmentMessage.attachment.setVisibility(View.GONE);
                attachmentMessage.attachmentOther.setVisibility(View.GONE);
                attachmentMessage.doc_attachment.setVisibility(View.GONE);
                attachmentMessage.attachmentHolder.setVisibility(View.VISIBLE);

                // upload progress and retry state
                if (attachmentIcon == 1 ||
                        attachmentIcon == 2) {

                    // Upload progress applies only to the user's own message that has no server id
                    // yet (id "0"), whose file is local, and that is still unsynced (isSync 0).
                    // Every other case hides all three upload widgets in the else branch.
                    if (chatMessage.getMsgId() != null && chatMessage.getMsgId().equals("0") && chatMessage.isMine() && attachmentMessage.tv_uploadProgress != null && chatMessage.isAttachmentDownloaded() && chatMessage.getIsSync() == 0) {
                        int progress2 = 0;
                        if (chatMessage.getFileUploadProgress() != null && chatMessage.getFileUploadProgress().trim().length() > 0 && !chatMessage.getFileUploadProgress().equals("null")) {
                            if (chatMessage.getFileUploadProgress().trim().length() > 0) {
                                progress2 = Integer.parseInt(chatMessage.getFileUploadProgress().trim().replace("%", ""));
                            }
                            // Only 1 to 99 gets the determinate bar. At 0 or 100 the indeterminate
                            // spinner is shown instead, so an upload that has not started or has
                            // reached the end is not drawn as a bar stuck at either end.
                            if (progress2 != 0 && progress2 != 100) {
                                if (attachmentMessage.normalProgress != null) {
                                    attachmentMessage.normalProgress.setVisibility(View.GONE);
                                }
                                if (attachmentMessage.progressBar != null) {
                                    attachmentMessage.progressBar.setVisibility(View.VISIBLE);
                                    attachmentMessage.progressBar.setProgress(progress2);
                                }

                            } else {
                                attachmentMessage.normalProgress.setVisibility(View.VISIBLE);
                                // Both branches tint the spinner with colorOnline. Before API 21,
                                // tinting goes through a DrawableCompat wrapper, and from 21 a
                                // SRC_IN color filter is applied directly.
                                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                                    Drawable drawable = attachmentMessage.normalProgress.getIndeterminateDrawable();
                                    drawable = DrawableCompat.wrap(drawable);
                                    DrawableCompat.setTint(drawable, ContextCompat.getColor(context, R.color.colorOnline));
                                    attachmentMessage.normalProgress.setIndeterminateDrawable(DrawableCompat.unwrap(drawable));
                                } else {
                                    attachmentMessage.normalProgress
                                            .getIndeterminateDrawable()
                                            .setColorFilter(ContextCompat.getColor(context, R.color.colorOnline),
                                                    PorterDuff.Mode.SRC_IN);
                                }
                                attachmentMessage.progressBar.setVisibility(View.GONE);
                            }

                        } else {
                            if (attachmentMessage.normalProgress != null) {
                                attachmentMessage.normalProgress.setVisibility(View.VISIBLE);
                            }
                        }
                    } else {
                        if (attachmentMessage.normalProgress != null) {
                            attachmentMessage.normalProgress.setVisibility(View.GONE);
                        }
                        if (attachmentMessage.progressBar != null) {
                            attachmentMessage.progressBar.setVisibility(View.GONE);
                        }
                        if (attachmentMessage.tv_uploadProgress != null) {
                            attachmentMessage.tv_uploadProgress.setVisibility(View.GONE);
                        }
                    }


                    // Shows the retry icon only for the user's own unsent message (id "0") whose
                    // file is local, when the upload failed or is still unsynced, and no upload
                    // progress text is present. Because && binds tighter than ||, the last clause
                    // means null or blank: "" and "  " qualify, while "0" or "45%" keep the icon
                    // hidden.
                    if (chatMessage.getMsgId() != null && chatMessage.getMsgId().equals("0") && chatMessage.isMine() && chatMessage.isAttachmentDownloaded() && attachmentMessage.upload_retry_attachment != null
                            && (chatMessage.getFileUpladError() || chatMessage.getIsSync() == 0) &&
                            (chatMessage.getFileUploadProgress() == null || chatMessage.getFileUploadProgress().trim().isEmpty() && chatMessage.getFileUploadProgress().trim().length() == 0)) {
                        if (attachmentMessage.upload_retry_attachment != null) {
                            attachmentMessage.upload_retry_attachment.setVisibility(View.VISIBLE);
                        }
                        if (attachmentMessage.progressBar != null) {
                            attachmentMessage.progressBar.setVisibility(View.GONE);
                        }
                        if (attachmentMessage.tv_uploadProgress != null) {
                            attachmentMessage.tv_uploadProgress.setVisibility(View.GONE);
                        }

                    } else {
                        if (attachmentMessage.upload_retry_attachment != null) {
                            attachmentMessage.upload_retry_attachment.setVisibility(View.GONE);
                        }
                    }
                } else {
                    // Same upload rules as the image and video branch, applied to the doc widgets.
                    if (chatMessage.getMsgId() != null && chatMessage.getMsgId().equals("0") && chatMessage.isMine() && attachmentMessage.tv_docuploadProgress != null && chatMessage.isAttachmentDownloaded() && chatMessage.getIsSync() == 0) {
                        int progress2 = 0;
                        if (chatMessage.getFileUploadProgress() != null && !chatMessage.getFileUploadProgress().trim().isEmpty()) {
                            if (chatMessage.getFileUploadProgress().trim().length() > 0) {
                                progress2 = Integer.parseInt(chatMessage.getFileUploadProgress().trim().replace("%", ""));
                            }
                            if (progress2 != 0 && progress2 != 100) {
                                if (attachmentMessage.docnormalProgress != null) {
                                    attachmentMessage.docnormalProgress.setVisibility(View.GONE);
                                }
                                if (attachmentMessage.docprogressBar != null) {
                                    attachmentMessage.docprogressBar.setVisibility(View.VISIBLE);
                                    attachmentMessage.docprogressBar.setProgress(progress2);
                                }

                            } else {
                                if (attachmentMessage.docnormalProgress != null) {

                                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                                        Drawable drawable = attachmentMessage.docnormalProgress.getIndeterminateDrawable();
                                        drawable = DrawableCompat.wrap(drawable);
                                        DrawableCompat.setTint(drawable, ContextCompat.getColor(context, R.color.colorOnline));
                                        attachmentMessage.docnormalProgress.setIndeterminateDrawable(DrawableCompat.unwrap(drawable));
                                    } else {
                                        attachmentMessage.docnormalProgress
                                                .getIndeterminateDrawable()
                                                .setColorFilter(ContextCompat.getColor(context, R.color.colorOnline),
                                                        PorterDuff.Mode.SRC_IN);
                                    }
                                    attachmentMessage.docnormalProgress.setVisibility(View.VISIBLE);
                                }
                                if (attachmentMessage.downloadProgress != null) {
                                    attachmentMessage.downloadProgress.setVisibility(View.GONE);
                                }
                            }

                        } else {
                            if (attachmentMessage.docnormalProgress != null) {
                                attachmentMessage.docnormalProgress.setVisibility(View.GONE);
                            }
                            if (attachmentMessage.docprogressBar != null) {
                                attachmentMessage.docprogressBar.setVisibility(View.GONE);
                            }
                        }
                    } else {
                        if (attachmentMessage.docnormalProgress != null) {
                            attachmentMessage.docnormalProgress.setVisibility(View.GONE);
                        }
                        if (attachmentMessage.docprogressBar != null) {
                            attachmentMessage.docprogressBar.setVisibility(View.GONE);
                        }
                        if (attachmentMessage.tv_docuploadProgress != null) {
                            attachmentMessage.tv_docuploadProgress.setVisibility(View.GONE);
                        }
                    }

                    if (chatMessage.getMsgId() != null && chatMessage.getMsgId().equals("0") && chatMessage.isMine() && chatMessage.isAttachmentDownloaded() && attachmentMessage.upload_retry_doc_attachment != null

                            && (chatMessage.getFileUpladError() || chatMessage.getIsSync() == 0) &&
                            (chatMessage.getFileUploadProgress() == null || chatMessage.getFileUploadProgress().trim().isEmpty() && chatMessage.getFileUploadProgress().trim().length() == 0)) {
                        if (attachmentMessage.upload_retry_doc_attachment != null) {
                            attachmentMessage.upload_retry_doc_attachment.setVisibility(View.VISIBLE);
                        }
                        if (attachmentMessage.tv_docuploadProgress != null) {
                            attachmentMessage.tv_docuploadProgress.setVisibility(View.GONE);
                        }

                    } else {
                        if (attachmentMessage.upload_retry_doc_attachment != null) {
                            attachmentMessage.upload_retry_doc_attachment.setVisibility(View.GONE);
                        }
                    }


                }


                if (attachmentIcon == 1) {
                    attachmentMessage.attachment.setVisibility(View.VISIBLE);
                    attachmentMessage.doc_attachment.setVisibility(View.GONE);
                    attachmentMessage.download_video.setVisibility(View.GONE);

                    // A GIF first shows a static frame from loadNormalImage under the image_gif
                    // overlay. Tapping the overlay hides it and loads the animated version.
                    if (FileFormatHelper.getInstance().isGif(chatMessage.getMessageAttachment())) {

                        attachmentMessage.image_gif.setVisibility(View.VISIBLE);
                        FileFormatHelper.getInstance().loadNormalImage(context,500,chatMessage.getMessageAttachment(),attachmentMessage.attachment, false,chatMessage.isAttachmentDownloaded(), true, false, 0);

                        attachmentMessage.image_gif.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                try {
                                    attachmentMessage.image_gif.setVisibility(View.GONE);
                                    // The drawable target lets Glide 3 play the GIF animation in
                                    // the view, where a plain bitmap load would show one frame.
                                    GlideDrawableImageViewTarget imageViewTarget = new GlideDrawableImageViewTarget(attachmentMessage.attachment);

                                    Glide.with(context)

                                            .load(chatMessage.getMessageAttachment())
                                            .override(500,500)
                                            .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                                            .placeholder(ContextCompat.getDrawable(context,R.drawable.ic_attachment_imgs))
                                            .crossFade()
                                            .into(imageViewTarget);
                                }  catch (OutOfMemoryError e) {
                                    // log or print the exception stack trace
                                    e.printStackTrace();
                                }

                                // show the static preview again after the animation has played for a while
                                new CountDownTimer(10000, 10000) {

                                    public void onTick(long millisUntilFinished) {

                                    }

                                    public void onFinish() {
                                        attachmentMessage.image_gif.setVisibility(View.VISIBLE);
                                        FileFormatHelper.getInstance().loadNormalImage(context,500,chatMessage.getMessageAttachment(),attachmentMessage.attachment, false,chatMessage.isAttachmentDownloaded(), true, false, 0);
                                    }
                                }.start();

                            }
                        });


                    } else {
                        attachmentMessage.image_gif.setVisibility(View.GONE);
                        FileFormatHelper.getInstance().loadNormalImage(context,500,chatMessage.getMessageAttachment(),attachmentMessage.attachment, false,
                                chatMessage.isAttachmentDownloaded(), true, false, 0);
                    }


                    attachmentMessage.video_button.setVisibility(View.GONE);
                } else if (attachmentIcon == 2) {

                    attachmentMessage.image_gif.setVisibility(View.GONE);
                    attachmentMessage.video_button.setVisibility(View.VISIBLE);
                    attachmentMessage.attachmentOther.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    attachmentMessage.download_attachment.setVisibility(View.GONE);
                    attachmentMessage.attachmentOther.setVisibility(View.VISIBLE);
                    attachmentMessage.doc_attachment.setVisibility(View.GONE);
                    if(!chatMessage.isAttachmentDownloaded()){
                        // For a video that is not local yet, the thumbnail path is the attachment
                        // path with its last extension swapped to .jpg, e.g. ".../clip.mp4"
                        // becomes ".../clip.jpg". A null, empty or "null" attachment leaves
                        // thumb_url null.
                        String thumb_url = null;
                        if (chatMessage.getMessageAttachment()!=null && !chatMessage.getMessageAttachment().isEmpty() && !chatMessage.getMessageAttachment().equals("null")) {

                            thumb_url = Helper.getInstance().getAttachmentPath(context, chatMessage.getMessageAttachment());
                            thumb_url = thumb_url.substring(0, thumb_url.lastIndexOf(".")) + ".jpg";
                        }

                        // Decoded at no more than 50x50 pixels. If the load fails, the white video
                        // icon is shown.
                        Glide.with(context).load(thumb_url)
                                .override(50, 50)
                                .error(ContextCompat.getDrawable(context, R.drawable.ic_attachment_video_white)).into(attachmentMessage.attachmentOther);
                        attachmentMessage.download_video.setVisibility(View.VISIBLE);
                    }else {
                        attachmentMessage.download_video.setVisibility(View.GONE);
                        // The extracted video thumbnail is stored on the message, so later binds
                        // of the same message reuse it instead of extracting it again.
                        Bitmap thumbnail = null;
                        if(chatMessage.getThumb()!=null){
                            thumbnail = chatMessage.getThumb();
                        }else {

                            thumbnail=FileFormatHelper.getInstance().getTheBitmapTHumbnail(context,Uri.parse(chatMessage.getMessageAttachment()),true);
                            chatMessage.setThumb(thumbnail);
                        }
                        if (thumbnail != null) {
                            // From API 21 the vector placeholder can be passed as a resource id.
                            // Below that, it is built through VectorDrawableCompat, since plain
                            // resource loading of vectors is not available there.
                            if (Build.VERSION.SDK_INT >= 21) {
                                attachmentMessage.attachmentOther.setImageBitmap(thumbnail);
                                Glide.with(context).load(chatMessage.getMessageAttachment())
                                        .asBitmap()
                                        .placeholder(R.drawable.ic_attachment_img_white)
                                        .into(attachmentMessage.attachmentOther);
                            } else {
                                @SuppressLint("RestrictedApi") final VectorDrawableCompat errorImg = VectorDrawableCompat.create(context.getResources(), R.drawable.ic_attachment_video_white, null);

                                attachmentMessage.attachmentOther.setImageBitmap(thumbnail);

                                Glide.with(context).load(chatMessage.getMessageAttachment())
                                        .asBitmap()
                                        .placeholder(errorImg)
                                         .into(attachmentMessage.attachmentOther);

                            }

                        } else {
                            // Same API split as above, used when no local thumbnail could be
                            // produced.
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                                @SuppressLint("RestrictedApi") final  VectorDrawableCompat errorImg = VectorDrawableCompat.create(context.getResources(), R.drawable.ic_attachment_video_white, null);

                                Glide.with(context).load(chatMessage.getMessageAttachment())
                                        .asBitmap()
                                        .placeholder(errorImg)
                                        .into(attachmentMessage.attachmentOther);
                            } else {
                                Glide.with(context).load(chatMessage.getMessageAttachment())
                                        .asBitmap()
                                        .placeholder(R.drawable.ic_attachment_img_white)
                                        .into(attachmentMessage.attachmentOther);

                            }
                        }

                    }


                } else if (attachmentIcon == 3) {
                    attachmentMessage.video_button.setVisibility(View.GONE);
                    attachmentMessage.image_gif.setVisibility(View.GONE);
                    // Audio hides the media holder and shows a fixed audio icon in the preview.
                    attachmentMessage.attachmentHolder.setVisibility(View.GONE);
                    attachmentMessage.attachmentOther.setVisibility(View.GONE);
                    attachmentMessage.download_video.setVisibility(View.GONE);

                    attachmentMessage.attachment_preview.setImageResource(R.drawable.ic_mp3);
                } else {
                    // Other types take their preview icon from the icon number.
                    int imag = Helper.getInstance().getAttachmentIcon(attachmentIcon);
                    attachmentMessage.video_button.setVisibility(View.GONE);
                    attachmentMessage.image_gif.setVisibility(View.GONE);
                    attachmentMessage.attachmentHolder.setVisibility(View.GONE);
                    attachmentMessage.attachmentOther.setVisibility(View.GONE);
                    attachmentMessage.doc_attachment.setVisibility(View.VISIBLE);
                    attachmentMessage.download_video.setVisibility(View.GONE);
                    attachmentMessage.attachment_preview.setImageResource(imag);
                }
                handleDownloadProgress(attachmentMessage, chatMessage, attachmentIcon);

                // Once the message has a real id and isSync is 1, both upload bars are hidden
                // whatever the branches above chose. This keeps a synced row from keeping a bar
                // left over from an earlier bind.
                if (chatMessage.isAttachmentDownloaded() && chatMessage.getMsgId() != null && !chatMessage.getMsgId().trim().equals("0") && chatMessage.getIsSync() == 1) {
                    if (attachmentMessage.docprogressBar != null) {
                        attachmentMessage.docprogressBar.setVisibility(View.GONE);
                    }
                    if (attachmentMessage.progressBar != null) {
                        attachmentMessage.progressBar.setVisibility(View.GONE);
                    }
                }


                // The name shown is the last path segment after quotes are removed, e.g.
                // "\"/files/report.pdf\"" gives "report.pdf". String.split drops trailing empty
                // segments, so "a/b/" gives "b".
                String updatedPath = chatMessage.getMessageAttachment().replaceAll("\"", "");
                String[] attachmentName = updatedPath.split("/");
                String attachmentfilename = attachmentName[attachmentName.length - 1];
                attachmentMessage.attachment_fileName.setText(attachmentfilename);
            }else {
                //recall message layout
                attachmentMessage.attachment.setVisibility(View.GONE);
                attachmentMessage.attachmentOther.setVisibility(View.GONE);
                attachmentMessage.doc_attachment.setVisibility(View.GONE);
                attachmentMessage.attachmentHolder.setVisibility(View.GONE);
                attachmentMessage.txtMsg.setVisibility(View.VISIBLE);
                // The default recall text depends only on who sent the message. The JSON body,
                // when present, can override it with who actually recalled it.
                String recallString = "";
                if (chatMessage.isMine()) {
                    recallString = "You "+context.getString(R.string.recalled_this_message);
                } else {
                    recallString = context.getString(R.string.This_message_was_recalled);
                }
                if(chatMessage.getMessage()!=null && !chatMessage.getMessage().trim().isEmpty() && !chatMessage.getMessage().trim().equals("null")){
                    try {
                        JSONObject data = Helper.stringToJsonObject(chatMessage.getMessage());
                        if(chatMessage.isMine()){
                            // The recaller is compared with the logged-in user first, so the
                            // user's own recall always reads "You …". Another recaller is shown by
                            // the JSON "name".
                            if(data.optString("user_id").equals(AppSocket.loginUserID))
                                recallString ="You "+context.getString(R.string.recalled_this_message);
                            else {
                                String name = data.optString("name");
                                recallString =name + " "+context.getString(R.string.recalled_this_message);
                            }
                        }
                        else {
                            if(data.optString("user_id").equals(AppSocket.loginUserID))
                                recallString ="You "+context.getString(R.string.recalled_this_message);
                            else if(data.optString("user_id").equals(chatMessage.getMessageSenderId())){
                                recallString =context.getString(R.string.This_message_was_recalled);
                            }
                            else {
                                String name = data.optString("name");
                                recallString =name + " "+context.getString(R.string.recalled_this_message);
                            }
                        }


                    }  catch (Exception e) {
                        e.printStackTrace();
                    }

                }
                attachmentMessage.txtMsg.setText(recallString);
                // Recall rows use the italic typeface only when one has been loaded.
                if(AppSocket.italicTypeface!=null)
                    attachmentMessage.txtMsg.setTypeface(AppSocket.italicTypeface);
                if(attachmentMessage.ivRecallImag!=null)
                    attachmentMessage.ivRecallImag.setVisibility(View.VISIBLE);
                attachmentMessage.txtMsg.setTextColor(ContextCompat.getColor(context, R.color.recall_textcolor));

            }
        } catch (Exception e) {
            e.printStackTrace();
        }


    }
}
