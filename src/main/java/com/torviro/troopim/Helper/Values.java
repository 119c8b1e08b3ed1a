/*
 * Gathers the app's shared numeric and string codes in one holder with no methods or state. The
 * top level keeps call kinds, status flags, key strings and permission keys. Each nested class
 * groups the codes for one channel, such as list updates, socket and background events, chat row
 * layouts, message types and runtime permission requests. Every field except the String arrays is
 * a compile-time constant, so reading code has its values folded in and must be recompiled when
 * one changes. Codes in different groups often reuse the same numbers, so a value only has meaning
 * alongside the group it came from.
 */
package com.torviro.troopim.Helper;

import android.Manifest;

/**
 * Some nested groups are static classes and some are inner classes. Every field in the inner ones
 * is a constant, so both kinds are read the same way, for example Values.UserStatus.ONLINE, and
 * none needs an instance of Values.
 */
public class Values {



    /**
     * Dot-separated form of the package text. PACKAGE below uses underscores instead, so the two
     * are not interchangeable when building or matching strings.
     */
    public static final String APP_PACKAGE = "com.torviro.troopim";

    /**
     * Top-level call kinds: 1 video, 2 screen share, 3 audio, 4 conference, 5 generic call. Other
     * groups number the same kinds differently. A video call is 1 here and in TypeOfCalls, 2 in
     * NewCallTypes and 1012 in BackgroundService, so a call code must be read with the scheme that
     * produced it.
     */
    public static final int VIDEO_CALL = 1;
    /**
     * The get and update selectors share the values 0 and 1 with INACTIVE and ACTIVE below. Only
     * the place where the value is passed tells them apart.
     */
    public static final int GLOBAL_PERMISSION_GET = 0;
    public static final int GLOBAL_PERMISSION_UPDATE = 1;
    public static final int AUDIO_CALL = 3;
    public static final int CONFERENCE_CALL = 4;
    /**
     * Holds the same value, 4, as CONFERENCE_CALL, so the two names compare equal. Java rejects
     * them as two case labels in one switch because they are a duplicate label.
     */
    public static final int VIDEO_CONF = 4;
    public static final int SCREEN_SHARE_CALL = 2;
    public static final int CALL = 5;


    /**
     * A key string, not a platform value. The numeric Android codes are the two fields below:
     * PLATFORM_ANDROID is 3 and DEVICE_TYPE_ANDROID is 0, so choose the one that matches the field
     * being filled.
     */
    public static final String PLATFORM = "platform";
    public static final int DEVICE_TYPE_ANDROID = 0;
    public static final int PLATFORM_ANDROID = 3;
    /**
     * -1 marks no valid value. REMOVE is -2 while REMOVED is +2, so the sign alone decides which
     * of the two a number means.
     */
    public static final int INVALID = -1;
    /**
     * Shares the value 2 with REMOVED, so a bare 2 can mean either, depending on which field holds
     * it.
     */
    public static final int RESPOND_LATER_STATE = 2;
    /**
     * ACTIVE 1 and INACTIVE 0 run the same way as MessagesStatus.MESSAGE_ACTIVE and the location
     * and burnout statuses. GroupValues.GROUP_STATUS_ACTIVE is 0 instead, so a group status of 0
     * means active, not inactive.
     */
    public static final int ACTIVE = 1;
    public static final int INACTIVE = 0;
    public static final int REMOVED = 2;
    public static final int REMOVE = -2;
    public static final int FLAG_STATE = 1;
    /**
     * No other constant in this holder has the value 11111, so it cannot collide with any other
     * code defined here.
     */
    public static final int CONNECT =  11111;

    /**
     * Plain key strings. Writers and readers should both use these constants rather than retyped
     * text, so that the keys match character for character.
     */
    public static final String USER_ID = "user_id";
    public static final String USER_NAME = "user_name";

    public static final String ENTITY_TYPE = "entity_type";
    public static final String IS_REPLY = "is_reply";
    /**
     * Underscore form of the package text. MyActions builds each of its action strings by
     * appending a suffix to it, so changing this value changes all of those strings together.
     */
    public static final String PACKAGE = "com_torviro_troopim";

    /**
     * Display suffix beginning with four dots. Code that trims or matches it must use this exact
     * text, dots included.
     */
    public static final String VIEW_MORE = "....more";


    //user permission Keys
     public static final String GROUP_PERMISSION_KEY = "2";
     /**
      * Permission keys are decimal strings, not ints, and their numbers are not contiguous: 2, 4,
      * 9, 12, then 16 to 27, then 29. A String-keyed lookup needs "12", not the Integer 12, and
      * comparisons need equals, because == on Strings only compares references.
      */
     public static final String CONDITIONS_PERMISSION_KEY = "4";
     public static final String VOICE_MESSAGE_PERMISSION_KEY = "9";
     public static final String BURNOUT_PERMISSION_KEY = "12";
     public static final String ATTACHMNET_PERMISSION_KEY = "18";
     /**
      * Declared after the key for 18 but holds 17. File order does not follow the numbers, so
      * check every key before picking a value for a new one.
      */
     public static final String MISCELLANEOUS_PERMISSION_KEY = "17";
     public static final String USER_SRATUS_PERMISSION_KEY = "16";
     public static final String IMAGE_PERMISSION_KEY = "19";
     public static final String AUDIO_PERMISSION_KEY = "20";
     public static final String VIDEO_PERMISSION_KEY = "21";
     public static final String DOCUMENT_PERMISSION_KEY = "22";
     public static final String METALINK_PERMISSION_KEY = "23";
     public static final String AIRTIME_GROUP_PERMISSION_KEY = "24";
     public static final String MESSAGE_RECALL_PERMISSION_KEY = "25";
     public static final String MESSAGE_EDIT_PERMISSION_KEY = "26";
     public static final String LOCATION_TRACKING_PERMISSION_KEY = "27";
     public static final String MENTIONS_PERMISSION_KEY = "29";


    /**
     * Numbered 1 to 3 with no 0 entry, so an int field left at its default of 0 matches no login
     * type.
     */
    public static class LoginType {
        public static final int EMAIL = 1;
        public static final int MOBILE = 2;
        public static final int ID = 3;
    }


    /**
     * DND is 0, so an int left at its default reads as DND, not OFFLINE. OFFLINE is 6 and no
     * status uses 5. Listupdate.LIST_UPDATE_DND is also 6, which equals OFFLINE here, so a
     * list-update code must never be read as a status.
     */
    public class UserStatus {
        public static final int DND = 0;
        public static final int ONLINE = 1;
        public static final int OPTION_ONE = 2;
        public static final int OPTION_TWO = 3;
        public static final int OPTION_THREE = 4;
        public static final int OFFLINE = 6;

    }

    /**
     * 5555 is separate from the other socket-connect codes: BackgroundService.SOCKET_CONNECT is
     * 1000, VideoCall.SOCKET_CONNECT is 114 and RecentPageMessagesUpdate.SOCKET_CONNECT is 27.
     * Each channel keeps its own number for the same kind of event.
     */
    public class SocketEventsHandles {
        public static final int SOCKET_CONNECT = 5555;
    }

    /**
     * Update codes 1 to 7 with no gap. A handler switching over them can cover the whole range
     * with these seven labels.
     */
    public class Listupdate {

        public static final int LIST_UPDATE_SYNC = 1;
        public static final int LIST_UPDATE_DELIVERED = 2;
        public static final int LIST_UPDATE_IS_READ = 3;
        public static final int LIST_UPDATE_ONLINE = 4;
        public static final int LIST_UPDATE_OFFLINE = 5;
        public static final int LIST_UPDATE_DND = 6;
        public static final int LIST_UPDATE_UNREAD_COUNT = 7;
    }

    /**
     * Tab codes start at 1, with ALL_TAB last at 5. There is no 0 entry, so a default int selects
     * no tab.
     */
    public class Shoutout {
        public static final int RECENT_TAB = 1;
        public static final int FAVOURITE_TAB = 2;
        public static final int USER_TAB = 3;
        public static final int GROUP_TAB = 4;
        public static final int ALL_TAB = 5;
    }

        /**
         * Two password models, numbered 1 and 2. Neither is 0, so an unset int matches neither.
         */
        public static class LoginModelConstants {
        public static final int USER_PASSWORD_MODEL = 1;
        public static final int ADMIN_PASSWORD_MODEL = 2;
    }

    /**
     * Values run from 1 to 30, but 3 is not assigned. UPDATE_FORKOUT_LIST and
     * UPDATE_FORKOUTANDFORWARD_LIST both hold 6, so a receiver sees those two as the same code.
     */
    public class ApplicationValues {
        public static final int UPDATE_LIST = 1;
        public static final int NEW_MESSAGE = 2;
        public static final int UPDATE_SENT_MESSAGE = 4;
        public static final int UPDATE_FORWARD_LIST = 5;
        public static final int UPDATE_FORKOUT_LIST = 6;
        public static final int UPDATE_FORKOUTANDFORWARD_LIST = 6;
        public static final int UPDATE_FORKOUTANDFORWARD_LIST_ITEM = 7;
        public static final int UPDATE_FORKOUTANDFORWARD_LIST_UPDATE = 8;
        public static final int WORKSPACE_UPDATE = 9;
        public static final int GET_BURNOUT_LIST = 10;
        public static final int IS_ORANGE_MEMBER_UPDATE = 11;
        public static final int PERMISSIONS_UPDATE = 12;
        public static final int MESSAGE_UPDATE_NOTIFICATION = 13;
        public static final int DELETE_GROUP = 14;
        public static final int GROUP_SELF_SEEN = 15;
        public static final int UPDATE_AFTER_SYNC = 16;
        public static final int DELETE_STATUS = 17;
        public static final int REJECT_AUDIO_VIDEO_SCREEN_SHARE = 18;
        public static final int PLAN_UPDATES = 19;
        public static final int UPDATE_CONDITIONS = 20;
        public static final int CALL_PLAN_API = 21;
        public static final int PLAN_EXPIRED = 22;
        public static final int CREATE_FILE = 23;
        public static final int NOTIFICATION_REPLY_MESSAGE = 24;
        public static final int UPDATE_PROGRESS_ATTACHMNETLIST = 25;
        public static final int COMPARESSION_CHANGED = 26;
        public static final int SEND_UNSENT_MESSAGES = 27;
        public static final int UPDATE_MESSAGE = 28;
        public static final int REMOVE_USER = 29;
        public static final int UNSAFE_ZIP_FILE = 30;
    }

    /**
     * Uses the same numbers as the top-level call kinds VIDEO_CALL through CALL, with SCREEN_SHARE
     * matching SCREEN_SHARE_CALL at 2. A trigger can therefore be compared with a top-level call
     * kind directly.
     */
    public class Notificationtrigger {
        public static final int VIDEO_CALL = 1;
        public static final int SCREEN_SHARE = 2;
        public static final int AUDIO_CALL = 3;
        public static final int VIDEO_CONF = 4;
        public static final int CALL = 5;
    }

    /**
     * Contiguous from 1 to 15. The same names recur elsewhere with other numbers: MESSAGE_SENT is
     * 1 here, 8 in RecentPageMessagesUpdate and 1001 in BackgroundService.
     */
    public class RecentListItemUpdates {
        public static final int MESSAGE_SENT = 1;
        public static final int MESSAGE_RECEIVE = 2;
        public static final int MESSAGE_DELIVERED = 3;
        public static final int MESSAGE_SEEN = 4;
        public static final int MESSAGE_UNREAD_COUNT = 5;
        public static final int UPDATE_USER_PIC = 6;
        public static final int UPDATE_URL_METADATA = 7;
        public static final int ITEM_VIEW_UPDATE = 8;
        public static final int RECALL_MESSAGE = 9;
        public static final int UPDATE_RECENT_LIST = 10;
        public static final int UPDATE_BURNOUT_VIEW = 11;
        public static final int UPDATE_USER_DATA = 12;
        public static final int UPDATE_FAVOURITE = 13;
        public static final int UPDATE_MUTED = 14;
        public static final int GROUP_UPDATE = 15;

    }


    /**
     * MESSAGE_DELETE_BY_USER is 0, so an int status left at its default reads as deleted.
     * MESSAGE_ACTIVE is 1, matching the top-level ACTIVE.
     */
    public static class MessagesStatus {
        public static final int MESSAGE_DELETE_BY_USER = 0;
        public static final int MESSAGE_ACTIVE = 1;
        public static final int MESSAGE_RECALL = 2;
        public static final int MESSAGE_BURN_OUT = 3;
    }

    /**
     * A contiguous run from 1000 to 1022, kept above the small codes of the other groups.
     * CONNECT_SOCKET (1021), CONNECT_TO_SOCKET (1022) and SOCKET_CONNECT (1000) are three
     * different values despite their similar names.
     */
    public class BackgroundService {

        public static final int SOCKET_CONNECT = 1000;
        public static final int MESSAGE_SENT = 1001;
        public static final int MESSAGE_RECEIVE = 1002;
        public static final int MESSAGE_DELIVERED = 1003;
        public static final int MESSAGE_READ = 1004;
        public static final int GROUP_CREATED = 1005;
        public static final int GROUP_UPDATED = 1006;
        public static final int NEW_USER_ADDED = 1007;
        public static final int SYNC_OFFLINE_MESSAGES = 1008;
        public static final int LOGOUT = 1009;
        public static final int GET_MISSIG_MESSAGES = 1010;
        public static final int USER_PIC_UPDATE = 1011;
        public static final int VIDEO_CALL = 1012;
        public static final int VIDEO_CALL_STOP = 1013;
        public static final int ACCOUNT_VERIFIED = 1014;
        public static final int SCREEN_SHARE = 1015;
        public static final int SCREEN_SHARE_STOP = 1016;
        public static final int ALREADY_ENGAGE = 1017;
        public static final int VIDEO_CALL_PERMISSION = 1018;
        public static final int EVENT_SEND_MESSAGE_ERROR = 1019;
        public static final int USER_SATUS_UPDATED = 1020;
        public static final int CONNECT_SOCKET = 1021;
        public static final int CONNECT_TO_SOCKET = 1022;

    }

    /**
     * NOTIFCATION_TYPE_OTHERS is -1, below every specific payload. The values 5 and 9 are not
     * assigned, so a payload of 5 or 9 matches no named case here.
     */
    public class NotificationPayloads {
        public static final int NOTIFCATION_TYPE_OTHERS = -1;
        public static final int NOTIFICATION_LOGOUT_PAYLOAD = 1;
        public static final int NOTIFICATION_VIDEO_CALL_INIT_PAYLOAD = 2;
        public static final int NOTIFICATION_MESENGER_ACCOUNT_VERIFIED = 3;
        public static final int NOTIFICATION_SCREEN_SHARING = 4;
        public static final int NOTIFICATION_MESSAGE_RECALL_PAYLOAD = 6;
        public static final int NOTIFICATION_PRIVATE_CHAT = 7;
        public static final int NOTIFICATION_LOCATION_TRACKING = 8;
        public static final int NOTIFICATION_AUDIO_CALL = 10;
        public static final int NOTIFICATION_VIDEO_CONF_INIT_PAYLOAD = 11;
        public static final int NOTIFICATION_VIDEO_CONF = 12;
    }

    /**
     * STOP (1), grant permission (2) and USER_BUSY (3) use the same numbers as in VideoCall.
     * SELF_STOP differs: it is 15 here and 5 in VideoCall, so self-stop handling must use the
     * constant of the class whose flow it serves.
     */
    public class ScreenShare {
        public static final int STOP_SCREEN_SHARE = 1;
        public static final int SCREENSHARE_GRANT_PERMISSION = 2;
        public static final int USER_BUSY = 3;
        public static final int MINIMIZE = 4;
        public static final int SELF_STOP = 15;
        public static final int CLOSE_KEYBOARD = 16;
    }


    /**
     * Reject, grant and busy use 0, 1 and 2, the same numbers as NewCallPermissions,
     * CallPermission and CallPermissions. The codes 3 and 4 add two feature-availability answers
     * that those three classes do not have.
     */
    public class VideoCallPermission {
        public static final int REJECT_PERMISSION = 0;
        public static final int GRANT_PERMISSION = 1;
        public static final int BUSY_PERMISSION = 2;
        public static final int NO_FEATURE = 3;
        public static final int FEATURE_NOT_AVAILABLE_PERMISSION = 4;
    }


    /**
     * Codes range from 1 to 153 and are listed out of numeric order: MUTE_AUDIO (122) sits near
     * the top and END_CONF (123) near the bottom. The values 4 and 8 are unused. Every value here
     * is currently distinct, so check the whole list before adding a new one.
     */
    public class VideoCall {
        public static final int STOP_VIDEOCALL = 1;
        public static final int USER_BUSY = 3;
        public static final int CALL_GRANT_PERMISSION = 2;
        public static final int SELF_STOP = 5;
        public static final int ALREADY_ENGAGED = 6;
        public static final int NOT_ENGAGED = 7;
        public static final int MUTE_AUDIO = 122;
        public static final int STOP_FORCE_NEW = 9;
        public static final int JOIN_VIDEO_CALL = 10;
        public static final int JOIN_VIDEO_CALLBACK = 11;
        public static final int BACKBUTTON_PRESS = 101;
        public static final int LOCKBUTTON = 102;
        public static final int STOPTHEVIDEOCALL = 128;
        /**
         * The plug codes 99 and 100 differ from the fields of the same names in
         * BleToothHeadSetButtonClick. The class that qualifies the name decides the number.
         */
        public static final int HEDSET_PLUGEED = 99;
        public static final int HEDSET_UNPLUGEED = 100;
        /**
         * Phone-call states use 115 to 121. Detected is 115 for incoming and 116 for outgoing,
         * ended is 117 and 118, and answered is 120 and 121. The answered pair is listed outgoing
         * first but is numbered incoming-first like the other pairs.
         */
        public static final int INCOMING_CALL_DETECTED = 115;
        public static final int OUTGOING_CALL_DETECTED = 116;
        public static final int INCOMING_CALL_ENDED = 117;
        public static final int OUTGOING_CALL_ENDED = 118;
        public static final int CHECKANDSTOP_CALL = 119;
        public static final int OUTGOING_CALL_ANSWERED = 121;
        public static final int INCOMING_CALL_ANSWERED = 120;
        public static final int REJECT_STREAM_REQUEST = 130;
        /**
         * Listed after REJECT_STREAM_REQUEST but numbered one below it: accept is 129, reject is
         * 130 and the permission request is 131.
         */
        public static final int ACCEPT_STREAM_REQUEST = 129;
        public static final int STREAM_REQUEST_PERMISSION = 131;
        public static final int SENSOR_AWAY = 132;
        public static final int SENSOR_NEAR = 133;
        public static final int STOP_SENSOR = 134;
        public static final int CALL_STREAM_REQUEST = 136;
        public static final int USER_VIDEO_STATUS_UPDATE = 135;
        public static final int END_SCREEN_SHARE = 138;
        public static final int AUDIO_PROFILE_CHAGE = 111;
        public static final int NETDISCONNECTED = 112;
        /**
         * SOCKET_CONNECT is 114 and SOCKET_DISCONNECT is 113, so disconnect has the lower number
         * even though it is declared second.
         */
        public static final int SOCKET_CONNECT = 114;
        public static final int SOCKET_DISCONNECT = 113;
        public static final int CALL_NEW_PARTICIPANT = 137;
        public static final int CALL_REMOVE_USER = 139;
        public static final int REQUEST_JOIN_CALL = 140;
        public static final int JOIN_CALL_PERMISSION = 141;
        public static final int CALL_LEAVE_USER = 148;
        public static final int CALL_RETRY = 142;
        public static final int USER_STATUS_UPDATE = 143;
        public static final int CALL_MUTE_REQUEST = 144;
        public static final int HOST_UPDATE = 145;
        public static final int HOST_MUTE_VIDEO = 146;
        public static final int HOST_MUTE_AUDIO = 147;
        public static final int JOINTLY_CODE_CLOSE = 150;
        public static final int CALL_HANG_UP = 151;
        public static final int SYSTEM_DIALOG_REASON_HOME_KEY = 152;
        public static final int SYSTEM_DIALOG_REASON_RECENT_APPS = 153;

        /**
         * The conference codes 123 to 127 fill the gap between MUTE_AUDIO (122) and
         * STOPTHEVIDEOCALL (128).
         */
        public static final int END_CONF = 123;
        public static final int STOP_VIDEO_CONF = 127;
        public static final int ORANGE_MEMBER_REMOVED = 126;
        public static final int MUTE_VIDEO = 125;
        public static final int MAXIMIZE = 124;

    }


    /**
     * Holds a single code, 1, so a handler that receives it needs no further dispatch within this
     * group.
     */
    public class Youtube {
        public static final int NEXT_PLAY = 1;
    }

    /**
     * Two tab codes, 1 and 2, with no 0 entry.
     */
    public class AdminaddUser {
        public static final int ADD_USER_TAB = 1;
        public static final int SUGGESTED_USER_TAB = 2;
    }

    /**
     * Levels rise with the number, from 1 for low to 3 for high, so a larger value means a higher
     * setting. No level uses 0.
     */
    public class ImageCompression {
        public static final int COMPRESS_LOW = 1;
        public static final int COMPRESS_MEDIUM = 2;
        public static final int COMPRESS_HIGH = 3;
    }


    /**
     * Two parallel sets share the same numbers: 0 never, 1 mobile, 2 wifi and 3 all. MOBILE_DATA
     * equals MOBILE_CLICKED, so a click code equals the setting for the same network.
     */
    public class Downloadstatus {
        public static final int MOBILE_DATA = 1;
        public static final int WIFI_DATA = 2;
        public static final int ALL = 3;
        public static final int NEVER = 0;
        public static final int MOBILE_CLICKED = 1;
        public static final int WIFI_CLICKED = 2;
        public static final int ALL_CLICKED = 3;
        public static final int NEVER_CLICKED = 0;
    }

    /**
     * Feedback kinds 1 to 4, with OTHER last at 4 and no 0 entry.
     */
    public class Feedback {
        public static final int FEEDBACK_TYPE_BUG = 1;
        public static final int FEEDBACK_TYPE_FEATURE = 2;
        public static final int FEEDBACK_TYPE_SUGGESTION = 3;
        public static final int FEEDBACK_TYPE_OTHER = 4;
    }


    /**
     * Each layout has a distinct number: 0 to 20, then 26 to 34, plus 100 for the unread marker,
     * with 21 to 25 unused. The coarse codes 0 to 2 share one number space with the finer text,
     * attachment and location kinds, so a new entry must avoid all of them.
     */
    public class ChatLayouts {
        public static final int CHAT_LAYOUT_MINE = 0;
        public static final int CHAT_LAYOUT_ORHERS = 1;
        public static final int CHAT_LAYOUT_HEADER = 2;
        public static final int CHAT_MINE_LAYOUT_TEXT = 3;
        public static final int CHAT_MINE_LAYOUT_ATTACHMENT = 4;
        public static final int CHAT_MINE_LAYOUT_LOCATION = 5;
        public static final int CHAT_MINE_LAYOUT_AUDIO = 6;
        public static final int CHAT_MINE_LAYOUT_CONTACT = 7;
        public static final int CHAT_MINE_LAYOUT_META = 8;
        public static final int CHAT_OTHERS_LAYOUT_TEXT = 9;
        public static final int CHAT_OTHERS_LAYOUT_ATTACHMENT = 10;
        public static final int CHAT_OTHERS_LAYOUT_LOCATION = 11;
        public static final int CHAT_OTHERS_LAYOUT_AUDIO = 12;
        public static final int CHAT_OTHERS_LAYOUT_CONTACT = 13;
        public static final int CHAT_OTHERS_LAYOUT_META = 14;
        public static final int CHAT_CALL_TEXT = 15;
        public static final int CHAT_MINE_TEXT_YOUTUBE = 16;
        public static final int CHAT_OTHER_TEXT_YOUTUBE = 17;
        public static final int CHAT_MINE_LAYOUT_AUDIO_MESSAGE = 18;
        public static final int CHAT_OTHER_LAYOUT_AUDIO_MESSAGE = 19;
        public static final int CHAT_LAYOUT_CALL_JOIN = 20;
        /**
         * Preview rows use 28 and 29 and are declared before the code-snippet rows 26 and 27 at
         * the end, so file order is not numeric order here.
         */
        public static final int CHAT_ATTACHMENT_PREVIEW_MINE = 28;
        public static final int CHAT_ATTACHMENT_PREVIEW_OTHERS = 29;
        /**
         * Holds the same value, 100, as MessageType.UNREAD_MESSAGE_TYPE, so the unread marker has
         * the same number in both groups.
         */
        public static final int UNREAD_MESSAGE_TYPE = 100;

        public static final int CHAT_FILE_NAME_CHANGED = 30;

        //cattle call
        public static final int CHAT_CATTLE_CALL_MINE = 31;
        public static final int CHAT_CATTLE_CALL_OTHERS = 32;

        //attachment multiselection
        public static final int ATTACHMNET_ALBUM = 33;
        public static final int ATTACHMENT_ALBUM_OTHER = 34;

        public static final int CHAT_CODE_SNIPPET_MINE = 26;
        public static final int CHAT_CODE_SNIPPET_OTHERS = 27;

    }

    /**
     * Sizes with no unit fixed in this class. Local thumbnails use larger numbers than network
     * ones (150 against 100 for large, 90 against 50 for small), and FOR_LOCAL_IMAGE_THUMBNAIL is
     * the largest at 500.
     */
    public class ImageSizes {
        public static final int FOR_NETWORK_IMAGE_LARGE_THUMBNAIL = 100;
        public static final int FOR_NETWORK_IMAGE_SMALL_THUMBNAIL = 50;
        public static final int FOR_LOCAL_IMAGE_LARGE_THUMBNAIL = 150;
        public static final int FOR_LOCAL_IMAGE_SMALL_THUMBNAIL = 90;
        public static final int FOR_LOCAL_IMAGE_THUMBNAIL = 500;

    }

    /**
     * Four sets share this class and overlap in value: roles 1 to 3, change payloads 1 to 10, two
     * option codes, and group statuses 0 to 3. A value of 2 can mean member, avatar change,
     * group-name update or exit status, depending on the set it came from.
     */
    public static class GroupValues {

        /**
         * Admin is 1, member 2 and moderator 3, so the numbers do not follow rank. Test roles by
         * equality, not by comparing their values with less-than or greater-than.
         */
        public static final int GROUP_MEMBER = 2;
        public static final int GROUP_ADMIN = 1;
        public static final int GROUP_MODERATOR = 3;


        public static final int PAYLOAD_CHANGE_NAME = 1;
        public static final int PAYLOAD_CHANGE_AVATOR = 2;
        public static final int PAYLOAD_GROUP_DELETE = 3;
        public static final int PAYLOAD_GROUP_CREATE = 4;
        public static final int PAYLOAD_GROUP_EXIT = 5;
        public static final int PAYLOAD_ADD_MEMBERS = 6;
        public static final int PAYLOAD_REMOVE_MEMBERS = 7;
        public static final int PAYLOAD_CHANGE_ROLE = 8;
        public static final int PAYLOAD_GROUP_DELETE_HISTORY = 9;
        public static final int PAYLOAD_CHANGE_DESCRIPTION = 10;

        public static final int SHOW_USER_OPTIONS = 1;
        public static final int UPDATE_GROUP_NAME = 2;
        /**
         * Active is 0 here, the reverse of the top-level ACTIVE (1) and INACTIVE (0). A group
         * status of 1 means deleted.
         */
        public static final int GROUP_STATUS_ACTIVE = 0;
        public static final int GROUP_STATUS_DELETE = 1;
        public static final int GROUP_STATUS_EXIT = 2;
        public static final int GROUP_STATUS_REMOVED = 3;

    }


    /**
     * Restore progress runs 1 start, 2 processing, 3 completed, with failure as a separate end
     * state at 4.
     */
    public class Restore {
        public static final int RESTORE_START = 1;
        public static final int RESTORE_PROCESSING = 2;
        public static final int RESTORE_COMPLETED = 3;
        public static final int RESTORE_FAIL = 4;

    }

    /**
     * Type codes run 1 to 3, followed by nested result codes for each setup flow. SetPin (1 and
     * 2), SetImage (3 to 5) and SetFingerPrint (6 and 7) do not overlap each other. Validate
     * reuses 1 to 3, so its CANCEL_PIN (3) equals SetImage.CONFIRM.
     */
    public class Security {
        public static final int SECURITY_TYPE_PIN = 1;
        public static final int SECURITY_TYPE_IMAGE = 2;
        public static final int SECURITY_TYPE_FINGER_PRINT = 3;


        public class SetPin {
            public static final int CONFIRM_PIN = 1;
            public static final int CANCEL_PIN = 2;
        }

        public class Validate {
            public static final int CONFIRM = 1;
            public static final int CANCEL = 2;
            public static final int CANCEL_PIN = 3;
        }

        public class SetImage {
            public static final int CONFIRM = 3;
            public static final int CANCEL = 4;
            public static final int PIC_IMG = 5;
        }

        public class SetFingerPrint {
            public static final int CONFIRM = 6;
            public static final int CANCEL = 7;
        }
    }


    /**
     * Two settings sections, numbered 1 and 2.
     */
    public class Settings {
        public static final int SETTING_SECURITY = 1;
        public static final int SETTING_NOTiFICATIONS = 2;
    }


    /**
     * File-kind codes run from 0 to 21, with GALLERY_TXT filling 4 between AUDIO (3) and PDF (5).
     * The GALLERY_OPEN action codes reuse 0 to 4, so GALLERY_OPEN_DOC and GALLERY_TXT are both 4,
     * and GALLERY_OPEN_IMAGE equals GALLERY_IMAGE. Meaning comes from which set the caller is
     * using.
     */
    public class Gallery {

        public static final int GALLERY_NON = 0;
        public static final int GALLERY_IMAGE = 1;
        public static final int GALLERY_VIDEO = 2;
        public static final int GALLERY_AUDIO = 3;
        public static final int GALLERY_DOC = 6;
        public static final int GALLERY_XLS = 7;
        public static final int GALLERY_PDF = 5;
        public static final int GALLERY_ZIP = 8;
        public static final int GALLERY_OTHER = 9;
        public static final int GALLERY_JSON = 10;
        public static final int GALLERY_SQL = 11;
        public static final int GALLERY_ODT = 12;
        public static final int GALLERY_CSV = 13;
        public static final int GALLERY_XML = 14;
        public static final int GALLERY_HTML = 15;
        public static final int GALLERY_JS = 16;
        public static final int GALLERY_LINK = 17;
        public static final int GALLERY_PPT = 18;
        public static final int CONTACT_TYPE = 19;
        public static final int DATABASE = 20;
        public static final int LOGS = 21;
        public static final int GALLERY_OPEN = 0;
        public static final int GALLERY_OPEN_IMAGE = 1;
        public static final int GALLERY_PLAY_VIDEO = 2;
        public static final int GALLERY_PLAY_AUDIO = 3;
        public static final int GALLERY_OPEN_DOC = 4;
        public static final int GALLERY_TXT = 4;


    }

    /**
     * Worked value: ACTION_DATA is "com_torviro_troopim_action_data".
     */
    public class MyActions {
        public static final String ACTION_DATA = PACKAGE + "_action_data";
        /**
         * This is a text action, not the request code of the same name in MyActionsRequestCode,
         * which is the int 4. It is the PACKAGE text with "_pic_contact" appended.
         */
        public static final String PIC_CONTACT = PACKAGE + "_pic_contact";
        /**
         * No underscore precedes the suffix here, giving "com_torviro_troopimcontacts". Anything
         * matching it must use that exact text.
         */
        public static final String CONTACTS = PACKAGE + "contacts";
        /**
         * Joining two constants still yields a compile-time constant. These strings can therefore
         * serve as switch case labels and are folded into reading code like the int fields are.
         */
        public static final String NOTIFICATION = PACKAGE + "_notification";
        public static final String FORWARD_MESSAGES = PACKAGE + "_forward_message";

    }

    /**
     * Two overlapping sets share this class: file-selection modes 0 to 2 and pick actions from 1
     * upward. MULTIPLE_FILE equals PIC_IMAGE (1), and CUSTOM_FILE_SIZE equals PIC_VIDEO (2). The
     * higher codes step by 111 from 111 to 666, with 777 for global search results, and stay clear
     * of the 0 to 12 range.
     */
    public class MyActionsRequestCode {
        public static final int SINGLE_FILE = 0;
        public static final int MULTIPLE_FILE = 1;
        public static final int CUSTOM_FILE_SIZE = 2;
        public static final int PIC_IMAGE = 1;
        public static final int PIC_VIDEO = 2;
        public static final int PIC_LOCATION = 3;
        public static final int PIC_CONTACT = 4;
        public static final int PIC_DOCUMENT = 5;
        public static final int PIC_GIF = 10;
        public static final int OPEN_CAMERA = 6;
        public static final int MEDIA_VIEWER = 7;
        public static final int FORWARD_MESSAGES = 8;
        public static final int FORK_MESSAGES = 9;
        public static final int ADD_NEW_MEMBERS_INTO_GROUP = 11;
        public static final int READ_RECEIPT_MEMBERS = 12;
        public static final int FORK_ATTACHMENTS = 111;
        public static final int FORK_CONTACTS = 222;
        public static final int ADVANCED_SEARCH = 333;
        public static final int GLOBAL_SEARCH_RESULTS=777;

        public static final int LOCATION_TRACKING = 444;


        /**
         * 555 here but 124 in Permissions.LOCATION_PERMISSION. The two fields share only a name,
         * so the qualifying class decides the value.
         */
        public static final int LOCATION_PERMISSION = 555;

        public static final int CROPPING_RESULT = 666;

    }
    /**
     * Two blocks of codes: 1 to 33, and a high block from 1111 to 1183 in which 1133 and 1182 are
     * unused. In the first block, 12 is declared before 10 and 11. In the high block,
     * MESSAGE_UPDATE (1112) sits far from MESSAGE_UPDATE_NEW (1181), so check the numbers rather
     * than file order before adding one.
     */
    public class RecentList {
        public static final int RECENT_SELECTION_MODE = 1;
        public static final int RECENT_UPDATE_RECENT_LIST = 2;
        public static final int RECENT_NETWORK_CONNECTED = 3;
        public static final int RECENT_OPEN_USER_CHAT = 4;
        public static final int RECENT_PIN_USER = 5;
        public static final int RECENT_UNPIN_USER = 6;
        public static final int RECENT_NETWORK_DISCONNECTED = 7;
        /**
         * 8, while TIMEZONECHANGED below is 28. The two similar names are different codes.
         */
        public static final int TIME_ZONE_CHANGED = 8;
        public static final int NEW_MESSAGE_ADD = 9;
        public static final int RECENT_UPDATE_RECENT_CONTACT_LIST = 12;
        public static final int STATUS_CHANGE_AVAILABLE = 10;
        public static final int STATUS_CHANGE = 11;
        public static final int USERPICUPDATE = 13;
        public static final int GET_ACTIVE_DEVICE = 14;
        public static final int SOCKET_CONNECTED = 15;
        public static final int FCM_MESSAGE_ADD = 16;
        public static final int FCM_TRIGGER = 17;
        public static final int RECENTLISTUPDATED = 18;
        public static final int SERVICE_DESTROYED = 19;
        public static final int SOCKET_DISCONNECTED = 20;
        public static final int NEW_USER_ADDED = 21;


        //Download AWS FIle;
        public static final int AWS_FILE_PROGRESS = 22;
        public static final int AWS_FILE_ERROR = 23;

        public static final int PLAN_UPDATE = 24;
        public static final int UPLOAD_IMAGE_RETRY = 25;
        public static final int UPLOAD_IMAGE_START = 26;
        public static final int UPDATE_CONDITION = 27;
        public static final int TIMEZONECHANGED = 28;
        public static final int REMOVE_FORKOUT_DATA = 29;
        public static final int REMOVE_READ_RECEIPT_DATA = 30;

        public static final int READ_RECEIPT_VIEW_CLIKCED = 31;
        public static final int PLAN_EXPIRED_STOP_LOCATION_BURNOUT = 32;
        public static final int OPEN_MAP = 33;



        /**
         * 1139, a different code from NEW_MESSAGE_ADD, which is 9.
         */
        public static final int NEWMESSAGE = 1139;
        public static final int NEW_GROUP_CREATED = 1140;
        public static final int FILTER_USER = 1141;
        public static final int FILTER_GROUP = 1142;
        public static final int FILTER_ORANGE = 1143;
        public static final int FILTER_DEACTIVATED = 1144;
        public static final int FILTER_MESSAGE = 1145;
        public static final int FILER_NONE = 1146;
        public static final int RECENT_MESSAGE_METADATA = 1147;
        public static final int URL_MESSAGE_METADATA = 1148;
        public static final int FLAG_MESSAGE = 1149;
        public static final int RESPOND_LATER_MESSAGE = 1150;
        public static final int MESSAGE_EDIT = 1151;
        public static final int MESSAGE_LOCAL_EDIT = 1152;
        public static final int CLEAR_MESSAGE = 1153;
        public static final int INIT_VIDEO_CONFERENCE = 1154;
        public static final int VIDEO_CONFERENCE_PERMISSION = 1155;
        public static final int STOP_VIDEO_CONFERENCE = 1156;
        public static final int LEAVE_VIDEO_CONFERENCE = 1157;
        public static final int PARTICIPANT_VIDEO_CONFERENCE_ACCESS_UPDATED = 1158;
        public static final int VIDEO_CONFERENCE_VIDEO_MUTED = 1159;
        public static final int VIDEO_CONFERENCE_AUDIO_MUTED = 1160;
        public static final int VIDEO_CONFERENCE_UPDATE_LEAD = 1161;
        public static final int ADD_VIDEO_CONFERENCE_USERS = 1162;
        public static final int REMOVE_VIDEO_CONFERENCE_USERS = 1163;
        public static final int LOCK_VIEW_DESTROY = 1164;

        /**
         * Three permission-related codes here are all distinct: PERMISSION_CHANGE is 1125,
         * PERMISSIONS_UPDATE is 1136 and PERMISSION_UPDATE is 1165.
         */
        public static final int PERMISSION_UPDATE = 1165;
        public static final int GROUP_SELF_DELETE = 1166;
        public static final int CALL_JOIN_CHECK = 1167;
        public static final int UPDATE_ROLES = 1168;
        public static final int ASK_STORAGE_PERMISSION = 1169;
        public static final int AFTER_SYNC = 1170;
        public static final int NEW_ATTACHMENT_ADDED = 1171;
        /**
         * 1173 is declared before UPDATE_THE_LIST (1172). The pair is out of order but not
         * duplicated.
         */
        public static final int UPDATE_FILE_NAME = 1173;
        public static final int UPDATE_THE_LIST = 1172;
        public static final int LOAD_MORE = 1174;
        public static final int FILE_UPLOAD = 1175;
        public static final int PLACE_HOLDER_MESSAGE = 1176;
        public static final int CALL_SIGNLAS = 1177;
        public static final int LOGIN = 1178;
        public static final int OPEN_THE_CHAT_FROM_MENTION = 1179;
        public static final int UNIT_REQ_COUNT_UPDATE = 1180;
        public static final int MESSAGE_UPDATE_NEW = 1181;
        public static final int MESSAGE_UPDATE = 1112;
        public static final int ACTION_REPLY = 1183;

        public static final int QUICKREPLY_OPEN = 1111;
        public static final int DIALOG_DISMISS = 1113;
        public static final int BURNOUT_ENDS = 1114;
        public static final int BURNOUT_COUNTDOWNTIME_ENDS = 1115;
        public static final int ADD_NEW_NOTIFICATION_REPLY_MESSAGE = 1116;
        public static final int CLOSE_AUDIO = 1117;
        public static final int PAUSE_AUDIO = 1118;
        public static final int LOCATION_SHARING_ENDS = 1119;
        public static final int USER_UPDATED = 1120;
        public static final int CHAT_ADAPTER_MEDIAPLAY_POSITION = 1121;
        public static final int CHAT_ADAPTER_MEDIAPLAY_POSITION_RESUME = 1122;
        public static final int CHAT_ADAPTER_MEDIAPLAY_POSITION_REDUSE = 1123;
        public static final int KEYBOARD_DISMISS = 1124;
        public static final int PERMISSION_CHANGE = 1125;
        public static final int GROUP_UPDATES = 1126;
        public static final int SEARCH_COMPLETED = 1127;
        public static final int READ_LAST_MINE = 1128;
        public static final int FAV_ICON_CLICKED = 1129;
        public static final int MUTE_ICON_CLICKED = 1130;
        public static final int CONNECT_SOCKET = 1131;
        public static final int CLOSE_KEYBOARD_IN_CHATPAGE = 1132;
        public static final int LOCATION_TRACKING_ENDS = 1134;
        public static final int LOCATION_TRACKING_COUNTDOWNTIME_ENDS = 1135;
        public static final int PERMISSIONS_UPDATE = 1136;
        public static final int CONTACTS_UPDATED = 1137;
        public static final int UPDATE_PERMISSION_SOCKET_CONNECT = 1138;


    }


    /**
     * DISABLED is 2, not 0, so neither state matches an int left at its default of 0.
     */
    public static class Notifications {
        public static final int ENABLED = 1;
        public static final int DISABLED = 2;
    }

    /**
     * All four codes are negative, from -4 to -1, so they cannot equal any non-negative code.
     * UPDATE_UNIT_USER_AUTHORIZATION still equals INVALID (-1), and NEW_USER_REQUEST_AUTHORIZATION
     * equals REMOVE (-2).
     */
    public class UnitAuthorizationEvent {
        public static final int USER_ADDED_TO_UNIT = -4;
        public static final int USER_REMOVED_FROM_UNIT = -3;
        public static final int NEW_USER_REQUEST_AUTHORIZATION = -2;
        public static final int UPDATE_UNIT_USER_AUTHORIZATION = -1;
    }

    /**
     * Request states run from 0 to 4. GlobalAuthButtonClick numbers the matching actions
     * differently: REJECTED is 1 and IGNORED is 2 there, against 0 and 3 here. A button code has
     * to be translated, not copied, into a status.
     */
    public class GlobalAuthorizationRequestStatus{

        public static final int REJECTED = 0;
        public static final int APPROVED = 1;
        public static final int PENDING = 2;
        public static final int IGNORED = 3;
        public static final int REVOKED = 4;

    }

    /**
     * CANCEL_REQ_AUTH is 0. CHAT and the two open-info codes, 5 to 7, are actions with no
     * counterpart in the status set.
     */
    public class GlobalAuthButtonClick{

        public static final int CANCEL_REQ_AUTH = 0;
        public static final int REJECTED = 1;
        public static final int IGNORED = 2;
        public static final int ACCEPT = 3;
        public static final int REVOKE = 4;
        public static final int CHAT = 5;
        public static final int OPEN_USER_INFO = 6;
        public static final int OPEN_AUTH_INFO = 7;

    }

    /**
     * Tag and comment events use 121 to 123, values that VideoCall also uses for unrelated codes.
     * They only have meaning on the file-deck path.
     */
    public class FileDeck {
        public static final int NEWTAG = 121;
        public static final int REMOVETAG = 122;
        public static final int NEWCOMMENT = 123;
    }

    /**
     * Offers the same three choices as GroupDelete, offset by 4: ALL is 5 here and 1 there. Values
     * from the two classes are not interchangeable.
     */
    public class UserMessageDeleteOptions {
        public static final int ALL = 5;
        public static final int ONLY_MESSAGES = 6;
        public static final int ONLY_FILES = 7;
    }

    public class GroupDelete {
        public static final int ALL = 1;
        public static final int ONLY_MESSAGES = 2;
        public static final int ONLY_FILES = 3;
    }


    /**
     * Click codes run 1 to 9 with no 0 entry, so an int left at its default matches no action.
     */
    public class ClickAction {
        public static final int CLICK_ITEM_VIEW = 1;
        public static final int INFO = 2;
        public static final int DELETE = 3;
        public static final int DOWNLOAD = 4;
        public static final int SHARE = 5;
        public static final int LONGPRESS = 6;
        public static final int LONGPRESS_CANECL = 7;
        public static final int CLICK_ITEM_OPEN_CHAT = 8;
        public static final int CLICK_ITEM_DOUBLETAP = 9;
    }

    /**
     * Contiguous from 1 to 21. CHAT_SELECTION_MODE_ACTIVE_MUL (21) is a separate code from
     * CHAT_SELECTION_MODE_ACTIVE (8).
     */
    public class SingleUserChat {
        public static final int CHAT_MESSAGE_READ = 1;
        public static final int CHAT_MESSAGE_SENT = 2;
        public static final int CHAT_NETWORK_CONNECTED = 3;
        public static final int CHAT_PLAY_VIDEO = 4;
        public static final int CHAT_PLAY_AUDIO = 5;
        public static final int CHAT_IMAGE_PREVIEW = 6;
        public static final int CHAT_FILE_PREVIEW = 7;
        public static final int CHAT_SELECTION_MODE_ACTIVE = 8;
        public static final int CHAT_SELECTION_MODE_INACTIVE = 9;
        public static final int CHAT_MULTIPLE_ITEMS_SELECTED = 10;
        public static final int CHAT_SINGLE_ITEMS_SELECTED = 11;
        public static final int CHAT_SINGLE_DIRECT_REPLY = 12;
        public static final int CHAT_CAL_TO_SHARED_CONTACT = 13;
        public static final int CHAT_ENABLE_COPY = 14;
        public static final int CHAT_DISABLE_COPY = 15;
        public static final int CHAT_SHOW_FULL_MSG = 16;
        public static final int CHAT_FULL_MSG_REPLY = 17;
        public static final int CHAT_FULL_MSG_FRWD = 18;
        public static final int CHAT_REPLY_CLICK = 19;
        public static final int CALL_JOIN = 20;
        public static final int CHAT_SELECTION_MODE_ACTIVE_MUL = 21;
    }

    /**
     * Text is 0, so an int type left at its default reads as text. Values 0 to 29 are contiguous,
     * and 100 for the unread marker is declared in the middle of the list.
     * MESSAGE_TYPE_GROUP_DELETED (7) and MESSAGE_TYPE_GROUP_DELETE (25) are separate codes.
     */
    public class MessageType {
        public static final int MESSAGE_TYPE_TEXT = 0;
        public static final int MESSAGE_TYPE_ATTACHMENT = 1;
        public static final int MESSAGE_TYPE_SHARED_CONTACT = 2;
        public static final int MESSAGE_TYPE_SHARED_LOCATION = 3;
        public static final int MESSAGE_TYPE_GROUP_CREATED = 4;
        public static final int MESSAGE_TYPE_GROUP_NAME_UPDATED = 5;
        public static final int MESSAGE_TYPE_GROUP_AVATHOR_UPDATED = 6;
        public static final int MESSAGE_TYPE_GROUP_DELETED = 7;
        public static final int MESSAGE_TYPE_GROUP_USER_EXITED = 8;
        public static final int MESSAGE_TYPE_GROUP_USER_ADDED = 9;
        public static final int MESSAGE_TYPE_GROUP_USER_DELETED = 10;
        public static final int MESSAGE_TYPE_GROUP_USER_ROLE_CHANGED = 11;
        public static final int MESSAGE_TYPE_VIDEO_CALL_ACCEPTED = 12;
        public static final int MESSAGE_TYPE_VIDEO_CALL_REJECTED = 13;
        public static final int MESSAGE_TYPE_VIDEO_CALL_MISSED = 14;
        public static final int MESSAGE_TYPE_DESKTOP_SHARING_ACCEPTED = 15;
        public static final int MESSAGE_TYPE_DESKTOP_SHARING_REJECTED = 16;
        public static final int MESSAGE_TYPE_DESKTOP_SHARING_MISSED = 17;
        public static final int MESSAGE_TYPE_BURNOUT_ACTIVATE = 18;
        public static final int MESSAGE_TYPE_LOCATION_TRACKING = 19;
        public static final int MESSAGE_TYPE_AUDIO_CALL_ACCEPTED = 20;
        public static final int MESSAGE_TYPE_AUDIO_CALL_REJECTED = 21;
        public static final int MESSAGE_TYPE_AUDIO_CALL_MISSED = 22;
        public static final int MESSAGE_TYPE_AUDIO_MESSAGE = 23;
        public static final int MESSAGE_TYPE_METADATA_MESSAGE = 24;
        public static final int MESSAGE_TYPE_GROUP_DELETE = 25;
        public static final int UNREAD_MESSAGE_TYPE = 100;
        public static final int MESSAGE_TYPE_CODE_SNIPPET = 26;
        public static final int MESSAGE_TYPE_ATTAHMENT_PREVIEW = 27;
        public static final int MESSAGE_TYPE_FILE_EDITED = 28;
        public static final int CATTLECALL_MESSAGE = 29;
    }

    /**
     * Uses 440 to 442, apart from MessagesStatus (0 to 3) despite the nearly identical class name.
     * Always qualify with the right class.
     */
    public class MessageStatus {
        public static final int MESSAGE_DELIVERED = 440;
        public static final int MINIMIZE_SERVICE = 441;
        public static final int MESSAGE_UPDATE = 442;

    }


    public class Media {
        /**
         * The field name and its text differ ("file_paths"). Both the writing and the reading side
         * must go through the constant, not a typed-out literal.
         */
        public static final String MEDIA_PATH_FROM_INTENT = "file_paths";
        public static final String MEDIA_DATA = "media_data";
        public static final String MEDIA_INTENT_FROM_SHARE = "media_share";
        public static final String MEDIA_INTENT_DATA_TYPE = "data_type";
        public static final String CONTACT_NAME = "contact_name";
        public static final String CONTACT_PHONE = "contact_phone";
        public static final String CONTACT_PHOTO = "contact_photo";
    }

    /**
     * Fixed English literals. They do not follow the device language the way string resources
     * would.
     */
    public static class ErrorMessages {
        public static final String SOMETHING_WENT_WRONG = "something went wrong, Please try again.";
        public static final String GROUP_FAIL_TO_CREATE = "Fail to create the group..!";
        public static final String NETWORK_ERROR = "Check network connection!";

    }

    public static class AppColors {
        /**
         * Eight strings in '#rrggbb' form, so valid indexes are 0 to 7. final fixes only the array
         * reference, so writing an element changes that colour for every user of the array.
         */
        public static final String[] COLOR_GROUP_CHAT_USER_NAMES = new String[]{"#5870be", "#156a6f", "#203026", "#a0435b", "#693874", "#e05d53", "#634f26", "#528bfd"};
    }

    /**
     * USER is 1 and GROUP is 2, with no 0 entry, so an unset int identifies neither kind.
     */
    public static class Entity {
        public static final int USER = 1;
        public static final int GROUP = 2;
    }


    /**
     * Screen codes run 0 to 15, with ACTIVITY_NON at 0 meaning none. A separate block from 2002 to
     * 2007 is declared out of order: 2003 comes before 2002, and 2006 and 2007 come before 2004
     * and 2005.
     */
    public static class AppActivities {
        public static final int ACTIVITY_NON = 0;
        public static final int ACTIVITY_LOGIN = 1;
        public static final int ACTIVITY_RESTORE = 2;
        public static final int ACTIVITY_MAIN = 3;
        public static final int ACTIVITY_CHAT = 4;
        public static final int ACTIVITY_CRAETE_GROUP = 5;
        public static final int GROUPPROFILE = 6;
        public static final int GALLARY_PAGE = 7;
        public static final int ACTIVITY_MAPS = 8;
        public static final int FORKOUT_ACTIVITY = 9;
        public static final int SHARE_ACTIVITY = 10;
        public static final int ADVANCED_SEARCH_ACTIVITY = 11;
        public static final int CONFERENCE_CHAT = 12;
        public static final int FILEDECKALLUSER = 13;
        public static final int FILEDECK = 14;
        public static final int GALLARY_VIEW = 15;
        public static final int GET_PUBLIC_KEY = 2003;
        public static final int UPDATE_PRIVATE_KEY = 2002;
        public static final int NEW_TRUMPET_MESSAGE = 2006;
        public static final int TRUMPET_MESSAGE_UPDATE = 2007;
        public static final int MFA_START_TIME = 2004;
        public static final int MFA_STOP_TIME = 2005;

    }

    public static class Permissions {
        /**
         * Android permission-name strings grouped into one array so they can be requested
         * together. final fixes only the reference, so a write to an element would be seen by
         * every caller.
         */
        public static final String[] STORAGE_PERMISSIONS_LIST = {
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE
        };

        /**
         * Request codes in this class run from 121 to 130, with this one at 123, between camera
         * (122) and location (124). All ten are distinct, so a single result handler can tell
         * every request apart.
         */
        public static final int STORAGE_PERMISSION = 123;

        public static final String[] FINGER_PRINT = {Manifest.permission.USE_FINGERPRINT};
        public static final String[] CAMERA_PERMISSIONS_LIST = {
                Manifest.permission.CAMERA
        };

        /**
         * Despite its name, this holds only CALL_PHONE. The pair for reading and writing contacts
         * is CONTATCT_PERMISSION below.
         */
        public static final String[] CONTATCT_PERMISSIONS_LIST = {Manifest.permission.CALL_PHONE};

        public static final String[] CONTATCT_PERMISSION = {
                Manifest.permission.READ_CONTACTS,
                Manifest.permission.WRITE_CONTACTS
        };

        public static final String[] LOCATION_PERMISSIONS_LIST = {
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION
        };

        /**
         * Differs from AUDIO_RECORD_PERMISSIONS_LIST below. Both begin with RECORD_AUDIO and
         * MODIFY_AUDIO_SETTINGS; this one adds READ_PHONE_STATE, while that one adds the two
         * storage permissions.
         */
        public static final String[] AUDIORECORD_PERMISSION_LIST = {
                Manifest.permission.RECORD_AUDIO,
                Manifest.permission.MODIFY_AUDIO_SETTINGS,
                Manifest.permission.READ_PHONE_STATE
        };

        public static final String[] AUDIO_RECORD_PERMISSIONS_LIST = {
                Manifest.permission.RECORD_AUDIO,
                Manifest.permission.MODIFY_AUDIO_SETTINGS,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE
        };


        /**
         * Combines camera, microphone and phone state. The matching request code by name is
         * VIDEO_CALL_PERMISSIONS, which is 127.
         */
        public static final String[] VIDEO_CALL_PERMISSION_LIST = {
                Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO,
                Manifest.permission.READ_PHONE_STATE
        };


        public static final String[] READ_PHONE_STATE_PERMISSION_LIST = {Manifest.permission.READ_PHONE_STATE};

        public static final int CAll_PERMISSION = 121;
        public static final int CAMERA_PERMISSION = 122;
        public static final int LOCATION_PERMISSION = 124;
        public static final int AUDIOCALL_PERMISSION = 125;
        public static final int VIDEO_CALL_PERMISSIONS = 127;
        /**
         * The values 126 and 127 are declared in reverse: VIDEO_CALL_PERMISSIONS (127) comes
         * before AUDIO_RECORD_PERMISSIONS (126).
         */
        public static final int AUDIO_RECORD_PERMISSIONS = 126;
        public static final int CONTACT_PERMISSIONS = 128;
        public static final int READ_PHONE_STATE = 129;
        public static final int FINGER_PRINT_PERMISSION = 130;


    }

    /**
     * Filters run from 0 to 11, with RESET_FILTER_TYPE last at 11. The two read-receipt filters
     * are 7 for inactive and 10 for active, so they are not adjacent.
     */
    public static class FilterConstant {
        public static final int MESSAGE_TYPE = 0;
        public static final int IMAGE_FILTER_TYPE = 1;
        public static final int VIDEO_FILTER_TYPE = 2;
        public static final int FILE_FILTER_TYPE = 3;
        public static final int LINK_FILTER_TYPE = 4;
        public static final int CONTACT_FILTER_TYPE = 5;
        public static final int LOCATION_FILTER_TYPE = 6;
        public static final int READ_RECEIPT_IN_ACTIVE_FILTER_TYPE = 7;
        public static final int RESPOND_LATER_TYPE = 8;
        public static final int FLAG_FILTER_TYPE = 9;
        public static final int READ_RECEIPT_ACTIVE_FILTER_TYPE = 10;
        public static final int RESET_FILTER_TYPE = 11;


    }

    /**
     * Three download kinds, 1 to 3, with no 0 entry.
     */
    public static class DownloadPreference {
        public static final int PHOTO_DOWNLOAD_PREF = 1;
        public static final int VIDEO_DOWNLOAD_PREF = 2;
        public static final int DOCS_DOWNLOAD_PREF = 3;

    }


    /**
     * Starts at 8 and runs to 82. 19 and 20 are unused, and 21, 22 and 37 are declared out of
     * numeric order. Several names repeat those in RecentList with other numbers:
     * RECENT_UPDATE_RECENT_LIST is 13 here and 2 there, so always qualify the name.
     */
    public static class RecentPageMessagesUpdate {
        public static final int MESSAGE_SENT = 8;
        public static final int MESSAGE_DELIVERED = 9;
        public static final int MESSAGE_SEEN = 10;
        public static final int MESSAGE_RECEIVE = 11;
        public static final int GROUP_UPDATES = 12;
        public static final int RECENT_UPDATE_RECENT_LIST = 13;
        public static final int RECENT_MESSAGE_METADATA = 14;
        public static final int TIME_ZONE_CHANGED = 15;
        public static final int UPDATE_DND = 16;
        public static final int UPDATE_ONLINE = 17;
        public static final int UPDATE_OFFLINE = 18;
        public static final int UPDATE_MESSAGE = 22;
        public static final int QUICK_REPLY_CLICKED = 21;
        public static final int USER_PROFILE_PIC_UPDATE = 23;
        public static final int GROUP_PROFILE_PIC_UPDATE = 24;
        public static final int GROUP_DELETE = 25;
        public static final int SOCKET_DISCONNECT = 26;
        public static final int SOCKET_CONNECT = 27;
        public static final int SOCKET_TYPING = 28;
        public static final int USER_LAST_SEEN = 29;
        public static final int USER_SATUS_UPDATED = 30;
        public static final int RECENT_UPDATE_RECENT_CONTACT_LIST = 31;
        public static final int UPDATE_USER_AVAILABLE_STATUS = 32;
        public static final int ITEM_CLIK = 33;
        public static final int BURNUOUT_FINISH = 34;
        public static final int BURNUOUT_LIST_STATUS = 35;
        public static final int UPDATE_BURNOUT_USER = 36;
        public static final int MIAN_PAGE_LIST_UPDATE = 38;
        public static final int BURNOUT_START = 39;
        public static final int FILTER_MESSAGE_SEARCH_CLERA = 37;
        public static final int DIALOG_DISMMISS = 40;
        public static final int UPDATE_LOCATION_TRACKING_USER = 41;
        public static final int LOCATION_TRACKING_FINISH = 42;
        public static final int NEW_USER_ADDED = 43;
        public static final int USER_DATA_UPDATED = 44;
        public static final int UPDATE_UNREAD_COUNT = 45;
        public static final int PERMISSIONS_UPDATE = 46;
        public static final int UPDATE_LOCATION_SHARING_USER = 47;
        public static final int ORANGE_MEMBER_UPDATE = 48;
        public static final int ACCOUNT_VERIFIED = 49;
        public static final int MUTE_STATE_CHANGED = 50;
        public static final int FAV_STATE_CHANGED = 51;
        /**
         * 52 to 54 line up in order with UserStatus.OPTION_ONE to OPTION_THREE (2 to 4), so each
         * is the matching status plus 50.
         */
        public static final int UPDATE_STATUS_OPTION_ONE = 52;
        public static final int UPDATE_STATUS_OPTION_TWO = 53;
        public static final int UPDATE_STATUS_OPTION_THREE = 54;
        public static final int STOP_AUDIO_RECORD = 55;
        public static final int UPDATE_LISTIF_IN_SEARCH = 56;
        public static final int DELETE_GROUP = 57;

        public static final int GROUP_SELF_SEEN = 58;
        public static final int UPDATE_AFTER_SYNC = 59;
        public static final int CONNECT_SOCKET = 60;
        public static final int UPDATE_DOWNLOAD_MESSAGE = 61;
        public static final int DOWNLOAD_ERROR_NETWORK = 62;
        public static final int DOWNLOAD_ERROR = 63;
        public static final int DOWNLOAD_COMPETED = 64;
        public static final int DELETE_STATUS = 65;
        public static final int UPDATE_READ_RECEIPT_LIST = 66;
        public static final int NEW_GROUP_CREATE = 67;
        public static final int SUGGEST_USER_COUNT = 68;
        public static final int SUGGEST_USER_TOTAL_COUNT = 69;
        public static final int RESPOND_LATER_COUNT = 70;
        public static final int CLEARFLAGES = 71;
        public static final int EVENT_SEND_MESSAGE_ERROR = 72;
        public static final int OTHERWORKSPACEID = 73;
        public static final int UPDATE_OFFLINE_MESSAGE = 74;
        public static final int ORIENTATION_CHANGED = 75;
        public static final int MESSAGES_DELETED = 76;
        public static final int DELETE_MESSAGES = 77;

        public static final int RECALL_MESSAGES = 78;
        public static final int JOIN_MESSAGE_UPDATE = 79;
        public static final int TRUMPET_ENABLE_DISABLE = 80;
        public static final int FORKOUT_MARKAR = 81;
        public static final int TYPING_UPDATE = 82;





    }

    /**
     * Codes 0 to 9. NEW_TRUMPET_MESSAGE is 0 here but 2006 in AppActivities, so the two are
     * different codes.
     */
    public static class Trumpet {
        public static final int NEW_TRUMPET_MESSAGE = 0;
        public static final int UPDATE_TRUMPET_MESSAGE = 1;
        public static final int DELETE_TRUMPET_MESSAGE = 2;
        public static final int RECALL_TRUMPET_MESSAGE = 3;
        public static final int TRUMPET_MESSAGE_REPLY = 4;
        public static final int TRUMPET_MESSAGE_EDIT = 5;
        public static final int OPEN_THE_CHAT_FROM_MENTION = 6;
        public static final int DOWNLOAD_CODE_SNIPPET = 7;
        public static final int RESUME_ACTIVITY = 8;
        public static final int UPDATE_RESPONCE = 9;



    }

    /**
     * NORMAL_GROUP is 0, so an int left at its default reads as a normal group.
     */
    public static class GroupType {
        public static final int NORMAL_GROUP = 0;
        public static final int CONFERENCR_GROUP = 1;
        public static final int AIRTIME_GROUP = 2;

    }

    /**
     * Options are numbered 0 to 5 in the order they are listed.
     */
    public static class ImageOptions{
        public static final int FORWARD = 0;
        public static final int REPLY = 1;
        public static final int DELETE = 2;
        public static final int RECALL = 3;
        public static final int FLAG = 4;
        public static final int RESPOND_LATER = 5;

    }


    /**
     * The codes rise in the same order as the units: 0 for KB, 1 for MB, 2 for GB.
     */
    public static class FilesIn {
        public static final int KB = 0;
        public static final int MB = 1;
        public static final int GB = 2;


    }

    /**
     * Add is 0 and remove is 1.
     */
    public static class LocationService {
        public static final int LOCATION_TRACK_ADD_USER = 0;
        public static final int LOCATION_TRACK_REMOVE_USER = 1;
    }

    /**
     * Request is 1 and sharing is 2, with no 0 entry.
     */
    public static class LocationTrackingType {

        public static final int LOCATION_TRACKING_TYPE_REQUEST = 1;
        public static final int LOCATION_TRACKING_TYPE_SHARING = 2;
    }


    /**
     * Uses the same three values as BurnoutStatus: 0 inactive, 1 active, 2 pending. Either set of
     * names gives the same numbers.
     */
    public static class LocationTrackingStatus {

        public static final int STATUS_INACTIVE = 0;
        public static final int STATUS_ACTIVE = 1;
        public static final int STATUS_PENDING = 2;

    }

    public static class BurnoutStatus {

        public static final int STATUS_INACTIVE = 0;
        public static final int STATUS_ACTIVE = 1;
        public static final int STATUS_PENDING = 2;

    }


    /**
     * Its name differs by one letter from UserPermissionType and UserPermissions, and its values 1
     * to 5 overlap both of them. Check which class a field is declared with.
     */
    public static class UserPermissionTypes {
        public static final int CREATE_GRPOUP_PERMISSION = 1;
        public static final int ADD_GROUP_MEMBER_PERMISSION = 2;
        public static final int MESSAGE_INFO_PERMISSION = 3;
        public static final int OTHERS_USER_PROFILES_INFO_PERMISSION = 4;
        public static final int REPLACE_ORANGE_DOT_TO_GRAY_PERMISSION = 5;


    }

    /**
     * Default is 1 and custom is 2.
     */
    public static class UserPermissionType {

        public static final int PERMISSION_TYPE_DEFAULT = 1;
        public static final int PERMISSION_TYPE_CUSTOM = 2;


    }

    /**
     * Tab codes start at 0, unlike most groups here: info 0, activity 1, files 2, settings 3.
     */
    public static class ProfileTabs {

        public static final int INFO_TAB = 0;
        public static final int ACTIVITY_TAB = 1;
        public static final int FILES_TAB = 2;
        public static final int SETTINGS_TAB = 3;

    }

    /**
     * Contiguous from 1 to 14.
     */
    public static class UserPermissions {

        public static final int PERMISSION_TYPE_USER = 1;
        public static final int PERMISSION_TYPE_GROUP = 2;
        public static final int PERMISSION_TYPE_PLATFORMS = 3;
        public static final int PERMISSION_TYPE_ORANGE_MEMBER = 4;
        public static final int PERMISSION_TYPE_VIDEO = 5;
        public static final int PERMISSION_TYPE_VIDEO_CONFERENCE = 6;
        public static final int PERMISSION_TYPE_FILTER = 7;
        public static final int PERMISSION_TYPE_AUDIO_CALL = 8;
        public static final int PERMISSION_TYPE_AUDIO_MESSAGING = 9;
        public static final int PERMISSION_TYPE_FILE_SHARING = 10;
        public static final int PERMISSION_TYPE_FILE_SCREENSHOT = 11;
        public static final int PERMISSION_TYPE_FILE_BURNOUT = 12;
        public static final int PERMISSION_TYPE_FILE_MESSAGES = 13;
        public static final int PERMISSION_TYPE_FILE_JUMPER = 14;


    }

    /**
     * Audio is 0 here, unlike the top-level AUDIO_CALL (3). Values are 0 to 3 and 5, with 4
     * unused, and CALL keeps the top-level value 5.
     */
    public static class TypeOfCalls {
        public static final int VIDEO_CALL = 1;
        public static final int SCREENSHARE_CALL = 2;
        public static final int AUDIO_CALL = 0;

        public static final int VIDEO_CONF = 3;

        public static final int CALL = 5;

    }


    /**
     * Screen share, video, audio and the joint-code kind use 1 to 4, a numbering that differs from
     * both the top-level kinds and TypeOfCalls.
     */
    public class NewCallTypes {
        public static final int SCREEN_SHARE = 1;
        public static final int VIDEO_CALL = 2;
        public static final int AUDIO_CALL = 3;
        public static final int JOINT_CODE = 4;
    }

    /**
     * Same numbers as CallPermission and CallPermissions: reject 0, accept 1, busy 2.
     */
    public class NewCallPermissions {
        public static final int REJECTED = 0;
        public static final int ACCEPT = 1;
        public static final int BUSY = 2;
    }

    public class ConfUserStatus {
        public static final int ACTIVE = 1;
        public static final int REJECTED = 2;
        public static final int UNABLE_TO_TAKE_CALL = 3;
    }

    public static class ImageEditFragment {
        public static final int PEN_FRAGMENT = 0;
        public static final int CROP_FRAGMENT = 1;
        public static final int EFFECT_FRAGMENT = 2;
        public static final int TEXT_FRAGMENT = 3;
    }

    public static class AttachmentUpload {
        public static final int NEW_FILE_UPLOAD = 1;
        public static final int STOP_FORGROUND_SERVICE = 2;
    }

    public class CallPermission {
        public static final int BUSY = 2;
        public static final int ACCEPT = 1;
        public static final int REJECT = 0;
    }

    /**
     * Holds values identical to CallPermission above, so either class yields the same numbers.
     */
    public class CallPermissions {
        public static final int BUSY = 2;
        public static final int ACCEPT = 1;
        public static final int REJECT = 0;
    }

    /**
     * Opaque marker strings. Code that produces formatted text and code that reads it must use
     * these exact strings on both sides.
     */
    public class MessageFormats {
        public static final String BOLD = "aHlwaGVu";
        public static final String UNDER_SCORE = "dW5kZXJzY29yZQ";
        public static final String STRIKE_THROUGH = "c3RyaWtldGhyb3VnaA";
        public static final String ITALIC =  "aXRhbGljcw";
    }

    /**
     * PIN, email, password and SMS use 1 to 4, and PIN_FINGER uses 7. The values 5 and 6 are not
     * assigned.
     */
    public static class MFAPINType {
        public static final int PIN = 1;
        public static final int EMAIL = 2;
        public static final int PASSWORD = 3;
        public static final int SMS = 4;
        public static final int PIN_FINGER = 7;

    }

    /**
     * Online is 1 and offline is 2, with no 0 entry.
     */
    public static class PinValidation{
        public static final int ONLINE = 1;
        public static final int OFFLINE = 2;
    }


    public static class ServiceAttachmentHandler {

        /**
         * A single code, 0, which is also the default value of an int.
         */
        public static final int UPLOAD_IMAGES = 0;
    }


    /**
     * These values sit far above every other code in this holder. The plug pair is numbered
     * 1612127 for plugged and 1612126 for unplugged, the reverse of VideoCall's 99 and 100.
     */
    public static class BleToothHeadSetButtonClick {
        public static final int MEDIA_PASS = 1611919;
        public static final int MEDIA_PLAY = 1612125;
        public static final int HEDSET_PLUGEED = 1612127;
        public static final int HEDSET_UNPLUGEED = 1612126;
    }

    /**
     * Search kinds 1 to 4, with no 0 entry.
     */
    public static class GlobalSearchType {
        public static final int UNIT = 1;
        public static final int DEPARTMENT = 2;
        public static final int DESIGNATION = 3;
        public static final int LOCATION = 4;

    }

    /**
     * A single participant-click code, 11.
     */
    public static class ConfPartcipantHandler{
        public static final int PARTICPANT_CLICK = 11;
    }

}
