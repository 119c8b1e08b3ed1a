package com.torviro.troopim.database;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Extends SQLiteOpenHelper so the framework compares the file's stored user_version with 9 and
 * dispatches to onCreate or onUpgrade. A schema change therefore has to be made in two places,
 * onCreate and a new upgrade step, so that fresh and upgraded databases end up with the same
 * columns.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

    /**
     * Holds the handle the framework passed to onCreate. This class assigns it only there, so when
     * the file already existed and onCreate was skipped it keeps its default null unless a
     * subclass sets it; getDB is the way to get a live handle.
     */
    protected SQLiteDatabase db;

    /**
     * Shared helper built by getInstance. Being static, it lives as long as the process and keeps
     * whatever context it was built with.
     */
    private static DatabaseHelper instance;

    /**
     * Context given to the constructor, stored exactly as passed; for the shared instance it is
     * whichever context the first getInstance caller supplied.
     */
    private Context context;

    /**
     * Returns the shared helper, building it on the first call. The method is synchronized on the
     * class, so two threads arriving at once still get a single instance from here. After the
     * first call the context argument is ignored, so a later caller's context never replaces the
     * stored one.
     */
    public static synchronized DatabaseHelper getInstance(Context context){
        if (instance == null) {
            instance = new DatabaseHelper(context);
        }
        return instance;
    }

    /**
     * Private-mode preferences store opened in the constructor; package-private, so other classes
     * in this package can use it directly.
     */
    SharedPreferences sharedPreferences;

    /**
     * Constructor
     *
     * @param context The Context within which to work, used to create the DB
     */
    public DatabaseHelper(Context context) {
        // Passes the database file name, a null cursor factory so default cursors are used, and
        // schema version 9. No file is opened here; creation or upgrade happens on the first
        // getWritableDatabase or getReadableDatabase call. Raising this number is what makes the
        // framework call onUpgrade, so a new version needs a matching case at the end of the
        // onUpgrade switch.
        super(context, "com_torviro_troopim", null, 9);
        this.context = context;
        // MODE_PRIVATE limits the file to this app, and asking for the same name elsewhere in the
        // process returns the same store.
        sharedPreferences = context.getSharedPreferences("com.torviro.troopim_SP", Context.MODE_PRIVATE);
    }
    protected String tableCreateQuery;

    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
        if (!db.isReadOnly()) {
            // Enable foreign key constraints
            db.execSQL("PRAGMA foreign_keys=ON;");
            // Stops SQLite from building temporary automatic indexes for queries that lack a
            // usable one, so query speed depends on the indexes declared at the end of onCreate.
            db.execSQL("PRAGMA automatic_index=off;");
        }
    }

    /**
     * The framework calls this only when the file has no schema version yet, inside a transaction
     * that it commits and then stamps with version 9. A fresh install therefore gets the whole
     * current schema here and never runs an upgrade helper. If any statement throws, the
     * transaction rolls back and the open fails.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // Local id autoincrements while user_id holds a separate numeric id. Flags and counters
        // default to 0, so a row inserted with only a name reads as not favourite, not muted, with
        // no unread messages. TIMESTAMP is not a SQLite storage class; its name gives the column
        // NUMERIC affinity under SQLite's rules, so numeric strings are stored as numbers and
        // other text stays text.
        db.execSQL("CREATE TABLE IF NOT EXISTS user (id INTEGER PRIMARY KEY AUTOINCREMENT, user_id INTEGER DEFAULT 0, user_pin INTEGER DEFAULT 0, user_role INTEGER DEFAULT 0, user_status INTEGER DEFAULT 0, is_self_profile INTEGER DEFAULT 0, is_favourite INTEGER DEFAULT 0, is_orange_member INTEGER DEFAULT 0, unread_count INTEGER DEFAULT 0, repondlater_count INTEGER DEFAULT 0, readreceipt_count INTEGER DEFAULT 0, is_global_user INTEGER DEFAULT 0, unit_id INTEGER DEFAULT 0, is_muted INTEGER DEFAULT 0, name TEXT, email TEXT, mobile TEXT, user_avatar TEXT,public_key TEXT,designation_id TEXT,designation_name TEXT,company TEXT,company_city TEXT,last_message TEXT,user_label TEXT,created_at TIMESTAMP,updated_at TIMESTAMP);");
        // Message rows. status defaults to 1 while the other flags default to 0, and sender_id,
        // receiver_id and original_message_id are plain integers with no constraint tying them to
        // the user or group tables.
        db.execSQL("CREATE TABLE IF NOT EXISTS messenger (id INTEGER PRIMARY KEY AUTOINCREMENT, message_id INTEGER DEFAULT 0,sender_id INTEGER DEFAULT 0,receiver_id INTEGER DEFAULT 0,is_trumpet INTEGER DEFAULT 0,message TEXT, attachment TEXT, file_path TEXT, caption TEXT, message_hash TEXT, message_memory TEXT, is_group INTEGER DEFAULT 0,is_reply INTEGER DEFAULT 0, original_message_id INTEGER DEFAULT 0,is_sync INTEGER DEFAULT 0,is_read INTEGER DEFAULT 0,is_delivered INTEGER DEFAULT 0,message_type INTEGER DEFAULT 0, status INTEGER DEFAULT 1, created_at TIMESTAMP,orizinal_message TEXT, read_receipt_users TEXT, is_read_receipt INTEGER DEFAULT 0,read_receipt_status INTEGER DEFAULT 0,is_downloaded INTEGER DEFAULT 0,is_forward INTEGER DEFAULT 0,is_forkout INTEGER DEFAULT 0,is_flag INTEGER DEFAULT 0,is_respond_later INTEGER DEFAULT 0,is_in_progress INTEGER DEFAULT 0,is_edited INTEGER DEFAULT 0,edited_at TIMESTAMP,updated_at TIMESTAMP);");
        // is_active defaults to 1, so a group inserted without it counts as active; both key
        // columns are plain TEXT with no default.
        db.execSQL("CREATE TABLE IF NOT EXISTS messenger_group (id INTEGER PRIMARY KEY AUTOINCREMENT, group_id INTEGER DEFAULT 0,group_avatar TEXT,group_name TEXT, created_by TEXT, group_description TEXT, last_message TEXT,public_key TEXT,private_key TEXT,created_at TIMESTAMP,is_active INTEGER DEFAULT 1,is_orange_group INTEGER DEFAULT 0,is_favourite INTEGER DEFAULT 0,is_muted INTEGER DEFAULT 0,unread_count INTEGER DEFAULT 0,repondlater_count INTEGER DEFAULT 0,readreceipt_count INTEGER DEFAULT 0,updated_at TIMESTAMP);");
        // Settings rows carry a numeric settings_type plus a free-form type and value pair; no
        // column is unique apart from id, so keeping one row per setting is up to the inserting
        // code.
        db.execSQL("CREATE TABLE IF NOT EXISTS troop_profile_settings (id INTEGER PRIMARY KEY AUTOINCREMENT, settings_type INTEGER DEFAULT 0,status INTEGER DEFAULT 0,type TEXT, value TEXT, attached_file TEXT, created_at TIMESTAMP,updated_at TIMESTAMP);");
        // Links group_id to user_id with no unique constraint on the pair, so adding the same
        // member twice stores two rows.
        db.execSQL("CREATE TABLE IF NOT EXISTS group_members (id INTEGER PRIMARY KEY AUTOINCREMENT, group_id INTEGER DEFAULT 0,user_id INTEGER DEFAULT 0,user_status INTEGER DEFAULT 0, user_role INTEGER DEFAULT 0, member_color INTEGER DEFAULT 0, created_at TIMESTAMP,updated_at TIMESTAMP);");
        // One row per group, user and message pair for read and delivery state; read_at and
        // delivered_at have no default and start null.
        db.execSQL("CREATE TABLE IF NOT EXISTS group_message_status (id INTEGER PRIMARY KEY AUTOINCREMENT, group_id INTEGER DEFAULT 0,user_id INTEGER DEFAULT 0,message_id INTEGER DEFAULT 0,is_read INTEGER DEFAULT 0, is_delivered INTEGER DEFAULT 0, read_at TIMESTAMP, delivered_at TIMESTAMP, created_at TIMESTAMP,updated_at TIMESTAMP);");
        // entity_type sits next to entity_id so one table can hold pinned entries of more than one
        // kind, told apart only by that integer.
        db.execSQL("CREATE TABLE IF NOT EXISTS messenger_pinned_user (id INTEGER PRIMARY KEY AUTOINCREMENT, entity_id INTEGER DEFAULT 0,entity_type INTEGER DEFAULT 0,created_at TIMESTAMP,updated_at TIMESTAMP);");
        // user_id is declared TEXT here while other tables declare it INTEGER, so under TEXT
        // affinity a number written to it is stored and read back as a string.
        db.execSQL("CREATE TABLE IF NOT EXISTS permission (id INTEGER PRIMARY KEY AUTOINCREMENT, user_id TEXT,type INTEGER DEFAULT 0,permission TEXT,created_at TIMESTAMP,updated_at TIMESTAMP);");
        // valid_from and valid_to are nullable timestamps with no check that one precedes the
        // other.
        db.execSQL("CREATE TABLE IF NOT EXISTS plan (id INTEGER PRIMARY KEY AUTOINCREMENT, plan_type INTEGER DEFAULT 0, plan TEXT, valid_from TIMESTAMP, valid_to TIMESTAMP, created_at TIMESTAMP, updated_at TIMESTAMP);");
        // The phone book contacts that MobileContactsTable keeps.
        db.execSQL(DataBaseValues.MobileContacts.TABLE_CREATE_QUERY_MOBILE_CONTACTS);
        // message_id is the primary key rather than an autoincrement id, so each message has at
        // most one metadata row, and inserting a second one for the same message fails unless the
        // insert uses a replacing conflict strategy.
        db.execSQL("CREATE TABLE IF NOT EXISTS filedeck_meta (message_id INTEGER DEFAULT 0 PRIMARY KEY, user_id INTEGER DEFAULT 0, comments TEXT, tags TEXT, filename TEXT, comment_id TEXT, created_at TIMESTAMP, updated_at TIMESTAMP);");

        // MyDeck Folder Tables
        db.execSQL("CREATE TABLE IF NOT EXISTS mydeck_folder (folder_id INTEGER DEFAULT 0 PRIMARY KEY, folder_type INTEGER DEFAULT 0, reference_id TEXT, folder_name TEXT, file_path TEXT, folderpaths JSON, status INTEGER DEFAULT 0, is_downloaded INTEGER DEFAULT 0, is_sync INTEGER DEFAULT 0, created_at TIMESTAMP, updated_at TIMESTAMP);");
        // Rows pair an ancestor folder with a descendant and a depth; the autoincrement id is the
        // only key, so the same pair can be stored more than once.
        db.execSQL("CREATE TABLE IF NOT EXISTS mydeck_folder_paths (id INTEGER PRIMARY KEY AUTOINCREMENT, ancestor INTEGER DEFAULT 0, descendant INTEGER DEFAULT 0, depth INTEGER DEFAULT 0, created_at TIMESTAMP, updated_at TIMESTAMP);");
        // comment_id is supplied by the inserting code and serves as the key; folder_id ties a
        // comment to a folder by value only.
        db.execSQL("CREATE TABLE IF NOT EXISTS mydeck_folder_comments (comment_id INTEGER DEFAULT 0 PRIMARY KEY, user_id INTEGER DEFAULT 0, folder_id INTEGER DEFAULT 0, comment TEXT, created_at TIMESTAMP, updated_at TIMESTAMP);");
        // Keyed by folder_id, so a folder has one tags row, and its tags are held in a single TEXT
        // value rather than one row per tag.
        db.execSQL("CREATE TABLE IF NOT EXISTS mydeck_folder_tags (folder_id INTEGER DEFAULT 0 PRIMARY KEY, tags TEXT, created_at TIMESTAMP, updated_at TIMESTAMP);");

        // MyDeck Files Tables
        db.execSQL("CREATE TABLE IF NOT EXISTS mydeck_files (file_id INTEGER DEFAULT 0 PRIMARY KEY, folder_id INTEGER DEFAULT 0, filename TEXT, file_path TEXT, file_extension TEXT, reference_id TEXT, relative_path TEXT, is_downloaded INTEGER DEFAULT 0, is_sync INTEGER DEFAULT 0, file_size REAL DEFAULT 0, status INTEGER DEFAULT 1, created_at TIMESTAMP, updated_at TIMESTAMP);");
        // Same shape as mydeck_folder_comments, with file_id in place of folder_id.
        db.execSQL("CREATE TABLE IF NOT EXISTS mydeck_file_comments (comment_id INTEGER DEFAULT 0 PRIMARY KEY, user_id INTEGER DEFAULT 0, file_id INTEGER DEFAULT 0, comment TEXT, created_at TIMESTAMP, updated_at TIMESTAMP);");
        // One tags row per file, mirroring mydeck_folder_tags.
        db.execSQL("CREATE TABLE IF NOT EXISTS mydeck_file_tags (file_id INTEGER DEFAULT 0 PRIMARY KEY, tags TEXT, created_at TIMESTAMP, updated_at TIMESTAMP);");

        db.execSQL("CREATE INDEX IF NOT EXISTS id ON messenger(id)");
        // Indexes on message_id, sender_id and receiver_id let lookups by message and by
        // conversation party avoid scanning messenger, which matters because onOpen turns
        // automatic indexing off.
        db.execSQL("CREATE INDEX IF NOT EXISTS message_id ON messenger(message_id)");
        db.execSQL("CREATE INDEX IF NOT EXISTS sender_id ON messenger(sender_id)");
        db.execSQL("CREATE INDEX IF NOT EXISTS receiver_id ON messenger(receiver_id)");
        // Indexed separately from the autoincrement id, so queries filtering on user_id need not
        // scan the user table.
        db.execSQL("CREATE INDEX IF NOT EXISTS user_id ON user(user_id)");
        db.execSQL("CREATE INDEX IF NOT EXISTS group_id ON messenger_group(group_id)");
        db.execSQL("CREATE INDEX IF NOT EXISTS group_id ON group_members(group_id)");
        db.execSQL("CREATE INDEX IF NOT EXISTS user_id ON group_members(user_id)");
        db.execSQL("CREATE INDEX IF NOT EXISTS message_id ON filedeck_meta(message_id)");
        // The indexed column has TEXT affinity, so an integer compared against it is converted to
        // text before the comparison.
        db.execSQL("CREATE INDEX IF NOT EXISTS user_id ON permission(user_id)");

        // Keeps the handle the framework passed in; the helper owns that connection and closes it
        // in close(), so holders of this field should not close it themselves.
        this.db = db;
    }

    /**
     * The framework calls this inside a transaction when the stored version is below 9. Example: a
     * file at version 6 enters case 6 and adds user.public_key and the two messenger_group key
     * columns. It then falls into case 7 for is_global_user and unit_id, then case 8 for
     * messenger.is_trumpet, and breaks; the framework then stamps version 9.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Downgrades go to onDowngrade instead, so this check passes whenever the framework calls
        // in; a stored version outside 1 to 8 matches no case and changes nothing.
        if (oldVersion < newVersion) {
            // The branch is chosen by the old version alone, and the cases fall through, so every
            // helper from there on runs its single-version step in order up to the new version.
            switch (oldVersion) {

                // A version 1 file starts here and passes through all eight steps in order.
                case 1:
                    // Each helper receives the numbers of its own single step, not oldVersion and
                    // newVersion, and picks its branch from those two arguments.
                    dbUpgradeVersion1to2(db, 1, 2);
                case 2:
                    // Step 2 to 3: unread, respond-later and read-receipt counters plus
                    // last_message on user and messenger_group.
                    dbUpgradeVersion2to3(db, 2, 3);
                case 3:
                    // Step 3 to 4: messenger.is_in_progress.
                    dbUpgradeVersion3to4(db, 3, 4);
                case 4:
                    // Step 4 to 5: the filedeck_meta table and messenger.message_memory.
                    dbUpgradeVersion4to5(db, 4, 5);
                case 5:
                    // Step 5 to 6: the seven MyDeck folder and file tables.
                    dbUpgradeVersion5to6(db, 5, 6);
                case 6:
                    // Step 6 to 7: the key columns on user and messenger_group.
                    dbUpgradeVersion6to7(db, 6, 7);
                case 7:
                    // Step 7 to 8: is_global_user and unit_id on user.
                    dbUpgradeVersion7to8(db, 7, 8);
                case 8:
                    // Step 8 to 9 adds messenger.is_trumpet; as the last step, it is the only call
                    // a version 8 file runs.
                    dbUpgradeVersion8to9(db, 8, 9);
                    // This is the only break; every earlier case reaches it by falling through.
                    break;

            }
        }
    }

    /**
     * Brings the schema to version 9. onUpgrade passes 8 and 9, which selects the first branch.
     * The remaining branches are keyed on a from of 7, 6 or 5 with a to of 9 and issue the
     * statements listed under each.
     */
    private void dbUpgradeVersion8to9(SQLiteDatabase db, int oldVersion, int newVersion) {
        if(oldVersion == 8 && newVersion == 9) {
            // ALTER TABLE ADD COLUMN throws if the column already exists; because onUpgrade runs
            // inside the framework's transaction, that rolls back the whole upgrade and the open
            // throws.
            db.execSQL("ALTER TABLE messenger ADD COLUMN is_trumpet INTEGER DEFAULT 0");
        }
            else if(oldVersion == 7 && newVersion == 9){
            db.execSQL("ALTER TABLE user ADD COLUMN is_global_user INTEGER DEFAULT 0");
            db.execSQL("ALTER TABLE user ADD COLUMN unit_id INTEGER DEFAULT 0");
        }
        else if(oldVersion == 6 && newVersion == 9){
            db.execSQL("ALTER TABLE user ADD COLUMN is_global_user INTEGER DEFAULT 0");
            db.execSQL("ALTER TABLE user ADD COLUMN unit_id INTEGER DEFAULT 0");
            db.execSQL("ALTER TABLE user ADD COLUMN public_key TEXT ");
            db.execSQL("ALTER TABLE messenger_group ADD COLUMN public_key TEXT ");
            db.execSQL("ALTER TABLE messenger_group ADD COLUMN private_key TEXT ");
        }
        else if(oldVersion == 5 && newVersion == 9) {
            db.execSQL("ALTER TABLE user ADD COLUMN is_global_user INTEGER DEFAULT 0");
            db.execSQL("ALTER TABLE user ADD COLUMN unit_id INTEGER DEFAULT 0");
            db.execSQL("ALTER TABLE user ADD COLUMN public_key TEXT ");
            db.execSQL("ALTER TABLE messenger_group ADD COLUMN public_key TEXT ");
            db.execSQL("ALTER TABLE messenger_group ADD COLUMN private_key TEXT ");
            // The same MyDeck definitions as onCreate; IF NOT EXISTS lets each statement pass
            // without error when the table is already there.
            db.execSQL("CREATE TABLE IF NOT EXISTS mydeck_folder (folder_id INTEGER DEFAULT 0 PRIMARY KEY, folder_type INTEGER DEFAULT 0, reference_id TEXT, folder_name TEXT, file_path TEXT, folderpaths JSON, status INTEGER DEFAULT 0, is_downloaded INTEGER DEFAULT 0, is_sync INTEGER DEFAULT 0, created_at TIMESTAMP, updated_at TIMESTAMP);");
            db.execSQL("CREATE TABLE IF NOT EXISTS mydeck_folder_paths (id INTEGER PRIMARY KEY AUTOINCREMENT, ancestor INTEGER DEFAULT 0, descendant INTEGER DEFAULT 0, depth INTEGER DEFAULT 0, created_at TIMESTAMP, updated_at TIMESTAMP);");
            db.execSQL("CREATE TABLE IF NOT EXISTS mydeck_folder_comments (comment_id INTEGER DEFAULT 0 PRIMARY KEY, user_id INTEGER DEFAULT 0, folder_id INTEGER DEFAULT 0, comment TEXT, created_at TIMESTAMP, updated_at TIMESTAMP);");
            db.execSQL("CREATE TABLE IF NOT EXISTS mydeck_folder_tags (folder_id INTEGER DEFAULT 0 PRIMARY KEY, tags TEXT, created_at TIMESTAMP, updated_at TIMESTAMP);");
            db.execSQL("CREATE TABLE IF NOT EXISTS mydeck_files (file_id INTEGER DEFAULT 0 PRIMARY KEY, folder_id INTEGER DEFAULT 0, filename TEXT, file_path TEXT, file_extension TEXT, reference_id TEXT, relative_path TEXT, is_downloaded INTEGER DEFAULT 0, is_sync INTEGER DEFAULT 0, file_size REAL DEFAULT 0, status INTEGER DEFAULT 1, created_at TIMESTAMP, updated_at TIMESTAMP);");
            db.execSQL("CREATE TABLE IF NOT EXISTS mydeck_file_comments (comment_id INTEGER DEFAULT 0 PRIMARY KEY, user_id INTEGER DEFAULT 0, file_id INTEGER DEFAULT 0, comment TEXT, created_at TIMESTAMP, updated_at TIMESTAMP);");
            db.execSQL("CREATE TABLE IF NOT EXISTS mydeck_file_tags (file_id INTEGER DEFAULT 0 PRIMARY KEY, tags TEXT, created_at TIMESTAMP, updated_at TIMESTAMP);");
        }
    }

    /**
     * Brings the schema to version 8. onUpgrade passes 7 and 8, selecting the first branch. The
     * branches for a from of 6 and 5 also issue the key columns of step 6 to 7, and for 5 the
     * MyDeck tables.
     */
    private void dbUpgradeVersion7to8(SQLiteDatabase db, int oldVersion, int newVersion) {
        if(oldVersion == 7 && newVersion == 8){
            // Both columns default to 0, so every existing user row reads 0 for them right after
            // the upgrade, with no separate data migration.
            db.execSQL("ALTER TABLE user ADD COLUMN is_global_user INTEGER DEFAULT 0");
            db.execSQL("ALTER TABLE user ADD COLUMN unit_id INTEGER DEFAULT 0");
        }
        else if(oldVersion == 6 && newVersion == 8){
            db.execSQL("ALTER TABLE user ADD COLUMN is_global_user INTEGER DEFAULT 0");
            db.execSQL("ALTER TABLE user ADD COLUMN unit_id INTEGER DEFAULT 0");
            db.execSQL("ALTER TABLE user ADD COLUMN public_key TEXT ");
            db.execSQL("ALTER TABLE messenger_group ADD COLUMN public_key TEXT ");
            db.execSQL("ALTER TABLE messenger_group ADD COLUMN private_key TEXT ");
        }
        else if(oldVersion == 5 && newVersion == 8) {
            db.execSQL("ALTER TABLE user ADD COLUMN is_global_user INTEGER DEFAULT 0");
            db.execSQL("ALTER TABLE user ADD COLUMN unit_id INTEGER DEFAULT 0");
            db.execSQL("ALTER TABLE user ADD COLUMN public_key TEXT ");
            db.execSQL("ALTER TABLE messenger_group ADD COLUMN public_key TEXT ");
            db.execSQL("ALTER TABLE messenger_group ADD COLUMN private_key TEXT ");
            db.execSQL("CREATE TABLE IF NOT EXISTS mydeck_folder (folder_id INTEGER DEFAULT 0 PRIMARY KEY, folder_type INTEGER DEFAULT 0, reference_id TEXT, folder_name TEXT, file_path TEXT, folderpaths JSON, status INTEGER DEFAULT 0, is_downloaded INTEGER DEFAULT 0, is_sync INTEGER DEFAULT 0, created_at TIMESTAMP, updated_at TIMESTAMP);");
            db.execSQL("CREATE TABLE IF NOT EXISTS mydeck_folder_paths (id INTEGER PRIMARY KEY AUTOINCREMENT, ancestor INTEGER DEFAULT 0, descendant INTEGER DEFAULT 0, depth INTEGER DEFAULT 0, created_at TIMESTAMP, updated_at TIMESTAMP);");
            db.execSQL("CREATE TABLE IF NOT EXISTS mydeck_folder_comments (comment_id INTEGER DEFAULT 0 PRIMARY KEY, user_id INTEGER DEFAULT 0, folder_id INTEGER DEFAULT 0, comment TEXT, created_at TIMESTAMP, updated_at TIMESTAMP);");
            db.execSQL("CREATE TABLE IF NOT EXISTS mydeck_folder_tags (folder_id INTEGER DEFAULT 0 PRIMARY KEY, tags TEXT, created_at TIMESTAMP, updated_at TIMESTAMP);");
            db.execSQL("CREATE TABLE IF NOT EXISTS mydeck_files (file_id INTEGER DEFAULT 0 PRIMARY KEY, folder_id INTEGER DEFAULT 0, filename TEXT, file_path TEXT, file_extension TEXT, reference_id TEXT, relative_path TEXT, is_downloaded INTEGER DEFAULT 0, is_sync INTEGER DEFAULT 0, file_size REAL DEFAULT 0, status INTEGER DEFAULT 1, created_at TIMESTAMP, updated_at TIMESTAMP);");
            db.execSQL("CREATE TABLE IF NOT EXISTS mydeck_file_comments (comment_id INTEGER DEFAULT 0 PRIMARY KEY, user_id INTEGER DEFAULT 0, file_id INTEGER DEFAULT 0, comment TEXT, created_at TIMESTAMP, updated_at TIMESTAMP);");
            db.execSQL("CREATE TABLE IF NOT EXISTS mydeck_file_tags (file_id INTEGER DEFAULT 0 PRIMARY KEY, tags TEXT, created_at TIMESTAMP, updated_at TIMESTAMP);");
        }
    }

    /**
     * Brings the schema to version 7. onUpgrade passes 6 and 7, which selects the first branch;
     * the branch for a from of 5 also creates the MyDeck tables.
     */
    private void dbUpgradeVersion6to7(SQLiteDatabase db, int oldVersion, int newVersion) {
        if(oldVersion == 6 && newVersion == 7){
            // TEXT columns with no default, so rows that existed before the upgrade hold null keys
            // until the app writes them.
            db.execSQL("ALTER TABLE user ADD COLUMN public_key TEXT ");
            db.execSQL("ALTER TABLE messenger_group ADD COLUMN public_key TEXT ");
            db.execSQL("ALTER TABLE messenger_group ADD COLUMN private_key TEXT ");
        }
        else if(oldVersion == 5 && newVersion == 7) {
            db.execSQL("ALTER TABLE user ADD COLUMN public_key TEXT ");
            db.execSQL("ALTER TABLE messenger_group ADD COLUMN public_key TEXT ");
            db.execSQL("ALTER TABLE messenger_group ADD COLUMN private_key TEXT ");
            db.execSQL("CREATE TABLE IF NOT EXISTS mydeck_folder (folder_id INTEGER DEFAULT 0 PRIMARY KEY, folder_type INTEGER DEFAULT 0, reference_id TEXT, folder_name TEXT, file_path TEXT, folderpaths JSON, status INTEGER DEFAULT 0, is_downloaded INTEGER DEFAULT 0, is_sync INTEGER DEFAULT 0, created_at TIMESTAMP, updated_at TIMESTAMP);");
            db.execSQL("CREATE TABLE IF NOT EXISTS mydeck_folder_paths (id INTEGER PRIMARY KEY AUTOINCREMENT, ancestor INTEGER DEFAULT 0, descendant INTEGER DEFAULT 0, depth INTEGER DEFAULT 0, created_at TIMESTAMP, updated_at TIMESTAMP);");
            db.execSQL("CREATE TABLE IF NOT EXISTS mydeck_folder_comments (comment_id INTEGER DEFAULT 0 PRIMARY KEY, user_id INTEGER DEFAULT 0, folder_id INTEGER DEFAULT 0, comment TEXT, created_at TIMESTAMP, updated_at TIMESTAMP);");
            db.execSQL("CREATE TABLE IF NOT EXISTS mydeck_folder_tags (folder_id INTEGER DEFAULT 0 PRIMARY KEY, tags TEXT, created_at TIMESTAMP, updated_at TIMESTAMP);");
            db.execSQL("CREATE TABLE IF NOT EXISTS mydeck_files (file_id INTEGER DEFAULT 0 PRIMARY KEY, folder_id INTEGER DEFAULT 0, filename TEXT, file_path TEXT, file_extension TEXT, reference_id TEXT, relative_path TEXT, is_downloaded INTEGER DEFAULT 0, is_sync INTEGER DEFAULT 0, file_size REAL DEFAULT 0, status INTEGER DEFAULT 1, created_at TIMESTAMP, updated_at TIMESTAMP);");
            db.execSQL("CREATE TABLE IF NOT EXISTS mydeck_file_comments (comment_id INTEGER DEFAULT 0 PRIMARY KEY, user_id INTEGER DEFAULT 0, file_id INTEGER DEFAULT 0, comment TEXT, created_at TIMESTAMP, updated_at TIMESTAMP);");
            db.execSQL("CREATE TABLE IF NOT EXISTS mydeck_file_tags (file_id INTEGER DEFAULT 0 PRIMARY KEY, tags TEXT, created_at TIMESTAMP, updated_at TIMESTAMP);");
        }
    }

    /**
     * Creates the MyDeck folder and file tables with the same definitions onCreate uses, so an
     * upgraded file and a fresh install end up with identical tables.
     */
    private void dbUpgradeVersion5to6(SQLiteDatabase db, int oldVersion, int newVersion) {
        if(oldVersion == 5 && newVersion == 6){
            // folderpaths is declared JSON, which SQLite has no type for. By its affinity rules
            // that name gets NUMERIC affinity, so written text is stored unchanged unless it is a
            // well-formed number.
            db.execSQL("CREATE TABLE IF NOT EXISTS mydeck_folder (folder_id INTEGER DEFAULT 0 PRIMARY KEY, folder_type INTEGER DEFAULT 0, reference_id TEXT, folder_name TEXT, file_path TEXT, folderpaths JSON, status INTEGER DEFAULT 0, is_downloaded INTEGER DEFAULT 0, is_sync INTEGER DEFAULT 0, created_at TIMESTAMP, updated_at TIMESTAMP);");
            // CREATE TABLE IF NOT EXISTS leaves a table that is already present untouched, so
            // rerunning this step neither fails nor alters the existing table's columns.
            db.execSQL("CREATE TABLE IF NOT EXISTS mydeck_folder_paths (id INTEGER PRIMARY KEY AUTOINCREMENT, ancestor INTEGER DEFAULT 0, descendant INTEGER DEFAULT 0, depth INTEGER DEFAULT 0, created_at TIMESTAMP, updated_at TIMESTAMP);");
            db.execSQL("CREATE TABLE IF NOT EXISTS mydeck_folder_comments (comment_id INTEGER DEFAULT 0 PRIMARY KEY, user_id INTEGER DEFAULT 0, folder_id INTEGER DEFAULT 0, comment TEXT, created_at TIMESTAMP, updated_at TIMESTAMP);");
            db.execSQL("CREATE TABLE IF NOT EXISTS mydeck_folder_tags (folder_id INTEGER DEFAULT 0 PRIMARY KEY, tags TEXT, created_at TIMESTAMP, updated_at TIMESTAMP);");
            db.execSQL("CREATE TABLE IF NOT EXISTS mydeck_files (file_id INTEGER DEFAULT 0 PRIMARY KEY, folder_id INTEGER DEFAULT 0, filename TEXT, file_path TEXT, file_extension TEXT, reference_id TEXT, relative_path TEXT, is_downloaded INTEGER DEFAULT 0, is_sync INTEGER DEFAULT 0, file_size REAL DEFAULT 0, status INTEGER DEFAULT 1, created_at TIMESTAMP, updated_at TIMESTAMP);");
            db.execSQL("CREATE TABLE IF NOT EXISTS mydeck_file_comments (comment_id INTEGER DEFAULT 0 PRIMARY KEY, user_id INTEGER DEFAULT 0, file_id INTEGER DEFAULT 0, comment TEXT, created_at TIMESTAMP, updated_at TIMESTAMP);");
            db.execSQL("CREATE TABLE IF NOT EXISTS mydeck_file_tags (file_id INTEGER DEFAULT 0 PRIMARY KEY, tags TEXT, created_at TIMESTAMP, updated_at TIMESTAMP);");
        }
    }

    /**
     * onUpgrade passes 4 and 5, which skips the first branch, keyed on a to of 6, and runs the
     * second: filedeck_meta plus messenger.message_memory.
     */
    private void dbUpgradeVersion4to5(SQLiteDatabase db, int oldVersion, int newVersion) {

        // Branch for a to of 6: the same two changes as the 4-to-5 branch, followed by the MyDeck
        // tables.
        if (oldVersion == 4 && newVersion == 6) {
            db.execSQL("CREATE TABLE IF NOT EXISTS filedeck_meta (message_id INTEGER DEFAULT 0 PRIMARY KEY, user_id INTEGER DEFAULT 0, comments TEXT, tags TEXT, filename TEXT, comment_id TEXT, created_at TIMESTAMP, updated_at TIMESTAMP);");
            db.execSQL("ALTER TABLE messenger ADD COLUMN message_memory TEXT ");
            db.execSQL("CREATE TABLE IF NOT EXISTS mydeck_folder (folder_id INTEGER DEFAULT 0 PRIMARY KEY, folder_type INTEGER DEFAULT 0, reference_id TEXT, folder_name TEXT, file_path TEXT, folderpaths JSON, status INTEGER DEFAULT 0, is_downloaded INTEGER DEFAULT 0, is_sync INTEGER DEFAULT 0, created_at TIMESTAMP, updated_at TIMESTAMP);");
            db.execSQL("CREATE TABLE IF NOT EXISTS mydeck_folder_paths (id INTEGER PRIMARY KEY AUTOINCREMENT, ancestor INTEGER DEFAULT 0, descendant INTEGER DEFAULT 0, depth INTEGER DEFAULT 0, created_at TIMESTAMP, updated_at TIMESTAMP);");
            db.execSQL("CREATE TABLE IF NOT EXISTS mydeck_folder_comments (comment_id INTEGER DEFAULT 0 PRIMARY KEY, user_id INTEGER DEFAULT 0, folder_id INTEGER DEFAULT 0, comment TEXT, created_at TIMESTAMP, updated_at TIMESTAMP);");
            db.execSQL("CREATE TABLE IF NOT EXISTS mydeck_folder_tags (folder_id INTEGER DEFAULT 0 PRIMARY KEY, tags TEXT, created_at TIMESTAMP, updated_at TIMESTAMP);");
            db.execSQL("CREATE TABLE IF NOT EXISTS mydeck_files (file_id INTEGER DEFAULT 0 PRIMARY KEY, folder_id INTEGER DEFAULT 0, filename TEXT, file_path TEXT, file_extension TEXT, reference_id TEXT, relative_path TEXT, is_downloaded INTEGER DEFAULT 0, is_sync INTEGER DEFAULT 0, file_size REAL DEFAULT 0, status INTEGER DEFAULT 1, created_at TIMESTAMP, updated_at TIMESTAMP);");
            db.execSQL("CREATE TABLE IF NOT EXISTS mydeck_file_comments (comment_id INTEGER DEFAULT 0 PRIMARY KEY, user_id INTEGER DEFAULT 0, file_id INTEGER DEFAULT 0, comment TEXT, created_at TIMESTAMP, updated_at TIMESTAMP);");
            db.execSQL("CREATE TABLE IF NOT EXISTS mydeck_file_tags (file_id INTEGER DEFAULT 0 PRIMARY KEY, tags TEXT, created_at TIMESTAMP, updated_at TIMESTAMP);");
        } else if (oldVersion == 4 && newVersion == 5) {
            // filedeck_meta uses IF NOT EXISTS and tolerates an existing table, but the ALTER
            // after it throws if message_memory is already a column.
            db.execSQL("CREATE TABLE IF NOT EXISTS filedeck_meta (message_id INTEGER DEFAULT 0 PRIMARY KEY, user_id INTEGER DEFAULT 0, comments TEXT, tags TEXT, filename TEXT, comment_id TEXT, created_at TIMESTAMP, updated_at TIMESTAMP);");
            db.execSQL("ALTER TABLE messenger ADD COLUMN message_memory TEXT ");
        }
    }

    /**
     * onUpgrade passes 3 and 4, so the last branch runs and only is_in_progress is added. The
     * branches for a to of 5 and 6 add the later steps' changes as well.
     */
    private void dbUpgradeVersion3to4(SQLiteDatabase db, int oldVersion, int newVersion) {

        if (oldVersion == 3 && newVersion == 6) {
            // Each wider branch first repeats the narrower branch's statements and then appends
            // the next step's, in the same order the fall-through chain uses.
            db.execSQL("ALTER TABLE messenger ADD COLUMN is_in_progress INTEGER DEFAULT 0");
            db.execSQL("CREATE TABLE IF NOT EXISTS filedeck_meta (message_id INTEGER DEFAULT 0 PRIMARY KEY, user_id INTEGER DEFAULT 0, comments TEXT, tags TEXT, filename TEXT, comment_id TEXT, created_at TIMESTAMP, updated_at TIMESTAMP);");
            db.execSQL("ALTER TABLE messenger ADD COLUMN message_memory TEXT ");
            db.execSQL("CREATE TABLE IF NOT EXISTS mydeck_folder (folder_id INTEGER DEFAULT 0 PRIMARY KEY, folder_type INTEGER DEFAULT 0, reference_id TEXT, folder_name TEXT, file_path TEXT, folderpaths JSON, status INTEGER DEFAULT 0, is_downloaded INTEGER DEFAULT 0, is_sync INTEGER DEFAULT 0, created_at TIMESTAMP, updated_at TIMESTAMP);");
            db.execSQL("CREATE TABLE IF NOT EXISTS mydeck_folder_paths (id INTEGER PRIMARY KEY AUTOINCREMENT, ancestor INTEGER DEFAULT 0, descendant INTEGER DEFAULT 0, depth INTEGER DEFAULT 0, created_at TIMESTAMP, updated_at TIMESTAMP);");
            db.execSQL("CREATE TABLE IF NOT EXISTS mydeck_folder_comments (comment_id INTEGER DEFAULT 0 PRIMARY KEY, user_id INTEGER DEFAULT 0, folder_id INTEGER DEFAULT 0, comment TEXT, created_at TIMESTAMP, updated_at TIMESTAMP);");
            db.execSQL("CREATE TABLE IF NOT EXISTS mydeck_folder_tags (folder_id INTEGER DEFAULT 0 PRIMARY KEY, tags TEXT, created_at TIMESTAMP, updated_at TIMESTAMP);");
            db.execSQL("CREATE TABLE IF NOT EXISTS mydeck_files (file_id INTEGER DEFAULT 0 PRIMARY KEY, folder_id INTEGER DEFAULT 0, filename TEXT, file_path TEXT, file_extension TEXT, reference_id TEXT, relative_path TEXT, is_downloaded INTEGER DEFAULT 0, is_sync INTEGER DEFAULT 0, file_size REAL DEFAULT 0, status INTEGER DEFAULT 1, created_at TIMESTAMP, updated_at TIMESTAMP);");
            db.execSQL("CREATE TABLE IF NOT EXISTS mydeck_file_comments (comment_id INTEGER DEFAULT 0 PRIMARY KEY, user_id INTEGER DEFAULT 0, file_id INTEGER DEFAULT 0, comment TEXT, created_at TIMESTAMP, updated_at TIMESTAMP);");
            db.execSQL("CREATE TABLE IF NOT EXISTS mydeck_file_tags (file_id INTEGER DEFAULT 0 PRIMARY KEY, tags TEXT, created_at TIMESTAMP, updated_at TIMESTAMP);");
        } else if (oldVersion == 3 && newVersion == 5) {
            db.execSQL("ALTER TABLE messenger ADD COLUMN is_in_progress INTEGER DEFAULT 0");
            db.execSQL("CREATE TABLE IF NOT EXISTS filedeck_meta (message_id INTEGER DEFAULT 0 PRIMARY KEY, user_id INTEGER DEFAULT 0, comments TEXT, tags TEXT, filename TEXT, comment_id TEXT, created_at TIMESTAMP, updated_at TIMESTAMP);");
            db.execSQL("ALTER TABLE messenger ADD COLUMN message_memory TEXT ");
        } else if (oldVersion == 3 && newVersion == 4) {
            // Defaults to 0, so messages stored before the upgrade read as not in progress.
            db.execSQL("ALTER TABLE messenger ADD COLUMN is_in_progress INTEGER DEFAULT 0");
        }

    }

    /**
     * onUpgrade passes 2 and 3, which runs the last branch: the three counters and last_message on
     * both user and messenger_group. The branches for a to of 4, 5 and 6 begin with those eight
     * statements and then add the later steps' columns and tables.
     */
    private void dbUpgradeVersion2to3(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (oldVersion == 2 && newVersion == 6) {
            db.execSQL("ALTER TABLE user ADD COLUMN unread_count INTEGER DEFAULT 0");
            db.execSQL("ALTER TABLE user ADD COLUMN repondlater_count INTEGER DEFAULT 0");
            db.execSQL("ALTER TABLE user ADD COLUMN readreceipt_count INTEGER DEFAULT 0");
            db.execSQL("ALTER TABLE user ADD COLUMN last_message TEXT");
            db.execSQL("ALTER TABLE messenger_group ADD COLUMN unread_count INTEGER DEFAULT 0");
            db.execSQL("ALTER TABLE messenger_group ADD COLUMN repondlater_count INTEGER DEFAULT 0");
            db.execSQL("ALTER TABLE messenger_group ADD COLUMN readreceipt_count INTEGER DEFAULT 0");
            db.execSQL("ALTER TABLE messenger_group ADD COLUMN last_message TEXT");
            db.execSQL("ALTER TABLE messenger ADD COLUMN is_in_progress INTEGER DEFAULT 0");
            db.execSQL("CREATE TABLE IF NOT EXISTS filedeck_meta (message_id INTEGER DEFAULT 0 PRIMARY KEY, user_id INTEGER DEFAULT 0, comments TEXT, tags TEXT, filename TEXT, comment_id TEXT, created_at TIMESTAMP, updated_at TIMESTAMP);");
            db.execSQL("ALTER TABLE messenger ADD COLUMN message_memory TEXT ");
            db.execSQL("CREATE TABLE IF NOT EXISTS mydeck_folder (folder_id INTEGER DEFAULT 0 PRIMARY KEY, folder_type INTEGER DEFAULT 0, reference_id TEXT, folder_name TEXT, file_path TEXT, folderpaths JSON, status INTEGER DEFAULT 0, is_downloaded INTEGER DEFAULT 0, is_sync INTEGER DEFAULT 0, created_at TIMESTAMP, updated_at TIMESTAMP);");
            db.execSQL("CREATE TABLE IF NOT EXISTS mydeck_folder_paths (id INTEGER PRIMARY KEY AUTOINCREMENT, ancestor INTEGER DEFAULT 0, descendant INTEGER DEFAULT 0, depth INTEGER DEFAULT 0, created_at TIMESTAMP, updated_at TIMESTAMP);");
            db.execSQL("CREATE TABLE IF NOT EXISTS mydeck_folder_comments (comment_id INTEGER DEFAULT 0 PRIMARY KEY, user_id INTEGER DEFAULT 0, folder_id INTEGER DEFAULT 0, comment TEXT, created_at TIMESTAMP, updated_at TIMESTAMP);");
            db.execSQL("CREATE TABLE IF NOT EXISTS mydeck_folder_tags (folder_id INTEGER DEFAULT 0 PRIMARY KEY, tags TEXT, created_at TIMESTAMP, updated_at TIMESTAMP);");
            db.execSQL("CREATE TABLE IF NOT EXISTS mydeck_files (file_id INTEGER DEFAULT 0 PRIMARY KEY, folder_id INTEGER DEFAULT 0, filename TEXT, file_path TEXT, file_extension TEXT, reference_id TEXT, relative_path TEXT, is_downloaded INTEGER DEFAULT 0, is_sync INTEGER DEFAULT 0, file_size REAL DEFAULT 0, status INTEGER DEFAULT 1, created_at TIMESTAMP, updated_at TIMESTAMP);");
            db.execSQL("CREATE TABLE IF NOT EXISTS mydeck_file_comments (comment_id INTEGER DEFAULT 0 PRIMARY KEY, user_id INTEGER DEFAULT 0, file_id INTEGER DEFAULT 0, comment TEXT, created_at TIMESTAMP, updated_at TIMESTAMP);");
            db.execSQL("CREATE TABLE IF NOT EXISTS mydeck_file_tags (file_id INTEGER DEFAULT 0 PRIMARY KEY, tags TEXT, created_at TIMESTAMP, updated_at TIMESTAMP);");
        } else if (oldVersion == 2 && newVersion == 5) {
            db.execSQL("ALTER TABLE user ADD COLUMN unread_count INTEGER DEFAULT 0");
            db.execSQL("ALTER TABLE user ADD COLUMN repondlater_count INTEGER DEFAULT 0");
            db.execSQL("ALTER TABLE user ADD COLUMN readreceipt_count INTEGER DEFAULT 0");
            db.execSQL("ALTER TABLE user ADD COLUMN last_message TEXT");
            db.execSQL("ALTER TABLE messenger_group ADD COLUMN unread_count INTEGER DEFAULT 0");
            db.execSQL("ALTER TABLE messenger_group ADD COLUMN repondlater_count INTEGER DEFAULT 0");
            db.execSQL("ALTER TABLE messenger_group ADD COLUMN readreceipt_count INTEGER DEFAULT 0");
            db.execSQL("ALTER TABLE messenger_group ADD COLUMN last_message TEXT");
            db.execSQL("ALTER TABLE messenger ADD COLUMN is_in_progress INTEGER DEFAULT 0");
            db.execSQL("CREATE TABLE IF NOT EXISTS filedeck_meta (message_id INTEGER DEFAULT 0 PRIMARY KEY, user_id INTEGER DEFAULT 0, comments TEXT, tags TEXT, filename TEXT, comment_id TEXT, created_at TIMESTAMP, updated_at TIMESTAMP);");
            db.execSQL("ALTER TABLE messenger ADD COLUMN message_memory TEXT ");
        } else if (oldVersion == 2 && newVersion == 4) {
            db.execSQL("ALTER TABLE user ADD COLUMN unread_count INTEGER DEFAULT 0");
            db.execSQL("ALTER TABLE user ADD COLUMN repondlater_count INTEGER DEFAULT 0");
            db.execSQL("ALTER TABLE user ADD COLUMN readreceipt_count INTEGER DEFAULT 0");
            db.execSQL("ALTER TABLE user ADD COLUMN last_message TEXT");
            db.execSQL("ALTER TABLE messenger_group ADD COLUMN unread_count INTEGER DEFAULT 0");
            db.execSQL("ALTER TABLE messenger_group ADD COLUMN repondlater_count INTEGER DEFAULT 0");
            db.execSQL("ALTER TABLE messenger_group ADD COLUMN readreceipt_count INTEGER DEFAULT 0");
            db.execSQL("ALTER TABLE messenger_group ADD COLUMN last_message TEXT");
            db.execSQL("ALTER TABLE messenger ADD COLUMN is_in_progress INTEGER DEFAULT 0");
        } else if (oldVersion == 2 && newVersion == 3) {
            // The counters default to 0 on existing rows; last_message has no default and starts
            // null.
            db.execSQL("ALTER TABLE user ADD COLUMN unread_count INTEGER DEFAULT 0");
            db.execSQL("ALTER TABLE user ADD COLUMN repondlater_count INTEGER DEFAULT 0");
            db.execSQL("ALTER TABLE user ADD COLUMN readreceipt_count INTEGER DEFAULT 0");
            db.execSQL("ALTER TABLE user ADD COLUMN last_message TEXT");
            db.execSQL("ALTER TABLE messenger_group ADD COLUMN unread_count INTEGER DEFAULT 0");
            db.execSQL("ALTER TABLE messenger_group ADD COLUMN repondlater_count INTEGER DEFAULT 0");
            db.execSQL("ALTER TABLE messenger_group ADD COLUMN readreceipt_count INTEGER DEFAULT 0");
            db.execSQL("ALTER TABLE messenger_group ADD COLUMN last_message TEXT");
        }
    }

    /**
     * onUpgrade passes 1 and 2, which matches the first branch: four messenger columns for
     * flagging, respond-later, edit state and edit time. The branches for a to of 3, 4 and 5 begin
     * with these four and then add later columns and tables.
     */
    private void dbUpgradeVersion1to2(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (oldVersion == 1 && newVersion == 2) {

            // is_flag, is_respond_later and is_edited default to 0, while edited_at has no
            // default, so messages already stored keep a null edit time.
            db.execSQL("ALTER TABLE messenger ADD COLUMN is_flag INTEGER DEFAULT 0");
            db.execSQL("ALTER TABLE messenger ADD COLUMN is_respond_later INTEGER DEFAULT 0");
            db.execSQL("ALTER TABLE messenger ADD COLUMN is_edited INTEGER DEFAULT 0");
            db.execSQL("ALTER TABLE messenger ADD COLUMN edited_at TIMESTAMP");

        } else if (oldVersion == 1 && newVersion == 3) {
            db.execSQL("ALTER TABLE messenger ADD COLUMN is_flag INTEGER DEFAULT 0");
            db.execSQL("ALTER TABLE messenger ADD COLUMN is_respond_later INTEGER DEFAULT 0");
            db.execSQL("ALTER TABLE messenger ADD COLUMN is_edited INTEGER DEFAULT 0");
            db.execSQL("ALTER TABLE messenger ADD COLUMN edited_at TIMESTAMP");
            db.execSQL("ALTER TABLE user ADD COLUMN unread_count INTEGER DEFAULT 0");
            db.execSQL("ALTER TABLE user ADD COLUMN repondlater_count INTEGER DEFAULT 0");
            db.execSQL("ALTER TABLE user ADD COLUMN readreceipt_count INTEGER DEFAULT 0");
            db.execSQL("ALTER TABLE user ADD COLUMN last_message TEXT");
            db.execSQL("ALTER TABLE messenger_group ADD COLUMN unread_count INTEGER DEFAULT 0");
            db.execSQL("ALTER TABLE messenger_group ADD COLUMN repondlater_count INTEGER DEFAULT 0");
            db.execSQL("ALTER TABLE messenger_group ADD COLUMN readreceipt_count INTEGER DEFAULT 0");
            db.execSQL("ALTER TABLE messenger_group ADD COLUMN last_message TEXT");
        } else if (oldVersion == 1 && newVersion == 4) {
            db.execSQL("ALTER TABLE messenger ADD COLUMN is_flag INTEGER DEFAULT 0");
            db.execSQL("ALTER TABLE messenger ADD COLUMN is_respond_later INTEGER DEFAULT 0");
            db.execSQL("ALTER TABLE messenger ADD COLUMN is_edited INTEGER DEFAULT 0");
            db.execSQL("ALTER TABLE messenger ADD COLUMN edited_at TIMESTAMP");
            db.execSQL("ALTER TABLE user ADD COLUMN unread_count INTEGER DEFAULT 0");
            db.execSQL("ALTER TABLE user ADD COLUMN repondlater_count INTEGER DEFAULT 0");
            db.execSQL("ALTER TABLE user ADD COLUMN readreceipt_count INTEGER DEFAULT 0");
            db.execSQL("ALTER TABLE user ADD COLUMN last_message TEXT");
            db.execSQL("ALTER TABLE messenger_group ADD COLUMN unread_count INTEGER DEFAULT 0");
            db.execSQL("ALTER TABLE messenger_group ADD COLUMN repondlater_count INTEGER DEFAULT 0");
            db.execSQL("ALTER TABLE messenger_group ADD COLUMN readreceipt_count INTEGER DEFAULT 0");
            db.execSQL("ALTER TABLE messenger_group ADD COLUMN last_message TEXT");
            db.execSQL("ALTER TABLE messenger ADD COLUMN is_in_progress INTEGER DEFAULT 0");
        } else if (oldVersion == 1 && newVersion == 5) {
            db.execSQL("ALTER TABLE messenger ADD COLUMN is_flag INTEGER DEFAULT 0");
            db.execSQL("ALTER TABLE messenger ADD COLUMN is_respond_later INTEGER DEFAULT 0");
            db.execSQL("ALTER TABLE messenger ADD COLUMN is_edited INTEGER DEFAULT 0");
            db.execSQL("ALTER TABLE messenger ADD COLUMN edited_at TIMESTAMP");
            db.execSQL("ALTER TABLE user ADD COLUMN unread_count INTEGER DEFAULT 0");
            db.execSQL("ALTER TABLE user ADD COLUMN repondlater_count INTEGER DEFAULT 0");
            db.execSQL("ALTER TABLE user ADD COLUMN readreceipt_count INTEGER DEFAULT 0");
            db.execSQL("ALTER TABLE user ADD COLUMN last_message TEXT");
            db.execSQL("ALTER TABLE messenger_group ADD COLUMN unread_count INTEGER DEFAULT 0");
            db.execSQL("ALTER TABLE messenger_group ADD COLUMN repondlater_count INTEGER DEFAULT 0");
            db.execSQL("ALTER TABLE messenger_group ADD COLUMN readreceipt_count INTEGER DEFAULT 0");
            db.execSQL("ALTER TABLE messenger_group ADD COLUMN last_message TEXT");
            db.execSQL("ALTER TABLE messenger ADD COLUMN is_in_progress INTEGER DEFAULT 0");
            db.execSQL("CREATE TABLE IF NOT EXISTS filedeck_meta (message_id INTEGER DEFAULT 0 PRIMARY KEY, user_id INTEGER DEFAULT 0, comments TEXT, tags TEXT, filename TEXT, comment_id TEXT, created_at TIMESTAMP, updated_at TIMESTAMP);");
            db.execSQL("ALTER TABLE messenger ADD COLUMN message_memory TEXT ");
            db.execSQL("CREATE TABLE IF NOT EXISTS mydeck_folder (folder_id INTEGER DEFAULT 0 PRIMARY KEY, folder_type INTEGER DEFAULT 0, reference_id TEXT, folder_name TEXT, file_path TEXT, folderpaths JSON, status INTEGER DEFAULT 0, is_downloaded INTEGER DEFAULT 0, is_sync INTEGER DEFAULT 0, created_at TIMESTAMP, updated_at TIMESTAMP);");
            db.execSQL("CREATE TABLE IF NOT EXISTS mydeck_folder_paths (id INTEGER PRIMARY KEY AUTOINCREMENT, ancestor INTEGER DEFAULT 0, descendant INTEGER DEFAULT 0, depth INTEGER DEFAULT 0, created_at TIMESTAMP, updated_at TIMESTAMP);");
            db.execSQL("CREATE TABLE IF NOT EXISTS mydeck_folder_comments (comment_id INTEGER DEFAULT 0 PRIMARY KEY, user_id INTEGER DEFAULT 0, folder_id INTEGER DEFAULT 0, comment TEXT, created_at TIMESTAMP, updated_at TIMESTAMP);");
            db.execSQL("CREATE TABLE IF NOT EXISTS mydeck_folder_tags (folder_id INTEGER DEFAULT 0 PRIMARY KEY, tags TEXT, created_at TIMESTAMP, updated_at TIMESTAMP);");
            db.execSQL("CREATE TABLE IF NOT EXISTS mydeck_files (file_id INTEGER DEFAULT 0 PRIMARY KEY, folder_id INTEGER DEFAULT 0, filename TEXT, file_path TEXT, file_extension TEXT, reference_id TEXT, relative_path TEXT, is_downloaded INTEGER DEFAULT 0, is_sync INTEGER DEFAULT 0, file_size REAL DEFAULT 0, status INTEGER DEFAULT 1, created_at TIMESTAMP, updated_at TIMESTAMP);");
            db.execSQL("CREATE TABLE IF NOT EXISTS mydeck_file_comments (comment_id INTEGER DEFAULT 0 PRIMARY KEY, user_id INTEGER DEFAULT 0, file_id INTEGER DEFAULT 0, comment TEXT, created_at TIMESTAMP, updated_at TIMESTAMP);");
            db.execSQL("CREATE TABLE IF NOT EXISTS mydeck_file_tags (file_id INTEGER DEFAULT 0 PRIMARY KEY, tags TEXT, created_at TIMESTAMP, updated_at TIMESTAMP);");
        }
    }

    /**
     * Returns the helper's writable connection. The first call opens the file and runs onCreate or
     * onUpgrade and then onOpen, so it can be slow and throws if that schema work fails. Later
     * calls return the same cached connection until the helper is closed.
     */
    protected SQLiteDatabase getDB() {
        return this.getWritableDatabase();
    }

    /**
     * Goes through getDB to read the path, so asking for the path alone can still trigger creation
     * or upgrade of the database.
     */
    protected String getDBPath() {
        return this.getDB().getPath();
    }

    protected SQLiteDatabase openDB() {
        return SQLiteDatabase.openOrCreateDatabase(this.getDBPath(), null);
    }
}
