/*
 * Stores and reads the app's local SQLite data through one shared instance: messages in messenger,
 * each conversation's last message and counters on its user or messenger_group row, group members,
 * shared-file metadata in filedeck_meta, and the My Deck folder and file tables. Incoming messages
 * pass through storeMessage, which finds an existing row by server message_id or by the local id
 * inside android_dev_msg_id, decrypts received text, then updates or inserts and touches the
 * conversation row. Read methods turn cursor rows into History, ChatMessage, GalleryModel,
 * FolderModel, FileModel or plain JSONObject values. getInstance sets the static context and sp
 * that decryption, encryption and the device prefix read. The serverCounted field carries a server
 * unread count from updateUserOrGroupAllCounts into the next storeAll batch.
 */
package com.torviro.troopim.database;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.torviro.troopim.FileDeck.Model.CommentModel;
import com.torviro.troopim.FileDeck.Model.FileModel;
import com.torviro.troopim.FileDeck.Model.FolderModel;
import com.torviro.troopim.Helper.FileFormatHelper;
import com.torviro.troopim.Helper.Helper;
import com.torviro.troopim.Helper.NotificationHelper;
import com.torviro.troopim.Helper.Values;
import com.torviro.troopim.activity.chat.recent.History;
import com.torviro.troopim.activity.chat.singleChat.model.ChatMessage;
import com.torviro.troopim.activity.gallery.model.GalleryModel;
import com.torviro.troopim.socket.AppSocket;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * Messages (messenger), the recent list that the user and messenger_group rows carry
 * (last_message, unread_count), group members and receipts, shared-file metadata
 * (filedeck_meta) and the My Deck tables. Entity type 1 is a user, 2 a group (is_group + 1).
 */
public class ConversationTable extends BaseTable {
    /**
     * Replaced on every getInstance call, even when the instance already exists; receivedText,
     * unsent and gcmNotification's notification path read it.
     */
    public static Context context;
    /**
     * Set only on the first getInstance call. While it is null, deviceMessagePrefix returns "",
     * which turns off the local-id match in storeMessage and leaves android_dev_msg_id values
     * unstripped.
     */
    public static SharedPreferences sp;
    /**
     * Created lazily inside the synchronized getInstance; volatile so other threads see the
     * finished instance.
     */
    private static volatile ConversationTable conversationTable;

    /**
     * Table names shared by the queries below; the My Deck table names are written inline in their
     * methods.
     */
    private static final String MESSENGER = "messenger";
    private static final String USER = "user";
    private static final String GROUP = "messenger_group";
    private static final String GROUP_MEMBERS = "group_members";
    private static final String META = "filedeck_meta";
    /**
     * The only message keys messageValues copies into a row. Keys outside this list, such as id,
     * android_dev_msg_id or entity_type, never reach a column, and adding a column here makes it
     * writable from any incoming message object.
     */
    private static final String[] MESSAGE_COLUMNS = {"message_id", "sender_id", "receiver_id", "is_trumpet", "message",
            "attachment", "file_path", "caption", "message_hash", "message_memory", "is_group", "is_reply",
            "original_message_id", "is_sync", "is_read", "is_delivered", "message_type", "status", "created_at",
            "orizinal_message", "read_receipt_users", "is_read_receipt", "read_receipt_status", "is_downloaded",
            "is_forward", "is_forkout", "is_flag", "is_respond_later", "is_in_progress", "is_edited", "edited_at", "updated_at"};
    /** Message types that carry a file: an attachment (1), a voice note (23), a code snippet (26). */
    private static final String ATTACHMENT_TYPES = "message_type IN (1,23,26)";
    private static final String LINK_CONDITION = "message_type IN (0,24) AND (message LIKE '%http://%' OR message LIKE '%https://%' OR message LIKE '%www.%')";
    /** The type a gallery gives a web link; attachments get the file type of FileFormatHelper (1 image, 2 video, ...). */
    private static final int LINK_TYPE = 17;

    /**
     * Taken from BaseTable's database when the instance is built, because field initializers run
     * after the super constructor; every query and update in this class goes through this handle.
     */
    SQLiteDatabase db = database;
    /** The conversation ("1-2") whose whole unread count the server sent last (the archive sync's answer). */
    private volatile String serverCounted;

    public ConversationTable(Context mContext) {
        super(mContext);
    }

    /**
     * Synchronized so two threads cannot build two instances. The preferences file is opened in
     * MODE_PRIVATE only once, however often this is called.
     */
    public static synchronized ConversationTable getInstance(Context appContext) {
        context = appContext;
        if (conversationTable == null) {
            conversationTable = new ConversationTable(context);
        }
        if (sp == null) {
            sp = context.getSharedPreferences("com.torviro.troopim_SP", Context.MODE_PRIVATE);
        }
        return conversationTable;
    }

    // ---------------------------------------------------------------- helpers

    private static String now() {
        // Produces the same "yyyy-MM-dd HH:mm:ss" local-time text that created_at holds, so MIN
        // and MAX over created_at order by time. Locale.ENGLISH keeps the digits ASCII on every
        // device.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).format(Calendar.getInstance().getTime());
    }

    private static boolean isEmpty(String value) {
        // Also treats the literal text "null" as empty. rowToJson stores SQL NULL as
        // JSONObject.NULL, and optString hands that back as "null".
        return value == null || value.trim().isEmpty() || value.trim().equals("null");
    }

    /** Where clause of one conversation: a group's messages, or those between the login user and a user. */
    private static String conversationWhere(int entityType) {
        // The group form has one placeholder and the user form has four (both directions between
        // the login user and the other user). conversationArgs must supply the same count in the
        // same order.
        return entityType == Values.Entity.GROUP ? "is_group=1 AND receiver_id=?" : "is_group=0 AND ((sender_id=? AND receiver_id=?) OR (sender_id=? AND receiver_id=?))";
    }

    private static String[] conversationArgs(String entityId, int entityType, String loginUserId, String... more) {
        // Argument order mirrors conversationWhere: for a user it is login, other, other, login.
        String[] args = entityType == Values.Entity.GROUP ? new String[]{entityId} : new String[]{loginUserId, entityId, entityId, loginUserId};
        // Extra arguments go after the conversation's own, for conditions that callers append
        // after the where clause. Example: user 7 with login user 3 and more = {"3"} gives [3, 7,
        // 7, 3, 3].
        String[] all = Arrays.copyOf(args, args.length + more.length);
        System.arraycopy(more, 0, all, args.length, more.length);
        return all;
    }

    /** "?,?,?" for a comma-separated id list, whose values go in as parameters. */
    private static String[] splitIds(String ids) {
        // Each piece becomes a bind argument rather than SQL text. Double quotes are stripped and
        // blanks dropped, so "\"4\", 5,,6" gives [4, 5, 6], while null or "" gives an empty array,
        // which callers check before building an IN list.
        List<String> list = new ArrayList<>();
        if (ids != null) {
            for (String id : ids.split(",")) {
                String value = id.replace("\"", "").trim();
                if (!value.isEmpty()) {
                    list.add(value);
                }
            }
        }
        return list.toArray(new String[0]);
    }

    /** " AND (column LIKE '%.ext' OR ...)" over the extensions of a type label ("PDFs"); "" for no type. */
    private static String typeCondition(String column, String fileType, List<String> args) {
        // Without a file type no condition is added, so every file passes.
        if (isEmpty(fileType)) {
            return "";
        }
        // The extension lists come from AppSocket's filter map, keyed by the trimmed type label.
        // If that map is missing or has no entry, no OR terms are added.
        JSONArray extensions = AppSocket.FILEDECK_FILTER_FILE_TYPE_REGEXP == null ? null : AppSocket.FILEDECK_FILTER_FILE_TYPE_REGEXP.optJSONArray(fileType.trim());
        // Starting from "0" keeps the group valid SQL when there are no extensions; the result "
        // AND (0)" then matches nothing. Example: "PDFs" mapped to ["pdf"] gives " AND (0 OR
        // m.attachment LIKE ?)" with argument "%.pdf".
        StringBuilder any = new StringBuilder(" AND (0");
        for (int i = 0; extensions != null && i < extensions.length(); i++) {
            any.append(" OR ").append(column).append(" LIKE ?");
            // Only the trailing extension is tested, so "a.pdf.zip" counts as a zip file, not a
            // PDF.
            args.add("%." + extensions.optString(i));
        }
        return any.append(")").toString();
    }

    /** The advanced search's filter (search_query, from_date, to_date, tag, file_type) on My Deck rows of the given alias. */
    private static String deckFilter(JSONObject filter, String alias, String name, String tagTable, String id, List<String> args) {
        // Conditions and their arguments are appended in the same order, so args stays aligned
        // with the placeholders after whatever the caller put in it first. alias is "f." or "" to
        // suit the caller's FROM clause.
        if (filter == null) {
            return "";
        }
        StringBuilder where = new StringBuilder();
        // The search text is trimmed and matched anywhere in the name column. The dates are
        // compared through SQLite's date() on both sides, so the time of day on created_at is
        // ignored.
        if (!isEmpty(filter.optString("search_query"))) {
            where.append(" AND ").append(alias).append(name).append(" LIKE ?");
            args.add("%" + filter.optString("search_query").trim() + "%");
        }
        if (!isEmpty(filter.optString("from_date"))) {
            where.append(" AND date(").append(alias).append("created_at) >= date(?)");
            args.add(filter.optString("from_date"));
        }
        if (!isEmpty(filter.optString("to_date"))) {
            where.append(" AND date(").append(alias).append("created_at) <= date(?)");
            args.add(filter.optString("to_date"));
        }
        // Tags are stored as JSON array text, so the LIKE tests a substring of that text rather
        // than a whole tag.
        if (!isEmpty(filter.optString("tag"))) {
            where.append(" AND ").append(alias).append(id).append(" IN (SELECT ").append(id).append(" FROM ").append(tagTable).append(" WHERE tags LIKE ?)");
            args.add("%" + filter.optString("tag") + "%");
        }
        return where.toString();
    }

    /**
     * Example: 3 gives "?,?,?". A count of 0 gives "", which is why callers skip the IN clause
     * when the list is empty.
     */
    private static String placeholders(int count) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < count; i++) {
            builder.append(i == 0 ? "?" : ",?");
        }
        return builder.toString();
    }

    /**
     * This device's part of a message's android_dev_msg_id, which is the local row id followed by
     * device_id and uuid_number.
     */
    private String deviceMessagePrefix() {
        // An android_dev_msg_id is the local row id followed by this prefix. With device_id "A1"
        // and uuid_number "B2", row 42 goes out as "42A1B2", and removing the prefix gives back
        // "42".
        return sp == null ? "" : sp.getString("device_id", "") + sp.getString("uuid_number", "");
    }

    /**
     * Returns the first column of the first row, or null when there is no row or the query throws.
     * The cursor is closed on every path.
     */
    private String getString(String sql, String... args) {
        Cursor cursor = null;
        try {
            cursor = db.rawQuery(sql, args);
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * Parsing through Double accepts both "3" and "3.0". A missing row, SQL NULL or non-numeric
     * text all read as 0, so "unknown" and "zero" look the same to callers.
     */
    private int getInt(String sql, String... args) {
        String value = getString(sql, args);
        try {
            return value == null ? 0 : (int) Double.parseDouble(value);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Every value is read with getString, so numbers come back as JSON strings. SQL NULL becomes
     * JSONObject.NULL, so isNull and putIfHas can still tell it apart.
     */
    private JSONObject rowToJson(Cursor cursor) {
        JSONObject object = new JSONObject();
        try {
            for (int i = 0; i < cursor.getColumnCount(); i++) {
                object.put(cursor.getColumnName(i), cursor.isNull(i) ? JSONObject.NULL : cursor.getString(i));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return object;
    }

    /**
     * An error is logged and the rows read so far are returned, so a failing query shows up as an
     * empty or short list, not an exception.
     */
    private List<JSONObject> queryJson(String sql, String... args) {
        List<JSONObject> list = new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = db.rawQuery(sql, args);
            while (cursor != null && cursor.moveToNext()) {
                list.add(rowToJson(cursor));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return list;
    }

    /**
     * Gives null when the cursor lacks the column, so the mappers below also serve queries with
     * fewer columns or extra joined ones, such as gallery's filename, comments and tags.
     */
    private static String str(Cursor cursor, String column) {
        int index = cursor.getColumnIndex(column);
        return index < 0 ? null : cursor.getString(index);
    }

    /**
     * Gives 0 for a column the cursor lacks, the same value as an unset flag.
     */
    private static int num(Cursor cursor, String column) {
        int index = cursor.getColumnIndex(column);
        return index < 0 ? 0 : cursor.getInt(index);
    }

    /**
     * Gives 0 for an absent column; toGalleryModel uses this for message_memory.
     */
    private static double dbl(Cursor cursor, String column) {
        int index = cursor.getColumnIndex(column);
        return index < 0 ? 0 : cursor.getDouble(index);
    }

    /** The columns of the messenger table that a message object carries. */
    private ContentValues messageValues(JSONObject object) {
        // Only listed keys that are present and not JSON null are copied, each as text. On an
        // update, a field missing from the payload therefore leaves its column as it was.
        ContentValues values = new ContentValues();
        for (String column : MESSAGE_COLUMNS) {
            if (object.has(column) && !object.isNull(column)) {
                values.put(column, object.opt(column).toString());
            }
        }
        // Also accepts the key original_message for the orizinal_message column.
        if (!values.containsKey("orizinal_message") && object.has("original_message")) {
            values.put("orizinal_message", object.opt("original_message").toString());
        }
        // entity_type wins over entity when both are present; the value 2 means a group. Example:
        // {"entity_type": 2} gives is_group 1.
        if (!values.containsKey("is_group") && (object.has("entity_type") || object.has("entity"))) {
            values.put("is_group", object.optInt("entity_type", object.optInt("entity")) == 2 ? 1 : 0);
        }
        return values;
    }

    /** The user or group a message row belongs to, seen from the login user. */
    private static String entityOf(String senderId, String receiverId, int isGroup, String loginUserId) {
        // Group rows belong to the group they were sent to. Direct rows belong to whichever side
        // is not the login user; a message to oneself maps to the login user.
        if (isGroup == 1) {
            return receiverId;
        }
        return senderId != null && senderId.equals(loginUserId) ? receiverId : senderId;
    }

    private static String entityTable(int entityType) {
        return entityType == Values.Entity.GROUP ? GROUP : USER;
    }

    private static String entityKey(int entityType) {
        return entityType == Values.Entity.GROUP ? "group_id" : "user_id";
    }

    /**
     * Keeps the conversation's last message and, for a received message, counts it unread. (The
     * recent list orders conversations by their newest message; updated_at stays the contact sync time.)
     */
    private void touchConversation(String entityId, int entityType, String lastMessage, boolean countUnread) {
        // If no user or group row has this id, both updates change nothing and the message is
        // still stored.
        String table = entityTable(entityType);
        String key = entityKey(entityType);
        ContentValues values = new ContentValues();
        values.put("last_message", lastMessage);
        db.update(table, values, key + "=?", new String[]{entityId});
        if (countUnread) {
            // The increment is done in SQL, adding to the stored count without reading it first.
            db.execSQL("UPDATE " + table + " SET unread_count = unread_count + 1 WHERE " + key + "=?", new Object[]{entityId});
        }
    }

    /**
     * Stores a message once: a row already holding its server message_id (or, for a message this
     * device sent, its local id) is updated, anything else is added. Returns the local row id.
     */
    /**
     * The text of a message from another user, which comes as its sender encrypted it (the key
     * from the sender, the receiver, the entity type and the sender's device message id), is kept
     * decrypted. Other texts are kept as they are.
     */
    private String receivedText(JSONObject object, String message) {
        // Returns the text unchanged for non-text messages (type not 0), for messages taken back
        // (status 2) and for the login user's own messages. Only text typed by someone else is
        // decrypted.
        String sender = object.optString("sender_id");
        if (object.optInt("message_type") != 0 || object.optInt("status", 1) == 2 || sender.equals(AppSocket.loginUserID)) {
            return message;
        }
        // Entity 1 is a user and 2 a group, taken from is_group in the payload.
        int entity = object.optInt("is_group") + 1;
        // The key depends on sender, receiver, entity and the sender's android_dev_msg_id, so a
        // payload missing any of these gives a different key.
        String key = Helper.getInstance().getTheEncryptionSecretKey(context, sender, object.optString("receiver_id"), entity, object.optString("android_dev_msg_id"));
        // For a group the decrypt call receives the group id, for a direct message the sender id,
        // and 0 for its fifth argument.
        return Helper.getInstance().cryptLibDecryptMessage(message, key, entity, entity == 2 ? object.optString("receiver_id") : sender, 0, object.optString("message_id"));
    }

    /**
     * Returns the local row id, or -1 when object is null or the insert fails. An update returns
     * the existing id and does not touch the conversation row, so a message delivered twice is
     * counted unread only once.
     */
    private long storeMessage(JSONObject object, boolean countUnread) {
        if (object == null) {
            return -1;
        }
        String loginUserId = AppSocket.loginUserID;
        ContentValues values = messageValues(object);
        String messageId = object.optString("message_id");
        // The stored text is the decrypted form, so every later read of the row gets plain text.
        if (values.containsKey("message")) {
            values.put("message", receivedText(object, object.optString("message")));
        }
        long localId = -1;
        // message_id "0" marks a message not yet confirmed by the server, so it never matches an
        // existing row.
        if (!isEmpty(messageId) && !messageId.equals("0")) {
            String id = getString("SELECT id FROM messenger WHERE message_id=?", messageId);
            if (id != null) {
                localId = Long.parseLong(id);
            }
        }
        String devMsgId = object.optString("android_dev_msg_id");
        String prefix = deviceMessagePrefix();
        // Second match for this device's own messages coming back from the server: the
        // android_dev_msg_id ends with this device's prefix, and stripping it gives the local row
        // id, as in "42A1B2" to "42".
        if (localId == -1 && !isEmpty(devMsgId) && !prefix.isEmpty() && devMsgId.endsWith(prefix)) {
            String id = getString("SELECT id FROM messenger WHERE id=?", devMsgId.replace(prefix, ""));
            if (id != null) {
                localId = Long.parseLong(id);
            }
        }
        if (localId != -1) {
            // created_at is dropped on update, so the row keeps the local time it was first stored
            // with.
            values.remove("created_at");
            db.update(MESSENGER, values, "id=?", new String[]{String.valueOf(localId)});
            return localId;
        }
        // A new row with no time gets the local now(). A server message (non-zero message_id) has
        // its time converted; a local message's own created_at is kept as is.
        if (!values.containsKey("created_at")) {
            values.put("created_at", now());
        } else if (!isEmpty(messageId) && !messageId.equals("0")) {
            // a message from the server carries the server's time: kept in local time, as own messages are
            values.put("created_at", Helper.getInstance().indiaTimeTolocalTime(values.getAsString("created_at")));
        }
        localId = insert(MESSENGER, values);
        // The conversation row is touched only when the insert gave a row id.
        if (localId != -1) {
            // messageValues stores is_group as text, so it is parsed back here. Absent means a
            // direct message.
            int isGroup = values.containsKey("is_group") ? Integer.parseInt(values.getAsString("is_group")) : 0;
            String senderId = object.optString("sender_id");
            String entityId = entityOf(senderId, object.optString("receiver_id"), isGroup, loginUserId);
            // With no login user known, every message counts as received.
            boolean received = loginUserId == null || !loginUserId.equals(senderId);
            // A new message counts as unread only when counting was asked for, someone else sent
            // it, and the payload does not already mark it read. The last-message text prefers the
            // decrypted value.
            touchConversation(entityId, isGroup + 1, values.containsKey("message") ? values.getAsString("message") : object.optString("message"), countUnread && received && object.optInt("is_read") == 0);
        }
        return localId;
    }

    /**
     * Fills the recent-list entry from the message row first. It then adds the name, avatar,
     * unread count and orange flag from the user or group row, and for a group message from
     * someone else, the sender's name.
     */
    private History toHistory(Cursor m, String loginUserId) {
        History history = new History();
        int isGroup = num(m, "is_group");
        String senderId = str(m, "sender_id");
        String entityId = entityOf(senderId, str(m, "receiver_id"), isGroup, loginUserId);
        int entityType = isGroup + 1;
        history.setId(str(m, "id"));
        history.setMessageId(str(m, "message_id"));
        history.setMessageType(num(m, "message_type"));
        history.setMessage(str(m, "message"), num(m, "message_type"));
        history.setEntityId(entityId);
        history.setEntityType(entityType);
        history.setAttachment(str(m, "attachment"));
        history.setCaption(str(m, "caption"));
        history.setTimeStamp(str(m, "created_at"));
        history.setCreatedAt(str(m, "created_at"));
        history.setUpdatedAt(str(m, "updated_at"));
        history.setMine(senderId != null && senderId.equals(loginUserId));
        history.setMessageSenderId(senderId);
        history.setsenderId(senderId);
        history.setMessageReceiverId(str(m, "receiver_id"));
        history.setIsReply(num(m, "is_reply"));
        history.setOriginalMsgId(num(m, "original_message_id"));
        history.setIsSync(num(m, "is_sync"));
        history.setIsRead(num(m, "is_read"));
        history.setIsDelivered(num(m, "is_delivered"));
        history.setMessageStatus(num(m, "status"));
        history.setStatus(num(m, "status"));
        history.setAttachmentDownloaded(num(m, "is_downloaded"));
        history.setEditedAt(str(m, "edited_at"));
        Cursor e = null;
        try {
            // The entity row is looked up fresh for each History, which costs one extra query per
            // conversation in the recent list.
            e = db.query(entityTable(entityType), null, entityKey(entityType) + "=?", new String[]{entityId}, null, null, null);
            if (e != null && e.moveToFirst()) {
                history.setEntityName(str(e, entityType == Values.Entity.GROUP ? "group_name" : "name"));
                history.setSearchString(history.getEntityName());
                history.setEntityPic(str(e, entityType == Values.Entity.GROUP ? "group_avatar" : "user_avatar"));
                history.setUnreadCount(num(e, "unread_count"));
                history.setisOrangeMember(num(e, entityType == Values.Entity.GROUP ? "is_orange_group" : "is_orange_member") == 1);
            }
        } finally {
            if (e != null) {
                e.close();
            }
        }
        if (isGroup == 1 && !history.isMine()) {
            history.setGroupMsgSentUserName(getString("SELECT name FROM user WHERE user_id=?", String.valueOf(senderId)));
        }
        return history;
    }

    /**
     * Returns the newest matching row (highest local id) as a History, or null when none matches
     * or the query fails.
     */
    private History historyWhere(String where, String[] args, String loginUserId) {
        Cursor cursor = null;
        try {
            cursor = db.query(MESSENGER, null, where, args, null, null, "id DESC", "1");
            if (cursor != null && cursor.moveToFirst()) {
                return toHistory(cursor, loginUserId);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * Maps every column the chat screen uses. Entity type is is_group + 1, and entityOf picks
     * which side of the conversation the message belongs to.
     */
    private ChatMessage toChatMessage(Cursor m, String loginUserId) {
        ChatMessage message = new ChatMessage();
        int isGroup = num(m, "is_group");
        String senderId = str(m, "sender_id");
        message.setId(str(m, "id"));
        message.setLocalId(str(m, "id"));
        message.setMsgId(str(m, "message_id"));
        message.setUserId(senderId);
        message.setMessageType(num(m, "message_type"));
        message.setMessage(str(m, "message"), num(m, "message_type"));
        if (num(m, "message_type") == Values.MessageType.MESSAGE_TYPE_SHARED_CONTACT)   // a shared contact: its name and number
            message.setExtraObject(Helper.stringToJsonObject(str(m, "message")));
        // a downloaded attachment opens from its file on the device, as the chat shows it right after the download
        message.setMessageAttachment(num(m, "is_downloaded") == 1 && !isEmpty(str(m, "file_path")) ? str(m, "file_path") : str(m, "attachment"));
        // The file path is also set on its own, whichever value the attachment field took.
        message.setFilePath(str(m, "file_path"));
        message.setCaption(str(m, "caption"));
        message.setMessageStatus(num(m, "status"));
        message.setStatus(num(m, "status"));
        message.setMine(senderId != null && senderId.equals(loginUserId));
        message.setGroup(isGroup == 1);
        message.setEntityType(isGroup + 1);
        message.setEntityId(entityOf(senderId, str(m, "receiver_id"), isGroup, loginUserId));
        message.setReply(num(m, "is_reply") == 1);
        message.setTimeStamp(str(m, "created_at"));
        message.setCreatedAt(str(m, "created_at"));
        message.setUpdatedAt(str(m, "updated_at"));
        message.setMessageSenderId(senderId);
        message.setMessageReceiverId(str(m, "receiver_id"));
        message.setOriginalMessageId(num(m, "original_message_id"));
        message.setIsSync(num(m, "is_sync"));
        message.setIsRead(num(m, "is_read"));
        message.setIsDelivered(num(m, "is_delivered"));
        message.setAttachmentDownloaded(num(m, "is_downloaded") == 1);
        message.setForwarded(num(m, "is_forward") == 1);
        message.setForkout(num(m, "is_forkout") == 1);
        message.setIsReadReceipt(num(m, "is_read_receipt"));
        message.setReadReceiptStatus(num(m, "read_receipt_status"));
        message.setIsFlag(num(m, "is_flag"));
        message.setIsRespondLater(num(m, "is_respond_later"));
        message.setIsEdited(num(m, "is_edited"));
        message.setEditedAt(str(m, "edited_at"));
        // A trumpet message is one whose is_trumpet column is 1.
        message.setTrumpet(num(m, "is_trumpet") == 1);
        try {
            // orizinal_message holds the quoted message of a reply as JSON text. Only text that
            // starts with "{" is parsed, and a parse error is logged, so the message then has no
            // replied object.
            String replied = str(m, "orizinal_message");
            if (!isEmpty(replied) && replied.trim().startsWith("{")) {
                message.setRepliedObject(new JSONObject(replied));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return message;
    }

    /**
     * Rows come oldest first by local id. A null limit returns all rows, and "1" is used for
     * single lookups.
     */
    private List<ChatMessage> chatMessages(String where, String[] args, String loginUserId, String limit) {
        List<ChatMessage> list = new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = db.query(MESSENGER, null, where, args, null, null, "id ASC", limit);
            while (cursor != null && cursor.moveToNext()) {
                list.add(toChatMessage(cursor, loginUserId));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return list;
    }

    // ---------------------------------------------------------------- messages

    /**
     * A message that arrives (from the socket, a push or a screen). The first flag counts a
     * received message unread on its conversation; a pushed one (isNotification) posts its
     * notification; the others are the callers' screen flags.
     */
    public long addOrUpdateMessage(JSONObject object, boolean isUnread, boolean isSocket, boolean isEdited, boolean isNotification,
                                   boolean isDownload, boolean isRecent, boolean isValid) {
        // Unread counting is on when either isUnread or isSocket is true. A notification is posted
        // only when a row id came back.
        long id = storeMessage(object, isUnread || isSocket);
        if (isNotification && id != -1) {
            NotificationHelper.getInstance().sendNotification(context, true, false, false);
        }
        return id;
    }

    /** A message the login user writes: stored unsent, returns its local id. */
    public long addNewMessageText(JSONObject object, boolean isNew, String loginUserId) {
        try {
            // Fills in the sender and an unsynced flag when they are missing, so the
            // getWithOutAttachment queries, which select sender_id = login user AND is_sync = 0,
            // pick the message up.
            if (!object.has("sender_id")) {
                object.put("sender_id", loginUserId);
            }
            if (!object.has("is_sync")) {
                object.put("is_sync", 0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // countUnread is false, so writing one's own message never raises an unread count.
        return storeMessage(object, false);
    }

    /** A reply written on the trumpet screens; returns its local id. */
    public long saveReply(JSONObject object) {
        // Uses AppSocket's login user as the sender.
        return addNewMessageText(object, true, AppSocket.loginUserID);
    }

    /** Copies a stored message to another conversation as a new unsent message; returns its local id. */
    public long saveForwardMessages(String messageId, JSONObject target, String loginUserId, boolean isForwardMark) {
        Cursor cursor = null;
        try {
            // The same value is tried as server id and as local id. When both match different
            // rows, the higher local id wins.
            cursor = db.query(MESSENGER, null, "message_id=? OR id=?", new String[]{messageId, messageId}, null, null, "id DESC", "1");
            if (cursor == null || !cursor.moveToFirst()) {
                return -1;
            }
            // The copy carries every column as text. Its local id is removed, and message_id
            // becomes 0 so storeMessage inserts it as a new row instead of matching the source.
            JSONObject message = rowToJson(cursor);
            message.remove("id");
            message.put("message_id", 0);
            // With the login user as sender, receivedText leaves the already decrypted text
            // untouched, as long as loginUserId equals AppSocket.loginUserID.
            message.put("sender_id", loginUserId);
            // The target is read as entity_type, else is_group + 1; its id as entity_id, else
            // receiver_id, else user_id.
            int entityType = target.optInt("entity_type", target.optInt("is_group") + 1);
            message.put("receiver_id", target.optString("entity_id", target.optString("receiver_id", target.optString("user_id"))));
            message.put("is_group", entityType == Values.Entity.GROUP ? 1 : 0);
            message.put("is_forward", isForwardMark ? 1 : 0);
            message.put("is_sync", 0);
            message.put("is_read", 0);
            message.put("is_delivered", 0);
            // A fresh local time. Because message_id is 0, storeMessage keeps it without
            // conversion.
            message.put("created_at", now());
            return storeMessage(message, false);
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    public void addMissingMessages(JSONArray messages, boolean isUnread, int type, boolean isValid) {
        // Always counts unread, apart from the conversation the server's count already covers.
        storeAll(messages, true);
    }

    /**
     * Returns false if any store failed, but it still tries every message. Entries with
     * message_type -1 are skipped.
     */
    private boolean storeAll(JSONArray messages, boolean countUnread) {
        if (messages == null) {
            return false;
        }
        // the server's whole count, answered before the messages of the same sync, already holds its conversation's ones
        String counted = serverCounted;
        // The marker is used for one batch only, so a later batch for the same conversation counts
        // unread again.
        serverCounted = null;
        boolean stored = true;
        for (int i = 0; i < messages.length(); i++) {
            JSONObject object = messages.optJSONObject(i);
            if (object != null && object.optInt("message_type") != -1) {
                int isGroup = object.optInt("is_group");
                // Builds the same "type-id" key that updateUserOrGroupAllCounts writes. Example:
                // if the counts reply set "1-7", messages from user 7 here are stored without
                // raising unread_count, while messages from other conversations still raise it.
                String entity = (isGroup + 1) + "-" + entityOf(object.optString("sender_id"), object.optString("receiver_id"), isGroup, AppSocket.loginUserID);
                stored &= storeMessage(object, countUnread && !entity.equals(counted)) != -1;
            }
        }
        return stored;
    }

    public boolean restoreOfflineMessages(JSONArray messages, boolean isUnread, int type, boolean isMatched, boolean countUnread) {
        // Only countUnread matters to the result; messages are stored through storeAll.
        return storeAll(messages, countUnread);
    }

    public boolean updateOfflineMessages(JSONArray messages, boolean isUnread, boolean isRestore) {
        // Counts unread for every conversation except the one the server's count covers.
        return storeAll(messages, true);
    }

    /** The server's answer to a message this device sent: the local row gets its message id. */
    public void updateMessageSent(JSONObject response) {
        // Without an android_dev_msg_id this becomes "", and the update then changes no row.
        String localId = response.optString("android_dev_msg_id").replace(deviceMessagePrefix(), "");
        ContentValues values = new ContentValues();
        values.put("message_id", response.optString("message_id"));
        values.put("is_sync", 1);
        if (response.has("created_at")) {
            // The server's time is converted to local time, like the time on other server
            // messages.
            values.put("created_at", Helper.getInstance().indiaTimeTolocalTime(response.optString("created_at")));
        }
        db.update(MESSENGER, values, "id=?", new String[]{localId});
    }

    /**
     * Marks the row synced but leaves its server id unset.
     */
    public void updateTheMessage(String androidDevMsgId) {
        ContentValues values = new ContentValues();
        values.put("is_sync", 1);
        db.update(MESSENGER, values, "id=?", new String[]{androidDevMsgId.replace(deviceMessagePrefix(), "")});
    }

    /**
     * True when no row with this local id has a status other than 0, that is, the row is gone or
     * deleted.
     */
    public boolean checkMessageDeleted(String androidDevMsgId) {
        String localId = androidDevMsgId.replace(deviceMessagePrefix(), "");
        return !isExist(MESSENGER, "id=? AND status!=0", new String[]{localId});
    }

    public void removeTheMessagesFromDbbyId(String localId) {
        db.delete(MESSENGER, "id=?", new String[]{localId});
    }

    /** Marks the messages delivered, and read when read by the other user or by all of a group. */
    public void updateSeenStatus(String messageIds, int isReadByAll) {
        // ids are server message ids. Example: "101,102" with isReadByAll 0 marks both delivered
        // only, and with 1 also read.
        String[] ids = splitIds(messageIds);
        if (ids.length == 0) {
            return;
        }
        ContentValues values = new ContentValues();
        values.put("is_delivered", 1);
        if (isReadByAll == 1) {
            values.put("is_read", 1);
        }
        db.update(MESSENGER, values, "message_id IN (" + placeholders(ids.length) + ")", ids);
    }

    public void updateSeenStatus(String messageIds, int conversationId, int limit, boolean isGroup, int seenBy, int senderId) {
        // Marks delivered and read regardless of the extra arguments.
        updateSeenStatus(messageIds, 1);
    }

    public void updateMessageReadStatusByMessageid(String messageId) {
        // Marks that one message delivered and read.
        updateSeenStatus(messageId, 1);
    }

    /** The login user has seen the conversation: its received messages are read and its unread count is 0. */
    public void updateAllMessagesAsSeenBySelf(String entityId, int entityType, String loginUserId) {
        updateAllMessagesAsSeenBySelf(entityId, entityType, loginUserId, false);
    }

    /**
     * Only messages sent by others are marked. The extra loginUserId argument fills the
     * sender_id!=? placeholder after the conversation's arguments; then unread_count is set to 0.
     */
    public void updateAllMessagesAsSeenBySelf(String entityId, int entityType, String loginUserId, boolean isBurnout) {
        ContentValues values = new ContentValues();
        values.put("is_read", 1);
        values.put("is_delivered", 1);
        db.update(MESSENGER, values, "(" + conversationWhere(entityType) + ") AND sender_id!=?", conversationArgs(entityId, entityType, loginUserId, loginUserId));
        updateTheUserOrGroupCount(entityId, entityType, 0);
    }

    /** The older unread messages above the last one are read as well. */
    public void updateAboveMessage(String entityId, int entityType, String loginUserId) {
        // Marks all of the conversation read, the newest message included.
        updateAllMessagesAsSeenBySelf(entityId, entityType, loginUserId);
    }

    /** Server ids of the received messages of a conversation that the login user has not read. */
    public List<Integer> getUnreadReadMessages(String entityId, int entityType, boolean isBurnout, String loginUserId) {
        List<Integer> ids = new ArrayList<>();
        // Rows come oldest first. A message_id stored as text is read back through optInt.
        for (JSONObject row : queryJson("SELECT message_id FROM messenger WHERE (" + conversationWhere(entityType) + ") AND sender_id!=? AND is_read=0 ORDER BY id",
                conversationArgs(entityId, entityType, loginUserId, loginUserId))) {
            ids.add(row.optInt("message_id"));
        }
        return ids;
    }

    /** The unread received messages of a conversation, oldest first. */
    public List<ChatMessage> getUnreadReadMessagesList(String entityId, int entityType, boolean isBurnout, int offset, String loginUserId) {
        // All unread rows come back, oldest first.
        return chatMessages("(" + conversationWhere(entityType) + ") AND sender_id!=? AND is_read=0",
                conversationArgs(entityId, entityType, loginUserId, loginUserId), loginUserId, null);
    }

    /** The messages of a conversation, oldest first, as the chat screen shows them. */
    public List<ChatMessage> getConversationMessages(String entityId, int entityType, String loginUserId) {
        // No status filter is applied, so rows of every status come back.
        return chatMessages(conversationWhere(entityType), conversationArgs(entityId, entityType, loginUserId), loginUserId, null);
    }

    public int getTheUnreadCount(String entityId, int entityType, String loginUserId) {
        // Unlike the two lists above, this count leaves out deleted messages (status 0).
        return getInt("SELECT COUNT(*) FROM messenger WHERE (" + conversationWhere(entityType) + ") AND sender_id!=? AND is_read=0 AND status!=0",
                conversationArgs(entityId, entityType, loginUserId, loginUserId));
    }

    public int getTheunreadReadReceiptCount(String loginUserId, int entityType, String entityId) {
        // Received messages that ask for a read receipt (is_read_receipt 1) not yet answered
        // (read_receipt_status 0).
        return getInt("SELECT COUNT(*) FROM messenger WHERE (" + conversationWhere(entityType) + ") AND is_read_receipt=1 AND read_receipt_status=0 AND sender_id!=?",
                conversationArgs(entityId, entityType, loginUserId, loginUserId));
    }

    /**
     * Marks the receipt answered, then recomputes the conversation's readreceipt_count through the
     * -1 path.
     */
    public void updateMessageReadReceiptStatus(String messageId, String entityId, int entityType) {
        ContentValues values = new ContentValues();
        values.put("read_receipt_status", 1);
        db.update(MESSENGER, values, "message_id=?", new String[]{messageId});
        updateTheUserOrGroupCount(entityId, entityType, -1);
    }

    /**
     * Sets a conversation's unread count. A count of -1 instead recounts the read receipts still
     * asked of the login user (readreceipt_count).
     */
    public void updateTheUserOrGroupCount(String entityId, int entityType, int count) {
        ContentValues values = new ContentValues();
        // -1 is a signal, not a count. Example: after one of three pending receipts is answered,
        // readreceipt_count becomes 2 and unread_count is left alone.
        if (count == -1) {
            values.put("readreceipt_count", getTheunreadReadReceiptCount(AppSocket.loginUserID, entityType, entityId));
        } else {
            values.put("unread_count", count);
        }
        db.update(entityTable(entityType), values, entityKey(entityType) + "=?", new String[]{entityId});
    }

    /** Counts the server sends for one conversation (unread, respond later, read receipts). */
    public void updateUserOrGroupAllCounts(JSONObject data) {
        // Reads entity_type, else is_group + 1, and entity_id, else user_id.
        int entityType = data.optInt("entity_type", data.optInt("is_group") + 1);
        String entityId = data.optString("entity_id", data.optString("user_id"));
        ContentValues values = new ContentValues();
        if (data.has("unread_count")) {
            values.put("unread_count", data.optInt("unread_count"));
            // Remembered so the next storeAll does not add the same unread messages on top of this
            // count.
            serverCounted = entityType + "-" + entityId;
        }
        // The server's respond_later_count goes into the repondlater_count column.
        if (data.has("respond_later_count")) values.put("repondlater_count", data.optInt("respond_later_count"));
        if (data.has("read_receipt_count")) values.put("readreceipt_count", data.optInt("read_receipt_count"));
        // Nothing is written when the payload had none of the three counts.
        if (values.size() > 0) {
            db.update(entityTable(entityType), values, entityKey(entityType) + "=?", new String[]{entityId});
        }
    }

    /** Replaced by status: 0 deletes the messages (for everyone), other values are stored as given. */
    public void updateTheMessageStatus(JSONArray messageIds, int status) {
        updateTheMessageStatus2(messageIds, status, false);
    }

    /**
     * One update per id. Each id is matched against message_id as text, whether the array holds
     * numbers or strings.
     */
    public void updateTheMessageStatus2(JSONArray messageIds, int status, boolean isAttachment) {
        if (messageIds == null) {
            return;
        }
        for (int i = 0; i < messageIds.length(); i++) {
            ContentValues values = new ContentValues();
            values.put("status", status);
            db.update(MESSENGER, values, "message_id=?", new String[]{messageIds.opt(i).toString()});
        }
    }

    /** A deleted message that others replied to: the reply keeps the status of the deleted one. */
    public void updateTheReplyObject(String messageId, int status) {
        // Finds the replies to messageId through original_message_id and writes the new status
        // into the quoted JSON each one holds. A reply with empty orizinal_message starts from {}.
        // Text that is not valid JSON throws, and the loop stops there.
        Cursor cursor = null;
        try {
            cursor = db.query(MESSENGER, new String[]{"id", "orizinal_message"}, "original_message_id=?", new String[]{messageId}, null, null, null);
            while (cursor != null && cursor.moveToNext()) {
                JSONObject original = new JSONObject(isEmpty(cursor.getString(1)) ? "{}" : cursor.getString(1));
                original.put("status", status);
                ContentValues values = new ContentValues();
                values.put("orizinal_message", original.toString());
                db.update(MESSENGER, values, "id=?", new String[]{cursor.getString(0)});
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Puts the edited text and type of the original into the quoted JSON of every reply to it,
     * like updateTheReplyObject.
     */
    public void updateTheReplyMessage(String messageId, String message, int messageType) {
        Cursor cursor = null;
        try {
            cursor = db.query(MESSENGER, new String[]{"id", "orizinal_message"}, "original_message_id=?", new String[]{messageId}, null, null, null);
            while (cursor != null && cursor.moveToNext()) {
                JSONObject original = new JSONObject(isEmpty(cursor.getString(1)) ? "{}" : cursor.getString(1));
                original.put("message", message);
                original.put("message_type", messageType);
                ContentValues values = new ContentValues();
                values.put("orizinal_message", original.toString());
                db.update(MESSENGER, values, "id=?", new String[]{cursor.getString(0)});
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * An edited message: the text, is_edited and edited_at change. Returns the stored text, the
     * last message of its conversation being updated too when it was the last one.
     */
    /** An edited message: its new text (decrypted when another user edited it) is stored and returned. */
    public String updateTheEditMessageWithMessageId(JSONObject object, String messageId, String message, int isEdited, String editedAt, int messageType) {
        // object supplies sender, receiver, is_group and android_dev_msg_id for the key; own edits
        // pass through unchanged.
        message = receivedText(object, message);
        ContentValues values = new ContentValues();
        values.put("message", message);
        values.put("message_type", messageType);
        values.put("is_edited", isEdited);
        values.put("edited_at", editedAt);
        // Matched by server id, so an edit cannot reach a row that has not been synced yet.
        db.update(MESSENGER, values, "message_id=?", new String[]{messageId});
        Cursor cursor = null;
        try {
            cursor = db.query(MESSENGER, null, "message_id=?", new String[]{messageId}, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                String entityId = entityOf(str(cursor, "sender_id"), str(cursor, "receiver_id"), num(cursor, "is_group"), AppSocket.loginUserID);
                int entityType = num(cursor, "is_group") + 1;
                // The conversation's newest local id. Example: if the edited row is 120 and the
                // newest is 125, last_message stays as it is.
                String lastId = getString("SELECT MAX(id) FROM messenger WHERE " + conversationWhere(entityType), conversationArgs(entityId, entityType, AppSocket.loginUserID));
                if (str(cursor, "id").equals(lastId)) {
                    ContentValues last = new ContentValues();
                    last.put("last_message", message);
                    db.update(entityTable(entityType), last, entityKey(entityType) + "=?", new String[]{entityId});
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return message;
    }

    /**
     * Applies the text change first, then replaces the attachment of the same server id.
     */
    public void updateTheEditMessageCodeSnippet(JSONObject object, String messageId, String message, int isEdited, String editedAt,
                                                int messageType, String attachment, String senderId, String receiverId) {
        updateTheEditMessageWithMessageId(object, messageId, message, isEdited, editedAt, messageType);
        ContentValues values = new ContentValues();
        values.put("attachment", attachment);
        db.update(MESSENGER, values, "message_id=?", new String[]{messageId});
    }

    /** A recalled (deleted for everyone) message from a push: its row is marked taken back (2), as the socket's recall marks it. */
    public void updateTheRecallMessage(Context context, JSONObject object) {
        // message_id may come as an array or as a single value.
        JSONArray ids = object.optJSONArray("message_id");
        if (ids == null) {
            ids = new JSONArray().put(object.optString("message_id"));
        }
        updateTheMessageStatus(ids, 2);
    }

    /**
     * The text is stored as given, with no decryption.
     */
    public void updateTheMesageByMessageId(String messageId, String message) {
        ContentValues values = new ContentValues();
        values.put("message", message);
        db.update(MESSENGER, values, "message_id=?", new String[]{messageId});
    }

    public void updateTheFlaginMessage(String messageId, int flag) {
        ContentValues values = new ContentValues();
        values.put("is_flag", flag);
        db.update(MESSENGER, values, "message_id=?", new String[]{messageId});
    }

    /**
     * type 1 sets is_flag; any other value sets is_respond_later.
     */
    public void updateTheFlagOrRespondLaterinMessage(String messageId, int type, int value) {
        ContentValues values = new ContentValues();
        values.put(type == 1 ? "is_flag" : "is_respond_later", value);
        db.update(MESSENGER, values, "message_id=?", new String[]{messageId});
    }

    /**
     * Writes into message by local id.
     */
    public void updateTheCodeSnippetData(String data, String localId, String column) {
        ContentValues values = new ContentValues();
        values.put("message", data);
        db.update(MESSENGER, values, "id=?", new String[]{localId});
    }

    /**
     * The local row id comes from android_dev_msg_id with this device's prefix removed.
     */
    public void updateThePlaceHolderData(String androidDevMsgId, String attachment) {
        ContentValues values = new ContentValues();
        values.put("attachment", attachment);
        db.update(MESSENGER, values, "id=?", new String[]{androidDevMsgId.replace(deviceMessagePrefix(), "")});
    }

    /**
     * A null callMessage changes nothing; otherwise the stored text and type are replaced.
     */
    public void updateTheMissedCallMessage(String loginUserId, JSONObject callMessage, String messageId) {
        if (callMessage == null) {
            return;
        }
        ContentValues values = new ContentValues();
        values.put("message", callMessage.optString("message"));
        values.put("message_type", callMessage.optInt("message_type"));
        db.update(MESSENGER, values, "message_id=?", new String[]{messageId});
    }

    public JSONObject getRepliedMessagebject(String messageId) {
        // Every column comes back as text (see rowToJson), or null when no row has this server id.
        List<JSONObject> rows = queryJson("SELECT * FROM messenger WHERE message_id=? LIMIT 1", messageId);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public String getTheNameAndUpdateMessage(String messageId, JSONObject object, String editedBy) {
        // Returns "" when the editor is not a known user; the message is updated either way.
        String name = getString("SELECT name FROM user WHERE user_id=?", editedBy);
        updateTheMesageByMessageId(messageId, object.optString("message"));
        return name == null ? "" : name;
    }

    public ChatMessage getMessageByUserAndMessageId(String senderId, String localId, int entityType, boolean valid, String search,
                                                    boolean isBurnout, boolean isReply, String loginUserId) {
        // Looks up the local id only.
        List<ChatMessage> list = chatMessages("id=?", new String[]{localId}, loginUserId, "1");
        return list.isEmpty() ? null : list.get(0);
    }

    public ChatMessage getMessageByUserAndMessageIdInfo(String entityId, String messageId, int entityType, boolean valid, String senderId,
                                                        boolean isBurnout, String loginUserId) {
        // Looks up the server id only.
        List<ChatMessage> list = chatMessages("message_id=?", new String[]{messageId}, loginUserId, "1");
        return list.isEmpty() ? null : list.get(0);
    }

    public String getheMessageId(String messageId, int status, boolean isAttachment) {
        // Local id of a server id, or null.
        return getString("SELECT id FROM messenger WHERE message_id=?", messageId);
    }

    public int getRowCount() {
        return getInt("SELECT COUNT(*) FROM messenger");
    }

    public String getTheLastMessageId() {
        // "0" when the table is empty, since MAX then yields NULL.
        String id = getString("SELECT MAX(message_id) FROM messenger");
        return id == null ? "0" : id;
    }

    public JSONArray getLastMessageIds() {
        JSONArray array = new JSONArray();
        // One newest id per (is_group, receiver_id, sender_id), so a direct conversation gives two
        // ids, one for each direction.
        for (JSONObject row : queryJson("SELECT MAX(message_id) AS message_id FROM messenger WHERE message_id!=0 GROUP BY is_group, receiver_id, sender_id")) {
            array.put(row.optString("message_id"));
        }
        return array;
    }

    public String getTheLastUpdateTimeFromDB() {
        // Only server-confirmed rows count, and "" when there are none.
        String time = getString("SELECT MAX(created_at) FROM messenger WHERE message_id!=0");
        return time == null ? "" : Helper.getInstance().localTimeToIndiaTime(time); // rows keep local time; the sync asks in the server's
    }

    public String getMaxMessageCreatedAt(String loginUserId) {
        return getTheLastUpdateTimeFromDB();
    }

    public String getTheLeastCreatedAt() {
        // Includes unsent rows and stays in local time, unlike getTheLastUpdateTimeFromDB.
        String time = getString("SELECT MIN(created_at) FROM messenger");
        return time == null ? "" : time;
    }

    public boolean checkIfMessageIdisZero(String loginUserId) {
        // True while the login user has at least one message the server has not confirmed.
        return isExist(MESSENGER, "message_id=0 AND sender_id=?", new String[]{loginUserId});
    }

    /**
     * Rows to send again: each carries its android_dev_msg_id, by which the server's answer finds it,
     * and a text goes encrypted as ChatActivity sends it; one with no key for its receiver yet stays.
     */
    private List<JSONObject> unsent(List<JSONObject> rows) {
        // Changes each row in place. A row that throws is left out, and the rest continue.
        List<JSONObject> ready = new ArrayList<>();
        for (JSONObject row : rows) {
            try {
                // The same local id + prefix that updateMessageSent and storeMessage strip again.
                row.put("android_dev_msg_id", row.optString("id") + deviceMessagePrefix());
                row.put("entity", row.optInt("is_group") + 1);
                if (row.optInt("message_type") == 0) {
                    String key = Helper.getInstance().getTheEncryptionSecretKey(context, row.optString("sender_id"), row.optString("receiver_id"), row.optInt("entity"), row.optString("android_dev_msg_id"));
                    // The key is built from sender, receiver, entity and android_dev_msg_id, the
                    // same inputs receivedText uses on the receiving side.
                    row.put("message", Helper.getInstance().cryptLibEncryptMessage(row.optString("message"), key, row.optInt("entity"), row.optString("receiver_id")));
                }
                // JSONObject.put with a null value removes the key, so a text whose encryption
                // returns null loses message and is skipped. Non-text rows are always kept.
                if (row.optInt("message_type") != 0 || row.has("message"))
                    ready.add(row);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return ready;
    }

    /** Messages of the login user not yet sent, with no file to upload first. */
    public List<JSONObject> getWithOutAttachmentList(String loginUserId, String connectTime) {
        // Unsent means is_sync 0 and no server id. Rows of the file types are left to
        // getUnsentMessagesswithAttachment, and the list goes oldest first so messages are sent in
        // order.
        return unsent(queryJson("SELECT * FROM messenger WHERE sender_id=? AND is_sync=0 AND (message_id=0 OR message_id IS NULL) AND NOT " + ATTACHMENT_TYPES + " ORDER BY id", loginUserId));
    }

    public List<JSONObject> getWithOutAttachmentListParticularUser(String loginUserId, String userId) {
        // Filters on receiver_id only, so userId can be a user or a group id.
        return unsent(queryJson("SELECT * FROM messenger WHERE sender_id=? AND receiver_id=? AND is_sync=0 AND (message_id=0 OR message_id IS NULL) AND NOT " + ATTACHMENT_TYPES + " ORDER BY id", loginUserId, userId));
    }

    /** The unsent attachment messages of the given local ids, or all of them when none is given. */
    public List<JSONObject> getUnsentMessagesswithAttachment(String loginUserId, String time, String localIds) {
        // Example: login "3" with localIds "42,43" gives args [3, 42, 43] and " AND id IN (?,?)".
        // Empty localIds leaves out the id filter.
        String[] ids = splitIds(localIds);
        String[] args = Arrays.copyOf(new String[]{loginUserId}, 1 + ids.length);
        System.arraycopy(ids, 0, args, 1, ids.length);
        return unsent(queryJson("SELECT * FROM messenger WHERE sender_id=? AND is_sync=0 AND (message_id=0 OR message_id IS NULL) AND " + ATTACHMENT_TYPES
                + (ids.length > 0 ? " AND id IN (" + placeholders(ids.length) + ")" : "") + " ORDER BY id", args));
    }

    /**
     * Marks a local row while its file upload runs (1) or after it ends (0).
     */
    public void updateTheFileUploadingStatus(String localId, int inProgress) {
        ContentValues values = new ContentValues();
        values.put("is_in_progress", inProgress);
        db.update(MESSENGER, values, "id=?", new String[]{localId});
    }

    /**
     * Clears the in-progress mark on every row at once.
     */
    public void updateAttachmnetProgressData() {
        ContentValues values = new ContentValues();
        values.put("is_in_progress", 0);
        db.update(MESSENGER, values, "is_in_progress=1", null);
    }

    /**
     * Removes rows that were never sent and are already marked deleted.
     */
    public void checkAndDeleteTheZeroMessageAttachments() {
        db.delete(MESSENGER, "message_id=0 AND status=0", null);
    }

    /**
     * Sets a local row's attachment to the path the server returned.
     */
    public void updateAttachmentServerResponcePath(String localId, String path) {
        ContentValues values = new ContentValues();
        values.put("attachment", path);
        db.update(MESSENGER, values, "id=?", new String[]{localId});
    }

    /** An uploaded attachment: the local row's attachment becomes the uploaded file's server path. */
    public void updateAttachments(String attachment, String localId, String uploadedPath) {
        // Matched by local id.
        ContentValues values = new ContentValues();
        values.put("attachment", uploadedPath);
        db.update(MESSENGER, values, "id=?", new String[]{localId});
    }

    /** A downloaded attachment: its local file is kept on the message. */
    public boolean updateAttachment(String filePath, String messageId, String downloadUrl) {
        // messageId is tried as server id and as local id. Returns true when a row changed.
        ContentValues values = new ContentValues();
        values.put("file_path", filePath);
        values.put("is_downloaded", 1);
        return db.update(MESSENGER, values, "message_id=? OR id=?", new String[]{messageId, messageId}) > 0;
    }

    public boolean chekIfAlreadyDownloadedFile(String messageId) {
        // True only for a server id whose file is marked downloaded.
        return isExist(MESSENGER, "message_id=? AND is_downloaded=1", new String[]{messageId});
    }

    public String updateTheMessageIsAlreadyDownloads(int viewType, String localId, String messageId) {
        // The local file of a downloaded message by local or server id, or null.
        return getString("SELECT file_path FROM messenger WHERE (id=? OR message_id=?) AND is_downloaded=1", localId, messageId);
    }

    public String getTheDocumentPath(String id, boolean isLocal) {
        // isLocal picks which id column is matched.
        return getString("SELECT file_path FROM messenger WHERE " + (isLocal ? "id" : "message_id") + "=?", id);
    }

    /** A link's preview: the message keeps the url inside the preview object (its "message"). */
    public boolean updateTheMetadataUrl(JSONObject meta, String localId, String messageId) {
        ContentValues values = new ContentValues();
        // The whole preview JSON replaces the message text, matched by local or server id. Returns
        // true when a row changed.
        values.put("message", meta.toString());
        return db.update(MESSENGER, values, "id=? OR message_id=?", new String[]{localId, messageId}) > 0;
    }

    /** Fetches the attachment of a pushed message in the background. */
    public void gcmNotification(JSONObject object) {
        // Stored with unread counting. Each message with an attachment starts its own download
        // thread.
        storeMessage(object, true);
        if (!isEmpty(object.optString("attachment"))) {
            new Thread(new ConversationAttachmentDownloader(this, object.optString("attachment"), object)).start();
        }
    }

    // ---------------------------------------------------------------- recent list

    /**
     * The conversations of the login user, newest first, from offset on. A having condition (from
     * PermissionTable) filters on orange_member and entity_id.
     */
    public List<History> getRecentList(int offset, boolean isSearch, int type, String loginUserId, String havingCondition) {
        // The inner query gives each message its conversation id (group id, or the other user) and
        // that conversation's orange flag. The outer query keeps one row per conversation with its
        // newest local id, ordered newest first. LIMIT -1 means no limit in SQLite, so OFFSET can
        // apply alone. havingCondition is put after GROUP BY as written.
        List<History> list = new ArrayList<>();
        String sql = "SELECT entity_id, is_group, MAX(id) AS last_id, orange_member FROM (SELECT m.id, m.is_group,"
                + " CASE WHEN m.is_group=1 THEN m.receiver_id WHEN m.sender_id=? THEN m.receiver_id ELSE m.sender_id END AS entity_id,"
                + " CASE WHEN m.is_group=1 THEN (SELECT g.is_orange_group FROM messenger_group g WHERE g.group_id=m.receiver_id LIMIT 1)"
                + " ELSE (SELECT u.is_orange_member FROM user u WHERE u.user_id=(CASE WHEN m.sender_id=? THEN m.receiver_id ELSE m.sender_id END) LIMIT 1) END AS orange_member"
                + " FROM messenger m WHERE m.is_group=1 OR m.sender_id=? OR m.receiver_id=?) GROUP BY entity_id, is_group"
                + (isEmpty(havingCondition) ? "" : " " + havingCondition)
                + " ORDER BY last_id DESC LIMIT -1 OFFSET ?";
        // Arguments in placeholder order: the two CASE tests, the two WHERE tests, then the
        // offset. Each conversation then costs further queries through historyWhere and toHistory.
        for (JSONObject row : queryJson(sql, loginUserId, loginUserId, loginUserId, loginUserId, String.valueOf(offset))) {
            History history = historyWhere("id=?", new String[]{row.optString("last_id")}, loginUserId);
            if (history != null) {
                list.add(history);
            }
        }
        return list;
    }

    public History getRecentMessageById(long localId, boolean isPeer, String loginUserId) {
        // Looks up the local id only.
        return historyWhere("id=?", new String[]{String.valueOf(localId)}, loginUserId);
    }

    public History getRecentMessageByIdD(long localId, boolean isPeer, String entityId, String loginUserId) {
        // Looks up the local id only, the same as getRecentMessageById.
        return historyWhere("id=?", new String[]{String.valueOf(localId)}, loginUserId);
    }

    public History getRecentMessageByMessageId(String messageId, boolean isPeer, String loginUserId) {
        // Newest row with this server id.
        return historyWhere("message_id=?", new String[]{messageId}, loginUserId);
    }

    /** After a burnout the conversation's last message still left, if any. */
    public History getTheUseLastMessageAfterBurnout(String userId, String entityId, int entityType) {
        // userId fills the conversation arguments as the login side, while the History is built
        // for AppSocket's login user.
        return historyWhere("(" + conversationWhere(entityType) + ") AND status!=0", conversationArgs(entityId, entityType, userId), AppSocket.loginUserID);
    }

    // ---------------------------------------------------------------- burnout

    /**
     * When a burnout ends, the burnout messages (status 3) of the conversation are gone (status 0).
     * True when there were any.
     */
    public boolean updateTheBurnoutMessages(String entityId, int entityType, String loginUserId) {
        // Burnout messages carry status 3; setting 0 makes them count as deleted. True when at
        // least one row changed.
        ContentValues values = new ContentValues();
        values.put("status", 0);
        return db.update(MESSENGER, values, "(" + conversationWhere(entityType) + ") AND status=3", conversationArgs(entityId, entityType, loginUserId)) > 0;
    }

    /** No burnout is running any more: every burnout message is gone. */
    public void updateAllBurnoutMessageStatus() {
        // Changes every status-3 row, in all conversations.
        ContentValues values = new ContentValues();
        values.put("status", 0);
        db.update(MESSENGER, values, "status=3", null);
    }

    // ---------------------------------------------------------------- clear history

    /**
     * Clears a conversation's history. The type is the option chosen (for everyone 1-3 in a group,
     * for oneself 5-7): 1 and 5 messages and files, 2 and 6 messages only, 3 and 7 files only; any
     * other (4, leaving a group) everything. Its counters are reset, and its last message too unless
     * only files went.
     */
    public void deleteTheUserData(String userId, int deleteType, String messageIds, boolean keepStarred, String userName, String loginUserId) {
        // Clears a user conversation (entity type 1).
        clearConversation(userId, 1, deleteType, loginUserId);
    }

    public void deleteTheGroupData(String groupId, int deleteType, String messageIds, boolean keepStarred, String userName, String loginUserId, int type) {
        // Clears a group conversation (entity type 2).
        clearConversation(groupId, 2, deleteType, loginUserId);
    }

    private void clearConversation(String entityId, int entityType, int deleteType, String loginUserId) {
        // Example: deleteType 6 removes the text messages, keeps file types 1, 23 and 26, and
        // clears last_message. deleteType 7 removes only those file types and keeps last_message.
        boolean messagesOnly = deleteType == 2 || deleteType == 6;
        boolean filesOnly = deleteType == 3 || deleteType == 7;
        String where = conversationWhere(entityType);
        if (filesOnly) {
            where = "(" + where + ") AND " + ATTACHMENT_TYPES;
        } else if (messagesOnly) {
            where = "(" + where + ") AND NOT " + ATTACHMENT_TYPES;
        }
        // Removes rows for good, unlike the status changes elsewhere.
        db.delete(MESSENGER, where, conversationArgs(entityId, entityType, loginUserId));
        ContentValues values = new ContentValues();
        values.put("unread_count", 0);
        values.put("readreceipt_count", 0);
        values.put("repondlater_count", 0);
        // All three counters go to 0 on every clear type.
        if (!filesOnly) {
            values.putNull("last_message");
        }
        db.update(entityTable(entityType), values, entityKey(entityType) + "=?", new String[]{entityId});
    }

    public void removeTheMessagesTableData() {
        // Empties messenger only; filedeck_meta keeps its rows.
        db.delete(MESSENGER, null, null);
    }

    public void removeTheMessagesTableDatas() {
        // Also clears the shared-file metadata.
        db.delete(MESSENGER, null, null);
        db.delete(META, null, null);
    }

    public List<JSONObject> getDuplicateMessageIds() {
        // Server ids stored on more than one row, each with its row count.
        return queryJson("SELECT message_id, COUNT(id) AS id_count FROM messenger WHERE message_id!=0 GROUP BY message_id HAVING COUNT(id) > 1");
    }

    /** Keeps the first row of a message stored more than once. */
    public void removeDuplicateMessage(String messageId, int count) {
        // Keeps the lowest local id, the row stored first, and deletes the other copies.
        db.execSQL("DELETE FROM messenger WHERE message_id=? AND id != (SELECT MIN(id) FROM messenger WHERE message_id=?)", new Object[]{messageId, messageId});
    }

    public List<JSONObject> getDuplicateUserIds() {
        // User ids stored on more than one row.
        return queryJson("SELECT user_id, COUNT(id) AS id_count FROM user GROUP BY user_id HAVING COUNT(id) > 1");
    }

    public void removeDuplicateUserIds(String userId, int count) {
        // Keeps the lowest row id for the user.
        db.execSQL("DELETE FROM user WHERE user_id=? AND id != (SELECT MIN(id) FROM user WHERE user_id=?)", new Object[]{userId, userId});
    }

    public void removeDuplicateGroups() {
        // Keeps the lowest row id of each group_id.
        db.execSQL("DELETE FROM messenger_group WHERE id NOT IN (SELECT MIN(id) FROM messenger_group GROUP BY group_id)");
    }

    // ---------------------------------------------------------------- users and groups

    public boolean getUserActive(String userId) {
        // Active means user_status is 1; an unknown user reads as inactive.
        return isExist(USER, "user_id=? AND user_status=1", new String[]{userId});
    }

    public boolean updateTheUserStatus(JSONObject object) {
        ContentValues values = new ContentValues();
        // Reads user_status, falling back to status. Returns true when a user row changed.
        values.put("user_status", object.optInt("user_status", object.optInt("status")));
        return db.update(USER, values, "user_id=?", new String[]{object.optString("user_id")}) > 0;
    }

    public String getTheUserName(String entityId, int entityType) {
        // "" when the id is unknown.
        String name = entityType == Values.Entity.GROUP ? getString("SELECT group_name FROM messenger_group WHERE group_id=?", entityId)
                : getString("SELECT name FROM user WHERE user_id=?", entityId);
        return name == null ? "" : name;
    }

    /** "1" for a user, "2" for a group, from is_group or the entity fields of a message. */
    public String getTheEntityType(String isGroup, String entity, String entityType) {
        // is_group wins, then entity_type, then entity; with none, the answer is "1". Example:
        // is_group "1" gives "2". A non-numeric is_group throws NumberFormatException.
        if (!isEmpty(isGroup)) {
            return String.valueOf(Integer.parseInt(isGroup.trim()) + 1);
        }
        if (!isEmpty(entityType)) {
            return entityType.trim();
        }
        return isEmpty(entity) ? "1" : entity.trim();
    }

    public String getTheUserPublickey(String userId) {
        // null when the user is unknown.
        return getString("SELECT public_key FROM user WHERE user_id=?", userId);
    }

    public JSONObject getTheGroupPublickey(String groupId) {
        // The group's key pair as text, or null when the group is unknown.
        List<JSONObject> rows = queryJson("SELECT public_key, private_key FROM messenger_group WHERE group_id=?", groupId);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public int getTheuserFavouriteStatus(String userId) {
        // 0 for an unknown user.
        return getInt("SELECT is_favourite FROM user WHERE user_id=?", userId);
    }

    public int getTheGroupFavouriteStatus(String groupId) {
        // 0 for an unknown group.
        return getInt("SELECT is_favourite FROM messenger_group WHERE group_id=?", groupId);
    }

    public void updateTheFavouriteUser(String userId, int status) {
        ContentValues values = new ContentValues();
        values.put("is_favourite", status);
        db.update(USER, values, "user_id=?", new String[]{userId});
    }

    public void updateTheFavouriteGroup(String groupId, int status) {
        ContentValues values = new ContentValues();
        values.put("is_favourite", status);
        db.update(GROUP, values, "group_id=?", new String[]{groupId});
    }

    /** 1 for a muted user, 0 for an unmuted one. */
    public int getTheUserIsMuted(String userId) {
        // Also 0 for an unknown user.
        return getInt("SELECT is_muted FROM user WHERE user_id=?", userId);
    }

    public int getTheGroupIsMuted(String groupId) {
        // 0 for an unknown group.
        return getInt("SELECT is_muted FROM messenger_group WHERE group_id=?", groupId);
    }

    public void updateTheUserMutedStatus(String userId, int status) {
        ContentValues values = new ContentValues();
        values.put("is_muted", status);
        db.update(USER, values, "user_id=?", new String[]{userId});
    }

    public void updateTheGroupMutedStatus(String groupId, int status) {
        ContentValues values = new ContentValues();
        values.put("is_muted", status);
        db.update(GROUP, values, "group_id=?", new String[]{groupId});
    }

    /**
     * Sets the group's orange flag, which toHistory and getGroupDetaisl read.
     */
    public void updateTheOrangeGroup(int isOrangeGroup, String groupId) {
        ContentValues values = new ContentValues();
        values.put("is_orange_group", isOrangeGroup);
        db.update(GROUP, values, "group_id=?", new String[]{groupId});
    }

    public void updateTheGloabalStatus(String userIds) {
        // Marks each listed user as global (is_global_user 1).
        setGlobal(userIds, 1);
    }

    public void updateTheGloablStatusAsActive(String userIds) {
        // Sets user_status 1 for the listed users; an empty list changes nothing.
        String[] ids = splitIds(userIds);
        if (ids.length > 0) {
            ContentValues values = new ContentValues();
            values.put("user_status", 1);
            db.update(USER, values, "user_id IN (" + placeholders(ids.length) + ")", ids);
        }
    }

    public void updateTheGloablStatusAsINActive(String userIds) {
        // Sets user_status 0 for the listed users; an empty list changes nothing.
        String[] ids = splitIds(userIds);
        if (ids.length > 0) {
            ContentValues values = new ContentValues();
            values.put("user_status", 0);
            db.update(USER, values, "user_id IN (" + placeholders(ids.length) + ")", ids);
        }
    }

    /**
     * One update for all listed ids through an IN list of bind arguments.
     */
    private void setGlobal(String userIds, int isGlobal) {
        String[] ids = splitIds(userIds);
        if (ids.length > 0) {
            ContentValues values = new ContentValues();
            values.put("is_global_user", isGlobal);
            db.update(USER, values, "user_id IN (" + placeholders(ids.length) + ")", ids);
        }
    }

    public boolean isgroupExits(int groupId) {
        // True when the group row exists.
        return isExist(GROUP, "group_id=?", new String[]{String.valueOf(groupId)});
    }

    public boolean isgroupMemberExits(String userId, int groupId) {
        // True when the user is listed in the group's members.
        return isExist(GROUP_MEMBERS, "user_id=? AND group_id=?", new String[]{userId, String.valueOf(groupId)});
    }

    /** Adds a group (or updates it when it is there); returns its row id, -1 on failure. */
    public long createAddNewGroup(JSONObject group, boolean isNew) {
        // The group id is group_id, else id. Only keys present in the payload are written, so an
        // update keeps the other columns. Returns the existing local id when the update changed a
        // row, -1 when it did not, or the insert's result for a new group.
        String groupId = group.optString("group_id", group.optString("id"));
        ContentValues values = new ContentValues();
        values.put("group_id", groupId);
        putIfHas(values, group, "group_name", "group_name");
        putIfHas(values, group, "group_avatar", "group_avatar");
        putIfHas(values, group, "created_by", "created_by");
        putIfHas(values, group, "group_description", "group_description");
        putIfHas(values, group, "public_key", "public_key");
        putIfHas(values, group, "private_key", "private_key");
        putIfHas(values, group, "is_orange_group", "is_orange_group");
        putIfHas(values, group, "is_active", "is_active");
        putIfHas(values, group, "created_at", "created_at");
        String id = getString("SELECT id FROM messenger_group WHERE group_id=?", groupId);
        if (id != null) {
            return db.update(GROUP, values, "id=?", new String[]{id}) > 0 ? Long.parseLong(id) : -1;
        }
        return insert(GROUP, values);
    }

    /**
     * Skips absent keys and JSON null, and writes the value as text.
     */
    private static void putIfHas(ContentValues values, JSONObject object, String key, String column) {
        if (object.has(key) && !object.isNull(key)) {
            values.put(column, object.opt(key).toString());
        }
    }

    /**
     * The group id comes from group_id, else id, as in createAddNewGroup. Each member is updated
     * when the (group, user) pair exists and inserted otherwise, so repeated calls do not
     * duplicate members.
     */
    public void addOrupdateGroupMembers(JSONArray members, JSONObject group) {
        if (members == null) {
            return;
        }
        String groupId = group.optString("group_id", group.optString("id"));
        for (int i = 0; i < members.length(); i++) {
            JSONObject member = members.optJSONObject(i);
            if (member == null) {
                continue;
            }
            // The member id is user_id, else member_id.
            String userId = member.optString("user_id", member.optString("member_id"));
            ContentValues values = new ContentValues();
            values.put("group_id", groupId);
            values.put("user_id", userId);
            putIfHas(values, member, "user_role", "user_role");
            putIfHas(values, member, "user_status", "user_status");
            putIfHas(values, member, "member_color", "member_color");
            if (isExist(GROUP_MEMBERS, "group_id=? AND user_id=?", new String[]{groupId, userId})) {
                db.update(GROUP_MEMBERS, values, "group_id=? AND user_id=?", new String[]{groupId, userId});
            } else {
                insert(GROUP_MEMBERS, values);
            }
        }
    }

    /** Members added to a group (group_members is a JSON array, or one id). Returns -1 on failure. */
    public long updateGroupMembers(JSONObject data) {
        // Turns every form into member objects. A comma list goes through splitIds, and array
        // items that are ids are wrapped as {"user_id": id}. Returns the member count.
        try {
            JSONArray members = data.optJSONArray("group_members");
            if (members == null) {
                members = new JSONArray();
                for (String id : splitIds(data.optString("group_members"))) {
                    members.put(new JSONObject().put("user_id", id));
                }
            } else {
                JSONArray objects = new JSONArray();
                for (int i = 0; i < members.length(); i++) {
                    objects.put(members.opt(i) instanceof JSONObject ? members.opt(i) : new JSONObject().put("user_id", members.opt(i).toString()));
                }
                members = objects;
            }
            addOrupdateGroupMembers(members, data);
            return members.length();
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
    }

    public boolean removeGroupMember(String userIds, String groupId) {
        // Square brackets are stripped first, so "[4,5]" and "4,5" both give [4, 5]. The group id
        // goes last, after the IN arguments, to match the SQL.
        String[] ids = splitIds(userIds.replace("[", "").replace("]", ""));
        if (ids.length == 0) {
            return false;
        }
        String[] args = Arrays.copyOf(ids, ids.length + 1);
        args[ids.length] = groupId;
        return db.delete(GROUP_MEMBERS, "user_id IN (" + placeholders(ids.length) + ") AND group_id=?", args) > 0;
    }

    /**
     * Sets the member's role in one group.
     */
    public void updataGroupMemberRole(String groupId, String memberId, String role) {
        ContentValues values = new ContentValues();
        values.put("user_role", role);
        db.update(GROUP_MEMBERS, values, "group_id=? AND user_id=?", new String[]{groupId, memberId});
    }

    /**
     * A group with its creator (user_id, name, user_avatar), the login user's membership
     * (user_role, user_status) and its type (group_type: 1 for an orange group).
     */
    public JSONObject getGroupDetaisl(String groupId, String loginUserId) {
        // The login user's role and status come from subqueries. The LEFT JOIN still returns the
        // group when its creator is not a known user.
        List<JSONObject> rows = queryJson("SELECT g.*, g.created_by AS user_id, u.name, u.user_avatar, g.is_orange_group AS group_type,"
                + " (SELECT user_role FROM group_members WHERE group_id=g.group_id AND user_id=?) AS user_role,"
                + " (SELECT user_status FROM group_members WHERE group_id=g.group_id AND user_id=?) AS user_status"
                + " FROM messenger_group g LEFT JOIN user u ON u.user_id=g.created_by WHERE g.group_id=?", loginUserId, loginUserId, groupId);
        // An empty object, never null, when the group is unknown.
        return rows.isEmpty() ? new JSONObject() : rows.get(0);
    }

    /** The text of a group event message (type = message_type) for the events list. */
    public String getGroupNotification(int messageType, String userName, String message, boolean isMine, String loginUserId) {
        // Joins name and text with one space; a null message gives just the name and a space.
        return userName + " " + (message == null ? "" : message);
    }

    public String getGroupDeleteMessage(String message, String userName, boolean isMine, String loginUserId) {
        // Same joining as getGroupNotification.
        return userName + " " + (message == null ? "" : message);
    }

    /**
     * The unread received messages of the conversations that are not muted, for the notification:
     * {"user": {user id: [messages]}, "group": {group id: [messages]}}, each list newest first.
     */
    public JSONObject getTheNotificationData(String loginUserId) {
        JSONObject object = new JSONObject();
        try {
            // Direct messages addressed to the login user. IFNULL treats a sender with no user row
            // as unmuted.
            object.put("user", byEntity(queryJson("SELECT m.*, m.is_trumpet AS trumpet, m.sender_id AS user_id, m.sender_id AS entity_id, u.name,"
                    + " u.user_avatar AS sender_profile_pic, u.user_status FROM messenger m LEFT JOIN user u ON u.user_id=m.sender_id"
                    + " WHERE m.is_group=0 AND m.receiver_id=? AND m.sender_id!=? AND m.is_read=0 AND m.status!=0 AND IFNULL(u.is_muted, 0)=0 ORDER BY m.id DESC",
                    loginUserId, loginUserId)));
            // The inner JOIN keeps only groups stored locally, and each group's own is_muted
            // decides.
            object.put("group", byEntity(queryJson("SELECT m.*, m.is_trumpet AS trumpet, m.sender_id AS user_id, m.receiver_id AS entity_id, u.name,"
                    + " u.user_avatar AS sender_profile_pic, g.group_name FROM messenger m JOIN messenger_group g ON g.group_id=m.receiver_id"
                    + " LEFT JOIN user u ON u.user_id=m.sender_id WHERE m.is_group=1 AND m.sender_id!=? AND m.is_read=0 AND m.status!=0 AND g.is_muted=0 ORDER BY m.id DESC",
                    loginUserId)));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return object;
    }

    /**
     * Keeps row order, so each entity's list stays newest first as the queries sorted it.
     */
    private static JSONObject byEntity(List<JSONObject> rows) throws Exception {
        JSONObject object = new JSONObject();
        for (JSONObject row : rows) {
            JSONArray list = object.optJSONArray(row.optString("entity_id"));
            if (list == null) {
                object.put(row.optString("entity_id"), list = new JSONArray());
            }
            list.put(row);
        }
        return object;
    }

    /** Any record the server pushes of a My Deck file upload. */
    public void addRecord(JSONObject object) {
        // Stored through the My Deck file upsert, keyed by file_id.
        addRecordLocalDb(object);
    }

    // ---------------------------------------------------------------- media, docs, links

    private GalleryModel toGalleryModel(Cursor m) {
        // A link row gets type 17 and its whole text as path. A file row takes its name from the
        // attachment path and its type from FileFormatHelper, and the renamed name comes from
        // filedeck_meta.
        GalleryModel model = new GalleryModel();
        model.setId(str(m, "id"));
        model.setMessageID(str(m, "message_id"));
        model.setSenderid(str(m, "sender_id"));
        model.setReceiverid(str(m, "receiver_id"));
        // the gallery lists give is_group (0 a user, 1 a group): their taps add 1 for the viewer
        model.setEntity(num(m, "is_group"));
        model.setCreatedAt(str(m, "created_at"));
        model.setMessageMemory(dbl(m, "message_memory"));
        model.setFileSize(Helper.getInstance().convertData(dbl(m, "message_memory")));
        model.setDownloaded(num(m, "is_downloaded") == 1);
        model.setComments(str(m, "comments"));
        model.setTags(str(m, "tags"));
        int messageType = num(m, "message_type");
        // Text and metadata messages here are the link rows that LINK_CONDITION selected.
        if (messageType == Values.MessageType.MESSAGE_TYPE_TEXT || messageType == Values.MessageType.MESSAGE_TYPE_METADATA_MESSAGE) {
            model.setType(LINK_TYPE);
            model.setPath(str(m, "message"));
            model.setLink(Helper.getInstance().getTheUrlFormString(str(m, "message")));
            return model;
        }
        String path = str(m, "attachment");
        // The name after the last slash. Example: "uploads/a/report.pdf" gives "report.pdf" with
        // extension "pdf". A name without a dot gets extension "".
        String name = path == null ? "" : path.substring(path.lastIndexOf('/') + 1);
        // a downloaded attachment is its file on the device, as its chat message names it (toChatMessage)
        model.setPath(num(m, "is_downloaded") == 1 && !isEmpty(str(m, "file_path")) ? str(m, "file_path") : path);
        model.setType(FileFormatHelper.getInstance().getFileTypeCodeFromPath(name));
        model.setFileName(name);
        model.setFileExtention(name.contains(".") ? name.substring(name.lastIndexOf('.') + 1) : "");
        // Filled only for queries that join filedeck_meta; elsewhere "".
        String edited = str(m, "filename");
        model.setEditedFileName(edited == null ? "" : edited);
        return model;
    }

    /** mediaOnly: 1 images and videos only, -1 no images or videos, 0 all. Deleted (0) and taken back by their sender (2) left out. */
    private List<GalleryModel> gallery(String where, String[] args, int mediaOnly) {
        // The LEFT JOIN keeps files that have no metadata row.
        List<GalleryModel> list = new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("SELECT m.*, f.filename, f.comments, f.tags FROM messenger m LEFT JOIN filedeck_meta f ON f.message_id=m.message_id WHERE m.status NOT IN (0, 2) AND ("
                    + where + ") ORDER BY m.id DESC", args);
            while (cursor != null && cursor.moveToNext()) {
                GalleryModel model = toGalleryModel(cursor);
                // Types 1 and 2 are the image and video codes that FileFormatHelper gives.
                boolean media = model.getType() == 1 || model.getType() == 2;
                // Example: a PDF (neither 1 nor 2) passes with mediaOnly -1 or 0 and is dropped
                // with 1.
                if (mediaOnly == 0 || (mediaOnly == 1) == media) {
                    list.add(model);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return list;
    }

    /**
     * Only message_type 1 (attachments); voice notes (23) and code snippets (26) are not included.
     */
    private static final String FILE_TYPE = "m.message_type=1";

    public List<GalleryModel> getMedia(String entityId, int entityType, boolean all, boolean isBurnout, String loginUserId) {
        // Matches only a user id equal to the login user.
        if (entityType == Values.Entity.USER && entityId != null && entityId.equals(loginUserId)) { // one's own media (Settings -> Files, one's own profile)
            return getUserMedia(isBurnout, loginUserId);
        }
        // Images and videos of one conversation.
        return gallery("(" + conversationWhere(entityType) + ") AND " + FILE_TYPE, conversationArgs(entityId, entityType, loginUserId), 1);
    }

    public List<GalleryModel> getDocs(String entityId, int entityType, boolean isBurnout, String loginUserId) {
        // Attachments of one conversation that are neither images nor videos.
        return gallery("(" + conversationWhere(entityType) + ") AND " + FILE_TYPE, conversationArgs(entityId, entityType, loginUserId), -1);
    }

    public List<GalleryModel> getLinks(String entityId, int entityType, boolean isBurnout, String loginUserId) {
        // Link messages of one conversation.
        return gallery("(" + conversationWhere(entityType) + ") AND " + LINK_CONDITION, conversationArgs(entityId, entityType, loginUserId), 0);
    }

    public List<GalleryModel> getUserMedia(boolean isBurnout, String loginUserId) {
        // Images and videos from every conversation stored on the device.
        return gallery(FILE_TYPE, new String[0], 1);
    }

    public List<GalleryModel> getUserDocs(boolean isBurnout, String loginUserId) {
        // Non-media attachments from every conversation.
        return gallery(FILE_TYPE, new String[0], -1);
    }

    public List<GalleryModel> getUserLinks(boolean isBurnout, String loginUserId) {
        // Links from every conversation.
        return gallery(LINK_CONDITION, new String[0], 0);
    }

    public GalleryModel getGallayModelObjectByMessageId(String messageId, int entityType) {
        // A message of any kind, file or link, that is not deleted or taken back. The caller's
        // entity type replaces the is_group value.
        List<GalleryModel> list = gallery("m.message_id=?", new String[]{messageId}, 0);
        if (list.isEmpty()) {
            return null;
        }
        list.get(0).setEntity(entityType);
        return list.get(0);
    }

    /**
     * The shared files of a conversation, filtered by date range, file type, tag and direction
     * (sent or received); an empty filter lets everything through.
     */
    public List<GalleryModel> getTheFileFileters(String entityId, int entityType, String fromDate, String toDate, String fileType, String tag,
                                                 boolean sent, boolean received, String search) {
        // Includes all three file types. Conditions use the m. and f. aliases of gallery's join,
        // and args are appended in the same order as the placeholders.
        StringBuilder where = new StringBuilder("(" + conversationWhere(entityType) + ") AND " + ATTACHMENT_TYPES);
        List<String> args = new ArrayList<>(Arrays.asList(conversationArgs(entityId, entityType, AppSocket.loginUserID)));
        if (!isEmpty(fromDate)) {
            where.append(" AND date(m.created_at) >= date(?)");
            args.add(fromDate);
        }
        if (!isEmpty(toDate)) {
            where.append(" AND date(m.created_at) <= date(?)");
            args.add(toDate);
        }
        where.append(typeCondition("m.attachment", fileType, args));
        if (!isEmpty(tag)) {
            where.append(" AND f.tags LIKE ?");
            args.add("%" + tag + "%");
        }
        // Sent-only or received-only filters by sender; both or neither leaves the direction open.
        if (sent && !received) {
            where.append(" AND m.sender_id=?");
            args.add(AppSocket.loginUserID);
        } else if (received && !sent) {
            where.append(" AND m.sender_id!=?");
            args.add(AppSocket.loginUserID);
        }
        // Matches the server path or the renamed name.
        if (!isEmpty(search)) {
            where.append(" AND (m.attachment LIKE ? OR f.filename LIKE ?)");
            args.add("%" + search + "%");
            args.add("%" + search + "%");
        }
        List<GalleryModel> list = gallery(where.toString(), args.toArray(new String[0]), 0);
        for (GalleryModel model : list) {
            // Replaces is_group with the caller's entity type, 1 or 2.
            model.setEntity(entityType);
        }
        return list;
    }

    // ---------------------------------------------------------------- shared file metadata (filedeck_meta)

    private void upsertMeta(String messageId, ContentValues values) {
        // message_id and created_at are set only on insert, so an update never changes the row's
        // creation time.
        if (isExist(META, "message_id=?", new String[]{messageId})) {
            db.update(META, values, "message_id=?", new String[]{messageId});
        } else {
            values.put("message_id", messageId);
            values.put("created_at", now());
            insert(META, values);
        }
    }

    /**
     * Creates the metadata row when the file has none yet.
     */
    public void updateTheFileName(String fileName, String messageId) {
        ContentValues values = new ContentValues();
        values.put("filename", fileName);
        upsertMeta(messageId, values);
    }

    public void addOrUpdateTag(JSONArray tags, String messageId, String loginUserId) {
        // Stored tags come first, then new ones not already there. Example: ["a"] plus ["a","b"]
        // gives ["a","b"].
        JSONArray all = added(metaTags(messageId), tags);
        ContentValues values = new ContentValues();
        values.put("tags", all.toString());
        upsertMeta(messageId, values);
    }

    /**
     * tags is a comma list; a stored tag goes only when it matches a listed one exactly.
     */
    public void removeTags(String tags, String messageId, String loginUserId) {
        JSONArray all = metaTags(messageId);
        JSONArray left = new JSONArray();
        List<String> remove = Arrays.asList(splitIds(tags));
        for (int i = 0; i < all.length(); i++) {
            if (!remove.contains(all.optString(i))) {
                left.put(all.optString(i));
            }
        }
        ContentValues values = new ContentValues();
        values.put("tags", left.toString());
        upsertMeta(messageId, values);
    }

    public String getTheTags(String messageId) {
        // Comma-joined, or "" when there are none.
        return joined(metaTags(messageId));
    }

    private JSONArray metaTags(String messageId) {
        // An empty array when the row, or valid array text, is missing.
        return stringToArray(getString("SELECT tags FROM filedeck_meta WHERE message_id=?", messageId));
    }

    /**
     * Appends the whole comment object to the stored array, and sets user_id to this commenter.
     */
    public void addTheCommentToDB(JSONObject object) {
        String messageId = object.optString("message_id");
        JSONArray comments = stringToArray(getString("SELECT comments FROM filedeck_meta WHERE message_id=?", messageId));
        comments.put(object);
        ContentValues values = new ContentValues();
        values.put("comments", comments.toString());
        values.put("user_id", object.optString("user_id"));
        upsertMeta(messageId, values);
    }

    /** The server's file metadata (names, tags, comments) of shared files. */
    public void updateTheMetaInfo(JSONArray array) {
        // Upserts one row per message_id. Fields missing from an entry keep their stored values,
        // and tags and comments are stored as the text sent.
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject object = array.optJSONObject(i);
            if (object == null) {
                continue;
            }
            ContentValues values = new ContentValues();
            putIfHas(values, object, "filename", "filename");
            putIfHas(values, object, "tags", "tags");
            putIfHas(values, object, "comments", "comments");
            putIfHas(values, object, "user_id", "user_id");
            putIfHas(values, object, "updated_at", "updated_at");
            upsertMeta(object.optString("message_id"), values);
        }
    }

    /** The comments of a shared file, oldest first. */
    public List<CommentModel> getTheComments(String messageId) {
        // Entries that are not objects are skipped. Each name comes from the user table, or ""
        // when unknown. The time is "time", else created_at.
        List<CommentModel> list = new ArrayList<>();
        JSONArray comments = stringToArray(getString("SELECT comments FROM filedeck_meta WHERE message_id=?", messageId));
        for (int i = 0; i < comments.length(); i++) {
            JSONObject comment = comments.optJSONObject(i);
            if (comment == null) {
                continue;
            }
            CommentModel model = new CommentModel();
            model.setMessageID(messageId);
            model.setUserid(comment.optString("user_id"));
            model.setName(getTheUserName(comment.optString("user_id"), 1));
            model.setCommentdata(comment.optString("comment"));
            model.setCreatedAt(comment.optString("time", comment.optString("created_at")));
            list.add(model);
        }
        return list;
    }

    public int getTheCommentsCount(String messageId) {
        // 0 when there are no comments or the text is not an array.
        return stringToArray(getString("SELECT comments FROM filedeck_meta WHERE message_id=?", messageId)).length();
    }

    /** A shared file deleted from the files list: the message is marked deleted and its downloaded copy removed. */
    public void deleteTheMessage(String messageId, String path, boolean isDownloaded) {
        // The local file is removed only when isDownloaded is set and a file_path is stored. The
        // message then goes to status 0 and its metadata row is removed.
        if (isDownloaded) {
            String filePath = getString("SELECT file_path FROM messenger WHERE message_id=?", messageId);
            if (filePath != null) {
                new File(filePath).delete();
            }
        }
        updateTheMessageStatus(new JSONArray().put(messageId), 0);
        db.delete(META, "message_id=?", new String[]{messageId});
    }

    public String getTheMaxFileDeckUpdateTime() {
        // "" when filedeck_meta is empty.
        String time = getString("SELECT MAX(updated_at) FROM filedeck_meta");
        return time == null ? "" : time;
    }

    /** Type 28 messages carry a renamed or updated shared file. */
    public void updateTheFileNameChangeOrUpdated(JSONObject object) {
        // The target message is the inner message_id, else the outer original_message_id.
        JSONObject message = object.optJSONObject("message");
        if (message != null && message.has("filename")) {
            updateTheFileName(message.optString("filename"), message.optString("message_id", object.optString("original_message_id")));
        }
    }

    public void updateTheFileNameChangeOrUpdatedDownloaded(JSONObject object) {
        // is_downloaded goes back to 0, so toChatMessage and toGalleryModel show the new
        // attachment path rather than the old local file.
        JSONObject message = object.optJSONObject("message");
        if (message != null && message.has("attachment")) {
            ContentValues values = new ContentValues();
            values.put("attachment", message.optString("attachment"));
            values.put("is_downloaded", 0);
            db.update(MESSENGER, values, "message_id=?", new String[]{message.optString("message_id", object.optString("original_message_id"))});
        }
    }

    /**
     * The union of the tags of the listed messages, in first-seen order without repeats; an empty
     * list gives [].
     */
    public JSONArray getTheTagList(int entityType, String entityId, String messageIds) {
        JSONArray all = new JSONArray();
        String[] ids = splitIds(messageIds);
        if (ids.length == 0) {
            return all;
        }
        for (JSONObject row : queryJson("SELECT tags FROM filedeck_meta WHERE message_id IN (" + placeholders(ids.length) + ")", ids)) {
            JSONArray tags = stringToArray(row.optString("tags"));
            for (int i = 0; i < tags.length(); i++) {
                if (!contains(all, tags.optString(i))) {
                    all.put(tags.optString(i));
                }
            }
        }
        return all;
    }

    /**
     * Only text starting with "[" is parsed. null, other text or invalid JSON give an empty array,
     * so callers can append to the result without null checks.
     */
    private static JSONArray stringToArray(String value) {
        try {
            if (!isEmpty(value) && value.trim().startsWith("[")) {
                return new JSONArray(value);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return new JSONArray();
    }

    /**
     * Compares by optString text, so the number 5 and "5" count as the same value.
     */
    private static boolean contains(JSONArray array, String value) {
        for (int i = 0; i < array.length(); i++) {
            if (array.optString(i).equals(value)) {
                return true;
            }
        }
        return false;
    }

    // ---------------------------------------------------------------- My Deck

    private void upsert(String table, String key, String id, ContentValues values) {
        // The key column is written only on insert, since an update already matches on it.
        if (isExist(table, key + "=?", new String[]{id})) {
            db.update(table, values, key + "=?", new String[]{id});
        } else {
            values.put(key, id);
            insert(table, values);
        }
    }

    /**
     * Copies the listed columns plus both timestamps from each row, then upserts by that row's
     * key. Entries that are not objects are skipped.
     */
    private void storeRows(String table, String key, JSONArray rows, String... columns) {
        for (int i = 0; rows != null && i < rows.length(); i++) {
            JSONObject row = rows.optJSONObject(i);
            if (row == null) {
                continue;
            }
            ContentValues values = new ContentValues();
            for (String column : columns) {
                putIfHas(values, row, column, column);
            }
            putIfHas(values, row, "created_at", "created_at");
            putIfHas(values, row, "updated_at", "updated_at");
            upsert(table, key, row.optString(key), values);
        }
    }

    public void storeMyDeckFolder(JSONArray folders) {
        // Folder rows keyed by folder_id.
        storeRows("mydeck_folder", "folder_id", folders, "folder_type", "reference_id", "folder_name", "file_path", "folderpaths", "status");
    }

    /**
     * Each row links an ancestor folder to a descendant at a depth: 0 for the folder itself, 1 for
     * a direct child. A pair already stored is skipped, so its depth is not updated.
     */
    public void stroeMyDeckFolderPaths(JSONArray paths) {
        for (int i = 0; paths != null && i < paths.length(); i++) {
            JSONObject row = paths.optJSONObject(i);
            if (row != null && !isExist("mydeck_folder_paths", "ancestor=? AND descendant=?", new String[]{row.optString("ancestor"), row.optString("descendant")})) {
                ContentValues values = new ContentValues();
                values.put("ancestor", row.optInt("ancestor"));
                values.put("descendant", row.optInt("descendant"));
                values.put("depth", row.optInt("depth"));
                insert("mydeck_folder_paths", values);
            }
        }
    }

    public void updateTheFolderPath(JSONArray paths) {
        // Adds only path rows not already stored.
        stroeMyDeckFolderPaths(paths);
    }

    public void stroeMyDeckFolderComments(JSONArray comments) {
        // Folder comments keyed by comment_id.
        storeRows("mydeck_folder_comments", "comment_id", comments, "user_id", "folder_id", "comment");
    }

    public void stroeMyDeckFolderTags(JSONArray tags) {
        // One tag row per folder, keyed by folder_id.
        storeRows("mydeck_folder_tags", "folder_id", tags, "tags");
    }

    public void stroeMyDeckFiles(JSONArray files) {
        // File rows keyed by file_id.
        storeRows("mydeck_files", "file_id", files, "folder_id", "filename", "file_path", "file_extension", "reference_id", "relative_path", "file_size", "status");
    }

    public void stroeMyDeckFilesComments(JSONArray comments) {
        // File comments keyed by comment_id.
        storeRows("mydeck_file_comments", "comment_id", comments, "user_id", "file_id", "comment");
    }

    public void stroeMyDeckFilesTags(JSONArray tags) {
        // One tag row per file, keyed by file_id.
        storeRows("mydeck_file_tags", "file_id", tags, "tags");
    }

    public void createDirectory(JSONObject folder) {
        // Stores the folder, then its path rows from folderpaths, so queries that need the paths
        // table can find it.
        storeMyDeckFolder(new JSONArray().put(folder));
        stroeMyDeckFolderPaths(folder.optJSONArray("folderpaths"));
    }

    public void addRecordLocalDb(JSONObject file) {
        // Upserts one file row by file_id.
        stroeMyDeckFiles(new JSONArray().put(file));
    }

    public void updateTheMydeckFolderName(JSONObject object) {
        // Renames by folder_id.
        ContentValues values = new ContentValues();
        values.put("folder_name", object.optString("folder_name"));
        db.update("mydeck_folder", values, "folder_id=?", new String[]{object.optString("folder_id")});
    }

    public void updateTheMydeckFileName(JSONObject object) {
        // Renames by file_id.
        ContentValues values = new ContentValues();
        values.put("filename", object.optString("filename"));
        db.update("mydeck_files", values, "file_id=?", new String[]{object.optString("file_id")});
    }

    /** Deletes the folders and everything below them. */
    public void deleteTheFolderINLocal(String folderIds, String rootFolderIds) {
        // For each folder, every descendant found in the paths table loses its files, folder row,
        // tags and comments. Then the folder's own files, row and path rows go.
        for (String id : splitIds(folderIds)) {
            for (JSONObject row : queryJson("SELECT descendant FROM mydeck_folder_paths WHERE ancestor=?", id)) {
                String child = row.optString("descendant");
                db.delete("mydeck_files", "folder_id=?", new String[]{child});
                db.delete("mydeck_folder", "folder_id=?", new String[]{child});
                db.delete("mydeck_folder_tags", "folder_id=?", new String[]{child});
                db.delete("mydeck_folder_comments", "folder_id=?", new String[]{child});
            }
            db.delete("mydeck_files", "folder_id=?", new String[]{id});
            db.delete("mydeck_folder", "folder_id=?", new String[]{id});
            db.delete("mydeck_folder_paths", "ancestor=? OR descendant=?", new String[]{id, id});
        }
    }

    public void deleteFiles(String fileIds) {
        // The same id list removes the files with their tags and comments; an empty list does
        // nothing.
        String[] ids = splitIds(fileIds);
        if (ids.length > 0) {
            db.delete("mydeck_files", "file_id IN (" + placeholders(ids.length) + ")", ids);
            db.delete("mydeck_file_tags", "file_id IN (" + placeholders(ids.length) + ")", ids);
            db.delete("mydeck_file_comments", "file_id IN (" + placeholders(ids.length) + ")", ids);
        }
    }

    /**
     * Upserts by comment_id, so a repeated comment id replaces the stored text.
     */
    public void addFolderComment(int commentId, int userId, int folderId, String comment, String time) {
        ContentValues values = new ContentValues();
        values.put("user_id", userId);
        values.put("folder_id", folderId);
        values.put("comment", comment);
        values.put("created_at", time);
        upsert("mydeck_folder_comments", "comment_id", String.valueOf(commentId), values);
    }

    /**
     * Upserts by comment_id, the same as folder comments.
     */
    public void addFileComment(int commentId, int userId, int fileId, String comment, String time) {
        ContentValues values = new ContentValues();
        values.put("user_id", userId);
        values.put("file_id", fileId);
        values.put("comment", comment);
        values.put("created_at", time);
        upsert("mydeck_file_comments", "comment_id", String.valueOf(commentId), values);
    }

    /** Adds the tags to the folder's stored ones. */
    public void addorupdateTheMydeckFolderTag(int folderId, JSONArray tags) {
        // Merges without repeats and writes the folder's single tag row.
        putTags("mydeck_folder_tags", "folder_id", folderId, added(getTheMyDeckFolderTags(folderId), tags));
    }

    /** Adds the tags to the file's stored ones. */
    public void addorupdateTheMydeckTag(int fileId, JSONArray tags) {
        // Merges without repeats and writes the file's single tag row.
        putTags("mydeck_file_tags", "file_id", fileId, added(fileTags(fileId), tags));
    }

    /**
     * Tags are stored as JSON array text in the single row for the id.
     */
    private void putTags(String table, String key, int id, JSONArray tags) {
        ContentValues values = new ContentValues();
        values.put("tags", tags.toString());
        upsert(table, key, String.valueOf(id), values);
    }

    /** all, with each of the tags that it does not hold yet put after its own. */
    private static JSONArray added(JSONArray all, JSONArray tags) {
        for (int i = 0; tags != null && i < tags.length(); i++) {
            if (!contains(all, tags.optString(i))) {
                all.put(tags.optString(i));
            }
        }
        return all;
    }

    /** Tags as the tag screens split them: joined by commas. */
    private static String joined(JSONArray tags) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < tags.length(); i++) {
            text.append(i == 0 ? "" : ",").append(tags.optString(i));
        }
        return text.toString();
    }

    /**
     * Removes the listed tags by exact match and rewrites the folder's tag row, creating it when
     * absent.
     */
    public void removeMyDeckFolderTags(String tags, int folderId) {
        JSONArray all = stringToArray(getString("SELECT tags FROM mydeck_folder_tags WHERE folder_id=?", String.valueOf(folderId)));
        JSONArray left = new JSONArray();
        List<String> remove = Arrays.asList(splitIds(tags));
        for (int i = 0; i < all.length(); i++) {
            if (!remove.contains(all.optString(i))) {
                left.put(all.optString(i));
            }
        }
        putTags("mydeck_folder_tags", "folder_id", folderId, left);
    }

    /**
     * Removes the listed tags by exact match and rewrites the file's tag row.
     */
    public void removeMyDecFileTags(String tags, int fileId) {
        JSONArray all = fileTags(fileId);
        JSONArray left = new JSONArray();
        List<String> remove = Arrays.asList(splitIds(tags));
        for (int i = 0; i < all.length(); i++) {
            if (!remove.contains(all.optString(i))) {
                left.put(all.optString(i));
            }
        }
        putTags("mydeck_file_tags", "file_id", fileId, left);
    }

    public String getTheMyDeckFolderTag(int folderId) {
        // Comma-joined folder tags.
        return getTags(folderId);
    }

    /**
     * Ordered by created_at as text. The LEFT JOIN keeps comments from users not stored locally.
     */
    public List<CommentModel> getUserFileComments(String loginUserId, int fileId) {
        List<CommentModel> list = new ArrayList<>();
        for (JSONObject row : queryJson("SELECT c.*, u.name FROM mydeck_file_comments c LEFT JOIN user u ON u.user_id=c.user_id WHERE c.file_id=? ORDER BY c.created_at",
                String.valueOf(fileId))) {
            CommentModel model = new CommentModel();
            model.setMessageID(row.optString("file_id"));
            model.setUserid(row.optString("user_id"));
            model.setName(row.optString("name"));
            model.setCommentdata(row.optString("comment"));
            model.setCreatedAt(row.optString("created_at"));
            list.add(model);
        }
        return list;
    }

    /** A folder downloaded (1, at path) or its copy gone (0). */
    public void updateTheDownloadStatusOfFolder(int isDownloaded, int folderId, String path) {
        // Also overwrites file_path with path, whatever the flag.
        ContentValues values = new ContentValues();
        values.put("is_downloaded", isDownloaded);
        values.put("file_path", path);
        db.update("mydeck_folder", values, "folder_id=?", new String[]{String.valueOf(folderId)});
    }

    /**
     * Matches on file_id only.
     */
    public void updateTheDownloadStatus(int isDownloaded, int folderId, int fileId, String path) {
        ContentValues values = new ContentValues();
        values.put("is_downloaded", isDownloaded);
        values.put("file_path", path);
        db.update("mydeck_files", values, "file_id=?", new String[]{String.valueOf(fileId)});
    }

    public String getTheMyDeckFileTags(int fileId) {
        // Comma-joined file tags.
        return joined(fileTags(fileId));
    }

    private JSONArray fileTags(int fileId) {
        // An empty array when the file has no tag row.
        return stringToArray(getString("SELECT tags FROM mydeck_file_tags WHERE file_id=?", String.valueOf(fileId)));
    }

    /** Adds to tagArray the tags of the given files (comma-separated ids). */
    public JSONArray getTheMyDeckFileTags(String fileIds, int folderId, JSONArray tagArray) {
        // Adds each file's tags after those already in tagArray, which is changed in place. Ids
        // are parsed as int, so a non-numeric id throws.
        JSONArray all = tagArray == null ? new JSONArray() : tagArray;
        for (String id : splitIds(fileIds)) {
            added(all, fileTags(Integer.parseInt(id)));
        }
        return all;
    }

    public JSONArray getTheMyDeckFolderTags(int folderId) {
        // An empty array when the folder has no tag row.
        return stringToArray(getString("SELECT tags FROM mydeck_folder_tags WHERE folder_id=?", String.valueOf(folderId)));
    }

    public String getTags(int folderId) {
        // Comma-joined folder tags.
        return joined(getTheMyDeckFolderTags(folderId));
    }

    public List<CommentModel> getUserComments(int userId, int folderId) {
        List<CommentModel> list = new ArrayList<>();
        // Comments of one folder, ordered by created_at text, with each commenter's stored name.
        for (JSONObject row : queryJson("SELECT c.*, u.name FROM mydeck_folder_comments c LEFT JOIN user u ON u.user_id=c.user_id WHERE c.folder_id=? ORDER BY c.created_at",
                String.valueOf(folderId))) {
            CommentModel model = new CommentModel();
            model.setMessageID(row.optString("folder_id"));
            model.setUserid(row.optString("user_id"));
            model.setName(row.optString("name"));
            model.setCommentdata(row.optString("comment"));
            model.setCreatedAt(row.optString("created_at"));
            list.add(model);
        }
        return list;
    }

    /**
     * One "<table>_updated_at" key per My Deck table. put with a null value removes the key, so an
     * empty table adds no key.
     */
    public JSONObject getTheLastMydeckUpdatedTime() {
        JSONObject object = new JSONObject();
        try {
            for (String table : new String[]{"mydeck_folder", "mydeck_folder_comments", "mydeck_folder_tags", "mydeck_files", "mydeck_file_comments", "mydeck_file_tags"}) {
                object.put(table + "_updated_at", getString("SELECT MAX(updated_at) FROM " + table));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return object;
    }

    public JSONArray getTheMyDeckUnsentFiles() {
        JSONArray array = new JSONArray();
        // Files with is_sync 0, each as a JSON object of text values.
        for (JSONObject row : queryJson("SELECT * FROM mydeck_files WHERE is_sync=0")) {
            array.put(row);
        }
        return array;
    }

    /**
     * Each folder costs four more queries: tags, files directly inside, direct subfolders (depth
     * 1) and comments.
     */
    private FolderModel toFolderModel(JSONObject row) {
        FolderModel model = new FolderModel();
        model.setFolderId(row.optInt("folder_id"));
        model.setFolderName(row.optString("folder_name"));
        // its own row of mydeck_folder_paths (depth 0) names it as descendant
        model.setFolderDescendant(row.optString("folder_id"));
        model.setFolderType(row.optInt("folder_type"));
        model.setCreated_at(row.optString("created_at"));
        model.setDownloaded(row.optInt("is_downloaded") == 1);
        model.setTags(getTags(row.optInt("folder_id")));
        model.setNumberOfFiles(getInt("SELECT COUNT(*) FROM mydeck_files WHERE folder_id=?", row.optString("folder_id")));
        model.setNumberOfFolders(getInt("SELECT COUNT(*) FROM mydeck_folder_paths WHERE ancestor=? AND depth=1", row.optString("folder_id")));
        model.setNumberOfComments(getInt("SELECT COUNT(*) FROM mydeck_folder_comments WHERE folder_id=?", row.optString("folder_id")));
        return model;
    }

    public FolderModel getTheFolder(int folderId) {
        // null when the folder is not stored.
        List<JSONObject> rows = queryJson("SELECT * FROM mydeck_folder WHERE folder_id=?", String.valueOf(folderId));
        return rows.isEmpty() ? null : toFolderModel(rows.get(0));
    }

    /** The top folders: those that no other folder holds. */
    public List<FolderModel> getUserRootFolder() {
        // A folder is a root unless some path row names it as descendant at depth above 0. Sorted
        // by name.
        List<FolderModel> list = new ArrayList<>();
        for (JSONObject row : queryJson("SELECT * FROM mydeck_folder WHERE folder_id NOT IN (SELECT descendant FROM mydeck_folder_paths WHERE depth>0) ORDER BY folder_name")) {
            list.add(toFolderModel(row));
        }
        return list;
    }

    /**
     * A folder shown as a list item, with its id also as descendant.
     */
    private FileModel folderAsFile(JSONObject row) {
        FileModel model = new FileModel();
        model.setIsFolder(true);
        model.setFolderId(row.optInt("folder_id"));
        model.setFolderType(row.optInt("folder_type"));
        model.setFileName(row.optString("folder_name"));
        model.setFolderName(row.optString("folder_name"));
        model.setDescendant(row.optString("folder_id"));
        model.setFilePath(row.optString("file_path"));
        model.setCreatedAt(row.optString("created_at"));
        model.setDownloaded(row.optInt("is_downloaded") == 1);
        model.setTags(getTags(row.optInt("folder_id")));
        return model;
    }

    /**
     * The type comes from the lowercased extension; a missing file_size reads as 0.
     */
    private FileModel toFileModel(JSONObject row) {
        FileModel model = new FileModel();
        model.setIsFolder(false);
        model.setFileId(row.optInt("file_id"));
        model.setFolderId(row.optInt("folder_id"));
        model.setFileName(row.optString("filename"));
        model.setFilePath(row.optString("file_path"));
        model.setFileExtention(row.optString("file_extension"));
        model.setFileSize(row.optDouble("file_size", 0));
        model.setType(FileFormatHelper.getInstance().getFileType(row.optString("file_extension").toLowerCase()));
        model.setCreatedAt(row.optString("created_at"));
        model.setDownloaded(row.optInt("is_downloaded") == 1);
        model.setTags(getTheMyDeckFileTags(row.optInt("file_id")));
        return model;
    }

    /**
     * The same root folders as getUserRootFolder, as list items.
     */
    public List<FileModel> getUserRootFolderFiles() {
        List<FileModel> list = new ArrayList<>();
        for (JSONObject row : queryJson("SELECT * FROM mydeck_folder WHERE folder_id NOT IN (SELECT descendant FROM mydeck_folder_paths WHERE depth>0) ORDER BY folder_name")) {
            list.add(folderAsFile(row));
        }
        return list;
    }

    /**
     * Direct children only (depth 1). The folder id is the first argument, and filter arguments
     * follow in placeholder order.
     */
    public List<FileModel> getSubFolders(int folderId, JSONObject filter) {
        List<FileModel> list = new ArrayList<>();
        List<String> args = new ArrayList<>(Arrays.asList(String.valueOf(folderId)));
        String where = deckFilter(filter, "f.", "folder_name", "mydeck_folder_tags", "folder_id", args);
        for (JSONObject row : queryJson("SELECT f.* FROM mydeck_folder f JOIN mydeck_folder_paths p ON p.descendant=f.folder_id WHERE p.ancestor=? AND p.depth=1" + where + " ORDER BY f.folder_name",
                args.toArray(new String[0]))) {
            list.add(folderAsFile(row));
        }
        return list;
    }

    /**
     * Arguments go folder id, search pattern, deckFilter's, then typeCondition's, matching the
     * placeholder order. A null search gives "%%", which matches every non-null filename.
     */
    public List<FileModel> getUserFiles(int folderId, JSONObject filter, String search) {
        List<FileModel> list = new ArrayList<>();
        List<String> args = new ArrayList<>(Arrays.asList(String.valueOf(folderId), "%" + (search == null ? "" : search) + "%"));
        String where = deckFilter(filter, "", "filename", "mydeck_file_tags", "file_id", args) + typeCondition("filename", filter == null ? null : filter.optString("file_type"), args);
        for (JSONObject row : queryJson("SELECT * FROM mydeck_files WHERE folder_id=? AND filename LIKE ?" + where + " ORDER BY filename", args.toArray(new String[0]))) {
            list.add(toFileModel(row));
        }
        return list;
    }

    public FileModel getTheFile(int fileId, int folderId) {
        // Looks up the file id only; null when the file is not stored.
        List<JSONObject> rows = queryJson("SELECT * FROM mydeck_files WHERE file_id=?", String.valueOf(fileId));
        return rows.isEmpty() ? null : toFileModel(rows.get(0));
    }

    /** A deck file's path (its callers, MyDeckDownloader and the rename event, pass the file id). */
    public String getFilePath(int fileId) {
        // null when the file is not stored.
        return getString("SELECT file_path FROM mydeck_files WHERE file_id=?", String.valueOf(fileId));
    }

    /** The names of the folders above a folder, the top one first. */
    public List<String> getAncestorDirectories(int folderId) {
        // Includes the folder itself through its depth-0 row. Depth descending puts the top folder
        // first: for A, B, C nested with C asked, depths 2, 1, 0 give A, B, C.
        List<String> list = new ArrayList<>();
        for (JSONObject row : queryJson("SELECT f.folder_name FROM mydeck_folder_paths p JOIN mydeck_folder f ON f.folder_id=p.ancestor WHERE p.descendant=? ORDER BY p.depth DESC",
                String.valueOf(folderId))) {
            list.add(row.optString("folder_name"));
        }
        return list;
    }

    /** A folder and every folder below it, as {folder_id, folder_name, file_path}, the folder first. */
    public JSONArray getAncestorDirectoriesIds(int folderId) {
        // The ancestor test sits in the ON clause, so the folder itself passes even without a path
        // row. Rows are ordered by depth: the folder (0), then children, then grandchildren.
        JSONArray array = new JSONArray();
        for (JSONObject row : queryJson("SELECT f.folder_id, f.folder_name, f.file_path FROM mydeck_folder f LEFT JOIN mydeck_folder_paths p ON p.descendant=f.folder_id AND p.ancestor=?"
                + " WHERE f.folder_id=? OR p.id IS NOT NULL GROUP BY f.folder_id ORDER BY MIN(IFNULL(p.depth, 0))", String.valueOf(folderId), String.valueOf(folderId))) {
            array.put(row);
        }
        return array;
    }

    /**
     * Files directly in one folder, not in its subfolders.
     */
    public JSONArray getTheFileIdsAndFileName(int folderId) {
        JSONArray array = new JSONArray();
        for (JSONObject row : queryJson("SELECT file_id, filename, file_path FROM mydeck_files WHERE folder_id=?", String.valueOf(folderId))) {
            array.put(row);
        }
        return array;
    }

    /**
     * One query per listed id; ids not stored are skipped.
     */
    public JSONArray getTheFileNames(JSONArray fileIds) {
        JSONArray array = new JSONArray();
        for (int i = 0; fileIds != null && i < fileIds.length(); i++) {
            for (JSONObject row : queryJson("SELECT file_id, folder_id, filename, file_path FROM mydeck_files WHERE file_id=?", fileIds.opt(i).toString())) {
                array.put(row);
            }
        }
        return array;
    }

    /**
     * isFolder picks whether id is a folder_id or a file_id.
     */
    public void updateMyDeckFileDownloadStatus(String filePath, int id, String downloadUrl, boolean isFolder) {
        ContentValues values = new ContentValues();
        values.put("file_path", filePath);
        values.put("is_downloaded", 1);
        if (isFolder) {
            db.update("mydeck_folder", values, "folder_id=?", new String[]{String.valueOf(id)});
        } else {
            db.update("mydeck_files", values, "file_id=?", new String[]{String.valueOf(id)});
        }
    }

    /** A deck file found unzipped at filePath (MyDeckDownloader passes path, name, file id, folder id). */
    public void updateTheFilePathAndDownloadStatus(String filePath, String fileName, int fileId, int folderId) {
        // Matched by file_id only.
        ContentValues values = new ContentValues();
        values.put("file_path", filePath);
        values.put("is_downloaded", 1);
        db.update("mydeck_files", values, "file_id=?", new String[]{String.valueOf(fileId)});
    }
}
