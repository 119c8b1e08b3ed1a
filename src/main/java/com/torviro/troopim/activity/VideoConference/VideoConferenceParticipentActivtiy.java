/*
 * Shows the participants of the current conference call as a list and lets the host act on each of
 * them. getBundleData reads the intent's participant JSON, keyed by user id, into
 * particpantObject. initViews then builds the adapters and starts a background thread, getTheList,
 * which turns each entry into a Contact row in contactList, the same list object the adapter
 * draws. Later changes arrive as Messages on uiHandler, which is published through HandlerHolder.
 * Each update is written to both the JSON map and the matching row, then the adapter is notified.
 * Host actions open a bottom sheet that emits socket events, and their acks update
 * CattleCallService.participentObject, particpantObject and the rows.
 */
package com.torviro.troopim.activity.VideoConference;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.torviro.troopim.HandlerHolder;
import com.torviro.troopim.Helper.Helper;
import com.torviro.troopim.Helper.Navigation;
import com.torviro.troopim.Helper.ToastUtil;
import com.torviro.troopim.R;
import com.torviro.troopim.activity.VideoConference.Adapters.PartcipantUserAdapter;
import com.torviro.troopim.activity.chat.AppBaseCompactActivity;
import com.torviro.troopim.activity.contacts.model.Contact;
import com.torviro.troopim.activity.group.adapter.ContactSelectAdapter;
import com.torviro.troopim.database.ConversationTable;
import com.torviro.troopim.database.PermissionTable;
import com.torviro.troopim.database.UsersTable;
import com.torviro.troopim.service.CattleCallService;
import com.torviro.troopim.socket.AppSocket;

import io.socket.client.Ack;
import io.socket.client.Socket;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This Activity use to show the list of the participant who are in current call.
 * This is used to show as list.
 * This is used to full list of the participant.
 * This is used to make video add and remove to the call.
 * This is used to remove the participant .
 * This is used to send the audio request to the participant.
 * This is used to send the video request to the participant.
 * <p>
 *     This class extends {@link AppBaseCompactActivity}
 * <p/>
 */

public class VideoConferenceParticipentActivtiy extends AppBaseCompactActivity implements View.OnClickListener {

    ImageView actionBack;
    TextView tv_nocontacts;
    TextView actionNext;
    TextView tvAllVideoMute;
    TextView tvAllAudioMute;
    TextView lable_addMember;
    TextView add_member_count;
    EditText searchContact;
    SharedPreferences sharedPreferences;
    PermissionTable permissionTable;
    ConversationTable conversationTable;
    UsersTable usersTable;
    /**
     * Both ids are static, filled from intent extras in getBundleData. call_id is put into every
     * socket payload this screen emits; group_id is read by removeMemberintoContactList to choose
     * how the member counter shrinks.
     */
    public static String group_id;
    public static String call_id;
    RecyclerView contactsList;
    RecyclerView selected_contact_list;
    PartcipantUserAdapter contactsAdapter;
    ContactSelectAdapter contactSelectAdapter;
    /**
     * Rows drawn by contactsAdapter. The adapter is built over this same list object in initViews,
     * so every add, remove or flag change here must be followed by a notify call on that adapter.
     */
    List<Contact> contactList = new ArrayList<>();
    List<Contact> selectedContacts = new ArrayList<>();
    Socket mSocket;
    /**
     * Reset to 0 in onCreate, then incremented once in getBundleData for each intent entry whose
     * video_active is 1. For example, three entries with video_active 1, 0 and 1 give 2.
     */
    public static int selcted_video_count;
    /**
     * Map from user id to that participant's JSON. The fields read here are status, is_lead,
     * is_host, video_active, video_muted, audio_muted, name, entity_avatar and is_orange_member.
     * It is replaced wholesale in getBundleData and changed in place by the handler and the socket
     * acks.
     */
    JSONObject particpantObject = new JSONObject();
    /**
     * Set true in initViews only when the logged-in user's own entry has is_host equal to 1;
     * is_lead is not consulted. It gates the Add button and the whole bottom sheet.
     */
    boolean isHostORLead=false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be inflated before initViews looks up views. getBundleData also has to
        // run before initViews, because initViews reads particpantObject for is_host and its
        // background thread builds rows from that map.
        setContentView(R.layout.add_participennt_into_conference_layout);
        // Mode 0 is Context.MODE_PRIVATE.
        sharedPreferences = getSharedPreferences("com.torviro.troopim_SP", 0);
        //initialized the DB class {@link PermissionTable}
        permissionTable = PermissionTable.getInstance(this);
        //initialized the DB class {@link ConversationTable}
        conversationTable = ConversationTable.getInstance(this);
        //initialized the DB class {@link UsersTable}
        usersTable = UsersTable.getInstance(this);
        //this is used to get the handler for this activity
        HandlerHolder.videoConferencePartcipantHandler = uiHandler;
        // The counter is static, so it keeps its value across instances; it is zeroed here before
        // getBundleData counts from scratch.
        selcted_video_count = 0;
        //set the connected socket to mSocket variable to set the event listener
        AppSocket app = (AppSocket) getApplication();
        // The socket is fetched from the application object and connected if it is idle. The emit
        // methods later check connected() again before sending, except the two mute requests.
        if (app != null) {
            mSocket = app.getSocketOn();
            if (mSocket != null && !mSocket.connected()) {
                mSocket.connect();
            }
        }
        //this is used to get the all data that came from previous activity
        getBundleData();
        //used to initalize the views in this class
        initViews();
    }

    /**
     * This Handler receives the conference events and participant clicks
     * posted to this screen.
     * <p>
     *
     */


    Handler uiHandler = new Handler() {
        // Messages come through HandlerHolder.videoConferencePartcipantHandler from other parts of
        // the app, and from emitRemoveUser's ack, which posts code 709. The handler was created
        // while the activity was constructed on the main thread, so each case runs there.
        @Override
        public void handleMessage(final Message msg) {
            super.handleMessage(msg);

            // This locks on the activity, the same monitor getTheList holds while it fills
            // contactList on its background thread. That keeps a live update from interleaving
            // with the initial build of the rows.
            synchronized (VideoConferenceParticipentActivtiy.this) {
            switch (msg.what) {

                /*
                 * This is used to up date the particpantObject Object as well
                 * recyclerview list while the some one video is add and removed.
                 * This is used up date the recyclerview data through
                 * the position .
                 */

                case 704:
                    // msg.obj carries user_id and video_active. Only ids already in
                    // particpantObject are handled; others are ignored. The two mute flags passed
                    // on come from the stored entry, not from the message.
                    JSONObject dataObj = (JSONObject) msg.obj;
                    try {
                        if (particpantObject != null) {
                            if (particpantObject.has(dataObj.optString("user_id"))) {
                                particpantObject.optJSONObject(dataObj.optString("user_id")).put("video_active", dataObj.optInt("video_active"));
                                updateTheUserVideActive(dataObj.optInt("video_active"), dataObj.optString("user_id"),
                                        particpantObject.optJSONObject(dataObj.optString("user_id")).optInt("video_muted"),
                                        particpantObject.optJSONObject(dataObj.optString("user_id")).optInt("audio_muted"));
                            }
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;

                /*
                 * This is used to up date the particpantObject Object as well
                 * recyclerview list while the some one video mute is happened.
                 */


                case 705:
                    // Code 705 is a video mute change; muteType 0 makes updateTheObjectAndList
                    // read video_muted.
                    dataObj = (JSONObject) msg.obj;
                    updateTheObjectAndList(dataObj, 0);
                    break;

                /*
                 * This is used to up date the particpantObject Object as well
                 * recyclerview list while the some one audio mute is happened.
                 */

                case 706:
                    // Code 706 is an audio mute change; muteType 1 makes updateTheObjectAndList
                    // read audio_muted.
                    dataObj = (JSONObject) msg.obj;
                    updateTheObjectAndList(dataObj, 1);
                    break;

                /*
                 * This is used to open the options bottom sheet for the participant
                 * selected in the list.
                 */

                case 11: {
                    // msg.obj is the tapped participant's user id as a String. The keyboard is
                    // closed first so it does not sit over the sheet.
                    String user_id = (String) msg.obj;
                    Helper.getInstance().closeKeyBoard(VideoConferenceParticipentActivtiy.this, searchContact);
                    openTheBottomSheet(user_id);
                    break;
                }

                /*
                 * This is used to close this activity
                 */

                case 1:
                    // The shared handler slot is cleared before finishing so nothing more is
                    // routed here. onDestroy clears it again only if it still points at this
                    // handler.
                    HandlerHolder.videoConferencePartcipantHandler=null;
                    finish();
                    break;

                /*
                 * This is used to add new participant details to the particpantObject Object and
                 * list and notify the data to the adapter.
                 */
                case 710:
                    // The payload wraps a map of user id to participant JSON under "participants".
                    JSONObject participants = (JSONObject) msg.obj;
                    participants = participants.optJSONObject("participants");
                    Iterator<String> uuid = participants.keys();
                    if (participants.length() > 0) {
                        while (uuid.hasNext()) {
                            String user_id = uuid.next();
                            // The logged-in user is skipped, using a trimmed comparison.
                            // addTheUserFromList ignores ids already in the list, so repeated 710
                            // messages do not duplicate rows.
                            if (!AppSocket.loginUserID.trim().equals(user_id.trim())) {
                                JSONObject userObj = participants.optJSONObject(user_id);
                                addTheUserFromList(userObj);
                            }
                        }
                    }
                    break;

                /*
                 * This is used to update the user status: status 1 keeps or adds the user in the list,
                 * any other status marks the user as not connected.
                 */
                case 711:
                    // msg.obj holds user_id, status and the media flags; updateTheUserStatus
                    // decides between add, refresh and mark-disconnected.
                    JSONObject userObj = (JSONObject) msg.obj;
                    updateTheUserStatus(userObj);
                    break;

                /*
                 * This is used to remove the user when user removed operation is happened. and removed
                 * particular user from the particpantObject Object and
                 * list and notify the data to the adapter.
                 */


                case 709:
                    //remove the user from list
                    userObj = (JSONObject) msg.obj;
                    // true means a real removal: the entry leaves particpantObject and the row
                    // leaves contactList, rather than being greyed out.
                    removeTheUserFromList(userObj, true);
                    break;

                default:
                    break;
            }
            }
        }
    };

    /**
     * This is used to update the participant status which is changed to recence the list to the adapter.
     * <p>
     * @param objUser This is JSONObject which composed of user reacent user status.
     * <p>
     */



    private void updateTheUserStatus(JSONObject objUser) {
        // The stored entry's status is updated first, so openTheBottomSheet sees the new status.
        // The row is handled afterwards.
        try {
            if (particpantObject != null) {
                if (particpantObject.has(objUser.optString("user_id"))) {
                    particpantObject.optJSONObject(objUser.optString("user_id")).put("status", objUser.optInt("status"));
                }
            }

            // Status 1 adds the user if no row exists yet, otherwise marks the row connected again. Any other status keeps the row and
            // marks it disconnected through removeTheUserFromList(..., false).
            if (objUser.optInt("status") == 1) {
                boolean isUserExit = false;
                if (contactList != null && contactList.size() > 0) {
                    for (int i = 0; i < contactList.size(); i++) {
                        // Rows are matched by user id, and only the first match is changed because
                        // of the break below.
                        if (contactList.get(i).getUserId().equals(objUser.optString("user_id"))) {
                            isUserExit = true;
                            contactList.get(i).setUserConfStatus(1);
                            contactList.get(i).setVideoAdded(objUser.optInt("video_active") == 1);
                            contactList.get(i).setVideoEnabled(objUser.optInt("video_muted") == 0);
                            // The flags map the same way throughout this screen: audio_muted 0
                            // gives setAudioisMuted(true), video_muted 0 gives
                            // setVideoEnabled(true), and video_active 1 gives setVideoAdded(true).
                            contactList.get(i).setAudioisMuted(objUser.optInt("audio_muted") == 0);
                            if (contactsAdapter != null) {
                                // The Contact is passed as the change payload so the adapter can
                                // rebind just that row.
                                contactsAdapter.notifyItemChanged(i, contactList.get(i));
                            }
                            break;

                        }
                    }
                }
                // A status-1 user with no row yet is built from the payload, which also stores the
                // payload in particpantObject if the id is absent.
                if (!isUserExit) {
                    addTheUserFromList(objUser);
                }
            } else {
                // Any status other than 1 keeps the row but resets it to status 2 with all media
                // flags off. If the id is the logged-in user's, the screen closes instead.
                removeTheUserFromList(objUser, false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * This is used to update the participant video add or removed date to the recyclerview adapter.
     * <p>
     * @param videoActive   1->video add or 0-> video is removed.
     * @param user_id       id of the particular user.
     *
     * @param video_active  1-> video is muted or 0-> video is non muted.
     *
     * @param audioMuted    1-> audio is muted or 0-> audio is non-muted .
     * <p>
     */



    private void updateTheUserVideActive(int videoActive, String user_id, int video_active, int audioMuted) {

        // This is called from handler code 704 on the main thread and from the video-access ack on
        // the socket's thread, which is why the notify goes through runOnUiThread. Example:
        // videoActive 1, video_muted 1 and audio_muted 0 give videoAdded true, videoEnabled false
        // and audioisMuted true, with status forced to 1.
        if (contactList != null && contactList.size() > 0) {
            for (int i = 0; i < contactList.size(); i++) {
                if (contactList.get(i).getUserId().equals(user_id)) {
                    contactList.get(i).setVideoAdded(videoActive == 1);
                    contactList.get(i).setUserConfStatus(1);
                    contactList.get(i).setAudioisMuted(audioMuted == 0);
                    contactList.get(i).setVideoEnabled(video_active == 0);
                    // The index is copied into a final local because the anonymous Runnable can
                    // only capture effectively final values.
                    final int finalI = i;
                   runOnUiThread(new Runnable() {
                       @Override
                       public void run() {
                           try {
                               if (contactsAdapter != null && contactList.size() >=finalI) {
                                   contactsAdapter.notifyItemChanged(finalI, contactList.get(finalI));
                               }
                           } catch (Exception e) {
                               e.printStackTrace();
                           }
                       }
                   });
                    break;
                }
            }
        }
    }

    /**
     * This is used to update the participant video mute or audio mute  to the recyclerview adapter.
     * <p>
     * @param  dataObj   This is json object which  will give the detail to particpantObject
     *                   and {@link List}.
     * @param  muteType  0 -> video mute or 1 -> audio mute.
     * <p>
     */



    private void updateTheObjectAndList(JSONObject dataObj, int muteType) {
        // The JSON map is updated first, then the first row with the same user_id. Example:
        // {user_id:"u", audio_muted:1} with muteType 1 stores audio_muted 1 and sets that row's
        // audioisMuted to false.
        try {
            if (particpantObject != null) {
                if (particpantObject.has(dataObj.optString("user_id"))) {
                    if (muteType == 0) {
                        particpantObject.optJSONObject(dataObj.optString("user_id")).put("video_muted", dataObj.optInt("video_muted"));
                    } else {
                        particpantObject.optJSONObject(dataObj.optString("user_id")).put("audio_muted", dataObj.optInt("audio_muted"));
                    }
                }
            }
            if (contactList != null && contactList.size() > 0) {
                for (int i = 0; i < contactList.size(); i++) {
                    if (contactList.get(i).getUserId().equals(dataObj.optString("user_id"))) {
                        if (muteType == 0) {
                            contactList.get(i).setVideoEnabled(dataObj.optInt("video_muted") == 0);
                        } else {
                            contactList.get(i).setAudioisMuted(dataObj.optInt("audio_muted") == 0);
                        }
                        // When the caller is already on the main thread, as the handler is,
                        // runOnUiThread runs the Runnable at once rather than queueing it.
                        final int finalI = i;
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    if (contactsAdapter != null && contactList.size() >=finalI) {
                                        contactsAdapter.notifyItemChanged(finalI, contactList.get(finalI));
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                        break;
                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * This is used to add the participant to the recyclerview list when not already present.
     * This is will add the user to particpantObject
     * <p>
     * @param  userObj   This is json object which  will give the detail to particpantObject
     *                   and {@link List}.
     *
     *
     * <p>
     */



    private void addTheUserFromList(JSONObject userObj) {

        // A user is added even while contactList is empty. The existence check and the insert both sit
        // inside this null guard.
        if (contactList != null) {
            // This is a linear scan by user_id, so an id already shown is never added twice.
            boolean isUserExit = false;
            for (int i = 0; i < contactList.size(); i++) {
                if (contactList.get(i).getUserId().equals(userObj.optString("user_id"))) {
                    isUserExit = true;
                    break;
                }
            }
            if(!isUserExit){
                // Name, avatar and the orange-member flag come from the local UsersTable lookup
                // keyed by user_id, not from the incoming payload. The media flags do come from
                // the payload.
                JSONObject userNameObj = usersTable.gettheUserNamePic(userObj.optString("user_id"));
                Contact contact = new Contact();
                contact.setName(userNameObj.optString("name"));
                contact.setClickable(true);
                contact.setUserPic(userNameObj.optString("entity_avatar"));
                contact.setSelected(true);
                contact.setisOrangeMember(userNameObj.optInt("is_orange_member") == 1);
                contact.setUserId(userObj.optString("user_id"));
                contact.setVideoEnabled(userObj.optInt("video_muted") == 0);
                contact.setAudioisMuted(userObj.optInt("audio_muted") == 0);
                contact.setVideoAdded(userObj.optInt("video_active") == 1);
                contact.setUserConfStatus(1);
                try {
                    // The looked-up name and avatar are written back onto userObj. That gives the
                    // stored entry the same name and entity_avatar fields as the entries that came
                    // in through the intent.
                    userObj.put("name", userNameObj.optString("name"));
                    userObj.put("entity_avatar", userNameObj.optString("entity_avatar"));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // An existing map entry is kept as it is; only unknown ids get the new object.
                if (particpantObject != null && !particpantObject.has(userObj.optString("user_id"))) {
                    try {
                        particpantObject.put(userObj.optString("user_id"), userObj);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // The row is inserted at index 0 and announced. The list is then sorted by
                // Contact's natural ordering, and the full refresh that follows covers whatever
                // positions the sort moved.
                contactList.add(0, contact);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (contactsAdapter != null && contactList.size() > 0) {
                            contactsAdapter.notifyItemInserted(0);
                        }
                    }
                });

                if (contactList != null && contactList.size() > 0) {
                    Collections.sort(contactList);
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (contactsAdapter != null) {
                            contactsAdapter.notifyDataSetChanged();
                        }
                    }
                });
            }

        }

    }

    /**
     * This is used to update the participant which is removed from particpantObject
     * And list if it is removed else if decline the participant validate the participant
     * if availbale that particiapnt I will changed status to recyclerview.
     * <p>
     * @param  userObj   This is json object which  will remove to recyclerview list and particpantObject
     *
     * @param  removeorStatus true if it remove else status decline
     *
     * <p>
     */



    private void removeTheUserFromList(JSONObject userObj, boolean removeorStatus) {

        // If the target is the logged-in user, the screen just closes. This holds for both a
        // removal and a non-1 status.
        if (userObj != null) {
            if (userObj.optString("user_id").equals(AppSocket.loginUserID)) {
                finish();
                return;
            }
        }

        // Only a real removal drops the JSON entry. On the status path the entry stays, with its
        // status already set by updateTheUserStatus.
        if (removeorStatus) {
            if (particpantObject != null) {
                if (particpantObject.has(userObj.optString("user_id"))) {
                    try {
                        particpantObject.remove(userObj.optString("user_id"));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        if (contactList != null && contactList.size() > 0) {
            for (int iUser = 0; iUser < contactList.size(); iUser++) {
                if (contactList.get(iUser).getUserId().equals(userObj.optString("user_id"))) {
                    if (removeorStatus) {
                        // The row is removed here and notifyItemRemoved is posted with the same
                        // index, so the adapter shifts the rows below it.
                        contactList.remove(iUser);
                    } else {
                        // Status 2 with every media flag false keeps the participant visible as
                        // disconnected.
                        contactList.get(iUser).setUserConfStatus(2);
                        contactList.get(iUser).setVideoAdded(false);
                        contactList.get(iUser).setVideoEnabled(false);
                        contactList.get(iUser).setAudioisMuted(false);
                    }
                    // The loop index is copied for the Runnable. Only the first row matching the
                    // id is handled, because of the break that follows.
                    int finalIUser = iUser;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (removeorStatus) {
                                if (contactsAdapter != null && contactList.size()>=finalIUser) {
                                    contactsAdapter.notifyItemRemoved(finalIUser);
                                }
                            } else {
                                if (contactsAdapter != null && contactList.size() >=finalIUser) {
                                    contactsAdapter.notifyItemChanged(finalIUser, contactList.get(finalIUser));
                                }
                            }

                        }
                    });
                    break;
                }
            }
        }
    }

    /**
     * This holds the id of the participant whose is_lead is 1. It is recomputed each time the
     * sheet opens and read when the Make Lead action is tapped.
     */
    String leadUserid="";
    /**
     * This is used to show the Bottom Sheet

     * @param  user_id   This is userId which is represent the user
     *
     *
     * <p>
     */


    private void openTheBottomSheet(final String user_id) {
        // Only a host gets a sheet, and only for ids present in particpantObject; for anyone else
        // a tap does nothing.
        if(isHostORLead){
            if (particpantObject != null) {
                if (particpantObject.has(user_id)) {
                    leadUserid="";
                    int status = particpantObject.optJSONObject(user_id).optInt("status");
                    int islead = particpantObject.optJSONObject(user_id).optInt("is_lead");
                    int audioMuted = particpantObject.optJSONObject(user_id).optInt("audio_muted");
                    int videoMuted = particpantObject.optJSONObject(user_id).optInt("video_muted");
                    // A lead whose audio and video are both unmuted has no applicable actions, so
                    // no sheet is shown.
                    if (islead == 1 && audioMuted == 0 && videoMuted == 0) {
                        return;
                    }
                    // Every entry is scanned, and the last one with is_lead 1 becomes leadUserid.
                    // If none has it, leadUserid stays empty.
                    Iterator<String> iterator = particpantObject.keys();
                    while (iterator.hasNext()) {
                        String ketkikId = iterator.next();
                        JSONObject jsonObject = particpantObject.optJSONObject(ketkikId);
                        if (jsonObject.optInt("is_lead") == 1) {
                            leadUserid = ketkikId;
                        }
                    }
                    int video_actvie = particpantObject.optJSONObject(user_id).optInt("video_active");
                    final BottomSheetDialog bottomSheetDialog = new BottomSheetDialog(this);
                    LayoutInflater layoutInflater = (LayoutInflater) VideoConferenceParticipentActivtiy.this.getSystemService(LAYOUT_INFLATER_SERVICE);
                    final View contentView = layoutInflater.inflate(R.layout.option_dialog, null);
                    bottomSheetDialog.setContentView(contentView);
                    // The bottom sheet container is the parent of the inflated content, so the
                    // curved background is set on that container.
                    View parent = (View) contentView.getParent();
                    parent.setBackground(ContextCompat.getDrawable(this, R.drawable.shadow_curved_popup));
                    final BottomSheetBehavior mBehavior = BottomSheetBehavior.from((View) contentView.getParent());
                    bottomSheetDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                        @Override
                        public void onShow(DialogInterface dialog) {
                            // The peek height is set to the content's measured height once it is
                            // shown, so the sheet opens fully instead of part way.
                            mBehavior.setPeekHeight(contentView.getHeight());
                        }
                    });

                    // The text and visibility rules below give these views their roles: pic_camera
                    // becomes Make Lead, pic_gallary becomes Add or Remove Video, remove__photo
                    // becomes Remove user, and the two request views ask the participant to
                    // unmute.
                    final TextView picCameraBtn = bottomSheetDialog.findViewById(R.id.pic_camera);
                    final TextView close = bottomSheetDialog.findViewById(R.id.close);
                    final TextView picGalleryBtn = bottomSheetDialog.findViewById(R.id.pic_gallary);
                    final TextView removePhotoBtn = bottomSheetDialog.findViewById(R.id.remove__photo);
                    final TextView tvVideoRequest = bottomSheetDialog.findViewById(R.id.tvVideoMuteRequest);
                    final TextView tvAudioRequest = bottomSheetDialog.findViewById(R.id.tvAudioMuteRequest);

                    // Each unmute request is offered only while that medium is muted, that is,
                    // when the flag equals 1.
                    if (audioMuted == 1) {
                        tvAudioRequest.setVisibility(View.VISIBLE);
                    } else {
                        tvAudioRequest.setVisibility(View.GONE);
                    }

                    if (videoMuted == 1) {
                        tvVideoRequest.setVisibility(View.VISIBLE);
                    } else {
                        tvVideoRequest.setVisibility(View.GONE);
                    }
                    // The video toggle is offered only to a participant whose status is 1.
                    // Example: status 2 hides it whatever video_active holds.
                    if (status == 1) {
                        picGalleryBtn.setVisibility(View.VISIBLE);
                    } else {
                        picGalleryBtn.setVisibility(View.GONE);
                    }
                    close.setVisibility(View.VISIBLE);
                    removePhotoBtn.setText(getString(R.string.Remove_user));
                    // Make Lead needs a non-lead, status 1 and video_active 1. Example: status 1,
                    // is_lead 0, video_active 1, audio_muted 1 and video_muted 0 show Make Lead,
                    // Remove Video, Remove user, the audio request and Close.
                    if (islead == 1 || status != 1 || video_actvie != 1) {
                        picCameraBtn.setVisibility(View.GONE);
                    }else{
                        picCameraBtn.setVisibility(View.VISIBLE);
                    }


                    if (islead == 1) {
                        removePhotoBtn.setVisibility(View.GONE);
                    }else{
                        removePhotoBtn.setVisibility(View.VISIBLE);
                    }

                    // For a lead this text is not set, but the view is already hidden by the rule
                    // above.
                    if (islead != 1) {
                        picCameraBtn.setText(getString(R.string.Make_Lead));
                    }

                    // With video_active not 1 the toggle reads Add Video. With video_active 1 it
                    // reads Remove Video for a non-lead and is hidden for the lead.
                    if (video_actvie != 1) {
                        picGalleryBtn.setText(getString(R.string.Add_Video));
                    } else {
                        if (islead != 1) {
                            picGalleryBtn.setText(getString(R.string.Remove_Video));
                        } else {
                            picGalleryBtn.setVisibility(View.GONE);
                        }
                    }


                    close.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            bottomSheetDialog.dismiss();
                        }
                    });

                    // The current video_active is captured; emitVideoEnableOrDisable sends its
                    // inverse.
                    final int finalVideo_actvie = video_actvie;
                    picGalleryBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            emitVideoEnableOrDisable(finalVideo_actvie, user_id);
                            bottomSheetDialog.dismiss();
                        }
                    });

                    final int finalIslead = islead;
                    picCameraBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                            // leadUserid is the field, read when the button is tapped. It holds
                            // the lead found when this sheet was opened.
                            emitLeadChange(finalIslead, user_id, leadUserid);

                            bottomSheetDialog.dismiss();


                        }
                    });

                    removePhotoBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            emitRemoveUser(user_id);

                            bottomSheetDialog.dismiss();

                        }
                    });
                    //audio mute request click listener
                    tvAudioRequest.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            emitAudioMuteRequest(user_id);
                            bottomSheetDialog.dismiss();
                        }
                    });

                    tvVideoRequest.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            emitVideoMuteRequest(user_id);
                            bottomSheetDialog.dismiss();
                        }
                    });

                    bottomSheetDialog.show();
                }
            }
        }

    }

    /**
     * This is used to emit event to send the video mute request to the participant.
     * <p>
     * @param  participantId   This is userId which is represent the user
     *
     *
     * <p>
     */

    private void emitVideoMuteRequest(String participantId) {
        // type 2 marks a video request, while emitAudioMuteRequest sends type 1 on the same event.
        // The ack arrives off the main thread, which is why the result is shown through showToast.
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("call_id", call_id);
            jsonObject.put("participant_id", participantId);
            jsonObject.put("type", 2);
            mSocket.emit("video_conference_mute_request", jsonObject, new Ack() {
                @Override
                public void call(Object... args) {
                    // The server's first ack argument is cast to JSONObject. A success flag shows
                    // the Request Sent text; otherwise the server's message is shown.
                    JSONObject jsonObject = (JSONObject) args[0];
                    if (jsonObject != null && jsonObject.optBoolean("success")) {

                        showToast(getString(R.string.Request_Sent));
                    } else {
                        if (jsonObject != null && jsonObject.optString("message") != null) {
                            showToast(jsonObject.optString("message"));
                        }
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * This is used to emit event to send the audio mute request to the participant.
     * <p>
     * @param  participantId   This is userId which is represent the user
     *
     *
     * <p>
     */



    private void emitAudioMuteRequest(String participantId) {
        // This matches emitVideoMuteRequest except for type 1, which marks an audio request.
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("call_id", call_id);
            jsonObject.put("participant_id", participantId);
            jsonObject.put("type", 1);
            mSocket.emit("video_conference_mute_request", jsonObject, new Ack() {
                @Override
                public void call(Object... args) {
                    JSONObject jsonObject = (JSONObject) args[0];
                    if (jsonObject != null && jsonObject.optBoolean("success")) {
                        showToast(getString(R.string.Request_Sent));
                    } else {
                        if (jsonObject != null && jsonObject.optString("message") != null) {
                            showToast(jsonObject.optString("message"));
                        }
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onDestroy() {
        // The shared slot is cleared only if it still holds this instance's handler. A newer
        // instance that registered its own handler keeps it.
        if (HandlerHolder.videoConferencePartcipantHandler == uiHandler) {
            HandlerHolder.videoConferencePartcipantHandler = null;
        }
        super.onDestroy();
    }


    /**
     * This is used to emit event to remove the participant {@link Socket#emit(String, Object...)}.
     *
     */



    private void emitRemoveUser(final String user_id) {
        try {
            // Sending needs device connectivity, the app-wide socket_conneted flag and a live
            // socket. Any missing condition shows the network toast instead.
            if (Helper.getConnectivityStatus(VideoConferenceParticipentActivtiy.this) && Helper.socket_conneted) {
                if (mSocket != null && mSocket.connected()) {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("call_id", call_id);
                    jsonObject.put("participant_id", user_id);

                    mSocket.emit("video_conference_remove_user", jsonObject, new Ack() {
                        @Override
                        public void call(Object... args) {
                            JSONObject jsonObject = (JSONObject) args[0];
                            try {
                                if (jsonObject != null && jsonObject.optBoolean("success")) {
                                    // On success the id is also dropped from the service's shared
                                    // participant map.
                                    if (CattleCallService.participentObject != null)
                                        if (CattleCallService.participentObject.has(user_id)) {
                                            CattleCallService.participentObject.remove(user_id);
                                        }
                                    JSONObject userObj = new JSONObject();
                                    userObj.put("user_id", user_id);

                                    // Code 709 is posted to this screen's handler and, if it is
                                    // registered, to the add-participant screen's handler, so both
                                    // lists drop the row on their main threads.
                                    uiHandler.obtainMessage(709, userObj).sendToTarget();
                                    if (HandlerHolder.videoConferencePartcipantaddHandler != null) {
                                        HandlerHolder.videoConferencePartcipantaddHandler.obtainMessage(709,
                                                userObj).sendToTarget();
                                    }

                                } else {
                                    // On failure the server's message is shown, or a generic error
                                    // when no ack object arrived.
                                    if (jsonObject != null) {
                                        showToast(jsonObject.optString("message"));
                                    } else {
                                        showToast(getString(R.string.Something_went_wrong_Please_try_again_later));
                                    }
                                }

                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                        }
                    });
                } else {
                    showToast(getString(R.string.Check_network_connection));
                }
            } else {
                showToast(getString(R.string.Check_network_connection));
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * This is used to emit event to change the lead if any one make to lead and other to remove the lead to participant {@link Socket#emit(String, Object...)}.
     *
     *
     * <p>
     * @param  lead        1-> for is_lead
     *                     0-> for non-lead
     *
     * @param  user_id     userid of the participant who will be the lead

     *
     * @param  leadUserid  userid of the current lead
     *
     * <p>

     */


    private void emitLeadChange(final int lead, final String user_id, final String leadUserid) {
        // The payload carries only call_id and the new lead's participant_id.
        try {
            if (Helper.getConnectivityStatus(VideoConferenceParticipentActivtiy.this) && Helper.socket_conneted) {
                if (mSocket != null && mSocket.connected()) {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("call_id", call_id);
                    jsonObject.put("participant_id", user_id);

                    mSocket.emit("video_conference_update_lead", jsonObject, new Ack() {
                        @Override
                        public void call(Object... args) {
                            JSONObject jsonObject = (JSONObject) args[0];
                            try {
                                if (jsonObject != null && jsonObject.optBoolean("success")) {
                                    // On success the new lead gets is_lead 1 and the previous lead
                                    // gets 0, in both the service's map and particpantObject.
                                    // Example: leadUserid "a" and user_id "b" end with a.is_lead 0
                                    // and b.is_lead 1. An empty leadUserid matches no key, so
                                    // nothing is cleared. Only the JSON maps change here; no row
                                    // is notified.
                                    if (CattleCallService.participentObject != null)
                                        if (CattleCallService.participentObject.has(user_id)) {
                                            CattleCallService.participentObject.optJSONObject(user_id).put("is_lead", 1);
                                        }
                                    if (CattleCallService.participentObject != null)
                                        if (CattleCallService.participentObject.has(leadUserid)) {
                                            CattleCallService.participentObject.optJSONObject(leadUserid).put("is_lead", 0);
                                        }


                                    if (particpantObject != null) {
                                        if (particpantObject.has(user_id)) {
                                            particpantObject.optJSONObject(user_id).put("is_lead", 1);
                                        }
                                    }

                                    if (particpantObject != null) {
                                        if (particpantObject.has(leadUserid)) {
                                            particpantObject.optJSONObject(leadUserid).put("is_lead", 0);
                                        }
                                    }

                                } else {
                                    if (jsonObject != null) {
                                        showToast(jsonObject.optString("message"));
                                    } else {
                                        showToast(getString(R.string.Something_went_wrong_Please_try_again_later));
                                    }
                                }

                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                        }
                    });
                } else {
                    showToast(getString(R.string.Check_network_connection));
                }
            } else {
                showToast(getString(R.string.Check_network_connection));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * This is used to emit event to change the video enable or video enabled to participant {@link Socket#emit(String, Object...)}.
     *
     *
     *
     * <p>
     * @param  video_actvie   current video_active value of the participant, 1 -> active, 0 -> non-active
     *
     * @param  user_id        userId of the participant
     *
     *
     * <p>

     */



    private void emitVideoEnableOrDisable(final int video_actvie, final String user_id) {

        // The sent value is the inverse of the current one: 1 becomes 0, and any other value
        // becomes 1.
        int int_video_active = video_actvie == 1 ? 0 : 1;

        try {
            if (Helper.getConnectivityStatus(VideoConferenceParticipentActivtiy.this) && Helper.socket_conneted) {
                if (mSocket != null && mSocket.connected()) {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("call_id", call_id);
                    jsonObject.put("participant_id", user_id);
                    jsonObject.put("video_active", int_video_active);
                    final int finalVideo_active = int_video_active;
                    mSocket.emit("participant_video_access_updated", jsonObject, new Ack() {
                        @Override
                        public void call(Object... args) {
                            JSONObject jsonObject = (JSONObject) args[0];
                            try {
                                // On success the new video_active is written to the service's map
                                // and to particpantObject. The row is then refreshed through
                                // updateTheUserVideActive using the stored mute flags.
                                if (jsonObject != null && jsonObject.optBoolean("success")) {
                                    if (CattleCallService.participentObject != null)
                                        if (CattleCallService.participentObject.has(user_id)) {
                                            CattleCallService.participentObject.optJSONObject(user_id).put("video_active", finalVideo_active);
                                        }
                                    if (particpantObject != null) {
                                        if (particpantObject.has(user_id)) {
                                            particpantObject.optJSONObject(user_id).put("video_active", finalVideo_active);
                                            updateTheUserVideActive(finalVideo_active, user_id, particpantObject.optJSONObject(user_id).optInt("video_muted"), particpantObject.optJSONObject(user_id).optInt("audio_muted"));
                                        }
                                    }

                                } else {
                                    if (jsonObject != null) {
                                        showToast(jsonObject.optString("message"));
                                    } else {
                                        showToast(getString(R.string.Something_went_wrong_Please_try_again_later));
                                    }
                                }

                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                        }
                    });
                } else {
                    showToast(getString(R.string.Check_network_connection));
                }
            } else {
                showToast(getString(R.string.Check_network_connection));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * This is used to get the bundle data from previous activity
     */


    private void getBundleData() {
        // Both ids may be null if the extras are absent; they are used as-is in the socket
        // payloads.
        group_id = getIntent().getStringExtra("group_id");
        call_id = getIntent().getStringExtra("call_id");
        try {
            // The extra must hold a JSON object string. A parse failure is logged and
            // particpantObject keeps its empty initial value.
            particpantObject = new JSONObject(getIntent().getStringExtra("particpantObject"));
            Iterator<String> iterator = particpantObject.keys();
            while (iterator.hasNext()) {
                String keyUser = iterator.next();
                // Keys that are empty, blank or the text "null" are skipped, as are values that
                // are not JSON objects.
                if (keyUser != null && !keyUser.trim().isEmpty() && !keyUser.trim().equals("null")) {
                    if (particpantObject.optJSONObject(keyUser) != null) {
                        if (particpantObject.optJSONObject(keyUser).optInt("video_active") == 1) {
                            selcted_video_count++;
                        }
                    }

                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }


    }

    /**
     * This is used to intialize the views of this class
     */

    private void initViews() {
        actionBack = (ImageView) findViewById(R.id.actionBack);
        actionBack.setOnClickListener(this);
        lable_addMember = (TextView) findViewById(R.id.lable_addMember);
        lable_addMember.setText(getString(R.string.Participants));
        add_member_count = (TextView) findViewById(R.id.add_member_count);
        actionNext = (TextView) findViewById(R.id.actionNext);

        actionNext.setOnClickListener(this);
        actionNext.setText(getString(R.string.Add));

        tvAllVideoMute = findViewById(R.id.tvAllVideoMute);
        tvAllVideoMute.setVisibility(View.GONE);
        tvAllVideoMute.setOnClickListener(this);

        tvAllAudioMute = findViewById(R.id.tvAllAudioMute);
        tvAllAudioMute.setVisibility(View.GONE);
        tvAllAudioMute.setOnClickListener(this);

        searchContact = (EditText) findViewById(R.id.searchContact);
        tv_nocontacts = (TextView) findViewById(R.id.tv_nocontacts);
        contactsList = (RecyclerView) findViewById(R.id.contactsList);
        selected_contact_list = (RecyclerView) findViewById(R.id.selected_contact_list);
        contactsList.setLayoutManager(new LinearLayoutManager(VideoConferenceParticipentActivtiy.this, LinearLayoutManager.VERTICAL, false));
        selected_contact_list.setLayoutManager(new LinearLayoutManager(VideoConferenceParticipentActivtiy.this, LinearLayoutManager.HORIZONTAL, false));
        // The permission lookup's result is passed to the adapter as one of its flags, together
        // with the logged-in user's id.
        boolean isAdd = permissionTable.getThePermissionStatus(5, AppSocket.loginUserID, 1);
        // The adapter gets contactList itself, not a copy made here, so the in-place edits in this
        // class reach it.
        contactsAdapter = new PartcipantUserAdapter(contactList, true, true, isAdd, AppSocket.loginUserID);
        // This adapter is attached for the selected-contacts strip, which getTheList hides once
        // the list is built.
        contactSelectAdapter = new ContactSelectAdapter(VideoConferenceParticipentActivtiy.this, selectedContacts, true, true, false);
        contactsList.setAdapter(contactsAdapter);
        selected_contact_list.setAdapter(contactSelectAdapter);
        // Host status is read from the logged-in user's own entry. Without that entry the user is
        // treated as a non-host.
        if(particpantObject!=null){
            if(particpantObject.has(AppSocket.loginUserID)){
                if(particpantObject.optJSONObject(AppSocket.loginUserID)!=null){
                    if(particpantObject.optJSONObject(AppSocket.loginUserID).optInt("is_host")==1){
                        isHostORLead=true;
                    }
                }
            }
        }

        // Only a host sees the Add button that opens the add-participant screen.
        if(isHostORLead){
            actionNext.setVisibility(View.VISIBLE);
        }else{
            actionNext.setVisibility(View.GONE);
        }
        searchContact.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                // Filtering is left to the adapter on every keystroke, using the full typed text.
                if (contactsAdapter != null) {
                    contactsAdapter.search(charSequence.toString());
                }


            }

            @Override
            public void afterTextChanged(Editable editable) {


            }
        });
        // The progress indicator stays up until getTheList finishes, on both its success and
        // exception paths.
        Helper.getInstance().openProgressWithoutText(this);
        // The rows are built off the main thread; getTheList posts every view change back through
        // runOnUiThread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                getTheList();
            }
        }).start();

    }

    /**
     * Handles the back, add participant and mute all clicks
     *
     * @param v
     */

    @Override
    public void onClick(View v) {
        // Back, Add and the two mute-all views are routed here; the mute-all views are hidden in
        // initViews.
        switch (v.getId()) {
            case R.id.actionBack:
                onBackPressed();
                break;
            case R.id.actionNext:
                openAddPartcipantActivity();
                break;
            case R.id.tvAllVideoMute:
                emitAllVideoMute();
                break;
            case R.id.tvAllAudioMute:
                emitAllAudioMute();
                break;
            default:
                break;
        }
    }

    private void emitAllAudioMute() {
    }

    private void emitAllVideoMute() {


    }

    /**
     * This is used to open add participant activity {@link Navigation#openAddParticipantActvity}
     */
    private void openAddPartcipantActivity() {
        // The logged-in user id and the call id are passed to the add-participant screen.
        Navigation.getInstance().openAddParticipantActvity(VideoConferenceParticipentActivtiy.this, AppSocket.loginUserID, call_id);
    }
    /**
     * This is get the details from particpantObject save to list to populate adapter data
     */

    private void getTheList() {
        try {

            // The lock is shared with uiHandler, so a 710 or 711 message that already added a user
            // is seen by isUserInList and not added again.
            synchronized (this) {
            if (particpantObject != null) {
                Iterator<String> iterator = particpantObject.keys();
                while (iterator.hasNext()) {
                    String keyUser = iterator.next();
                    // Rows are skipped for bad keys and for users already listed. The check uses
                    // the entry's own user_id field, not the map key. The logged-in user's entry
                    // is not excluded here, unlike in handler code 710.
                    if (keyUser != null && !keyUser.trim().isEmpty() && !keyUser.trim().equals("null")
                            && !isUserInList(particpantObject.optJSONObject(keyUser).optString("user_id"))) {
                        Contact contact = new Contact();
                        contact.setName(particpantObject.optJSONObject(keyUser).optString("name"));
                        contact.setClickable(true);
                        // Status is copied from the entry, so a participant who is not connected
                        // appears with that status; addTheUserFromList always uses 1.
                        contact.setUserConfStatus(particpantObject.optJSONObject(keyUser).optInt("status"));
                        contact.setVideoAdded(particpantObject.optJSONObject(keyUser).optInt("video_active") == 1);
                        contact.setUserPic(particpantObject.optJSONObject(keyUser).optString("entity_avatar"));
                        contact.setSelected(true);
                        contact.setUserId(particpantObject.optJSONObject(keyUser).optString("user_id"));
                        contact.setVideoEnabled(particpantObject.optJSONObject(keyUser).optInt("video_muted") == 0);
                        contact.setAudioisMuted(particpantObject.optJSONObject(keyUser).optInt("audio_muted") == 0);
                        contact.setisOrangeMember(particpantObject.optJSONObject(keyUser).optInt("is_orange_member") == 1);
                        contactList.add(contact);

                    }
                }
            }
            }

            // With at least one row, the list and search box are shown and the list becomes the
            // adapter's original list. Otherwise only the no-contacts text is shown.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (contactList != null && contactList.size() > 0) {
                        contactsList.setVisibility(View.VISIBLE);
                        tv_nocontacts.setVisibility(View.GONE);
                        searchContact.setVisibility(View.VISIBLE);
                        contactsAdapter.setTheOriginalList(contactList);
                        if (contactsAdapter != null) {
                            contactsAdapter.notifyDataSetChanged();
                        }
                    } else {
                        searchContact.setVisibility(View.GONE);
                        tv_nocontacts.setVisibility(View.VISIBLE);
                        contactsList.setVisibility(View.GONE);
                    }


                    // The selected-contacts strip is always hidden once the participant list has
                    // been built.
                    selected_contact_list.setVisibility(View.GONE);
                }
            });


        } catch (Exception e) {
            Helper.getInstance().closeProgressWithoutText(VideoConferenceParticipentActivtiy.this);
            e.printStackTrace();
        }
        Helper.getInstance().closeProgressWithoutText(VideoConferenceParticipentActivtiy.this);
    }

    /**
     * This is a linear scan of contactList; rows with a null id never match.
     */
    private boolean isUserInList(String userId) {
        for (Contact contact : contactList) {
            if (contact.getUserId() != null && contact.getUserId().equals(userId)) {
                return true;
            }
        }
        return false;
    }

    /**
     * This is used to show message on UI thread
     */
    public void showToast(final String message) {
        // This can be called from any thread, for example from socket acks, because the toast is
        // always posted to the main thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ToastUtil.getInstance().showToast(VideoConferenceParticipentActivtiy.this, message);
            }
        });
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // After the normal back handling, the conference screen's handler gets message 124 if it
        // is registered, and any open progress indicator is closed.
        if (HandlerHolder.videoConferenceHandler != null) {
            HandlerHolder.videoConferenceHandler.obtainMessage(124).sendToTarget();
        }
        Helper.getInstance().closeProgressWithoutText(VideoConferenceParticipentActivtiy.this);
    }

    /**
     * This method is to remove the member from the contact list
     */

    public void removeMemberintoContactList(Contact contact) {
        if (contact != null) {
            try {
                if (searchContact != null) {
                    // Selecting the whole query means the next keystroke replaces the search text.
                    if (searchContact.getText().toString().length() > 0) {
                        searchContact.setSelectAllOnFocus(true);
                        searchContact.selectAll();
                    }
                }


                if (contactList != null && contactList.size() > 0) {
                    if (add_member_count != null) {
                        // The counter text has the form "(n)". Example: "(5)" becomes "(4)". With
                        // a count of 2 or less and a usable group_id, 1 hides the counter and 2
                        // shows "(1)"; without a group_id the counter is hidden. Text that is not
                        // a number throws, and the catch below absorbs it.
                        int count = Integer.parseInt(add_member_count.getText().toString().trim().replace("(", "").replace(")", ""));
                        if (count > 2) {
                            count = count - 1;
                            add_member_count.setText("(" + count + ")");
                        } else {
                            if (VideoConferenceParticipentActivtiy.group_id != null && !VideoConferenceParticipentActivtiy.group_id.trim().isEmpty() && !VideoConferenceParticipentActivtiy.group_id.trim().equals("null")) {
                                if (count - 1 == 0) {
                                    add_member_count.setVisibility(View.GONE);
                                } else {
                                    count = count - 1;
                                    add_member_count.setText("(" + count + ")");
                                    add_member_count.setVisibility(View.VISIBLE);
                                }

                            } else add_member_count.setVisibility(View.GONE);

                        }

                    }

                    for (int i = 0; i < contactList.size(); i++) {
                        // Header rows are skipped. Every row whose id matches is unselected, and
                        // the adapter is told to update its original list for that id.
                        if (!contactList.get(i).isHeader()) {
                            if (contactList.get(i).getUserId() != null) {
                                if (contactList.get(i).getUserId().equals(contact.getUserId())) {
                                    contactList.get(i).setSelected(false);
                                    contactsAdapter.updateTheOriginaleContactList(contactList.get(i).getUserId());
                                    if (contactsAdapter != null) {
                                        contactsAdapter.notifyItemChanged(i, contactList.get(i));
                                    }
                                }
                            }

                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }


    /**
     * This method is to remove the member from the selected contacts list
     */


    public void removeMemberintoList(Contact contact) {
        if (contact != null) {
            try {
                if (searchContact != null) {
                    if (searchContact.getText().toString().length() > 0) {
                        searchContact.setSelectAllOnFocus(true);
                        searchContact.selectAll();
                    }
                }
                // The chip is removed using Contact equality. The strip is hidden once nothing is
                // left.
                selectedContacts.remove(contact);
                // If the adapter is missing, it is rebuilt with flags that differ from the ones
                // used in initViews.
                if (contactSelectAdapter == null) {
                    contactSelectAdapter = new ContactSelectAdapter(VideoConferenceParticipentActivtiy.this, selectedContacts, true, false, false);
                    selected_contact_list.setAdapter(contactSelectAdapter);
                } else contactSelectAdapter.notifyDataSetChanged();

                if (selectedContacts == null || selectedContacts.size() == 0) {
                    if (selected_contact_list != null)
                        selected_contact_list.setVisibility(View.GONE);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    public void addMemberintoList(Contact contact) {
        if (contact != null) {
            try {
                if (searchContact != null) {
                    if (searchContact.getText().toString().length() > 0) {
                        searchContact.setSelectAllOnFocus(true);
                        searchContact.selectAll();
                    }
                }
                // The strip is shown before the first chip is added, because getTheList hides it.
                if (selected_contact_list != null)
                    if (selected_contact_list.getVisibility() == View.GONE) {
                        selected_contact_list.setVisibility(View.VISIBLE);
                    }
                selectedContacts.add(contact);
                if (contactSelectAdapter == null) {
                    contactSelectAdapter = new ContactSelectAdapter(VideoConferenceParticipentActivtiy.this, selectedContacts, true, false, false);
                    selected_contact_list.setAdapter(contactSelectAdapter);
                } else contactSelectAdapter.notifyDataSetChanged();
                // After the chip is appended, the strip scrolls toward the end so the new chip
                // comes into view.
                selected_contact_list.smoothScrollToPosition(selectedContacts.size());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }


}
