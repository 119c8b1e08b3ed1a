package com.torviro.troopim.activity.chat.singleChat.adapter;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.torviro.troopim.Helper.FileDownLoader;
import com.torviro.troopim.Helper.FileFormatHelper;
import com.torviro.troopim.Helper.Helper;
import com.torviro.troopim.R;
import com.torviro.troopim.activity.chat.singleChat.adapter.holder.AttachmentAlbum;
import com.torviro.troopim.activity.chat.singleChat.adapter.holder.AttachmentPreview;
import com.torviro.troopim.activity.chat.singleChat.adapter.holder.BaseHolder;
import com.torviro.troopim.activity.chat.singleChat.adapter.holder.CodeSnippet;
import com.torviro.troopim.activity.chat.singleChat.model.ChatMessage;
import com.torviro.troopim.socket.AppSocket;
import com.torviro.troopim.syntax.Language;
import com.torviro.troopim.syntax.SyntaxManager;

import org.json.JSONObject;

/**
 * Binds chat messages to their holders. User actions are not handled here but sent to mainHandler
 * as Messages, with the what code saying which action.
 */
public class ChatAdapter extends RecyclerView.Adapter<BaseHolder> implements MessageClickListner {
    private Context context;

    private String userName;
    /**
     * Prefix added to attachment paths that do not already contain it, to build a download URL.
     */
    String download_urlPath = null;

    private Handler mainHandler;

    int size = 0;

    /**
     * Chooses which one of the three layouts to show: image/video preview, document, or audio. The
     * layouts are chosen only for voice messages and for type 27; other rows keep whatever
     * visibility the holder had.
     */
    private void setTheAttachmentPreview(AttachmentPreview holder, ChatMessage object, int position) {

        int icon_prev = 0;
        String file_name = null;
        boolean is_audio = false;

        // Null, blank and the literal "null" all mean there is no attachment path. The file
        // details then come from the message JSON.
        if (object.getMessageAttachment() == null || object.getMessageAttachment().trim().isEmpty() || object.getMessageAttachment().trim().equals("null")) {
            JSONObject json_obj = Helper.stringToJsonObject(object.getMessage());

            icon_prev = FileFormatHelper.getInstance().getFileType(json_obj.optString("attachment_extension"));
            file_name = json_obj.optString("attachment_name");
            if (json_obj != null && json_obj.optInt("is_audio_message") == 1) {
                is_audio = true;
            }
        } else {

            icon_prev = FileFormatHelper.getInstance().getFileIconPath(object.getMessageAttachment());
            file_name = FileFormatHelper.getInstance().getFileName(object.getMessageAttachment());

        }
        // Only the JSON branch can set the audio flag. A voice message shows the voice layout
        // whatever its file type is.
        boolean finalIs_audio = is_audio;
        if (finalIs_audio) {

            if (holder.rlAttachmentPreview != null) {
                holder.rlAttachmentPreview.setVisibility(View.GONE);

            }
            if (holder.rlDocAttachment != null) {
                holder.rlDocAttachment.setVisibility(View.GONE);

            }

            if (holder.rlAduioAttachment != null) {
                holder.rlAduioAttachment.setVisibility(View.VISIBLE);

            }

            if (holder.tvAudioFileName != null) {
                holder.tvAudioFileName.setText(context.getString(R.string.Voice_Message));
            }

        } else {
            // 27: attachment message
            if (object != null && object.getMessageType() == 27) {


                // Codes: 1 is image, 2 is video, 3 is audio, and anything else is shown as a
                // document. Each case sets all three layouts because holders are recycled. A
                // layout left untouched could still show a previous row's content.
                switch (icon_prev) {
                    // image
                    case 1: {
                        if (holder.rlAttachmentPreview != null) {
                            holder.rlAttachmentPreview.setVisibility(View.VISIBLE);

                        }
                        if (holder.rlDocAttachment != null) {
                            holder.rlDocAttachment.setVisibility(View.GONE);

                        }
                        if (holder.rlAduioAttachment != null) {
                            holder.rlAduioAttachment.setVisibility(View.GONE);

                        }
                        if (holder.ivAttachmentPreview != null) {
                            holder.ivAttachmentPreview.setImageResource(R.drawable.ic_img_preview);
                        }

                        break;
                    }
                    // video
                    case 2: {


                        if (holder.rlAttachmentPreview != null) {
                            holder.rlAttachmentPreview.setVisibility(View.VISIBLE);

                        }
                        if (holder.rlDocAttachment != null) {
                            holder.rlDocAttachment.setVisibility(View.GONE);

                        }
                        if (holder.rlAduioAttachment != null) {
                            holder.rlAduioAttachment.setVisibility(View.GONE);

                        }

                        if (holder.ivAttachmentPreview != null) {
                            holder.ivAttachmentPreview.setImageResource(R.drawable.ic_video_preview);
                        }
                        break;
                    }
                    // audio
                    case 3: {

                        if (holder.rlAttachmentPreview != null) {
                            holder.rlAttachmentPreview.setVisibility(View.GONE);

                        }
                        if (holder.rlDocAttachment != null) {
                            holder.rlDocAttachment.setVisibility(View.GONE);

                        }
                        if (holder.rlAduioAttachment != null) {
                            holder.rlAduioAttachment.setVisibility(View.VISIBLE);

                        }

                        if (holder.tvAudioFileName != null) {
                            holder.tvAudioFileName.setText(context.getString(R.string.Audio_Message));
                        }

                        break;
                    }
                    default: {


                        if (holder.rlAttachmentPreview != null) {
                            holder.rlAttachmentPreview.setVisibility(View.GONE);

                        }
                        if (holder.rlDocAttachment != null) {
                            holder.rlDocAttachment.setVisibility(View.VISIBLE);

                        }
                        if (holder.rlAduioAttachment != null) {
                            holder.rlAduioAttachment.setVisibility(View.GONE);

                        }

                        // The document icon comes from the message's own attachment icon, not from
                        // icon_prev.
                        int icon_path = Helper.getInstance().getAttachmentIcon(object.getAttachmentIcon());
                        if (holder.ivDocAttachmentPreview != null) {
                            holder.ivDocAttachmentPreview.setImageResource(icon_path);
                        }

                        if (holder.tvDocPreviewFileName != null) {
                            holder.tvDocPreviewFileName.setText(file_name);
                        }
                        break;
                    }
                }


            }
        }

    }

    /**
     * Shows a code attachment: starts its download or fetches it when it is not local, otherwise
     * shows a truncated preview with syntax highlighting.
     */
    private void setCodeView(CodeSnippet codeSnippetView, ChatMessage object, int position) {
        if (codeSnippetView != null && codeSnippetView instanceof CodeSnippet) {
            if (codeSnippetView.rlCodeView != null && codeSnippetView.rlCodeView.getVisibility() != View.VISIBLE) {
                codeSnippetView.rlCodeView.setVisibility(View.VISIBLE);
            }
        }

        // A path under the device's shared storage counts as already downloaded, so no download is
        // started for a file that is already on the device.
        if (object.getMessageAttachment().contains("storage/emulated/0")) {
            if (!object.isAttachmentDownloaded()) {
                object.setAttachmentDownloaded(true);
            }
        }

        // A download starts only when no progress is recorded and no earlier download failed.
        // Rebinding the row while a download runs or after it failed therefore never starts a
        // second one.
        if (!object.isAttachmentDownloaded()) {
            if ((object.getDownloadProgress() == null || object.getDownloadProgress().trim().isEmpty() || object.getDownloadProgress().trim().equals("null")) && !object.getDownloadError()) {
                if (Helper.getInstance().checkStoragePermissions(context)) {
                    // The attachment may be a full URL or a relative path. A relative path is
                    // prefixed with download_urlPath, for example download_urlPath +
                    // "files/a.java".
                    if (object.getMessageAttachment().contains(download_urlPath)) {
                        new FileDownLoader(handler, context, object.getMsgId(), userName).execute(object.getMessageAttachment());
                    } else {
                        new FileDownLoader(handler, context, object.getMsgId(), userName).execute(download_urlPath + object.getMessageAttachment());
                    }
                    // Placeholder text shown until the download finishes.
                    codeSnippetView.cvCodeView.setText(context.getString(R.string.loading));
                } else {
                    // Without storage permission the text is fetched straight from the URL, and
                    // only while the view is still empty, so rebinding does not fetch it again.
                    // Message 1169 then asks for the permission.
                    if (codeSnippetView.cvCodeView.getText().toString() == null || codeSnippetView.cvCodeView.getText().toString().trim().isEmpty() || codeSnippetView.cvCodeView.getText().toString().trim().equals("null")) {
                        if (object.getMessageAttachment().contains(download_urlPath)) {
                            codeSnippetView.cvCodeView.setText(Helper.getUrlContents(object.getMessageAttachment(), object.getMsgId()));
                        } else {
                            codeSnippetView.cvCodeView.setText(Helper.getUrlContents(download_urlPath + object.getMessageAttachment(), object.getMsgId()));
                        }
                    }
                    // ask for storage permission
                    mainHandler.obtainMessage(1169).sendToTarget();
                }
            } else {
                // While a download is in progress or after it failed, the text is fetched from the
                // URL once, as long as the view is still empty.
                if (codeSnippetView.cvCodeView.getText().toString() == null || codeSnippetView.cvCodeView.getText().toString().trim().isEmpty() || codeSnippetView.cvCodeView.getText().toString().trim().equals("null")) {
                    codeSnippetView.cvCodeView.setText(Helper.getUrlContents(download_urlPath + object.getMessageAttachment(), object.getMsgId()));
                }
            }
        } else {
            //Load the file content if downloaded
            int limit = 500;

            String file_content = "";

            // The "codedata" stored in the message JSON is preferred, so the file is read only
            // when that is blank or the literal "null".
            if (object.getMessage() != null && !object.getMessage().trim().isEmpty() && !object.getMessage().trim().equals("null")) {
                try {
                    JSONObject codeItemObject = Helper.stringToJsonObject(object.getMessage());
                    file_content = codeItemObject.optString("codedata");
                    if (file_content != null && file_content.length() > limit) {
                        file_content = file_content.substring(0, limit);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (file_content == null || file_content.trim().isEmpty() || file_content.trim().equals("null")) {
                try {
                    file_content = Helper.getInstance().getTheFileContent(object.getMessageAttachment());
                } catch (OutOfMemoryError o) {
                    o.printStackTrace();
                }
                if (file_content != null && file_content.length() > limit) {
                    file_content = file_content.substring(0, limit);
                }
            }

            codeSnippetView.cvCodeView.setText(Helper.getInstance().replaceSpecialChar(file_content));

        }

        if (codeSnippetView.txtMsg != null) {
            // Layout params are reset on every bind because the negative margin below applies only
            // to type 26. Without the reset, a recycled view would keep the margin from another
            // row.
            codeSnippetView.txtMsg.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
            codeSnippetView.txtMsg.setText(" ");
            codeSnippetView.txtMsg.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);

            // 26: code message
            if (object.getMessageType() == 26) {
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) codeSnippetView.txtMsg.getLayoutParams();
                // Screens under 7 inches get a larger negative top margin: -20 against -8.
                if (AppSocket.screenIntches < 7) {
                    params.setMargins(0, -20, 0, 0);
                } else {
                    params.setMargins(0, -8, 0, 0);

                }
                codeSnippetView.txtMsg.setLayoutParams(params);
            }
            codeSnippetView.txtMsg.setVisibility(View.VISIBLE);
        }

        // The title is the last path segment with every character other than a letter, digit,
        // space or dot turned into an underscore. For example, "my-file(1).java" becomes
        // "my_file_1_.java".
        String url_items[] = object.getMessageAttachment().split("/");
        String fileName = url_items[url_items.length - 1];
        fileName = fileName.replaceAll("[^A-Za-z0-9 .]", "_").replaceAll("\"", "");
        String items[] = fileName.split("/");
        fileName = items[items.length - 1];

        String fileExt = FileFormatHelper.getInstance().getFileExtentonFromPath(object.getMessageAttachment());

        codeSnippetView.tvFileTitle.setText(fileName);

        // When programmingLanguages has the extension as a key, its mapped value is shown instead
        // of the raw extension. The language choice below compares this mapped value, so the
        // mapping also decides the highlighting.
        if (AppSocket.programmingLanguages != null) {
            if (AppSocket.programmingLanguages.has(fileExt)) {
                fileExt = AppSocket.programmingLanguages.optString(fileExt);
            }

        }
        codeSnippetView.tvFileExtention.setText(fileExt);
        codeSnippetView.tvFileExtention.setAllCaps(true);

        codeSnippetView.cvCodeView.setEnabled(false);
        codeSnippetView.cvCodeView.setHorizontallyScrolling(false);

        // Java files and "pyc", "pyo" and "pyd" files get their own highlighting. Every other
        // extension falls back to GO_LANG.
        Language language = Language.GO_LANG;

        if (fileExt.trim().toLowerCase().equals("java")) {
            language = Language.JAVA;
        } else if (fileExt.trim().toLowerCase().equals("pyc") || fileExt.trim().toLowerCase().equals("pyo") || fileExt.trim().toLowerCase().equals("pyd")) {
            language = Language.PYTHON;
        }


        // The theme is applied only on API 23 and above. Older devices show the text without
        // highlighting.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            SyntaxManager.applyNoctisWhiteTheme(context, codeSnippetView.cvCodeView, language, false);
        }

        // The popup receives the item at the position this row was bound with, sent as message 16.
        codeSnippetView.tvTapMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // open the code view popup
                mainHandler.obtainMessage(16, getItem(position)).sendToTarget();
            }
        });


    }

    /**
     * Fills the four album tiles. The download layer shows when any item is not downloaded, and
     * the progress counter shows when any item has progress recorded.
     */
    private void setTheAlbumView(final ChatMessage object, BaseHolder hold) {
        try {

            boolean in_progress = false;
            boolean download_layer_visible = false;
            String text = "";

            for (int i = 0; i < object.getAlbum().size(); i++) {
                if (!object.getAlbum().get(i).isAttachmentDownloaded()) {
                    download_layer_visible = true;
                    break;
                }
            }

            for (int i = 0; i < object.getAlbum().size(); i++) {
                if (object.getAlbum().get(i).getDownloadProgress() != null && object.getAlbum().get(i).getDownloadProgress().trim().length() > 0 && !object.getAlbum().get(i).getDownloadProgress().trim().equals("null")) {
                    in_progress = true;
                    break;
                }
            }

            // Downloaded items are counted only while some download is in progress. With 3 of 7
            // downloaded the text reads "3 / 7". Otherwise it reads "0 / n" but stays hidden.
            int success_cnt = 0;
            if (in_progress) {
                for (int i = 0; i < object.getAlbum().size(); i++) {
                    if (object.getAlbum().get(i).isAttachmentDownloaded()) {
                        success_cnt += 1;
                    }
                }
            }

            text = success_cnt + " / " + object.getAlbum().size();

            // Exactly four tiles, indices 0 to 3, are filled. Items beyond the fourth appear only
            // in the "+N" count.
            for (int i = 0; i < 4; i++) {
                ImageView imageIDPlaceHolder = null;
                // 1: image, 2: video
                int attachment_icon = object.getAlbum().get(i).getAttachmentIcon();
                String path = object.getAlbum().get(i).getMessageAttachment();


                Bitmap bitmap = null;

                // A video that is not downloaded shows a .jpg beside its local attachment path,
                // for example "clip.mp4" becomes "clip.jpg", loaded by Glide. A downloaded video
                // gets a thumbnail that is stored on the item with setThumb, so later binds reuse
                // it instead of decoding again.
                if (attachment_icon == 2 && !object.getAlbum().get(i).isAttachmentDownloaded()) {
                    if (path != null && !path.isEmpty() && !path.equals("null")) {
                        path = Helper.getInstance().getAttachmentPath(context, path);
                        path = path.substring(0, path.lastIndexOf(".")) + ".jpg";
                    }
                } else {
                    if (attachment_icon == 2) {
                        if (object.getAlbum().get(i).getThumb() != null) {
                            bitmap = object.getAlbum().get(i).getThumb();
                        } else {
                            bitmap = FileFormatHelper.getInstance().getTheBitmapTHumbnail(context, Uri.parse(object.getAlbum().get(i).getMessageAttachment()), true);
                            object.getAlbum().get(i).setThumb(bitmap);
                        }
                    }
                }

                if (i == 0) {
                    imageIDPlaceHolder = ((AttachmentAlbum) hold).imageOneID;

                    ((AttachmentAlbum) hold).imageOneID.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            try {
                                JSONObject obj = new JSONObject();
                                obj.put("path", object.getAlbum().get(0).getMessageAttachment());
                                obj.put("rowid", object.getAlbum().get(0).getId());
                                mainHandler.obtainMessage(6, obj).sendToTarget();

                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });

                    ((AttachmentAlbum) hold).imageOneVideo.setVisibility(attachment_icon == 2 ? View.VISIBLE : View.GONE);
                } else if (i == 1) {
                    imageIDPlaceHolder = ((AttachmentAlbum) hold).imageTwoID;

                    ((AttachmentAlbum) hold).imageTwoID.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            try {
                                JSONObject obj = new JSONObject();
                                obj.put("path", object.getAlbum().get(1).getMessageAttachment());
                                obj.put("rowid", object.getAlbum().get(1).getId());
                                mainHandler.obtainMessage(6, obj).sendToTarget();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                    ((AttachmentAlbum) hold).imageTwoVideo.setVisibility(attachment_icon == 2 ? View.VISIBLE : View.GONE);
                } else if (i == 2) {
                    imageIDPlaceHolder = ((AttachmentAlbum) hold).imageThreeID;

                    ((AttachmentAlbum) hold).imageThreeID.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            try {
                                JSONObject obj = new JSONObject();
                                obj.put("path", object.getAlbum().get(2).getMessageAttachment());
                                obj.put("rowid", object.getAlbum().get(2).getId());
                                mainHandler.obtainMessage(6, obj).sendToTarget();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                    ((AttachmentAlbum) hold).imageThreeVideo.setVisibility(attachment_icon == 2 ? View.VISIBLE : View.GONE);
                } else if (i == 3) {
                    imageIDPlaceHolder = ((AttachmentAlbum) hold).imageFourID;

                    ((AttachmentAlbum) hold).imageFourID.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            try {
                                JSONObject obj = new JSONObject();
                                obj.put("path", object.getAlbum().get(3).getMessageAttachment());
                                obj.put("rowid", object.getAlbum().get(3).getId());
                                mainHandler.obtainMessage(6, obj).sendToTarget();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                    ((AttachmentAlbum) hold).imageFourVideo.setVisibility(attachment_icon == 2 ? View.VISIBLE : View.GONE);
                }


                final ImageView finalImageIDPlaceHolder = imageIDPlaceHolder;
                if (attachment_icon == 1) {
                    FileFormatHelper.getInstance().loadNormalImage(context, 500, path, imageIDPlaceHolder, false, object.getAlbum().get(i).isAttachmentDownloaded());
                } else if (attachment_icon == 2) {
                    if (!object.getAlbum().get(i).isAttachmentDownloaded()) {
                        Glide.with(context)
                                .load(path)
                                .asBitmap()
                                .override(500, 500)
                                .listener(new RequestListener<String, Bitmap>() {
                                    @Override
                                    public boolean onException(Exception e, String s, Target<Bitmap> target, boolean b) {
                                        // The placeholder icon is fitted rather than cropped when
                                        // loading fails. Returning false leaves Glide's default
                                        // handling of the target in place.
                                        finalImageIDPlaceHolder.setScaleType(ImageView.ScaleType.FIT_CENTER);
                                        return false;
                                    }

                                    @Override
                                    public boolean onResourceReady(Bitmap bitmap, String s, Target<Bitmap> target, boolean b, boolean b1) {
                                        finalImageIDPlaceHolder.setScaleType(ImageView.ScaleType.CENTER_CROP);
                                        return false;
                                    }
                                })
                                .diskCacheStrategy(DiskCacheStrategy.ALL)
                                .placeholder(ContextCompat.getDrawable(imageIDPlaceHolder.getContext(), R.drawable.ic_attachment_imgs))
                                .crossFade()
                                .into(imageIDPlaceHolder);
                    } else if (bitmap != null) {
                        imageIDPlaceHolder.setImageBitmap(bitmap);
                    }
                }
            }

            ((AttachmentAlbum) hold).countTVID.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        JSONObject obj = new JSONObject();
                        obj.put("path", object.getAlbum().get(0).getMessageAttachment());
                        obj.put("rowid", object.getAlbum().get(0).getId());
                        mainHandler.obtainMessage(6, obj).sendToTarget();

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

            ((AttachmentAlbum) hold).download_attachment.setVisibility(in_progress ? View.GONE : View.VISIBLE);
            ((AttachmentAlbum) hold).downloadProgress.setVisibility(in_progress ? View.VISIBLE : View.GONE);
            ((AttachmentAlbum) hold).downloadProgress.setText(text);

            ((AttachmentAlbum) hold).countTVID.setVisibility(object.getAlbum().size() > 4 ? View.VISIBLE : View.GONE);
            ((AttachmentAlbum) hold).countTVID.setText("+" + (object.getAlbum().size() - 4));


            ((AttachmentAlbum) hold).downloadLayer.setVisibility(download_layer_visible ? View.VISIBLE : View.GONE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
