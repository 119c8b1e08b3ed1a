/*
 * Builds the intents, dialogs and dialog fragments that move between the app's screens, lock
 * checks and call services, each with the extra keys its target reads. Activity launches mostly go
 * through the private open helpers, which add the new-task flag when needed. Call starters copy a
 * call's JSON fields into extras with putAll, then add their own extras, which override any
 * same-named key. Services go through startService, which uses a foreground start on newer
 * Android. The class keeps no state beyond its lazily created singleton, so its methods can be
 * called in any order, and lock and rename dialogs report back through the Handler they are given.
 */
package com.torviro.troopim.Helper;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.view.View;
import android.view.Window;
import android.webkit.MimeTypeMap;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityOptionsCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.torviro.troopim.FileDeck.Adapter.FolderInfoActivity;
import com.torviro.troopim.FileDeck.FileDeckActivity;
import com.torviro.troopim.FileDeck.FileDectAllUsersFilesActivity;
import com.torviro.troopim.FileDeck.FileInfoActivity;
import com.torviro.troopim.FileDeck.FileShareActivity;
import com.torviro.troopim.FileDeck.FileViewerActivity;
import com.torviro.troopim.FileDeck.Model.FileModel;
import com.torviro.troopim.FileDeck.Model.FolderModel;
import com.torviro.troopim.FileDeck.MyDeckFolderFiles;
import com.torviro.troopim.FileDeck.MyDeckShareActivity;
import com.torviro.troopim.Global.Authrozation.AuthorizationRequestActivtity;
import com.torviro.troopim.Global.GlobalUserDetailsActivity;
import com.torviro.troopim.Global.GlobalUserInfoActivity;
import com.torviro.troopim.Global.GlobalUserListActivity;
import com.torviro.troopim.Global.GlobalUsersActivity;
import com.torviro.troopim.Global.Model.GlobalSearchUserModel;
import com.torviro.troopim.Global.SearchGloablByTypeActivity;
import com.torviro.troopim.NewCall.CallParticipantsList;
import com.torviro.troopim.NewCall.NewCallService;
import com.torviro.troopim.NewCall.NewCallerPreview;
import com.torviro.troopim.R;
import com.torviro.troopim.TME2E.SecureFileUploadKey;
import com.torviro.troopim.activity.ServerUpdateActivity;
import com.torviro.troopim.activity.Settings.FilesActvity;
import com.torviro.troopim.activity.Settings.NotificationSettingActvity;
import com.torviro.troopim.activity.Settings.PasswordActivity;
import com.torviro.troopim.activity.Settings.PreferenceActivity;
import com.torviro.troopim.activity.Settings.ProfileActivityInfo;
import com.torviro.troopim.activity.Settings.SecurityActivity;
import com.torviro.troopim.activity.Settings.SettingActivity;
import com.torviro.troopim.activity.VideoConference.VideoConferenceAddParticipantActivity;
import com.torviro.troopim.activity.VideoConference.VideoConferenceParticipentActivtiy;
import com.torviro.troopim.activity.appInfo.FeedbackActivity;
import com.torviro.troopim.activity.chat.AudioCalling.AudioCallingPreviewService;
import com.torviro.troopim.activity.chat.BeforePreviewActivty;
import com.torviro.troopim.activity.chat.ScreenSharing.ScreenSharePreviewService;
import com.torviro.troopim.activity.chat.VideoCalling.VideoCallPreviewService;
import com.torviro.troopim.activity.chat.recent.MFAActivity;
import com.torviro.troopim.activity.chat.recent.MainActivity;
import com.torviro.troopim.activity.chat.singleChat.CattleCallConversationActivity;
import com.torviro.troopim.activity.chat.singleChat.ChatActivity;
import com.torviro.troopim.activity.chat.singleChat.MessageInfoActivity;
import com.torviro.troopim.activity.contacts.model.Contact;
import com.torviro.troopim.activity.gallery.model.GalleryModel;
import com.torviro.troopim.activity.group.CreateGroupPicContactsActivity;
import com.torviro.troopim.activity.login.ForgotPasswordActivity;
import com.torviro.troopim.activity.login.RestoreActivity;
import com.torviro.troopim.activity.login.login.LoginActivity;
import com.torviro.troopim.activity.login.login.OtpActvity;
import com.torviro.troopim.activity.login.login.PasswordChangeActivty;
import com.torviro.troopim.activity.login.login.ServerConnect;
import com.torviro.troopim.activity.profile.GroupprofileActivity;
import com.torviro.troopim.activity.profile.OtherProfileActivity;
import com.torviro.troopim.activity.profile.UserprofileActivity;
import com.torviro.troopim.activity.signup.AddUserActivity;
import com.torviro.troopim.apiHelper.Api;
import com.torviro.troopim.attachmentViewer.DocumentViewerFragment;
import com.torviro.troopim.attachmentViewer.ImageViewerFragment;
import com.torviro.troopim.dialog.FingerprintAuthenticationFragment;
import com.torviro.troopim.dialog.PermissionDialog;
import com.torviro.troopim.dialog.SetFingerPrintAcknowledgementDialog;
import com.torviro.troopim.dialog.SetImageLockFragment;
import com.torviro.troopim.dialog.SetSecurityPinDialog;
import com.torviro.troopim.service.AudioCallingService;
import com.torviro.troopim.service.CattleCallService;
import com.torviro.troopim.service.DummyActivity;
import com.torviro.troopim.service.ScreenSharingService;
import com.torviro.troopim.service.VideoCallingService;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Opens the app's screens, services and dialogs with the extras each of them reads. A context that
 * is not an activity (the application, a service, a receiver) starts activities in a new task.
 */
public class Navigation {
    /**
     * The one shared instance, made on first use by getInstance; Navigation holds no other state,
     * so sharing it carries nothing from one call to the next.
     */
    private static Navigation navigation;

    /**
     * synchronized so two threads arriving first at the same moment cannot each build an instance;
     * after the first call it just returns the stored one.
     */
    public static synchronized Navigation getInstance() {
        if (navigation == null) {
            navigation = new Navigation();
        }
        return navigation;
    }

    /**
     * Android throws when an activity is started from a non-activity context without
     * FLAG_ACTIVITY_NEW_TASK, hence the check; from an activity the new screen joins the caller's
     * own task.
     */
    private void open(Context context, Intent intent) {
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /**
     * Shortcut for screens that need no extras.
     */
    private void open(Context context, Class<?> screen) {
        open(context, new Intent(context, screen));
    }

    /** Copies each field of a call object into the intent under the same name and type. */
    private Intent putAll(Intent intent, JSONObject object) {
        // A null object adds no extras and hands the intent back untouched.
        if (object == null) return intent;
        Iterator<String> keys = object.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            // opt returns the stored value uncast, so the type tests below decide which putExtra
            // overload is used.
            Object value = object.opt(key);
            // Booleans, ints and longs keep their type; any other non-null value, such as a
            // Double, a String or a nested object or array, is stored as its toString text.
            // Example: {"call_type":2,"conf":true,"rate":1.5} gives an int extra 2, a boolean
            // extra true and the String "1.5". JSON null values are skipped, so that key is simply
            // absent for the receiver.
            if (value instanceof Boolean) intent.putExtra(key, (Boolean) value);
            else if (value instanceof Integer) intent.putExtra(key, (Integer) value);
            else if (value instanceof Long) intent.putExtra(key, (Long) value);
            else if (value != null && value != JSONObject.NULL) intent.putExtra(key, value.toString());
        }
        // Returning the same intent lets callers wrap new Intent(...) in this call and then add
        // their own extras, which overwrite any same-named key copied here because they are put
        // later.
        return intent;
    }

    /**
     * From Android O on, a service started from the background must use startForegroundService,
     * and the platform then expects that service to call startForeground promptly; older versions
     * use a plain start.
     */
    private void startService(Context context, Intent intent) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }

    // ---- start, login and account

    public void openServerInputPage(Context context) {
        open(context, ServerConnect.class);
    }

    public void login(Context context) {
        Intent intent = new Intent(context, LoginActivity.class);
        // With CLEAR_TOP, if a LoginActivity is already in the task, the activities above it are
        // finished, so back cannot return to them from the login screen.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        open(context, intent);
    }

    public void forgotPassword(Context context) {
        open(context, ForgotPasswordActivity.class);
    }

    public void openOtpPage(Context context, String userId, int loginType) {
        Intent intent = new Intent(context, OtpActvity.class);
        // user_id and login_type are the keys used here; openPasswordChangePage puts the same two
        // keys and adds otp.
        intent.putExtra("user_id", userId);
        intent.putExtra("login_type", loginType);
        open(context, intent);
    }

    public void openPasswordChangePage(Context context, String userId, int loginType, String otp) {
        Intent intent = new Intent(context, PasswordChangeActivty.class);
        intent.putExtra("user_id", userId);
        intent.putExtra("login_type", loginType);
        intent.putExtra("otp", otp);
        open(context, intent);
    }

    public void openMFA(Context context, String permission, boolean moveToHome, boolean backpress) {
        Intent intent = new Intent(context, MFAActivity.class);
        // permission, moveToHome and backpress are forwarded unchanged as extras of the same
        // names.
        intent.putExtra("permission", permission);
        intent.putExtra("moveToHome", moveToHome);
        intent.putExtra("backpress", backpress);
        open(context, intent);
    }

    public void fileUploadPage(Context context, String publicKey, boolean isRestore, String loginResponse) {
        // Extras are looked up by exact string, so pbkey and loginResponce must keep this spelling
        // unless the reading screen changes with them.
        Intent intent = new Intent(context, SecureFileUploadKey.class);
        intent.putExtra("pbkey", publicKey);
        intent.putExtra("isRestore", isRestore);
        intent.putExtra("loginResponce", loginResponse);
        open(context, intent);
    }

    public void restoreData(Context context) {
        open(context, RestoreActivity.class);
    }

    public void addNewUser(Context context, boolean isVerify, int suggestedCount) {
        Intent intent = new Intent(context, AddUserActivity.class);
        // Keys here are lowercase and differ from the parameter names: isverify and
        // suggested_count.
        intent.putExtra("isverify", isVerify);
        intent.putExtra("suggested_count", suggestedCount);
        open(context, intent);
    }

    /** The home screen (recent chats); mode and restore tell it how it was reached. */
    public void home(Context context, int mode, boolean isRestored) {
        Intent intent = new Intent(context, MainActivity.class);
        intent.putExtra("mode", mode);
        intent.putExtra("is_restored", isRestored);
        // As in login, CLEAR_TOP finishes whatever sits above an existing home screen in the task,
        // so back from home does not return to those screens.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        open(context, intent);
    }

    /** The notice screen for an app update or server maintenance; type 2 is maintenance. */
    public void openTheUpdateActivity(Context context, String text, int type, boolean cancelable) {
        Intent intent = new Intent(context, ServerUpdateActivity.class);
        intent.putExtra("text", text);
        intent.putExtra("type", type);
        intent.putExtra("cancelable", cancelable);
        open(context, intent);
    }

    public void openDummyActivity(Context context) {
        open(context, DummyActivity.class);
    }

    /** Asks the user to export the new encryption key; Export opens the security page's export. */
    public void openKeyExportDialog(final Context context) {
        // This is the AppCompat dialog, which needs a context carrying an AppCompat theme, in
        // practice an activity. Cancel has no listener and just closes the dialog.
        new AlertDialog.Builder(context)
                .setMessage(R.string.export_key_message)
                .setPositiveButton(R.string.export_key, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Passing true sets the openExport extra on the security page.
                        openSecurityPage(context, true);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    public void permissionDialog(Context context, String permission, int requestCode, PermissionDialog.DialgActionsListener listener) {
        // The dialog gets the context, the permission name and the listener; the user's choice
        // comes back through the listener.
        new PermissionDialog(context, permission, listener).show();
    }

    // ---- security locks

    public FingerprintAuthenticationFragment showFingerPrintScreen(FragmentManager fragmentManager, Handler handler) {
        // Not cancelable, so back and outside touches cannot skip the check; the fragment is
        // returned so the caller can dismiss it once its handler has heard the result.
        FingerprintAuthenticationFragment fragment = new FingerprintAuthenticationFragment();
        fragment.setHandler(handler);
        fragment.setCancelable(false);
        fragment.show(fragmentManager, "fingerprint");
        return fragment;
    }

    /** The PIN check: the PIN dialog, whose entry comes back as what 1 and a cancel as what 2. */
    public BottomSheetDialogFragment showLockScreen(FragmentManager fragmentManager, Handler handler) {
        // Same shape as showFingerPrintScreen; the handler is put straight into the
        // package-private field before show, because onCreateDialog reads it when the dialog is
        // built.
        PinLockFragment fragment = new PinLockFragment();
        fragment.handler = handler;
        fragment.setCancelable(false);
        // A retained fragment stays the same object across configuration changes such as rotation,
        // so the handler field set above is still there when the dialog is rebuilt.
        fragment.setRetainInstance(true);
        fragment.show(fragmentManager, "lock");
        return fragment;
    }

    /**
     * Holds the PIN dialog as a fragment, so that the screen can dismiss it like the other locks. The
     * PIN is asked once, and the dialog stays until the screen dismisses it on the right one.
     */
    public static class PinLockFragment extends BottomSheetDialogFragment {
        /**
         * Set by showLockScreen before the fragment is shown; onCreateDialog passes it to the
         * dialog and setPin posts to it, so it must be set by then.
         */
        Handler handler;

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // An anonymous subclass of the set-PIN dialog, turned into a single-entry check by the
            // two overrides below.
            return new SetSecurityPinDialog(requireContext(), handler) {
                @Override
                protected void onCreate(Bundle savedInstanceState) {
                    super.onCreate(savedInstanceState);
                    // super.onCreate lays out the dialog first, so the confirm field can only be
                    // found and hidden after it; the field stays in the layout, which is why
                    // setPin can still write into it.
                    findViewById(R.id.confirmPin).setVisibility(View.GONE);
                }

                @Override
                public void setPin() {
                    // the dialog's own checks say what is wrong with the PIN, its confirmation being the PIN itself
                    String entered = ((EditText) findViewById(R.id.pin)).getText().toString();
                    // The accepted format is at least four characters, all digits per
                    // Helper.isNumeric. Example: "123" and "12a4" both take the first branch,
                    // while "1234" is posted.
                    if (entered.length() < 4 || !Helper.isNumeric(entered)) {
                        ((EditText) findViewById(R.id.confirmPin)).setText(entered);
                        super.setPin();
                    } else {
                        // obtainMessage ties the message to this handler, and sendToTarget queues
                        // it on the handler's thread; only the format is checked here, and the PIN
                        // is not compared with any stored one.
                        handler.obtainMessage(1, entered).sendToTarget();
                    }
                }
            };
        }
    }

    public BottomSheetDialogFragment validateImageLock(FragmentManager fragmentManager, Handler handler, String path) {
        // Differs from setImageLock only by the isChecking flag handed to setHandler, true here.
        return imageLock(fragmentManager, handler, path, true);
    }

    public BottomSheetDialogFragment setImageLock(FragmentManager fragmentManager, Handler handler, String path) {
        return imageLock(fragmentManager, handler, path, false);
    }

    /**
     * The path goes into the arguments bundle, which a fragment keeps if it is recreated, while
     * the handler is given by setter; the fragment is not cancelable, is tagged image_lock and is
     * returned for the caller to dismiss.
     */
    private BottomSheetDialogFragment imageLock(FragmentManager fragmentManager, Handler handler, String path, boolean isChecking) {
        SetImageLockFragment fragment = new SetImageLockFragment();
        Bundle bundle = new Bundle();
        bundle.putString("path", path);
        fragment.setArguments(bundle);
        fragment.setHandler(handler, isChecking);
        fragment.setCancelable(false);
        fragment.show(fragmentManager, "image_lock");
        return fragment;
    }

    public void setSecurityPin(Context context, Handler handler) {
        // Shown as a plain Dialog rather than a fragment.
        new SetSecurityPinDialog(context, handler).show();
    }

    public void setSecurityPinCancel(Context context, Handler handler) {
        SetSecurityPinDialog dialog = new SetSecurityPinDialog(context, handler);
        // The only difference from setSecurityPin is setCancelable(true), letting back or an
        // outside touch close the dialog.
        dialog.setCancelable(true);
        dialog.show();
    }

    public void enableFingerPrint(Context context, Handler handler) {
        new SetFingerPrintAcknowledgementDialog(context, handler).show();
    }

    // ---- chats, contacts, groups, profiles

    public void chat(Context context, String receiverId, int entityType, int unreadCount, int filterType, String messageId, boolean share, View sharedView) {
        Intent intent = new Intent(context, ChatActivity.class);
        // The conversation is picked by receiver_id and entityType; note this key is camel case
        // here while messageInfo and the file screens use entity_type, so copy a key from the
        // method for the matching screen.
        intent.putExtra("receiver_id", receiverId);
        intent.putExtra("entityType", entityType);
        intent.putExtra("unread_count", unreadCount);
        intent.putExtra("filter_type", filterType);
        intent.putExtra("message_id", messageId);
        intent.putExtra("share", share);
        // A scene transition needs a launching activity and a view; the shared element is named
        // userPic, and the chat screen's matching view must carry the same transition name for the
        // animation. Without a view, or from a non-activity context, it falls back to a plain
        // start through open.
        if (sharedView != null && context instanceof Activity) {
            context.startActivity(intent, ActivityOptionsCompat.makeSceneTransitionAnimation((Activity) context, sharedView, "userPic").toBundle());
        } else {
            open(context, intent);
        }
    }

    public void messageInfo(Context context, String receiverId, String messageId, String id, String senderId, int entityType, boolean isMine) {
        Intent intent = new Intent(context, MessageInfoActivity.class);
        intent.putExtra("receiver_id", receiverId);
        intent.putExtra("message_id", messageId);
        intent.putExtra("id", id);
        intent.putExtra("sender_id", senderId);
        intent.putExtra("entity_type", entityType);
        intent.putExtra("ismine", isMine);
        open(context, intent);
    }

    public void addNewContact(Context context, String name, String number) {
        // An implicit insert intent: the device's contacts app opens its new-contact form with the
        // name and phone already filled in.
        Intent intent = new Intent(ContactsContract.Intents.Insert.ACTION);
        intent.setType(ContactsContract.RawContacts.CONTENT_TYPE);
        intent.putExtra(ContactsContract.Intents.Insert.NAME, name);
        intent.putExtra(ContactsContract.Intents.Insert.PHONE, number);
        open(context, intent);
    }

    public void createGroup(Context context) {
        open(context, CreateGroupPicContactsActivity.class);
    }

    public void dialogGroupNameChange(final Context context, FragmentManager fragmentManager, final Handler handler, String groupName) {
        final Dialog dialog = new Dialog(context);
        // A plain Dialog without a title bar, inflated from dialog_change_groupname.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_change_groupname);
        final EditText newGroupName = dialog.findViewById(R.id.newGroupName);
        newGroupName.setText(groupName);
        // Puts the cursor after the current name so typing continues from its end.
        newGroupName.setSelection(newGroupName.getText().length());
        dialog.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        dialog.findViewById(R.id.done).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String name = newGroupName.getText().toString().trim();
                // The text is trimmed first, so an all-spaces entry counts as empty: a toast
                // appears and the dialog stays open for another try.
                if (name.isEmpty()) {
                    ToastUtil.getInstance().showToast(context, context.getString(R.string.Please_enter_group_name));
                    return;
                }
                // A valid name goes back as message what 2 with the trimmed name as obj, and only
                // then is the dialog closed.
                handler.obtainMessage(2, name).sendToTarget();
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    public void profile(Context context, String userId) {
        Intent intent = new Intent(context, OtherProfileActivity.class);
        intent.putExtra("user_id", userId);
        open(context, intent);
    }

    public void groupProfile(Context context, String groupId) {
        Intent intent = new Intent(context, GroupprofileActivity.class);
        intent.putExtra("group_id", groupId);
        open(context, intent);
    }

    public void selfProfile(Context context, String userId, boolean showStatusDialog, int tabPosition, boolean changeProfilePic) {
        Intent intent = new Intent(context, UserprofileActivity.class);
        // Forwards the profile's user_id, show_status_dialog, tab_position and changeProfilePic as
        // extras.
        intent.putExtra("user_id", userId);
        intent.putExtra("show_status_dialog", showStatusDialog);
        intent.putExtra("tab_position", tabPosition);
        intent.putExtra("changeProfilePic", changeProfilePic);
        open(context, intent);
    }

    public void feedback(Context context) {
        open(context, FeedbackActivity.class);
    }

    // ---- settings

    public void openSettingPage(Context context, boolean isHome) {
        Intent intent = new Intent(context, SettingActivity.class);
        intent.putExtra("isHome", isHome);
        open(context, intent);
    }

    public void openSecurityPage(Context context, boolean openExport) {
        Intent intent = new Intent(context, SecurityActivity.class);
        intent.putExtra("openExport", openExport);
        open(context, intent);
    }

    public void openProfileActivity(Context context) {
        open(context, ProfileActivityInfo.class);
    }

    public void openPreferencePage(Context context) {
        open(context, PreferenceActivity.class);
    }

    public void openWallpaperpage(Context context) {
        // Opens the same PreferenceActivity as openPreferencePage, with no extra to tell the two
        // apart.
        open(context, PreferenceActivity.class);
    }

    public void openPasswordPage(Context context) {
        open(context, PasswordActivity.class);
    }

    public void openNotificationSetting(Context context) {
        open(context, NotificationSettingActvity.class);
    }

    public void openFilesPage(Context context) {
        open(context, FilesActvity.class);
    }

    // ---- attachments and links

    public void imageViewer(Context context, FragmentManager fragmentManager, String path, String id, String receiverId, int entityType, boolean isGroup, boolean fromChat) {
        ImageViewerFragment fragment = new ImageViewerFragment();
        // Values go through the arguments Bundle rather than setters so the fragment gets them
        // back if the system recreates it.
        Bundle bundle = new Bundle();
        bundle.putString("imagePath", path);
        bundle.putString("id", id);
        bundle.putString("receiver_id", receiverId);
        bundle.putInt("entity_type", entityType);
        fragment.setArguments(bundle);
        fragment.show(fragmentManager, "image_viewer");
    }

    public void docViewer(FragmentManager fragmentManager, String path, String id) {
        DocumentViewerFragment fragment = new DocumentViewerFragment();
        // Same pattern as imageViewer, with the path under docPath.
        Bundle bundle = new Bundle();
        bundle.putString("docPath", path);
        bundle.putString("id", id);
        fragment.setArguments(bundle);
        fragment.show(fragmentManager, "doc_viewer");
    }

    /** Opens a file (a local path or a link) in the app that handles its type. */
    public void openFiles(Context context, String path, String id) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // The extension is read from the end of the path, e.g. "report.PDF" gives "PDF", which
            // is lowercased to "pdf" because the MIME map's lookups are case-sensitive, then
            // mapped to "application/pdf". An unknown extension leaves type null, and the intent
            // falls back to any type so every viewer may offer itself.
            String extension = MimeTypeMap.getFileExtensionFromUrl(path);
            String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension == null ? "" : extension.toLowerCase());
            // Three sources: a path starting with http is used as a link; a path that is not an
            // existing local file is joined onto Api.getImagePath(); an existing file is wrapped
            // in a content URI through the app's FileProvider authority, since file URIs cannot be
            // handed to other apps on newer Android.
            Uri uri = path.startsWith("http") ? Uri.parse(path)
                    : !new File(path).isFile() ? Uri.parse(Api.getImagePath() + path) // the server's path
                    : FileProvider.getUriForFile(context, "com.torviro.troopim.fileprovider", new File(path));
            intent.setDataAndType(uri, type == null ? "*/*" : type);
            // Lets the chosen app read the content URI; for web links it has no effect.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            open(context, intent);
        } catch (Exception e) {
            // Any failure in the block, such as no app for the type or a file outside the
            // provider's configured folders, ends here as a toast with the app name and the
            // exception message.
            ToastUtil.getInstance().showToast(context, context.getString(R.string.app_name) + ": " + e.getMessage());
        }
    }

    public void openWebLink(Context context, String link) {
        if (link == null) return;
        if (!link.startsWith("http")) link = "http://" + link;
        open(context, new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
    }

    public void openGoogleMaps(Context context, JSONObject location, String userName) {
        // optString gives "" for a missing key, so missing coordinates yield an empty part rather
        // than an exception.
        String latLng = location.optString("latitude") + "," + location.optString("longitude");
        String label = userName == null || userName.isEmpty() ? location.optString("location_name") : userName;
        // The point is given both as the center and as a labelled query, so map apps can show a
        // marker with the label. Example: latitude 12.9, longitude 77.6 and label Home give
        // geo:12.9,77.6?q=12.9,77.6(Home); Uri.encode escapes spaces and brackets in the label.
        open(context, new Intent(Intent.ACTION_VIEW, Uri.parse("geo:" + latLng + "?q=" + latLng + "(" + Uri.encode(label) + ")")));
    }

    // ---- File Deck

    public void openFileDeck(Context context, boolean isHome) {
        Intent intent = new Intent(context, FileDeckActivity.class);
        intent.putExtra("isHome", isHome);
        open(context, intent);
    }

    public void openUserFiles(Context context, String userId, String entityName, int entityType, boolean orangeMember, boolean orangeGroup, String labelName, String searchText, boolean isSearchMessage) {
        // The eight values go in under keys spelled as the code has them (entiytname, lableName,
        // searchtext, isSerchMessage), and lookups must use the same spelling.
        Intent intent = new Intent(context, FileDectAllUsersFilesActivity.class);
        intent.putExtra("user_id", userId);
        intent.putExtra("entiytname", entityName);
        intent.putExtra("entity_type", entityType);
        intent.putExtra("orange_member", orangeMember);
        intent.putExtra("orange_group", orangeGroup);
        intent.putExtra("lableName", labelName);
        intent.putExtra("searchtext", searchText);
        intent.putExtra("isSerchMessage", isSearchMessage);
        open(context, intent);
    }

    public void openFileInfo(Context context, GalleryModel galleryModel, FileModel fileModel) {
        Intent intent = new Intent(context, FileInfoActivity.class);
        // isMyDeck is true exactly when a FileModel is given, and object then carries it; if both
        // models are passed the FileModel wins, otherwise object carries the GalleryModel.
        intent.putExtra("isMyDeck", fileModel != null);
        intent.putExtra("object", fileModel != null ? fileModel : galleryModel);
        open(context, intent);
    }

    public void openFilePreview(Context context, GalleryModel galleryModel, FileModel fileModel, boolean fromInfoPage) {
        Intent intent = new Intent(context, FileViewerActivity.class);
        intent.putExtra("isMyDeck", fileModel != null);
        intent.putExtra("object", fileModel != null ? fileModel : galleryModel);
        // Adds fromInfoPage to the same isMyDeck and object pair that openFileInfo builds.
        intent.putExtra("fromInfoPage", fromInfoPage);
        open(context, intent);
    }

    public void openFolderInfo(Context context, FolderModel folderModel) {
        Intent intent = new Intent(context, FolderInfoActivity.class);
        // The folder goes under object here but under folder in openMyDeckFolderData.
        intent.putExtra("object", folderModel);
        open(context, intent);
    }

    public void openMyDeckFolderData(Context context, FolderModel folderModel) {
        Intent intent = new Intent(context, MyDeckFolderFiles.class);
        intent.putExtra("folder", folderModel);
        open(context, intent);
    }

    /** Shares chat files: the chosen message ids and paths go to the share screen. */
    public void shareTheFile(Context context, GalleryModel galleryModel, int messageType, JSONArray messageIds, JSONArray paths) {
        Intent intent = new Intent(context, FileShareActivity.class);
        // The arrays travel as their JSON text, or "[]" when null, so the share screen always gets
        // a parseable array string.
        intent.putExtra("messagelist", messageIds == null ? "[]" : messageIds.toString());
        intent.putExtra("pathlist", paths == null ? "[]" : paths.toString());
        intent.putExtra("message_type", messageType);
        open(context, intent);
    }

    public void shareTheFile(Context context, FileModel fileModel, int shareType, JSONArray fileIds, JSONArray paths) {
        // My Deck overload: forwards to shareTheMultipleMyDeckFile, passing the ids and paths in
        // that method's argument order.
        shareTheMultipleMyDeckFile(context, paths, shareType, fileIds);
    }

    public void shareTheMultipleFile(Context context, JSONArray paths, int messageType, JSONArray messageIds) {
        // The cast picks the GalleryModel overload; a bare null would match both shareTheFile
        // overloads and would not compile.
        shareTheFile(context, (GalleryModel) null, messageType, messageIds, paths);
    }

    /** Shares My Deck files as a multiple-stream send to the My Deck share screen. */
    public void shareTheMultipleMyDeckFile(Context context, JSONArray paths, int shareType, JSONArray fileIds) {
        Intent intent = new Intent(context, MyDeckShareActivity.class);
        // ACTION_SEND_MULTIPLE with EXTRA_STREAM is the platform's form for sending several files,
        // set here on an explicit intent to MyDeckShareActivity.
        intent.setAction(Intent.ACTION_SEND_MULTIPLE);
        intent.setType("*/*");
        ArrayList<Uri> uris = new ArrayList<>();
        for (int i = 0; paths != null && i < paths.length(); i++) {
            // Each path becomes a file URI; a null paths array gives an empty list.
            uris.add(Uri.fromFile(new File(paths.optString(i))));
        }
        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        intent.putExtra("messagelist", fileIds == null ? "[]" : fileIds.toString());
        intent.putExtra("message_type", shareType);
        open(context, intent);
    }

    // ---- global users

    public void openGlobal(Context context) {
        open(context, GlobalUsersActivity.class);
    }

    public void openGlobaluserList(Context context, String selectedObject) {
        Intent intent = new Intent(context, GlobalUserListActivity.class);
        intent.putExtra("selectedObject", selectedObject);
        open(context, intent);
    }

    public void openGloblaSearch(Context context, int type, JSONObject units) {
        Intent intent = new Intent(context, SearchGloablByTypeActivity.class);
        intent.putExtra("type", type);
        // A null units object becomes an empty string, not "{}".
        intent.putExtra("units", units == null ? "" : units.toString());
        // From an activity the search is started for a result, which comes back to that activity's
        // onActivityResult under GLOBAL_SEARCH_RESULTS; any other context has no screen to receive
        // a result, so it gets a plain start.
        if (context instanceof Activity) {
            ((Activity) context).startActivityForResult(intent, Values.MyActionsRequestCode.GLOBAL_SEARCH_RESULTS); // GlobalUsersActivity takes request 777
        } else {
            open(context, intent);
        }
    }

    public void openUserDetailsPage(Context context, GlobalSearchUserModel model) {
        Intent intent = new Intent(context, GlobalUserDetailsActivity.class);
        // model is put as an object extra, so GlobalSearchUserModel must be Serializable or
        // Parcelable for this line to compile.
        intent.putExtra("model", model);
        open(context, intent);
    }

    public void openRequestUserInfo(Context context, GlobalSearchUserModel model) {
        Intent intent = new Intent(context, GlobalUserInfoActivity.class);
        intent.putExtra("model", model);
        open(context, intent);
    }

    public void openAutherization(Context context) {
        open(context, AuthorizationRequestActivtity.class);
    }

    // ---- calls

    /** The screen before a call starts; videoScreen picks the call: 1 video, 2 screen share, 3 audio, 4 conference, 5 group call. */
    private void beforePreview(Context context, JSONObject callerInfo, boolean isAmCalling, int callType, int videoScreen) {
        // callerInfo's fields go in first, so video_screen, isAmCalling, call_type and caller_id
        // set afterwards overwrite any same-named keys it carried.
        Intent intent = putAll(new Intent(context, BeforePreviewActivty.class), callerInfo);
        intent.putExtra("video_screen", videoScreen);
        intent.putExtra("isAmCalling", isAmCalling);
        intent.putExtra("call_type", callType);
        // When share_user_id is present it becomes caller_id, e.g.
        // {"caller_id":"a","share_user_id":"b"} yields caller_id "b".
        if (callerInfo != null && callerInfo.has("share_user_id")) {
            intent.putExtra("caller_id", callerInfo.optString("share_user_id"));
        }
        open(context, intent);
    }

    /** A video call's preview, or a conference invite's when callerInfo has conf (with the invite as caller_object). */
    public void videoPreviewPage(Context context, JSONObject callerInfo, boolean isAmCalling, int callType) {
        // callerInfo must be non-null here because optBoolean is called on it directly; a missing
        // conf counts as false and gives screen 1.
        beforePreview(context, callerInfo, isAmCalling, callType, callerInfo.optBoolean("conf") ? 4 : 1);
    }

    public void screenSharing(Context context, JSONObject callerInfo, boolean isAmCalling, int callType) {
        beforePreview(context, callerInfo, isAmCalling, callType, 2);
    }

    public void audioPreviewPage(Context context, JSONObject callerInfo, boolean isAmCalling, int callType) {
        beforePreview(context, callerInfo, isAmCalling, callType, 3);
    }

    public void callPreviewPage(Context context, JSONObject callerInfo, boolean isAmCalling, int callType) {
        // call_type from callerInfo wins over the argument: {"call_type":2} with callType 1 passes
        // 2, and without that key the argument is used.
        beforePreview(context, callerInfo, isAmCalling, callerInfo.optInt("call_type", callType), 5);
    }

    /**
     * Shared by the eight service starters below: copies callerInfo, adds isAmCalling after it so
     * the argument overrides any value in the object, and starts the service through startService,
     * so as a foreground service on Android O and later.
     */
    private void callService(Context context, Class<?> service, JSONObject callerInfo, boolean isAmCalling) {
        Intent intent = putAll(new Intent(context, service), callerInfo);
        intent.putExtra("isAmCalling", isAmCalling);
        startService(context, intent);
    }

    public void audioCallingPreviewservice(Context context, JSONObject callerInfo, boolean isAmCalling) {
        // The preview starters (this and the next three) and the in-call starters (audioCallPage
        // onward) differ only in the service class they start.
        callService(context, AudioCallingPreviewService.class, callerInfo, isAmCalling);
    }

    public void videoCallingPageservice(Context context, JSONObject callerInfo, boolean isAmCalling) {
        callService(context, VideoCallPreviewService.class, callerInfo, isAmCalling);
    }

    public void screenSharingPreviewservice(Context context, JSONObject callerInfo, boolean isAmCalling) {
        callService(context, ScreenSharePreviewService.class, callerInfo, isAmCalling);
    }

    public void callingPreivewservice(Context context, JSONObject callerInfo, boolean isAmCalling) {
        callService(context, NewCallerPreview.class, callerInfo, isAmCalling);
    }

    public void audioCallPage(Context context, JSONObject callerInfo, boolean isAmCalling) {
        callService(context, AudioCallingService.class, callerInfo, isAmCalling);
    }

    public void videoCallPage(Context context, JSONObject callerInfo, boolean isAmCalling) {
        callService(context, VideoCallingService.class, callerInfo, isAmCalling);
    }

    public void screenSharingPage(Context context, JSONObject callerInfo, boolean isAmCalling) {
        callService(context, ScreenSharingService.class, callerInfo, isAmCalling);
    }

    public void callingPageservice(Context context, JSONObject callerInfo, boolean isAmCalling) {
        callService(context, NewCallService.class, callerInfo, isAmCalling);
    }

    public void openCallParticipantList(Context context, ArrayList<Contact> participants, String userId, boolean isHost) {
        Intent intent = new Intent(context, CallParticipantsList.class);
        // user_id and is_host are the extras given to the participant list.
        intent.putExtra("user_id", userId);
        intent.putExtra("is_host", isHost);
        open(context, intent);
    }

    public void openParticipants(Context context, JSONObject participants, String userId, String groupId, String callId) {
        Intent intent = new Intent(context, VideoConferenceParticipentActivtiy.class);
        // The participants travel as JSON text, or "{}" when null.
        intent.putExtra("particpantObject", participants == null ? "{}" : participants.toString());
        intent.putExtra("group_id", groupId);
        intent.putExtra("call_id", callId);
        open(context, intent);
    }

    /** Starts the conference's service with the call (caller_object, participant_object); it opens the conference's screen. */
    public void openVideoConference(Context context, JSONObject conference, String userId, boolean isHost) {
        // putAll turns the conference's fields into extras; the service is started with
        // context.startService directly, and a null conference gives a bare intent.
        context.startService(putAll(new Intent(context, CattleCallService.class), conference));
    }

    /** The running conference's screen: its agenda, chat, audio, video and end buttons, and the way to its participants. */
    public void openConferenceConversation(Context context, String callId) {
        // putExtra returns the intent, so it can be built and passed in one expression.
        open(context, new Intent(context, CattleCallConversationActivity.class).putExtra("call_id", callId));
    }

    public void openAddParticipantActvity(Context context, String userId, String callId) {
        Intent intent = new Intent(context, VideoConferenceAddParticipantActivity.class);
        // call_id is the one extra given to the add-participant screen.
        intent.putExtra("call_id", callId);
        open(context, intent);
    }
}
