/*
 * Holds the local SQLite schema as string constants: the database name and version, column names
 * shared by most tables, and one nested class per table giving its table name, its column names
 * and a CREATE TABLE IF NOT EXISTS statement assembled from them. A query written with these
 * constants spells each name exactly as the matching create statement does. Each statement is
 * skipped for a table that already exists, so running it again neither adds nor alters columns of
 * an older table. Some nested classes also define the integer codes stored in their columns.
 */
package com.torviro.troopim.database;

public class DataBaseValues {
    // Database specifications
    public static final String DATABASE_NAME = "com_torviro_troopim";
    /**
     * Integer version number of the schema. A column added to one of the create statements below
     * does not reach a table that already exists when that statement is run again, because IF NOT
     * EXISTS skips it.
     */
    public static final int DATABASE_VERSION = 9;

    //Common Values
    public static final String ID = "id";
    /**
     * created_at and updated_at end every create statement below and are declared TIMESTAMP, which
     * SQLite gives NUMERIC affinity. A number written there is stored as a number, while text that
     * does not look like a number, such as a formatted date, stays text. No default is declared,
     * so both are null unless the inserting code sets them.
     */
    public static final String CREATED_AT = "created_at";
    public static final String UPDATED_AT = "updated_at";

    /**
     * SQLite has no boolean type, so on/off values are stored as INTEGER 1 and 0. Every is_ column
     * below defaults to 0, except messenger_group.is_active, which defaults to 1, matching ACTIVE.
     */
    public static final int ACTIVE = 1;
    public static final int INACTIVE = 0;

    /**
     * Columns of the table named user. Every integer column defaults to 0, including the flags and
     * unread_count, repondlater_count and readreceipt_count. A row inserted with only a name and a
     * mobile number therefore reads 0 from all of them.
     */
    public static class Contacts {
        public static final String TABLE_NAME = "user";
        public static final String USER_ID = "user_id";
        public static final String USER_PIN = "user_pin";
        public static final String USER_LABEL = "user_label";
        public static final String USER_ROLE = "user_role";
        public static final String USER_STATUS = "user_status";
        public static final String SELF_PROFILE = "is_self_profile";
        public static final String IS_FAVOURITE = "is_favourite";
        public static final String IS_ORANGE_MEMBER = "is_orange_member";
        public static final String UNREAD_COUNT = "unread_count";
        public static final String RESPONDLATER_COUNT = "repondlater_count";
        public static final String READRECEIPT_COUNT = "readreceipt_count";
        public static final String IS_GLOBAL_USER = "is_global_user";
        public static final String UNIT_ID = "unit_id";
        public static final String IS_MUTED = "is_muted";
        public static final String NAME = "name";
        public static final String MOBILE = "mobile";
        public static final String EMAIL = "email";
        public static final String DESIGNATION_ID ="designation_id";
        public static final String DESIGNATION_NAME = "designation_name";
        public static final String COMPANY_NAME = "company";
        public static final String COMPANY_CITY = "company_city";
        /**
         * The photo column here is user_avatar, while MobileContacts.PHOTO is user_photo. Copying
         * a photo between the two tables needs each class's own constant.
         */
        public static final String PHOTO = "user_avatar";
        public static final String PUBLIC_KEY = "public_key";
        public static final String LAST_MESSAGE ="last_message";

        /**
         * id is INTEGER PRIMARY KEY AUTOINCREMENT, so SQLite assigns it and never reuses the id of
         * a deleted row. user_id has no UNIQUE constraint, so the table accepts several rows for
         * the same user. Every operand of this concatenation is a compile-time constant, so Java
         * folds it into a single literal and inlines it wherever it is used.
         */
        public static final String TABLE_CREATE_QUERY_CONTACTS = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME +
                " (" + ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
                " " + USER_ID + " INTEGER DEFAULT 0," +
                " " + USER_PIN + " INTEGER DEFAULT 0," +
                " " + USER_ROLE + " INTEGER DEFAULT 0," +
                " " + USER_STATUS + " INTEGER DEFAULT 0," +
                " " + SELF_PROFILE + " INTEGER DEFAULT 0," +
                " " + IS_FAVOURITE + " INTEGER DEFAULT 0," +
                " " + IS_ORANGE_MEMBER + " INTEGER DEFAULT 0," +
                " " + UNREAD_COUNT + " INTEGER DEFAULT 0," +
                " " + RESPONDLATER_COUNT + " INTEGER DEFAULT 0," +
                " " + READRECEIPT_COUNT + " INTEGER DEFAULT 0," +
                " " + IS_GLOBAL_USER + " INTEGER DEFAULT 0," +
                " " + UNIT_ID + " INTEGER DEFAULT 0," +
                " " + IS_MUTED + " INTEGER DEFAULT 0," +
                " " + NAME + " TEXT," +
                " " + EMAIL + " TEXT," +
                " " + MOBILE + " TEXT," +
                " " + PHOTO + " TEXT," +
                PUBLIC_KEY + " TEXT," +
                DESIGNATION_ID + " TEXT," +
                DESIGNATION_NAME + " TEXT," +
                COMPANY_NAME + " TEXT," +
                COMPANY_CITY + " TEXT," +
                LAST_MESSAGE + " TEXT," +
                USER_LABEL + " TEXT," +
                CREATED_AT + " TIMESTAMP," +
                UPDATED_AT + " TIMESTAMP);";
    }

    /**
     * A separate table holding name, mobile, email and photo. It has no column linking a row to
     * user.user_id.
     */
    public static class MobileContacts {
        public static final String TABLE_NAME = "troop_mobile_contacts";
        public static final String NAME = "name";
        public static final String MOBILE = "mobile";
        public static final String EMAIL = "email";
        public static final String PHOTO = "user_photo";

        /**
         * Removes every row but keeps the table. The table name is written literally rather than
         * through TABLE_NAME, so the two must change together. SQLite keeps the last AUTOINCREMENT
         * value after this delete. For example, after rows with ids 1 to 50 are removed, the next
         * insert still gets id 51.
         */
        public static final String TRUNCATE_TABLE = "DELETE FROM troop_mobile_contacts";

        public static final String TABLE_CREATE_QUERY_MOBILE_CONTACTS = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME +
                " (" + ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
                " " + NAME + " TEXT," +
                " " + EMAIL + " TEXT," +
                " " + MOBILE + " TEXT," +
                " " + PHOTO + " TEXT," +
                CREATED_AT + " TIMESTAMP," +
                UPDATED_AT + " TIMESTAMP);";
    }

    /**
     * Columns of the messenger table, one row per message. message_id is an integer column
     * separate from the local id. It defaults to 0 and is not unique, so every row inserted
     * without a message_id holds 0.
     */
    public static class Conversation {
        public static final String TABLE_NAME = "messenger";
        public static final String MESSAGE_ID = "message_id";
        public static final String SENDER_ID = "sender_id";
        public static final String RECEIVER_ID = "receiver_id";
        public static final String MESSAGE = "message";
        public static final String IS_GROUP = "is_group";
        public static final String IS_TRUMPET = "is_trumpet";
        public static final String IS_READ = "is_read";
        public static final String IS_DELIVERED = "is_delivered";
        public static final String IS_DOWNLOADED = "is_downloaded";
        public static final String MESSAGE_STATUS = "status";
        public static final String ATTACHMENTS = "attachment";
        public static final String FILE_PATH = "file_path";
        public static final String CAPTION = "caption";
        public static final String MESSAGE_TYPE = "message_type";
        public static final String MESSAGE_HASH = "message_hash";
        public static final String MESSAGE_MEMORY = "message_memory";
        public static final String IS_REPLY = "is_reply";
        public static final String ORIGINAL_MESSAGE_ID = "original_message_id";
        public static final String IS_SYNC = "is_sync";

        public static final String ORIGINAL_MESSAGE = "orizinal_message";
        public static final String READ_RECEIPT_USERS = "read_receipt_users";
        public static final String IS_READ_RECEIPT = "is_read_receipt";
        public static final String READ_RECEIPT_STATUS = "read_receipt_status";
        public static final String IS_FORWARD = "is_forward";
        public static final String IS_FORKOUT = "is_forkout";
        public static final String IS_FLAG = "is_flag";
        public static final String IS_RESPOND_LATER = "is_respond_later";
        public static final String IS_EDITED = "is_edited";
        public static final String EDITED_AT = "edited_at";
        public static final String IS_IN_PROGRESS = "is_in_progress";
        public static final String IS_SENDER = "is_sender";

        /**
         * Integer codes, 0 through 5, for the status column. The create statement gives status
         * DEFAULT 1, so a row inserted without a status reads as MESSAGE_STATUS_SENT, not
         * MESSAGE_STATUS_PENDING.
         */
        public static final int MESSAGE_STATUS_PENDING = 0;
        public static final int MESSAGE_STATUS_SENT = 1;
        public static final int MESSAGE_STATUS_DELIVERED = 2;
        public static final int MESSAGE_STATUS_SEEN = 3;
        public static final int MESSAGE_STATUS_SENT_BY_OTHERS = 4;
        public static final int MESSAGE_STATUS_SELF_NOT_READ = 5;
        /**
         * A separate 0/1 pair. Its 1 is not the same code as MESSAGE_STATUS_SENT, so these two
         * values and the status codes above form different encodings.
         */
        public static final int MSG_SENT_BY_OTHERS = 1;
        public static final int MSG_SENT_BY_SELF = 0;

        /**
         * read_receipt_users and orizinal_message are free TEXT, so whatever structure they hold
         * is defined by the code that writes them, not by the schema. edited_at has no default and
         * stays null until set.
         */
        public static final String TABLE_CREATE_CONVERSATION = "CREATE TABLE IF NOT EXISTS "+ TABLE_NAME +
                " ("+ID+" INTEGER PRIMARY KEY AUTOINCREMENT," +
                " "+MESSAGE_ID+" INTEGER DEFAULT 0," +
                SENDER_ID+" INTEGER DEFAULT 0," +
                RECEIVER_ID+" INTEGER DEFAULT 0," +
                IS_TRUMPET+" INTEGER DEFAULT 0," +
                MESSAGE+" TEXT," +
                " "+ATTACHMENTS+" TEXT," +
                " "+FILE_PATH+" TEXT," +
                " "+CAPTION+" TEXT," +
                " "+MESSAGE_HASH+" TEXT," +
                " "+MESSAGE_MEMORY+" TEXT," +
                " "+IS_GROUP+" INTEGER DEFAULT 0," +
                IS_REPLY+" INTEGER DEFAULT 0," +
                " "+ORIGINAL_MESSAGE_ID+" INTEGER DEFAULT 0," +
                IS_SYNC+" INTEGER DEFAULT 0," +
                IS_READ+" INTEGER DEFAULT 0," +
                IS_DELIVERED+" INTEGER DEFAULT 0," +
                MESSAGE_TYPE+" INTEGER DEFAULT 0," +
                " "+MESSAGE_STATUS+" INTEGER DEFAULT 1," +
                " "+CREATED_AT+" TIMESTAMP," +
                ORIGINAL_MESSAGE+" TEXT," +
                " "+READ_RECEIPT_USERS+" TEXT," +
                " "+IS_READ_RECEIPT+" INTEGER DEFAULT 0," +
                READ_RECEIPT_STATUS+" INTEGER DEFAULT 0," +
                IS_DOWNLOADED+" INTEGER DEFAULT 0," +
                IS_FORWARD+" INTEGER DEFAULT 0," +
                IS_FORKOUT+" INTEGER DEFAULT 0," +
                IS_FLAG+" INTEGER DEFAULT 0," +
                IS_RESPOND_LATER+" INTEGER DEFAULT 0," +
                IS_IN_PROGRESS+" INTEGER DEFAULT 0," +
                IS_EDITED+" INTEGER DEFAULT 0," +
                EDITED_AT+" TIMESTAMP," +
                UPDATED_AT+" TIMESTAMP);";
    }

    /**
     * Columns of messenger_group. unread_count, repondlater_count, readreceipt_count,
     * is_favourite, is_muted, last_message and public_key use the same column strings as the user
     * table. Code that reads these from a cursor can therefore use either class's constants.
     */
    public static class Group {
        public static final String TABLE_NAME = "messenger_group";
        public static final String GROUP_ID = "group_id";
        public static final String GROUP_PIC = "group_avatar";
        public static final String GROUP_NAME = "group_name";
        public static final String CREATED_BY = "created_by";
        public static final String GROUP_DESCRIPTION = "group_description";
        public static final String LAST_MESSAGE ="last_message";
        public static final String PUBLIC_KEY = "public_key";
        public static final String PRIVATE_KEY = "private_key";
        public static final String IS_ACTIVE = "is_active";
        public static final String IS_ORANGE_GROUP = "is_orange_group";
        public static final String IS_FAVOURITE = "is_favourite";
        public static final String IS_MUTED = "is_muted";
        public static final String UNREAD_COUNT = "unread_count";
        public static final String RESPONDLATER_COUNT = "repondlater_count";
        public static final String READRECEIPT_COUNT = "readreceipt_count";
        public static final String GROUP_PIN = "group_pin";

        /**
         * A group inserted without is_active is active, because that column defaults to 1.
         * group_id, like user.user_id, has no UNIQUE constraint, so duplicates are accepted.
         */
        public static final String TABLE_CREATE_GROUP = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME +
                " (" + ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
                " " + GROUP_ID + " INTEGER DEFAULT 0," +
                GROUP_PIC + " TEXT," +
                GROUP_NAME + " TEXT," +
                " " + CREATED_BY + " TEXT," +
                " " + GROUP_DESCRIPTION + " TEXT," +
                " " + LAST_MESSAGE + " TEXT," +
                PUBLIC_KEY + " TEXT," +
                PRIVATE_KEY + " TEXT," +
                CREATED_AT + " TIMESTAMP," +
                IS_ACTIVE + " INTEGER DEFAULT 1," +
                IS_ORANGE_GROUP + " INTEGER DEFAULT 0," +
                IS_FAVOURITE + " INTEGER DEFAULT 0," +
                IS_MUTED + " INTEGER DEFAULT 0," +
                UNREAD_COUNT + " INTEGER DEFAULT 0," +
                RESPONDLATER_COUNT + " INTEGER DEFAULT 0," +
                READRECEIPT_COUNT + " INTEGER DEFAULT 0," +
                UPDATED_AT + " TIMESTAMP);";
    }

    /**
     * Each row links a group_id to a user_id. No foreign key or uniqueness is declared, so the
     * same user can be stored twice for one group, and a row may name a group that is absent from
     * messenger_group.
     */
    public static class Group_Members {
        public static final String TABLE_NAME = "group_members";
        public static final String GROUP_ID = "group_id";
        public static final String USER_ID = "user_id";
        public static final String USER_STATUS = "user_status";
        public static final String USER_ROLE = "user_role";
        public static final String MEMBER_COLOR = "member_color";

        public static final String TABLE_GROUP_MEMBERS = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME +
                " (" + ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
                " " + GROUP_ID + " INTEGER DEFAULT 0," +
                USER_ID + " INTEGER DEFAULT 0," +
                USER_STATUS + " INTEGER DEFAULT 0," +
                " " + USER_ROLE + " INTEGER DEFAULT 0," +
                " " + MEMBER_COLOR + " INTEGER DEFAULT 0," +
                " " + CREATED_AT + " TIMESTAMP," +
                UPDATED_AT + " TIMESTAMP);";
    }

    /**
     * The table this class creates is group_message_status. Each row holds a group, user and
     * message id with is_read and is_delivered flags and the read_at and delivered_at timestamps.
     * Nothing prevents two rows for the same combination.
     */
    public static class Group_Member_Status {
        public static final String TABLE_NAME = "group_message_status";
        public static final String GROUP_ID = "group_id";
        public static final String USER_ID = "user_id";
        public static final String MESSAGE_ID = "message_id";
        public static final String IS_READ = "is_read";
        public static final String IS_DELIVERED = "is_delivered";
        public static final String READ_AT = "read_at";
        public static final String DELIVERED_AT = "delivered_at";

        public static final String TABLE_GROUP_MESSAGE_STATUS = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME +
                " (" + ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
                " " + GROUP_ID + " INTEGER DEFAULT 0," +
                USER_ID + " INTEGER DEFAULT 0," +
                MESSAGE_ID + " INTEGER DEFAULT 0," +
                IS_READ + " INTEGER DEFAULT 0, " +
                IS_DELIVERED + " INTEGER DEFAULT 0, " +
                READ_AT + " TIMESTAMP, " +
                DELIVERED_AT + " TIMESTAMP, " +
                CREATED_AT + " TIMESTAMP," +
                UPDATED_AT + " TIMESTAMP);";
    }

    /**
     * settings_type and status are integers defaulting to 0, while type, value and attached_file
     * are free text. Any number of rows may share a settings_type.
     */
    public static class Settings {
        public static final String TABLE_NAME = "troop_profile_settings";
        public static final String COL_SETTINGS_TYPE = "settings_type";
        public static final String COL_STATUS = "status";
        public static final String COL_TYPE = "type";
        public static final String COL_VALUE = "value";
        public static final String COL_FILE = "attached_file";

        public static final String TABLE_CREATE_SETTINGS = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME +
                " (" + ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
                " " + COL_SETTINGS_TYPE + " INTEGER DEFAULT 0," +
                COL_STATUS + " INTEGER DEFAULT 0," +
                COL_TYPE + " TEXT," +
                " " + COL_VALUE + " TEXT," +
                " " + COL_FILE + " TEXT," +
                " " + CREATED_AT + " TIMESTAMP," +
                UPDATED_AT + " TIMESTAMP);";
    }

    /**
     * entity_type tells what kind of thing entity_id refers to, but this class defines no codes
     * for it. Both columns default to 0.
     */
    public static class Messanger_Pinned_User {
        public static final String TABLE_NAME = "messenger_pinned_user";
        public static final String ENTITY_ID = "entity_id";
        public static final String ENTITY_TYPE = "entity_type";

        public static final String TABLE_MESSENGER_PINNED_USER = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME +
                " (" + ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
                " " + ENTITY_ID + " INTEGER DEFAULT 0," +
                ENTITY_TYPE + " INTEGER DEFAULT 0," +
                CREATED_AT + " TIMESTAMP," +
                UPDATED_AT + " TIMESTAMP);";
    }

    /**
     * user_id is declared TEXT here, while user and group_members declare it INTEGER. A number
     * written to this column is stored as text.
     */
    public static class Permission {
        public static final String TABLE_NAME = "permission";
        public static final String USER_ID = "user_id";
        public static final String TYPE = "type";
        public static final String PERMISSION = "permission";

        public static final String TABLE_PERMISSION = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME +
                " (" + ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
                " " + USER_ID + " TEXT," +
                TYPE + " INTEGER DEFAULT 0," +
                PERMISSION + " TEXT," +
                CREATED_AT + " TIMESTAMP," +
                UPDATED_AT + " TIMESTAMP);";
    }

    /**
     * The table and one of its columns are both named plan, which SQLite accepts. valid_from and
     * valid_to carry no defaults.
     */
    public static class TroopMessengerPlan {
        public static final String TABLE_NAME = "plan";
        public static final String PLAN_TYPE = "plan_type";
        public static final String PLAN = "plan";
        public static final String VALID_FROM = "valid_from";
        public static final String VALID_TO = "valid_to";

        public static final String TABLE_PLAN = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME +
                " (" + ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
                " " + PLAN_TYPE + " INTEGER DEFAULT 0," +
                " " + PLAN + " TEXT," +
                " " + VALID_FROM + " TIMESTAMP," +
                " " + VALID_TO + " TIMESTAMP," +
                " " + CREATED_AT + " TIMESTAMP," +
                " " + UPDATED_AT + " TIMESTAMP);";
    }

    //Mydeck Tables

    public static class MyDeckFolder {
        /**
         * The MyDeck tables key on their own ids instead of the shared id column. Here folder_id
         * is the INTEGER PRIMARY KEY, so two rows with the same folder_id cannot coexist, and
         * inserting a duplicate fails the primary-key constraint.
         */
        public static final String TABLE_NAME = "mydeck_folder";
        public static final String FOLDER_ID = "folder_id";
        public static final String FOLDER_TYPE = "folder_type";
        public static final String REFERENCE_ID = "reference_id";
        public static final String FOLDER_NAME = "folder_name";
        public static final String FILE_PATH = "file_path";
        public static final String FOLDER_PATHS = "folderpaths";
        public static final String STATUS = "status";
        public static final String IS_DOWNLOADED = "is_downloaded";
        public static final String IS_SYNC = "is_sync";

        /**
         * folderpaths is declared JSON, a type name SQLite maps to NUMERIC affinity. A JSON
         * document is text that does not look like a number, so it is stored unchanged as TEXT.
         * status defaults to 0 here but to 1 in mydeck_files.
         */
        public static final String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME +
                " (" + FOLDER_ID + " INTEGER DEFAULT 0 PRIMARY KEY," +
                " " + FOLDER_TYPE + " INTEGER DEFAULT 0," +
                " " + REFERENCE_ID + " TEXT," +
                " " + FOLDER_NAME + " TEXT," +
                " " + FILE_PATH + " TEXT," +
                " " + FOLDER_PATHS + " JSON," +
                " " + STATUS + " INTEGER DEFAULT 0," +
                " " + IS_DOWNLOADED + " INTEGER DEFAULT 0," +
                " " + IS_SYNC + " INTEGER DEFAULT 0," +
                " " + CREATED_AT + " TIMESTAMP," +
                " " + UPDATED_AT + " TIMESTAMP);";
    }

    /**
     * Each row pairs an ancestor id with a descendant id and a depth, each defaulting to 0. No
     * uniqueness is declared, so the same pair can be stored more than once, and the ids are not
     * declared as references to mydeck_folder.
     */
    public static class MyDeckFolderPaths {
        public static final String TABLE_NAME = "mydeck_folder_paths";
        public static final String ANCESTOR = "ancestor";
        public static final String DESCENDANT = "descendant";
        public static final String DEPTH = "depth";

        public static final String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME +
                " (" + ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
                " " + ANCESTOR + " INTEGER DEFAULT 0," +
                " " + DESCENDANT + " INTEGER DEFAULT 0," +
                " " + DEPTH + " INTEGER DEFAULT 0," +
                " " + CREATED_AT + " TIMESTAMP," +
                " " + UPDATED_AT + " TIMESTAMP);";
    }

    /**
     * Keyed by comment_id, so each comment id appears once. folder_id is an ordinary column, so
     * one folder can have many comments.
     */
    public static class MyDeckFolderComments {
        public static final String TABLE_NAME = "mydeck_folder_comments";
        public static final String COMMENT_ID = "comment_id";
        public static final String USER_ID = "user_id";
        public static final String FOLDER_ID = "folder_id";
        public static final String COMMENT = "comment";

        public static final String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME +
                " (" + COMMENT_ID + " INTEGER DEFAULT 0 PRIMARY KEY," +
                " " + USER_ID + " INTEGER DEFAULT 0," +
                " " + FOLDER_ID + " INTEGER DEFAULT 0," +
                " " + COMMENT + " TEXT," +
                " " + CREATED_AT + " TIMESTAMP," +
                " " + UPDATED_AT + " TIMESTAMP);";
    }

    /**
     * Keyed by folder_id, so each folder has at most one row here. All of a folder's tags share
     * the single tags TEXT value.
     */
    public static class MyDeckFolderTags {
        public static final String TABLE_NAME = "mydeck_folder_tags";
        public static final String FOLDER_ID = "folder_id";
        public static final String TAGS = "tags";

        public static final String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME +
                " (" + FOLDER_ID + " INTEGER DEFAULT 0 PRIMARY KEY," +
                " " + TAGS + " TEXT," +
                " " + CREATED_AT + " TIMESTAMP," +
                " " + UPDATED_AT + " TIMESTAMP);";
    }

    /**
     * file_size is REAL, so fractional values and sizes beyond the int range both fit. Keyed by
     * file_id, while folder_id is an ordinary column, so one folder holds many files.
     */
    public static class MyDeckFile {
        public static final String TABLE_NAME = "mydeck_files";
        public static final String FILE_ID = "file_id";
        public static final String FOLDER_ID = "folder_id";
        public static final String FILENAME = "filename";
        public static final String FILE_PATH = "file_path";
        public static final String FILE_EXTENSION = "file_extension";
        public static final String REFERENCE_ID = "reference_id";
        public static final String RELATIVE_PATH = "relative_path";
        public static final String IS_DOWNLOADED = "is_downloaded";
        public static final String IS_SYNC = "is_sync";
        public static final String FILE_SIZE = "file_size";
        public static final String STATUS = "status";

        public static final String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME +
                " (" + FILE_ID + " INTEGER DEFAULT 0 PRIMARY KEY," +
                " " + FOLDER_ID + " INTEGER DEFAULT 0," +
                " " + FILENAME + " TEXT," +
                " " + FILE_PATH + " TEXT," +
                " " + FILE_EXTENSION + " TEXT," +
                " " + REFERENCE_ID + " TEXT," +
                " " + RELATIVE_PATH + " TEXT," +
                " " + IS_DOWNLOADED + " INTEGER DEFAULT 0," +
                " " + IS_SYNC + " INTEGER DEFAULT 0," +
                " " + FILE_SIZE + " REAL DEFAULT 0," +
                " " + STATUS + " INTEGER DEFAULT 1," +
                " " + CREATED_AT + " TIMESTAMP," +
                " " + UPDATED_AT + " TIMESTAMP);";
    }

    /**
     * Keyed by comment_id, with file_id as an ordinary column, so one file can carry many
     * comments.
     */
    public static class MyDeckFileComments {
        public static final String TABLE_NAME = "mydeck_file_comments";
        public static final String COMMENT_ID = "comment_id";
        public static final String USER_ID = "user_id";
        public static final String FILE_ID = "file_id";
        public static final String COMMENT = "comment";

        public static final String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME +
                " (" + COMMENT_ID + " INTEGER DEFAULT 0 PRIMARY KEY," +
                " " + USER_ID + " INTEGER DEFAULT 0," +
                " " + FILE_ID + " INTEGER DEFAULT 0," +
                " " + COMMENT + " TEXT," +
                " " + CREATED_AT + " TIMESTAMP," +
                " " + UPDATED_AT + " TIMESTAMP);";
    }

    /**
     * Keyed by file_id, so each file has at most one tags row.
     */
    public static class MyDeckFileTags {
        public static final String TABLE_NAME = "mydeck_file_tags";
        public static final String FILE_ID = "file_id";
        public static final String TAGS = "tags";

        public static final String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME +
                " (" + FILE_ID + " INTEGER DEFAULT 0 PRIMARY KEY," +
                " " + TAGS + " TEXT," +
                " " + CREATED_AT + " TIMESTAMP," +
                " " + UPDATED_AT + " TIMESTAMP);";
    }

    //FileDeck Tables
    public static class FileDeckMeta {
        /**
         * Keyed by message_id, so each message has at most one metadata row. comments, tags and
         * comment_id are all TEXT, so the writing code packs any several values into one string.
         */
        public static final String TABLE_NAME = "filedeck_meta";
        public static final String MESSAGE_ID = "message_id";
        public static final String USER_ID = "user_id";
        public static final String COMMENTS = "comments";
        public static final String TAGS = "tags";
        public static final String FILE_NAME = "filename";
        public static final String COMMENT_ID = "comment_id";

        public static final String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS "+TABLE_NAME+
                " ("+MESSAGE_ID+" INTEGER DEFAULT 0 PRIMARY KEY," +
                " "+USER_ID+" INTEGER DEFAULT 0," +
                " "+COMMENTS+" TEXT," +
                " "+TAGS+" TEXT," +
                " "+FILE_NAME+" TEXT," +
                " "+COMMENT_ID+" TEXT," +
                " "+CREATED_AT+" TIMESTAMP," +
                " "+UPDATED_AT+" TIMESTAMP);";
    }
}
