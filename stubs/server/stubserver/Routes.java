/*
 * Routes requests by path after collapsing repeated slashes: the file-path, filedeck file and zip
 * prefixes are answered straight from the bytes kept in the store, a 404 otherwise; any other path
 * is looked up first among the open handlers and then among the authed ones. An authed route needs
 * a caller, found by access token and then by api_key, or it answers 401; an unknown path answers
 * 404. A handler's JSONObject goes out as a 200 JSON reply, while a Response it builds is sent as
 * it is. The constructor fills both maps before any request is handled. Handlers change the user,
 * group and message objects held in the store in place and push matching events through SocketIo.
 * The shared suggestion, group-log and authorisation lists are read and written only inside
 * synchronized blocks on the list itself.
 */
package stubserver;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Part of the stand-in for the app's server: the HTTP API of apiHelper/Api.java. Each endpoint
 * takes the fields the app posts (form, JSON or multipart) and answers the fields it reads. The
 * user is the one whose access token comes as "Authorization" (Bearer), or whose api_key comes as
 * "token".
 */
class Routes {

    interface Handler {
        Object handle(StubServer.Request req, JSONObject me) throws Exception;
    }

    private final Store store;
    private final SocketIo io;
    private final Map<String, Handler> open = new HashMap<>();     // no login needed
    private final Map<String, Handler> authed = new HashMap<>();   // the caller's user is passed in
    private final Random random = new Random();

    Routes(Store store, SocketIo io) throws Exception {
        this.store = store;
        this.io = io;
        account();
        messenger();
        groups();
        keysAndMfa();
        authorization();
        deck();
    }

    StubServer.Response handle(StubServer.Request req) throws Exception {
        String path = req.path.replaceAll("/+", "/");
        if (path.startsWith("/tm-api/messenger/file-path")) return file(req.param("file"));
        if (path.startsWith("/tm-api/filedeck/file/")) return file("deck/" + path.substring(22));
        if (path.startsWith("/tm-api/filedeck/download/zip/")) return file("deck/zip/" + path.substring(30));
        Handler h = open.get(path);
        JSONObject me = null;
        if (h == null && (h = authed.get(path)) != null) {
            me = caller(req);
            if (me == null) return StubServer.Response.json(401, fail("Unauthorized"));
        }
        if (h == null) return StubServer.Response.json(404, fail("No such endpoint: " + path));
        Object out = h.handle(req, me);
        return out instanceof StubServer.Response ? (StubServer.Response) out : StubServer.Response.json(200, (JSONObject) out);
    }

    private JSONObject caller(StubServer.Request req) throws Exception {
        JSONObject u = store.userByAccessToken(req.param("Authorization"));
        if (u == null) u = store.userByApiKey(req.param("token"));
        return u;
    }

    private StubServer.Response file(String name) throws Exception {
        byte[] data = name == null ? null : store.files.get(name);
        if (data == null) return StubServer.Response.json(404, fail("File not found"));
        return new StubServer.Response(200, "application/octet-stream", data);
    }

    static JSONObject ok() throws Exception {
        return new JSONObject().put("success", true);
    }

    static JSONObject fail(String message) throws Exception {
        return new JSONObject().put("success", false).put("message", message);
    }

    private static JSONArray array(String text) throws Exception {
        if (text == null || text.trim().isEmpty()) return new JSONArray();
        if (text.trim().startsWith("[")) return new JSONArray(text);
        JSONArray a = new JSONArray();
        for (String s : text.split(",")) if (!s.trim().isEmpty()) a.put(s.trim());
        return a;
    }

    private String otp() {
        return String.valueOf(1000 + random.nextInt(9000));
    }

    /** The reply to a successful login: the user, a fresh access token and the e2e and MFA settings. */
    private JSONObject loginReply(JSONObject u) throws Exception {
        JSONObject user;
        synchronized (u) { // a disconnect elsewhere may be adding last_seen to it
            user = new JSONObject(u.toString());
        }
        user.remove("password");
        user.remove("mfa_pin");
        JSONObject mfa = new JSONObject().put("user", store.seed.getJSONObject("mfa"));
        return ok().put("access_token", store.newSession(u)).put("user", user).put("enc", store.seed.optJSONObject("enc") != null ? store.seed.getJSONObject("enc") : new JSONObject().put("type", 0))
                .put("mfa", mfa).put("is_user_pin_set", !u.optString("mfa_pin").isEmpty()).put("plan", store.seed.optJSONArray("plan"));
    }

    private void account() {
        // the maintenance status check (Api.SERVER_MAINTAIN_API, set to this server): 0 under maintenance with its notice, 1 up
        open.put("/webdemo/tm_maintenance/server.php", (req, me) -> store.maintenance == null ? ok().put("status", 1) : ok().put("status", 0).put("message", store.maintenance));
        open.put("/tm-api/company/ping", (req, me) -> ok().put("company_name", store.seed.getJSONObject("company").optString("company_name")));
        open.put("/tm-api/messenger/get-login-model", (req, me) -> ok().put("login_mode", store.seed.getJSONObject("login_mode")));
        open.put("/tm-api/user/login", (req, me) -> {
            String login = null;
            for (String key : new String[]{"email", "mobile", "username", "user_name", "user_id", "login"}) {
                if (login == null && req.param(key) != null && !req.param(key).isEmpty()) login = req.param(key);
            }
            JSONObject u = store.userByLogin(login);
            if (u == null || !u.optString("password").equals(req.param("password"))) return fail("Invalid credentials");
            return loginReply(u);
        });
        authed.put("/tm-api/user/authenticate", (req, me) ->
                me.optString("password").equals(req.param("password")) ? ok() : fail("Invalid password"));
        authed.put("/tm-api/user/logout", (req, me) -> {
            // the caller's session ends: the one of its access token, or those of the user its api_key names
            if (req.param("Authorization") != null) store.sessions.remove(req.param("Authorization"));
            else store.sessions.values().removeIf(me.getString("user_id")::equals);
            removeDevice(me, req.param("device_id"));
            return ok();
        });
        authed.put("/tm-api/messenger/store-device-id", (req, me) -> {
            removeDevice(me, req.param("device_id"));
            me.getJSONArray("device_ids").put(req.param("device_id"));
            return ok();
        });
        authed.put("/tm-api/messenger/remove-device-id", (req, me) -> {
            removeDevice(me, req.param("device_id"));
            return ok();
        });
        for (String via : new String[]{"email", "mobile"}) {
            open.put("/tm-api/user/forgot-password/" + via, (req, me) -> {
                if (store.userBy(via, req.param(via)) == null) return fail("No user with this " + via);
                String code = otp();
                store.otps.put(req.param(via), code);
                System.out.println("[stub server] OTP for " + req.param(via) + ": " + code);
                return ok().put("message", "OTP sent");
            });
            open.put("/tm-api/user/verify-" + (via.equals("email") ? "mail" : via) + "-otp", (req, me) ->
                    req.param("otp") != null && req.param("otp").equals(store.otps.get(req.param(via))) ? ok() : fail("Invalid OTP"));
            open.put("/tm-api/user/change-" + (via.equals("email") ? "mail" : via) + "-password", (req, me) -> {
                if (req.param("otp") == null || !req.param("otp").equals(store.otps.get(req.param(via)))) return fail("Invalid OTP");
                store.otps.remove(req.param(via));
                store.userBy(via, req.param(via)).put("password", req.param("password"));
                return ok().put("message", "Password changed");
            });
        }
        authed.put("/tm-api/user/change-password", (req, me) -> {
            if (!me.optString("password").equals(req.param("old_password"))) return fail("Old password is wrong");
            me.put("password", req.param("new_password"));
            return ok().put("message", "Password changed");
        });
        authed.put("/tm-api/user/get-self-user-profile", (req, me) -> {
            long msgBytes = 0, mediaBytes = 0, fileBytes = 0;
            int msgs = 0, media = 0, files = 0;
            for (JSONObject m : store.messagesOf(me.getString("user_id"), 0)) {
                if (!me.getString("user_id").equals(m.optString("sender_id"))) continue;
                msgs++;
                msgBytes += m.optString("message").length();
                String att = m.optString("attachment");
                if (att.isEmpty() || !store.files.containsKey(att)) continue;
                boolean isMedia = att.matches("(?i).*\\.(jpe?g|png|gif|mp4|3gp|webp)$");
                if (isMedia) { media++; mediaBytes += store.files.get(att).length; } else { files++; fileBytes += store.files.get(att).length; }
            }
            JSONObject storage = new JSONObject().put("total", msgBytes + mediaBytes + fileBytes)
                    .put("messages", new JSONObject().put("count", msgs).put("value", msgBytes))
                    .put("media", new JSONObject().put("count", media).put("value", mediaBytes))
                    .put("files", new JSONObject().put("count", files).put("value", fileBytes));
            return ok().put("storage", storage).put("user", Store.contact(me));
        });
        authed.put("/tm-api/user/update-user-profile-pic", (req, me) -> {
            // the picture was uploaded through upload-attachments first; image_path names it
            String name = req.params.getOrDefault("image_path", "");
            if (!store.files.containsKey(name)) return fail("No such image");
            me.put("user_avatar", name).put("updated_at", Store.now());
            io.emitToAll("user_pic_updated", new JSONObject().put("user_id", me.getString("user_id")).put("user_avatar", name));
            return ok().put("file_path", name);
        });
        authed.put("/tm-api/user/delete-user-profile-pic", (req, me) -> {
            me.put("user_avatar", "").put("updated_at", Store.now());
            io.emitToAll("user_pic_updated", new JSONObject().put("user_id", me.getString("user_id")).put("user_avatar", ""));
            return ok();
        });
        open.put("/tm-api/messenger/save-feedback", (req, me) -> {
            JSONObject f = new JSONObject(req.params).put("attachments", saveFiles(req, caller(req)));
            f.remove("Authorization");
            store.feedback.add(f);
            return ok().put("message", "Thank you for your feedback");
        });
        authed.put("/tm-api/messenger/get-global-constants", (req, me) -> {
            JSONObject constants = new JSONObject().put("ice_servers", store.seed.optJSONObject("ice_servers") != null
                    ? store.seed.optJSONObject("ice_servers") : new JSONObject().put("stun", new JSONArray()).put("turn", new JSONArray()));
            return ok().put("data", Base64.getEncoder().encodeToString(constants.toString().getBytes(StandardCharsets.UTF_8)));
        });
        authed.put("/api/get-permissions", (req, me) -> ok().put("permissions", new JSONArray().put(new JSONObject() // section 34: the MFA session, as the login's mfa
                .put("user_id", 0).put("type", 1).put("permission", new JSONObject(store.seed.optJSONObject("permissions").toString())
                        .put("34", new JSONObject().put("user", store.seed.getJSONObject("mfa"))).toString()))));
        authed.put("/api/get-messenger-contacts", (req, me) -> {
            return ok().put("data", entities(store.contacts(null))); // one list of entities, as UsersTable's bulk insert reads it
        });
        authed.put("/api/get-updated-messenger-contacts", (req, me) -> {
            JSONArray groups = new JSONArray(), members = new JSONArray();
            for (JSONObject g : store.groupsOf(me.getString("user_id"))) {
                groups.put(new JSONObject(g.toString()));
                JSONArray gm = g.optJSONArray("group_members");
                for (int i = 0; i < gm.length(); i++) members.put(gm.get(i));
            }
            return ok().put("data", new JSONObject().put("users", entities(store.contacts(req.param("date")))).put("groups", groups)
                    .put("group_members", members).put("plan", store.seed.optJSONArray("plan")));
        });
        company();
    }

    /** A new user of the company, seeded like data.json's users. */
    private JSONObject newUser(String name, String email, String mobile, String password, String role) throws Exception {
        JSONObject u = store.addUser(new JSONObject().put("name", name).put("email", email).put("mobile", mobile)
                .put("password", password).put("role", role));
        io.emitToAll("user_created", Store.contact(u));
        return u;
    }

    private void company() {
        open.put("/tm-api/company/new-register-company", (req, me) -> {
            if (store.userByLogin(req.param("user_email")) != null) return fail("This email is already registered").put("errorCode", 20);
            newUser(req.params.getOrDefault("user_name", ""), req.params.getOrDefault("user_email", ""),
                    req.params.getOrDefault("user_mobile", ""), req.params.getOrDefault("password", ""), "1");
            return ok().put("message", "Registered");
        });
        authed.put("/tm-api/company/get-domains", (req, me) -> {
            JSONArray domains = new JSONArray();
            for (JSONObject u : store.users.values()) {
                String email = u.optString("email");
                String domain = email.contains("@") ? email.substring(email.indexOf('@') + 1) : "";
                if (!domain.isEmpty() && !domains.toString().contains("\"" + domain + "\"")) domains.put(new JSONObject().put("name", domain));
            }
            return ok().put("domains", domains);
        });
        Handler add = (req, me) -> {
            boolean suggest = req.path.endsWith("save-suggested-users");
            JSONArray list = array(req.param("users"));
            for (int i = 0; i < list.length(); i++) { // all or none: each is checked before any is added
                JSONObject in = list.optJSONObject(i);
                String email = in == null ? "" : in.optString("email"), mobile = in == null ? "" : in.optString("mobile");
                if (in == null || store.userByLogin(email.isEmpty() ? mobile : email) != null)
                    return fail((email.isEmpty() ? mobile : email) + " is already a user").put("key", in == null ? 0 : in.optInt("key"));
            }
            for (int i = 0; i < list.length(); i++) {
                JSONObject in = list.getJSONObject(i);
                String email = in.optString("email"), mobile = in.optString("mobile");
                String name = in.optString("name", in.optString("username"));
                if (suggest) {
                    synchronized (store.suggestions) {
                        store.suggestions.add(new JSONObject().put("id", store.nextId()).put("name", name).put("email", email)
                                .put("mobile", mobile).put("suggested_by", me.optString("name")).put("status", "2").put("account_id", "")); // 2 pending, 1 approved, 0 rejected
                    }
                } else {
                    newUser(name, email, mobile, in.optString("password"), "2");
                }
            }
            return ok().put("message", suggest ? "Users suggested" : "Users added");
        };
        authed.put("/tm-api/company/add-new-users", add);
        authed.put("/tm-api/company/save-suggested-users", add);
        authed.put("/tm-api/company/get-suggested-users", (req, me) -> {
            synchronized (store.suggestions) {
                JSONArray pending = new JSONArray();
                for (JSONObject sug : store.suggestions) if ("2".equals(sug.optString("status"))) pending.put(sug);
                return ok().put("user_suggestions", pending);
            }
        });
        authed.put("/tm-api/company/approve-suggested-user", (req, me) -> {
            if (!"1".equals(me.optString("role"))) return fail("Only an admin can approve");
            synchronized (store.suggestions) {
                for (JSONObject sug : store.suggestions) {
                    if (!sug.optString("id").equals(req.param("suggest_user_id")) || !"2".equals(sug.optString("status"))) continue;
                    sug.put("status", "1".equals(req.param("status")) ? "1" : "0");
                    if ("1".equals(sug.optString("status"))) {
                        sug.put("account_id", newUser(sug.optString("name"), sug.optString("email"), sug.optString("mobile"), "", "2").getString("user_id"));
                    }
                    return ok();
                }
            }
            return fail("No such suggestion");
        });
        authed.put("/tm-api/company/resend-verification-mail", (req, me) -> {
            if (me.optInt("is_account_verified") == 1) return fail("Account already verified").put("errorCode", 5);
            System.out.println("[stub server] verification mail for " + me.optString("email"));
            return ok().put("message", "Verification mail sent");
        });
    }

    private void removeDevice(JSONObject me, String deviceId) throws Exception {
        JSONArray ids = me.getJSONArray("device_ids"), keep = new JSONArray();
        for (int i = 0; i < ids.length(); i++) if (!ids.optString(i).equals(deviceId)) keep.put(ids.opt(i));
        me.put("device_ids", keep);
    }

    /** Keeps each uploaded file under a fresh name, as the app later asks for it through file-path. */
    private JSONArray saveFiles(StubServer.Request req, JSONObject me) throws Exception {
        JSONArray list = new JSONArray();
        for (Map.Entry<String, byte[]> f : req.files.entrySet()) {
            String name = "attachments/" + store.nextId() + "/" + req.fileNames.get(f.getKey()).replaceAll("[^A-Za-z0-9._-]", "_");
            store.files.put(name, f.getValue());
            list.put(new JSONObject().put("file", name).put("file_size", f.getValue().length).put("field", f.getKey())
                    .put("user_id", me == null ? "" : me.optString("user_id")));
        }
        return list;
    }

    private void messenger() {
        // the app's Retrofit upload (FileUploadService) sends only the file parts, so no login is asked here
        open.put("/tm-api/messenger/upload-attachments", (req, me) -> ok().put("attachment_list", saveFiles(req, caller(req))));
        authed.put("/api/get-messages", (req, me) -> {
            List<JSONObject> all = store.messagesFor(me.getString("user_id"), 0);
            int limit = req.param("limit") == null ? all.size() : Integer.parseInt(req.param("limit"));
            return ok().put("messages", new JSONArray(all.subList(Math.max(0, all.size() - limit), all.size())));
        });
        authed.put("/tm-api/messenger/get-offline-messages", (req, me) -> {
            String after = req.param("last_message_id");
            long id = after == null || !after.matches("\\d+") ? 0 : Long.parseLong(after);
            return ok().put("messages", new JSONArray(store.messagesFor(me.getString("user_id"), id)));
        });
        authed.put("/tm-api/messenger/get-user-last-message-id", (req, me) -> {
            List<JSONObject> all = store.messagesOf(me.getString("user_id"), 0);
            return ok().put("message_id", all.isEmpty() ? "0" : all.get(all.size() - 1).optString("message_id"));
        });
        authed.put("/api/get-message-info", (req, me) -> {
            JSONObject m = store.message(req.param("message_id"));
            if (m == null || !store.sees(me.getString("user_id"), m)) return fail("Message not found");
            JSONObject receipts = m.optJSONObject("receipts") == null ? new JSONObject() : m.optJSONObject("receipts");
            JSONArray read = new JSONArray(), delivered = new JSONArray(), notDelivered = new JSONArray();
            String readAt = "", deliveredAt = "";
            for (String id : store.recipients(m)) {
                JSONObject r = receipts.optJSONObject(id), u = store.users.get(id);
                if (u == null) continue;
                JSONObject row = new JSONObject().put("user_id", id).put("member_name", u.optString("name")).put("member_color", "")
                        .put("member_avatar", u.optString("user_avatar")).put("is_read_receipt", 1);
                if (r == null) {   // a recipient without a receipt has not had it delivered yet
                    notDelivered.put(row.put("read_receipt_status", 0));
                    continue;
                }
                row.put("read_receipt_status", r.has("read_at") ? 1 : 0).put("read_at", r.optString("read_at")).put("delivered_at", r.optString("delivered_at"));
                if (r.has("read_at")) read.put(row);
                delivered.put(row);   // a reader was delivered too; the app merges the two
                readAt = r.optString("read_at");
                deliveredAt = r.optString("delivered_at");
            }
            return ok().put("data", new JSONObject().put("message", m).put("read_at", m.optInt("is_read") == 1 ? readAt : "")
                    .put("delivered_at", m.optInt("is_delivered") == 1 ? deliveredAt : "").put("read_users", read).put("delivered_users", delivered)
                    .put("not_delivered_users", notDelivered).put("created_at", m.optString("created_at")));
        });
        Handler search = (req, me) -> {
            String text = req.params.getOrDefault("search_text", req.params.getOrDefault("text", "")).toLowerCase();
            JSONArray found = new JSONArray();
            for (JSONObject m : store.messagesOf(me.getString("user_id"), 0)) {
                boolean inChat = req.param("receiver_id") == null || req.param("receiver_id").equals(m.optString("receiver_id"))
                        || req.param("receiver_id").equals(m.optString("sender_id"));
                String from = Store.fromIndiaTime(req.params.getOrDefault("custom_from_date", "")), to = Store.fromIndiaTime(req.params.getOrDefault("custom_to_date", ""));
                boolean inDates = (from.isEmpty() || m.optString("created_at").compareTo(from) >= 0) && (to.isEmpty() || m.optString("created_at").compareTo(to) <= 0);
                if (inChat && inDates && !text.isEmpty() && m.optString("message").toLowerCase().contains(text)) found.put(m);
            }
            return ok().put("data", found).put("count", found.length());
        };
        for (String p : new String[]{"search-text", "get-single-search-conversation", "search-text-count", "single-search-text-count"})
            authed.put("/api/" + p, search);
        // a call's jointly-code pad (the call screen's web view, Api.ApiJoinCodeUrl): the call's shared text, kept by call id; a post of "code" saves it
        open.put("/tm-api/mobile/jointly-code", (req, me) -> {
            String callId = req.params.getOrDefault("call_id", "");
            if (req.param("code") != null) store.jointlyCode.put(callId, req.param("code"));
            String code = store.jointlyCode.getOrDefault(callId, "").replace("&", "&amp;").replace("<", "&lt;");
            return new StubServer.Response(200, "text/html; charset=utf-8", ("<html><body><form method='post'><textarea name='code'>" + code
                    + "</textarea><input type='submit' value='Save'></form></body></html>").getBytes(StandardCharsets.UTF_8));
        });
    }

    /** The user's role in the group: 1 admin, 3 moderator, 2 a plain member. */
    private static int role(JSONObject group, String userId) throws Exception {
        JSONArray members = group.getJSONArray("group_members");
        for (int i = 0; i < members.length(); i++)
            if (members.getJSONObject(i).optString("member_id").equals(userId)) return members.getJSONObject(i).optInt("user_role", 2);
        return 2;
    }

    private void groupLog(JSONObject group, String by, String text) throws Exception {
        synchronized (store.groupLogs) {
            store.groupLogs.add(new JSONObject().put("group_id", group.optString("group_id")).put("user_id", by)
                    .put("text", text).put("created_at", Store.now()));
        }
    }

    private void groups() {
        authed.put("/app/create-group-new", (req, me) -> {
            String id = String.valueOf(store.nextId());
            JSONArray members = new JSONArray();
            members.put(store.groupMember(id, me.getString("user_id"), 1));
            JSONArray in = array(req.param("group_members"));
            for (int i = 0; i < in.length(); i++) {
                JSONObject m = in.optJSONObject(i);
                String uid = m == null ? in.optString(i) : m.optString("user_id");
                if (!uid.equals(me.getString("user_id")) && store.users.containsKey(uid)) members.put(store.groupMember(id, uid, m == null ? 2 : m.optInt("role", 2)));
            }
            JSONObject g = new JSONObject().put("group_id", id).put("group_name", req.params.getOrDefault("group_name", ""))
                    .put("group_description", req.params.getOrDefault("group_description", "")).put("group_avatar", req.params.getOrDefault("group_avatar", ""))
                    .put("created_by", me.getString("user_id")).put("is_orange_group", 0).put("is_active", 1)
                    .put("created_at", Store.now()).put("updated_at", Store.now()).put("group_members", members);
            store.groups.put(id, g);
            groupLog(g, me.getString("user_id"), "created the group");
            JSONObject data = new JSONObject(g.toString()).put("members", members);
            for (String uid : store.memberIds(g)) io.emitTo(uid, "group_created", data);
            return ok().put("group_data", data);
        });
        authed.put("/app/update-group-data", (req, me) -> {
            JSONObject g = store.groups.get(req.param("group_id"));
            if (g == null || !store.memberIds(g).contains(me.getString("user_id"))) return fail("Group not found");
            int payload = Integer.parseInt(req.params.getOrDefault("payload", "0"));
            String who = req.params.getOrDefault("user_id", me.getString("user_id"));
            int role = role(g, me.getString("user_id"));
            // a plain member may only leave; deleting the group and giving roles are its admin's
            if (!(payload == 5 && who.equals(me.getString("user_id"))) && (role == 2 || (payload == 3 || payload == 8) && role != 1))
                return fail("Only the group's admins can change it");
            List<String> told = store.memberIds(g);
            for (String key : new String[]{"group_name", "group_description", "group_avatar"}) if (req.param(key) != null) g.put(key, req.param(key));
            JSONArray members = g.getJSONArray("group_members");
            List<String> removed = Arrays.asList((payload == 5 ? who : payload == 7 ? req.params.getOrDefault("group_members", "") : "")
                    .replaceAll("[\\[\\]\"\\s]", "").split(","));
            for (int i = members.length() - 1; i >= 0; i--) {
                JSONObject m = members.getJSONObject(i);
                if (removed.contains(m.optString("member_id"))) members.remove(i);
                else if (payload == 8 && m.optString("member_id").equals(req.param("member_id"))) m.put("user_role", Integer.parseInt(req.param("user_role")));
            }
            if (payload == 3) {
                g.put("is_active", 0);
                store.groups.remove(g.getString("group_id"));
            }
            g.put("updated_at", Store.now());
            groupLog(g, me.getString("user_id"), "updated the group");
            JSONObject event = new JSONObject(g.toString()).put("payload", payload).put("user_id", who);
            if (payload == 7) event.put("group_members", req.param("group_members"));
            if (payload == 8) event.put("member_id", req.param("member_id")).put("new_role", req.param("user_role"));
            for (String uid : told) io.emitTo(uid, "group_updated", event);
            return ok().put("message", "Group updated").put("group_data", g);
        });
        authed.put("/app/add-group-members", (req, me) -> {
            JSONObject g = store.groups.get(req.param("group_id"));
            if (g == null || !store.memberIds(g).contains(me.getString("user_id"))) return fail("Group not found");
            if (role(g, me.getString("user_id")) == 2) return fail("Only the group's admins can change it");
            List<String> told = store.memberIds(g);
            JSONArray in = array(req.param("group_members"));
            for (int i = 0; i < in.length(); i++) {
                JSONObject m = in.optJSONObject(i);
                String uid = m == null ? in.optString(i) : m.optString("user_id", m.optString("member_id"));
                if (store.users.containsKey(uid) && !store.memberIds(g).contains(uid))
                    g.getJSONArray("group_members").put(store.groupMember(g.getString("group_id"), uid, m == null ? 2 : m.optInt("role", 2)));
            }
            g.put("updated_at", Store.now());
            groupLog(g, me.getString("user_id"), "added members");
            JSONObject data = new JSONObject(g.toString()).put("members", g.getJSONArray("group_members"));
            for (String uid : store.memberIds(g))
                if (told.contains(uid)) io.emitTo(uid, "group_updated", new JSONObject(g.toString()).put("payload", 6).put("user_id", me.getString("user_id")));
                else io.emitTo(uid, "group_created", data);
            return ok().put("group_data", g);
        });
        authed.put("/api/get-group-data", (req, me) -> {
            JSONObject g = store.groups.get(req.param("group_id"));
            if (g == null) return fail("Group not found");
            return ok().put("group_data", new JSONObject(g.toString()).put("members", g.getJSONArray("group_members")));
        });
        authed.put("/api/get-multiple-group-details", (req, me) -> {
            JSONArray out = new JSONArray(), ids = array(req.param("group_id"));
            for (int i = 0; i < ids.length(); i++) {
                JSONObject g = store.groups.get(ids.optString(i));
                if (g != null) out.put(new JSONObject(g.toString()).put("members", g.getJSONArray("group_members")));
            }
            return ok().put("data", out);
        });
        authed.put("/api/get-group-logs", (req, me) -> {
            JSONArray logs = new JSONArray();
            synchronized (store.groupLogs) {
                for (JSONObject l : store.groupLogs) if (l.optString("group_id").equals(req.param("group_id"))) logs.put(l);
            }
            return ok().put("data", logs);
        });
        Handler clear = (req, me) -> {
            String entity = req.params.getOrDefault("entity_id", req.params.getOrDefault("group_id", ""));
            for (JSONObject m : store.messagesOf(me.getString("user_id"), 0)) {
                boolean match = m.optInt("is_group") == 1 ? entity.equals(m.optString("receiver_id"))
                        : entity.equals(m.optString("receiver_id")) || entity.equals(m.optString("sender_id"));
                if (match) Store.addTo(m, "deleted_for", me.getString("user_id"));
            }
            return ok().put("message", "Chat history cleared");
        };
        // cleared for everyone by an admin or moderator (type 1 all, 2 texts, 3 files): each member's app is told (payload 9)
        authed.put("/app/group-chat-history-delete", (req, me) -> {
            JSONObject g = store.groups.get(req.params.getOrDefault("group_id", ""));
            if (g == null || role(g, me.getString("user_id")) == 2) return fail("Only the group's admins can change it");
            int type = Integer.parseInt(req.params.getOrDefault("type", "1"));
            for (String uid : store.memberIds(g))
                for (JSONObject m : store.messagesOf(uid, 0))
                    if (m.optInt("is_group") == 1 && g.getString("group_id").equals(m.optString("receiver_id")) && (type == 1 || (type == 3) == !m.optString("attachment").isEmpty()))
                        Store.addTo(m, "deleted_for", uid);
            JSONObject event = new JSONObject().put("group_id", g.getString("group_id")).put("payload", 9).put("type", type).put("user_id", me.getString("user_id"));
            for (String uid : store.memberIds(g)) if (!uid.equals(me.getString("user_id"))) io.emitTo(uid, "group_updated", event);
            return ok().put("message", "Chat history cleared");
        });
        authed.put("/app/clear-chat-history", clear);
    }

    private void keysAndMfa() {
        authed.put("/tm-api/user/e2ee/store-public-key", (req, me) -> {
            me.put("public_key", req.params.getOrDefault("public_key", "")).put("updated_at", Store.now());
            io.emitToAll("user_key", new JSONObject().put("user_id", me.getString("user_id")).put("public_key", me.optString("public_key")));
            return ok();
        });
        authed.put("/tm-api/user/e2ee/get-public-key", (req, me) -> {
            String id = req.params.getOrDefault("entity_id", req.params.getOrDefault("user_id", ""));
            if ("2".equals(req.param("entity_type"))) {
                JSONObject k = store.groupKeys.get(id);
                return k == null ? fail("No key") : ok().put("public_key", k.optString("public_key")).put("data", k).put("entity_id", id).put("entity_type", 2);
            }
            JSONObject u = store.users.get(id);
            return u == null ? fail("No user") : ok().put("public_key", u.optString("public_key")).put("entity_id", id).put("entity_type", 1);
        });
        authed.put("/tm-api/user/e2ee/get-public-keys", (req, me) -> {
            JSONArray keys = new JSONArray();
            for (JSONObject u : store.users.values()) keys.put(new JSONObject().put("user_id", u.optString("user_id")).put("public_key", u.optString("public_key")));
            return ok().put("data", keys);
        });
        authed.put("/tm-api/messenger/e2ee/set-group-keys", (req, me) -> {
            JSONObject k = new JSONObject().put("group_id", req.param("group_id")).put("public_key", req.params.getOrDefault("public_key", ""))
                    .put("keys", array(req.param("keys")));
            store.groupKeys.put(req.param("group_id"), k);
            JSONObject g = store.groups.get(req.param("group_id"));
            if (g != null) for (String uid : store.memberIds(g)) if (!uid.equals(me.getString("user_id"))) io.emitTo(uid, "group_key", k);
            return ok();
        });
        authed.put("/tm-api/user/is-mfa-pin-set", (req, me) -> ok().put("set", !me.optString("mfa_pin").isEmpty()));
        authed.put("/tm-api/user/get-mfa-pin", (req, me) -> ok().put("pin", me.optString("mfa_pin")));
        authed.put("/tm-api/user/save-mfa-pin", (req, me) -> {
            me.put("mfa_pin", req.params.getOrDefault("pin", ""));
            io.emitTo(me.getString("user_id"), "mfa_pin_set", new JSONObject().put("user_id", me.getString("user_id")));
            return ok();
        });
        authed.put("/tm-api/user/verify-mfa-pin", (req, me) -> {
            String sent = store.otps.get("mfa:" + req.param("token")); // a code sent by email or SMS, named by its token
            String pin = sent != null ? sent : me.optString("mfa_pin");
            return !pin.isEmpty() && pin.equals(req.param("pin")) ? ok() : fail("Invalid PIN");
        });
        authed.put("/tm-api/user/change-mfa-pin", (req, me) -> {
            if (!me.optString("mfa_pin").equals(req.param("old_pin"))) return fail("Invalid PIN");
            me.put("mfa_pin", req.params.getOrDefault("new_pin", ""));
            return ok();
        });
        authed.put("/tm-api/user/reset-mfa-pin", (req, me) -> {
            if (!me.optString("password").equals(req.param("password"))) return fail("Invalid password");
            me.put("mfa_pin", req.params.getOrDefault("pin", ""));
            return ok().put("pin", me.optString("mfa_pin"));
        });
        for (String p : new String[]{"mfa-send-email-pin", "mfa-send-sms-pin", "mfa-resend-email-pin", "mfa-resend-sms-pin"}) {
            authed.put("/tm-api/user/" + p, (req, me) -> {
                String code = otp(), token = java.util.UUID.randomUUID().toString();
                String old = store.otps.put("mfa-token:" + me.getString("user_id"), token); // a new code replaces the last one
                if (old != null) store.otps.remove("mfa:" + old);
                store.otps.put("mfa:" + token, code);
                System.out.println("[stub server] MFA code for user " + me.getString("user_id") + ": " + code);
                return ok().put("message", "PIN sent").put("token", token);
            });
        }
    }

    private void authorization() {
        authed.put("/tm-api/messenger/get-all-units", (req, me) -> {
            JSONObject reply = ok();
            for (String key : new String[]{"units", "departments", "designations", "locations"}) reply.put(key, store.seed.getJSONArray(key));
            return reply;
        });
        authed.put("/tm-api/messenger/is-global-user", (req, me) -> {
            JSONObject u = store.users.get(req.param("user_id"));
            return u == null ? fail("No user") : ok().put("is_global_user", u.optInt("is_global_user"));
        });
        authed.put("/tm-api/messenger/get-authorization-unit-users", (req, me) -> {
            JSONArray users = new JSONArray();
            String search = req.params.getOrDefault("search_key", "").toLowerCase();
            for (JSONObject u : store.users.values()) {
                if (u.optInt("unit_id") == me.optInt("unit_id") || !search.isEmpty() && !u.optString("name").toLowerCase().contains(search)) continue;
                if (!"0".equals(req.params.getOrDefault("unit", "0")) && !req.param("unit").equals(u.optString("unit_id"))) continue;
                if (!"0".equals(req.params.getOrDefault("designation", "0")) && !req.param("designation").equals(u.optString("designation"))) continue;
                if (!"0".equals(req.params.getOrDefault("department", "0")) && !req.param("department").equals(u.optString("department_id"))) continue;
                if (!"0".equals(req.params.getOrDefault("location", "0")) && !req.param("location").equals(u.optString("location_id"))) continue;
                JSONObject row = Store.contact(u).put("designation", u.optString("designation_name")).put("unit_name", unitName(u.optInt("unit_id")))
                        .put("master_unit_name", unitName(u.optInt("unit_id"))).put("location", locationName(u.optString("location_id")));
                synchronized (store.authRequests) {
                    for (JSONObject r : store.authRequests) {
                        if (r.optString("user_id").equals(u.optString("user_id")) && r.optString("requested_by").equals(me.getString("user_id")))
                            row.put("request_id", r.optInt("id")).put("request_status", r.optInt("status")).put("request_reason", r.optString("reason"))
                                    .put("requested_by", r.optString("requested_by"));
                    }
                }
                users.put(row);
            }
            return ok().put("users", users);
        });
        authed.put("/tm-api/messenger/request-user-authorisation", (req, me) -> {
            JSONObject target = store.users.get(req.param("user_id"));
            if (target == null) return fail("No user");
            JSONObject r = new JSONObject().put("id", store.nextId()).put("requested_by", me.getString("user_id"))
                    .put("user_id", target.getString("user_id")).put("reason", req.params.getOrDefault("reason", ""))
                    .put("status", 2).put("created_at", Store.now()); // 2 pending, 1 accepted, 0 rejected, 3 ignored, 4 revoked
            synchronized (store.authRequests) {
                store.authRequests.add(r);
            }
            io.emitToAll("new_user_request_authorization", new JSONObject().put("user_id", me.getString("user_id")).put("data", r).put("userDetails", Store.contact(target)));
            return ok().put("message", "Request sent");
        });
        authed.put("/tm-api/messenger/get-received-user-request-authorization", (req, me) -> ok().put("requests", requests(me, false)));
        authed.put("/tm-api/messenger/get-sent-user-request-authorization", (req, me) -> ok().put("requests", requests(me, true)));
        Handler update = (req, me) -> {
            synchronized (store.authRequests) {
                for (JSONObject r : store.authRequests) {
                    if (!r.optString("id").equals(req.param("id"))) continue;
                    r.put("status", req.param("status") == null ? 4 : Integer.parseInt(req.param("status")));
                    JSONObject event = new JSONObject().put("user_id", me.getString("user_id")).put("data", r)
                            .put("userDetails", Store.contact(store.users.get(r.optString("user_id"))));
                    io.emitTo(r.optString("requested_by"), "update_unit_user_authorization", event);
                    if (!me.getString("user_id").equals(r.optString("requested_by"))) io.emitTo(me.getString("user_id"), "update_unit_user_authorization", event); // the admin's received list
                    return ok();
                }
            }
            return fail("No request");
        };
        authed.put("/tm-api/messenger/update-user-request-authorization", update);
        authed.put("/tm-api/messenger/revoke-user-request-authorization", update);
    }

    /** Contacts in the entity form the app's UsersTable reads (bulk insert and checkAndUpdateTheUsers). */
    private static JSONArray entities(JSONArray contacts) throws Exception {
        for (int i = 0; i < contacts.length(); i++) {
            JSONObject c = contacts.getJSONObject(i);
            c.put("entity_type", 1).put("entity_id", c.optString("user_id")).put("entity_name", c.optString("name"))
                    .put("entity_avatar", c.optString("user_avatar")).put("designation_id", c.optString("designation")).put("user_role", c.optString("role"));
        }
        return contacts;
    }

    private String unitName(int unitId) throws Exception {
        JSONArray units = store.seed.optJSONArray("units");
        for (int i = 0; i < units.length(); i++) if (units.getJSONObject(i).optInt("id") == unitId) return units.getJSONObject(i).optString("name");
        return "";
    }

    private String locationName(String id) throws Exception {
        JSONArray locations = store.seed.getJSONArray("locations");
        for (int i = 0; i < locations.length(); i++) if (locations.getJSONObject(i).optString("id").equals(id)) return locations.getJSONObject(i).optString("label");
        return "";
    }

    /** Requests the user sent (sent=true), or those waiting on an admin of the user's unit. */
    private JSONArray requests(JSONObject me, boolean sent) throws Exception {
        JSONArray out = new JSONArray();
        synchronized (store.authRequests) {
            for (JSONObject r : store.authRequests) {
                JSONObject target = store.users.get(r.optString("user_id")), from = store.users.get(r.optString("requested_by"));
                boolean mine = sent ? r.optString("requested_by").equals(me.getString("user_id"))
                        : "1".equals(me.optString("role")) && target.optInt("unit_id") == me.optInt("unit_id");
                if (!mine) continue;
                JSONObject other = sent ? target : from;
                out.put(new JSONObject(r.toString()).put("name", other.optString("name")).put("user_avatar", other.optString("user_avatar"))
                        .put("designation", other.optString("designation_name")).put("unit_name", unitName(other.optInt("unit_id"))));
            }
        }
        return out;
    }

    private void deck() {
        authed.put("/api/get-filedeck-meta-info", (req, me) -> ok().put("data", Deck.fileMeta(store, me.getString("user_id"), req)));
        authed.put("/api/get-mydeck-sync-data", (req, me) -> ok().put("data", Deck.syncData(store, me.getString("user_id"), req)));
        open.put("/tm-api/filedeck/upload-file-init", (req, me) -> Deck.init(store, req)); // the app names its user in X-User-Id
        open.put("/tm-api/filedeck/upload-file", (req, me) -> Deck.chunk(store, io, req)); // the upload id from init names it
        authed.put("/tm-api/filedeck/archive", (req, me) -> Deck.archive(store, req));
    }
}
