package stubserver;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Part of the stand-in for the app's server: everything it knows, in memory. Seeded from
 * stubs/server/data.json (company, plan, units, users with passwords); all that the app sends
 * (sessions, messages, groups, files, keys, File Deck entries ...) is kept here while it runs.
 */
public class Store {

    final JSONObject seed;
    public final Map<String, JSONObject> users = new ConcurrentHashMap<>();
    final Map<String, String> sessions = new ConcurrentHashMap<>();          // access token -> user id
    final Map<String, JSONObject> groups = new ConcurrentHashMap<>();
    final List<JSONObject> messages = new ArrayList<>();
    final Map<String, byte[]> files = new ConcurrentHashMap<>();
    final Map<String, String> jointlyCode = new ConcurrentHashMap<>();       // call id -> its jointly-code text
    final Map<String, String> otps = new ConcurrentHashMap<>();              // email or mobile -> code; "mfa:" token -> MFA code; "mfa-token:" user id -> its last token
    final Map<String, JSONObject> groupKeys = new ConcurrentHashMap<>();
    final List<JSONObject> groupLogs = new ArrayList<>();
    final List<JSONObject> feedback = new ArrayList<>();
    public final List<JSONObject> authRequests = new ArrayList<>();
    public volatile String maintenance;                                       // the notice while the server is under maintenance, else null
    final List<JSONObject> suggestions = new ArrayList<>();
    final Map<String, JSONObject> deckFolders = new ConcurrentHashMap<>();
    final Map<String, JSONObject> deckFiles = new ConcurrentHashMap<>();
    final Map<String, JSONObject> deckComments = new ConcurrentHashMap<>();
    final Map<String, JSONObject> deckTags = new ConcurrentHashMap<>();
    final Map<String, JSONObject> uploads = new ConcurrentHashMap<>();       // File Deck chunked uploads
    final Map<String, JSONObject> burnouts = new ConcurrentHashMap<>();      // "a-b" of two users -> their granted private chat, until it ends
    final Map<String, JSONObject> fileMeta = new ConcurrentHashMap<>();      // chat files' name, tags and comments by message id
    private final AtomicInteger ids = new AtomicInteger(100);

    Store(File dataFile) throws Exception {
        try {
            seed = new JSONObject(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IllegalStateException("stub server data file " + dataFile.getAbsolutePath(), e);
        }
        JSONArray list = seed.getJSONArray("users");
        for (int i = 0; i < list.length(); i++) addUser(list.getJSONObject(i));
    }

    /** Completes a user (given name, login, password, role ...) with the company and the defaults, and keeps it. */
    JSONObject addUser(JSONObject u) throws Exception {
        String id = u.has("user_id") ? u.getString("user_id") : String.valueOf(nextId());
        JSONObject company = seed.getJSONObject("company");
        for (String key : new String[]{"company_id", "company_name", "db_adapter_name", "city"}) u.put(key, company.get(key));
        String[] blank = {"last_name", "mobile_prefix", "designation", "designation_name", "department", "user_avatar", "public_key", "user_label", "mfa_pin"};
        for (String key : blank) if (!u.has(key)) u.put(key, "");
        u.put("user_id", id).put("uuid", "uuid-" + id).put("api_key", UUID.randomUUID().toString()).put("unit_id", u.optInt("unit_id", 1))
                .put("is_global_user", 0).put("is_favourite", 0).put("is_muted", 0).put("status", 1).put("user_status", 1)
                .put("is_active", 1).put("is_account_verified", u.optInt("is_account_verified", 1)).put("is_profile_complete", "1").put("user_count", 1)
                .put("is_orange_member", 0).put("is_track", false).put("device_ids", new JSONArray())
                .put("created_at", now()).put("updated_at", now());
        users.put(id, u);
        return u;
    }

    /** Server time ("yyyy-MM-dd HH:mm:ss"), which the app's Helper.indiaTimeTolocalTime reads as GMT. */
    static String now() {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        f.setTimeZone(TimeZone.getTimeZone("GMT"));
        return f.format(new Date());
    }

    /** A time the app gives in India time (its advanced search's dates, Helper.localDateToIndiaDateTime), as server time. */
    static String fromIndiaTime(String time) throws Exception {
        if (time.isEmpty()) return time;
        SimpleDateFormat india = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        india.setTimeZone(TimeZone.getTimeZone("Asia/Kolkata"));
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        f.setTimeZone(TimeZone.getTimeZone("GMT"));
        return f.format(india.parse(time));
    }

    int nextId() {
        return ids.incrementAndGet();
    }

    /** Adds a value to the array under the key, once. */
    static void addTo(JSONObject o, String key, String value) throws Exception {
        JSONArray a = o.optJSONArray(key);
        if (a == null) o.put(key, a = new JSONArray());
        if (!a.toString().contains("\"" + value + "\"")) a.put(value);
    }

    // ---- users and sessions

    JSONObject userByLogin(String login) {
        JSONObject u = userBy("email", login);
        return u != null ? u : userBy("mobile", login);
    }

    /** The user whose own field holds the value: the email, or the mobile with or without its prefix. */
    JSONObject userBy(String field, String value) {
        if (value == null) return null;
        for (JSONObject u : users.values()) {
            if (field.equals("email") ? value.equalsIgnoreCase(u.optString("email")) : value.equals(u.optString("mobile"))
                    || value.equals(u.optString("mobile_prefix") + u.optString("mobile"))) return u;
        }
        return null;
    }

    JSONObject userByApiKey(String key) {
        for (JSONObject u : users.values()) if (u.optString("api_key").equals(key)) return u;
        return null;
    }

    JSONObject userByAccessToken(String token) {
        String id = token == null ? null : sessions.get(token);
        return id == null ? null : users.get(id);
    }

    String newSession(JSONObject user) throws Exception {
        String token = UUID.randomUUID().toString();
        sessions.put(token, user.getString("user_id"));
        return token;
    }

    /** A user as others see it: no password, key or pins. */
    static JSONObject contact(JSONObject u) throws Exception {
        JSONObject c = new JSONObject(u.toString());
        c.remove("password");
        c.remove("api_key");
        c.remove("mfa_pin");
        c.remove("device_ids");
        return c;
    }

    JSONArray contacts(String updatedSince) throws Exception {
        JSONArray list = new JSONArray();
        for (JSONObject u : users.values()) {
            if (updatedSince == null || u.optString("updated_at").compareTo(updatedSince) >= 0) list.put(contact(u));
        }
        return list;
    }

    // ---- groups

    /** A group's member entry: role 1 admin, 3 moderator, 2 a plain member. */
    JSONObject groupMember(String groupId, String userId, int role) throws Exception {
        JSONObject u = users.get(userId);
        return new JSONObject().put("group_id", groupId).put("member_id", userId).put("user_id", userId).put("user_role", role)
                .put("user_status", 1).put("name", u == null ? "" : u.optString("name")).put("created_at", now());
    }

    List<String> memberIds(JSONObject group) throws Exception {
        List<String> ids = new ArrayList<>();
        JSONArray members = group.optJSONArray("group_members");
        for (int i = 0; members != null && i < members.length(); i++) {
            JSONObject m = members.getJSONObject(i);
            if (m.optInt("user_status", 1) == 1) ids.add(m.optString("member_id"));
        }
        return ids;
    }

    List<JSONObject> groupsOf(String userId) throws Exception {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject g : groups.values()) if (memberIds(g).contains(userId) && g.optInt("call_group") == 0) list.add(g); // a conference's chat is no listed group
        return list;
    }

    // ---- messages

    public synchronized JSONObject addMessage(JSONObject m) throws Exception {
        m.put("message_id", nextId());
        String time = now();
        m.put("created_at", time).put("updated_at", time).put("is_sync", 1);
        m.put("is_group", m.optInt("entity") == 2 || m.optInt("is_group") == 1 ? 1 : 0);
        JSONObject sender = users.get(m.optString("sender_id"));
        if (sender != null) m.put("sender_name", sender.optString("name")).put("sender_avatar", sender.optString("user_avatar"));
        messages.add(m);
        return m;
    }

    public synchronized JSONObject message(String id) {
        for (JSONObject m : messages) if (m.optString("message_id").equals(id)) return m;
        return null;
    }

    /** Whether the user may see the message: its sender, its receiver or a member of its group. */
    boolean sees(String userId, JSONObject m) throws Exception {
        if (m.optInt("is_group") == 1) {
            JSONObject g = groups.get(m.optString("receiver_id"));
            return g != null && memberIds(g).contains(userId);
        }
        return userId.equals(m.optString("sender_id")) || userId.equals(m.optString("receiver_id"));
    }

    /** Whether the user deleted the message for himself. */
    static boolean deletedFor(String userId, JSONObject m) {
        return String.valueOf(m.optJSONArray("deleted_for")).contains("\"" + userId + "\"");
    }

    /** The user's messages newest last, after the given message id (0: all). */
    public synchronized List<JSONObject> messagesOf(String userId, long afterId) throws Exception {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject m : messages) {
            if (m.optLong("message_id") > afterId && sees(userId, m) && !deletedFor(userId, m))
                list.add(m);
        }
        return list;
    }

    /** messagesOf as the user's app is to store them: one deleted everywhere is its sender's own delete (status 0) and taken back for the others (2). */
    public List<JSONObject> messagesFor(String userId, long afterId) throws Exception {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject m : messagesOf(userId, afterId))
            list.add(m.optInt("is_deleted") != 1 ? m : new JSONObject(m.toString()).put("status", userId.equals(m.optString("sender_id")) ? 0 : 2));
        return list;
    }

    /** Who receives a message: the other user, or the group's members except the sender. */
    List<String> recipients(JSONObject m) throws Exception {
        List<String> list = new ArrayList<>();
        if (m.optInt("is_group") == 1) {
            JSONObject g = groups.get(m.optString("receiver_id"));
            if (g != null) list.addAll(memberIds(g));
        } else {
            list.add(m.optString("receiver_id"));
        }
        list.remove(m.optString("sender_id"));
        return list;
    }
}
