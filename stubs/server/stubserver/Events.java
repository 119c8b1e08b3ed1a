package stubserver;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

import com.corundumstudio.socketio.AckRequest;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Part of the stand-in for the app's server: what it does with each socket.io event the app
 * emits. Messages are stored and handed to their receivers ("receive_message") with the sender
 * told ("message_sent", "message_delivered", "message_read"); presence, syncs, File Deck folders
 * and calls are kept here; every other event is relayed under its own name to the user(s) it
 * names ("to", a known "call_id", a group, "receiver_id", "user_id"/"share_user_id").
 */
public class Events {

    /** The events that the app (and the tests' other users) emit; netty-socketio hands on only those it is given by name. */
    static final String[] NAMES = {
            "add_call_users", "add_video_conference_users", "audio_call_permission", "audio_call_user", "audio_signal", "call_mute_request",
            "call_participant_status_updated", "call_permission", "call_remove_user", "call_signal", "call_stream_request",
            "call_update_host", "call_user_retry", "call_user_video_status_updated", "delete_attachment_placeholder",
            "delete_message", "delete_message_offline", "edit_message", "end_call", "end_private_chat", "filedeck_add_comment",
            "filedeck_add_tag", "filedeck_edit_filename", "filedeck_remove_tag", "get_active_devices", "get_all_burnouts",
            "get_call_participants", "get_missing_messages", "get_new_users_available_status", "host_mute_audio", "init_private_chat", "private_chat_permission",
            "init_location_tracking", "location_tracking_permission",
            "host_mute_video", "initiate_call", "initiate_video_conference", "is_audio_call_active",
            "is_audio_call_feature_available", "is_authorized", "is_call_active", "is_calling_screen_active",
            "is_screen_sharing_active", "is_video_call_feature_available", "join_audio_call", "join_call_permission",
            "join_screen_sharing", "join_video_call", "leave_call", "leave_video_call", "location_tracking_signal", "logout",
            "logout_from_all_devices", "logout_from_other_devices", "mark_favourite", "message_delivered", "message_read",
            "mute_call_audio", "mute_call_video", "mute_conversation", "mydeck_add_file_comment", "mydeck_add_file_tag",
            "mydeck_add_folder_comment", "mydeck_add_folder_tag", "mydeck_create_folder", "mydeck_create_sub_folder",
            "mydeck_delete_files", "mydeck_delete_folders", "mydeck_edit_file_name", "mydeck_edit_folder_name",
            "mydeck_remove_file_tag", "mydeck_remove_folder_tag", "participant_video_access_updated", "read_receipt",
            "reply_message", "request_stream", "screen_share_permission", "send_message", "share_message", "share_screen", "sharing_signal",
            "stop_audio_call", "stop_location_tracking", "stop_screen_sharing", "stop_video_call", "stop_video_conference", "sync_archives_by_time",
            "sync_messages_by_time", "sync_offline_messages", "troopim_version_management", "typing", "unit_request_count",
            "update_call_socket", "user_status_update", "user_unread_messages_count", "video_call_permission", "video_call_user", "video_signal", "is_video_call_active",
            "video_conference_mute_request", "video_conference_permission", "video_conference_remove_user",
            "video_conference_update_lead"
    };

    SocketIo io;
    private final Store store;
    private final Map<String, Integer> status = new ConcurrentHashMap<>();      // user id -> availability
    private final Map<String, JSONObject> calls = new ConcurrentHashMap<>();    // call id -> call
    private final Map<String, JSONObject> left = new ConcurrentHashMap<>();     // "call id>user" -> the entry of one who declined or left the call
    private final Set<String> ringing = ConcurrentHashMap.newKeySet();          // "caller>callee" of requests not yet answered or stopped
    private final Set<String> sharing = ConcurrentHashMap.newKeySet();          // "sharer>viewer" of screen shares not declined or stopped
    private final Set<String> talking = ConcurrentHashMap.newKeySet();          // "audio:1-2", "video:1-2" of one-to-one calls answered and not stopped
    private final Set<String> told = ConcurrentHashMap.newKeySet();             // sockets told of an expired plan

    Events(Store store) {
        this.store = store;
    }

    /** The user whose api_key (or access token) the socket's query carries, or null. */
    String userOf(SocketIo.Client c) throws Exception {
        JSONObject user = store.userByApiKey(c.query.get("token"));
        if (user == null) user = store.userByAccessToken(c.query.get("at"));
        return user == null ? null : user.getString("user_id");
    }

    void connected(SocketIo.Client c) throws Exception {
        status.putIfAbsent(c.userId, 1);
        broadcastFrom(c.userId, "new_online", new JSONObject().put("user_id", c.userId));
    }

    /** The company's plan when it has run out, else null. */
    private JSONObject expiredPlan() {
        JSONObject plan = store.seed.optJSONArray("plan") == null ? null : store.seed.optJSONArray("plan").optJSONObject(0);
        return plan != null && !plan.optString("valid_to").isEmpty() && plan.optString("valid_to").compareTo(Store.now()) < 0 ? plan : null;
    }

    void disconnected(SocketIo.Client c) throws Exception {
        if (c.userId == null || io.isOnline(c.userId)) return;
        String lastSeen = Store.now();
        JSONObject user = store.users.get(c.userId);
        if (user != null) {
            synchronized (user) { // while a login may be copying it
                user.put("last_seen", lastSeen);
            }
        }
        broadcastFrom(c.userId, "new_offline", new JSONObject().put("user_id", c.userId).put("last_seen", lastSeen));
    }

    void on(SocketIo.Client c, String event, Object arg, AckRequest ack) throws Exception {
        if (c.userId == null) return;
        // a company whose plan has run out is told so once its app emits, its listeners then registered
        if (told.add(c.sid) && expiredPlan() != null) c.emit("plan_expired", expiredPlan());
        String me = c.userId;
        JSONObject data = arg instanceof JSONObject ? (JSONObject) arg : new JSONObject();
        Object reply = new JSONObject().put("success", true);
        switch (event) {
            case "reply_message": {
                // a reply names the message it answers by message_id (a trumpet's page, an attachment) or, from the chat, by
                // original_message_id: it is kept as a reply to it, with that message (original_message) that the chats show above it
                String original = data.optString("message_id", data.optString("original_message_id"));
                data.put("is_reply", 1).put("original_message_id", original).putOpt("original_message", store.message(original));
            }   // and it goes on as any message
            case "send_message":
                // the app reads the sent message from the ack as {success, data}
                reply = new JSONObject().put("success", true).put("data", sendMessage(me, data, true));
                break;
            case "share_message":
                reply = Deck.share(store, this, me, data);
                break;
            case "sync_offline_messages": {
                JSONArray list = arg instanceof JSONArray ? (JSONArray) arg : new JSONArray();
                // each stored message is answered on its own: the app takes one message a time (its id by android_dev_msg_id)
                for (int i = 0; i < list.length(); i++) c.emit(event, sendMessage(me, list.getJSONObject(i), false));
                break;
            }
            case "init_private_chat":
            case "private_chat_permission": {
                // the other user hears of the request or the answer, and the answer goes back to its sender too, so that both
                // start (or drop) the private chat; a granted one is kept until it ends
                String other = data.optString("entity_id");
                data.put("user_id", me);
                if (event.equals("private_chat_permission") && data.optInt("permission") == 1) store.burnouts.put(pair(me, other), new JSONObject(data.toString()).put("status", 1));
                else if (event.equals("private_chat_permission")) store.burnouts.remove(pair(me, other));
                io.emitTo(other, event, data);
                if (event.equals("private_chat_permission")) io.emitTo(me, event, data);
                break;
            }
            case "end_private_chat":
                store.burnouts.remove(pair(me, data.optString("entity_id")));
                // the other side's private-chat messages burn too
                io.emitTo(data.optString("entity_id"), event, new JSONObject().put("user_id", me).put("entity_id", data.optString("entity_id")));
                break;
            case "message_delivered":
            case "message_read":
            case "read_receipt":
                reply = receipt(me, event, data);
                break;
            case "edit_message": {
                // the sender's new text replaces the stored one, so that search finds it and a receiver's sync by time brings it
                JSONObject m = store.message(data.optString("message_id"));
                if (m != null && me.equals(m.optString("sender_id")))
                    m.put("message", data.optString("message")).put("is_edited", 1).put("edited_at", data.optString("edited_at", Store.now())).put("updated_at", Store.now());
                relay(me, event, data);
                break;
            }
            case "typing":
                data.put("user_id", me);
                relay(me, event, data);
                break;
            case "delete_message":
            case "delete_message_offline": {
                // a request names one id or an array of them (the chat and the File Deck an array); the File Deck's queued request comes back offline under "data"
                JSONObject request = event.equals("delete_message") ? data : data.optJSONObject("data");
                JSONArray ids = request.optJSONArray("message_id");
                String time = Store.now(); // a delete changes the message: the sync by time brings it to those who were away
                for (int i = 0; i < (ids == null ? 1 : ids.length()); i++) {
                    String id = ids == null ? request.optString("message_id") : ids.optString(i);
                    JSONObject m = store.message(id);
                    if (m != null && me.equals(m.optString("sender_id"))) {
                        m.put("is_deleted", 1).put("updated_at", time);
                        // each id goes on in its request's form, with its sender, so that the receiving app reads it as the sender's delete
                        JSONObject one = new JSONObject(request.toString()).put("message_id", ids == null ? id : new JSONArray().put(id)).put("sender_id", me);
                        for (String to : store.recipients(m)) io.emitTo(to, "delete_message", one);
                    } else if (m != null) {
                        Store.addTo(m.put("updated_at", time), "deleted_for", me);
                    }
                }
                // the app empties its queue of offline deletes on status
                reply = new JSONObject().put("success", true).put("status", true);
                break;
            }
            case "user_status_update":
                status.put(me, data.optInt("status", 1));
                broadcastFrom(me, "user_status_updated", data.put("user_id", me));
                break;
            case "get_new_users_available_status":
                c.emit(event, availability());
                break;
            case "sync_messages_by_time":
                reply = new JSONObject().put("success", true).put("data", since(me, data.optString("time")));
                break;
            case "get_missing_messages": {
                // the app sends the last message ids it holds (numbers, or objects with "message_id")
                JSONArray last = arg instanceof JSONArray ? (JSONArray) arg : new JSONArray();
                long after = Long.MAX_VALUE;
                for (int i = 0; i < last.length(); i++) {
                    Object o = last.get(i);
                    String id = o instanceof JSONObject ? ((JSONObject) o).optString("message_id") : String.valueOf(o);
                    if (id.matches("\\d+")) after = Math.min(after, Long.parseLong(id));
                }
                reply = new JSONObject().put("success", true)
                        .put("data", new JSONArray(store.messagesFor(me, after == Long.MAX_VALUE ? 0 : after)));
                if (!ack.isAckRequested()) c.emit(event, reply);
                break;
            }
            case "sync_archives_by_time": {
                // the counts of the conversation last changed since the time (the app takes one), counted as user_unread_messages_count counts
                String entity = null;
                for (JSONObject m : store.messagesOf(me, 0)) if (m.optString("updated_at").compareTo(data.optString("time")) >= 0) entity = entityOf(me, m);
                JSONObject counts = unread(me).get(entity);
                if (counts == null && entity != null) counts = new JSONObject().put("entity_id", entity.substring(2)).put("entity_type", entity.charAt(0) - '0').put("unread_count", 0);
                reply = new JSONObject().put("success", true).put("data", counts == null ? new JSONObject() : counts);
                break;
            }
            case "get_all_burnouts": {
                // the private chats of this user that are running
                JSONArray running = new JSONArray();
                for (Map.Entry<String, JSONObject> b : store.burnouts.entrySet()) if (("-" + b.getKey() + "-").contains("-" + me + "-")) running.put(b.getValue());
                reply = new JSONObject().put("success", true).put("data", running);
                break;
            }
            case "unit_request_count": {
                int count = 0;
                JSONObject self = store.users.get(me);
                synchronized (store.authRequests) {
                    for (JSONObject r : store.authRequests) {
                        JSONObject target = store.users.get(r.optString("user_id"));
                        if (r.optInt("status") == 2 && "1".equals(self.optString("role")) && target.optInt("unit_id") == self.optInt("unit_id")) count++;
                    }
                }
                reply = count;
                break;
            }
            case "is_audio_call_feature_available":
            case "is_video_call_feature_available":
                reply = new JSONObject().put("success", expiredPlan() == null).put("message", expiredPlan() == null ? "" : "Your plan has expired");
                break;
            case "user_unread_messages_count":
                c.emit(event, new JSONArray(unread(me).values()));
                break;
            case "troopim_version_management": {
                // the app's version against the current one the server holds: older asks for the update (type 1), else 0
                String current = store.seed.optString("app_version");
                if (!data.has("app_version") || current.isEmpty()) {
                    reply = new JSONObject().put("success", false).put("message", "No version to compare");
                    break;
                }
                boolean older = compareVersions(data.optString("app_version"), current) < 0;
                reply = new JSONObject().put("success", true).put("type", older ? 1 : 0)
                        .put("text", older ? "A new version (" + current + ") of the app is available. Please update." : "");
                break;
            }
            case "is_audio_call_active":
            case "is_video_call_active":
                // whether the one-to-one call of this kind with the user named still runs
                reply = new JSONObject().put("success", talking.contains(event.split("_")[1] + ":" + pair(me, data.optString("share_user_id"))));
                break;
            case "is_screen_sharing_active":
                // the viewer asks whether the share of the user named still runs
                reply = new JSONObject().put("success", sharing.contains(data.optString("share_user_id") + ">" + me));
                break;
            case "call_user_retry": {
                // one not in the running call (unanswered or declined) is rung again; the app reads an error from the ack's first argument
                JSONObject call = calls.get(data.optString("call_id"));
                String who = data.optString("user_id");
                JSONObject joined = call == null ? null : call.optJSONObject("participants").optJSONObject(who);
                String error = call == null ? "Call has ended" : !store.users.containsKey(who) ? "Unknown user" : joined != null && joined.optInt("status") == 1 ? "Already in the call" : null;
                if (error == null) {
                    // rung again as at the call's start: the entry it had (or had when it declined or left, or a new one), not joined
                    if (joined == null) joined = left.getOrDefault(data.optString("call_id") + ">" + who, new JSONObject().put("user_id", who));
                    call.optJSONObject("participants").put(who, joined.put("status", 0));
                    io.emitTo(who, "call_request", call);
                }
                if (ack.isAckRequested()) ack.sendAckData(error, error == null);
                return;
            }
            case "is_authorized":
                reply = store.userByAccessToken(String.valueOf(arg)) != null;
                break;
            case "get_active_devices": {
                JSONArray devices = new JSONArray();
                for (SocketIo.Client d : io.clientsOf(me))
                    devices.put(new JSONObject().put("socket_id", d.sid).put("name", d.query.getOrDefault("device_name", ""))
                            .put("platform", d.query.getOrDefault("platform", "")));
                c.emit(event, devices);
                break;
            }
            case "logout":
            case "logout_from_all_devices":
            case "logout_from_other_devices":
                for (SocketIo.Client d : io.clientsOf(me)) {
                    JSONArray sockets = data.optJSONArray("sockets");
                    boolean chosen = sockets != null ? sockets.toString().contains("\"" + d.sid + "\"") : d != c;
                    if (event.equals("logout_from_all_devices") || chosen) {
                        d.emit("logout", new JSONObject().put("user_id", me));
                    }
                }
                break;
            case "mark_favourite":
            case "mute_conversation":
                for (SocketIo.Client d : io.clientsOf(me)) if (d != c) d.emit(event, data);
                break;
            case "initiate_call": {
                JSONObject call = startCall(me, event, data);
                if (ack.isAckRequested()) ack.sendAckData(null, call);
                return;
            }
            case "initiate_video_conference": {
                if (expiredPlan() != null) {
                    reply = new JSONObject().put("success", false).put("message", "Your plan has expired");
                    break;
                }
                // the invite carries conf, which the app's previews read to tell a conference; it rings until answered
                // the conference's chat is a group of its participants, whose id the call (answer and invites) carries
                String groupId = String.valueOf(store.nextId());
                store.groups.put(groupId, new JSONObject().put("group_id", groupId).put("group_name", data.optString("agenda"))
                        .put("call_group", 1).put("group_members", new JSONArray()));
                addToGroup(groupId, keys(data.optJSONObject("participants")));
                addToGroup(groupId, List.of(me));
                JSONObject call = startCall(me, event, new JSONObject(data.toString()).put("conf", true).put("group_id", groupId));
                for (String id : keys(call.optJSONObject("participants"))) if (!id.equals(me)) ringing.add(me + ">" + id);
                reply = call.put("success", true);
                break;
            }
            case "video_conference_permission": {
                // an invited user's answer: 1 joins the conference, else declined; its participants hear it
                JSONObject call = calls.get(data.optString("call_id"));
                JSONObject mine = call == null ? null : call.optJSONObject("participants").optJSONObject(me);
                if (call != null) ringing.remove(call.optString("initiator_id") + ">" + me);
                if (mine != null) mine.put("status", data.optInt("permission") == 1 ? 1 : 0);
                reply = new JSONObject().put("success", relay(me, event, data));
                break;
            }
            case "get_call_participants": {
                JSONObject call = calls.get(data.optString("call_id"));
                if (ack.isAckRequested()) {
                    if (call == null) ack.sendAckData("Call has ended", null);
                    else ack.sendAckData(null, call.optJSONObject("participants"));
                }
                return;
            }
            case "is_call_active":
            case "update_call_socket":
                // the app reads "true"/"false" from the ack's second argument (the first is an error)
                if (ack.isAckRequested()) ack.sendAckData(null, String.valueOf(calls.containsKey(data.optString("call_id"))));
                return;
            case "call_permission": {
                // 1 joins the call (its other participants hear join_call); a decline or busy leaves it. The ack carries the participants.
                relay(me, event, data);
                JSONObject call = calls.get(data.optString("call_id"));
                JSONObject mine = call == null ? null : call.optJSONObject("participants").optJSONObject(me);
                if (data.optInt("permission") != 1) leaveCall(me, data.optString("call_id"));
                else if (mine != null) {
                    mine.put("status", 1);
                    for (String id : keys(call.optJSONObject("participants")))
                        if (!id.equals(me)) io.emitTo(id, "join_call", new JSONObject().put("call_id", data.optString("call_id")).put("user_id", me).put("status", 1));
                }
                JSONObject answer = new JSONObject().put("success", call != null);
                if (call != null) answer.put("participants", call.optJSONObject("participants"));
                reply = answer;
                break;
            }
            case "call_participant_status_updated": {
                relay(me, event, data);
                JSONObject call = calls.get(data.optString("call_id"));
                JSONObject mine = call == null ? null : call.optJSONObject("participants").optJSONObject(me);
                if (mine != null) mine.put("status", data.optInt("status"));
                if (ack.isAckRequested()) ack.sendAckData(mine == null ? "Call has ended" : null, mine != null);
                return;
            }
            case "add_call_users":
            case "add_video_conference_users": {
                // the call's participants hear of the new ones, who are rung as at the call's start
                boolean conference = event.equals("add_video_conference_users");
                JSONObject call = calls.get(data.optString("call_id"));
                JSONObject added = data.optJSONObject("participants");
                if (call == null) {
                    reply = new JSONObject().put("success", false).put("message", "Call has ended");
                    break;
                }
                if (added == null) break;
                for (String id : keys(call.optJSONObject("participants"))) if (!id.equals(me)) io.emitTo(id, conference ? event : "call_new_participants", data);
                for (String id : keys(added)) call.optJSONObject("participants").put(id, added.getJSONObject(id));
                if (conference) addToGroup(call.optString("group_id"), keys(added));
                for (String id : keys(added)) if (!id.equals(me)) io.emitTo(id, conference ? "initiate_call" : "call_request", call);
                if (conference) for (String id : keys(added)) ringing.add(call.optString("initiator_id") + ">" + id);
                break;
            }
            case "video_conference_update_lead":
            case "video_conference_remove_user":
            case "participant_video_access_updated": {
                // the host's change to one participant; all in the conference hear of it, the one removed too
                JSONObject call = calls.get(data.optString("call_id"));
                JSONObject all = call == null ? null : call.optJSONObject("participants");
                JSONObject who = all == null ? null : all.optJSONObject(data.optString("participant_id"));
                if (who == null) {
                    reply = new JSONObject().put("success", false).put("message", "Call has ended");
                    break;
                }
                relay(me, event, data);
                if (event.equals("video_conference_remove_user")) all.remove(data.optString("participant_id"));
                else if (event.equals("participant_video_access_updated")) who.put("video_active", data.optInt("video_active"));
                else for (String id : keys(all)) all.getJSONObject(id).put("is_lead", id.equals(data.optString("participant_id")) ? 1 : 0);
                break;
            }
            case "stop_video_conference":
            case "leave_video_call": {
                relay(me, event, data);
                JSONObject call = calls.get(data.optString("call_id"));
                if (event.equals("stop_video_conference")) calls.remove(data.optString("call_id"));
                else if (call != null) call.optJSONObject("participants").remove(me);
                break;
            }
            case "end_call":
            case "leave_call":
            case "call_remove_user":
                relay(me, event, data);
                if (event.equals("end_call")) missed(calls.remove(data.optString("call_id")));
                else leaveCall(event.equals("leave_call") ? me : data.optString("user_id"), data.optString("call_id"));
                break;
            case "share_screen":
            case "video_call_user":
            case "audio_call_user":
                for (String to : targets(me, data)) ringing.add(me + ">" + to);
                if (event.equals("share_screen")) for (String to : targets(me, data)) sharing.add(me + ">" + to);
                relay(me, event, data);
                break;
            case "init_location_tracking":
            case "location_tracking_permission":
                // the other user hears of the request or the answer, and from whom it came
                io.emitTo(data.optString("entity_id"), event, new JSONObject(data.toString()).put("user_id", me));
                break;
            case "location_tracking_signal":
                // sent to the one it names; that one reads entity_id as whose location it is
                for (String to : targets(me, data)) io.emitTo(to, event, new JSONObject(data.toString()).put("entity_id", me));
                break;
            case "is_calling_screen_active":
                // the one asked for answers: is the user named still calling them
                c.emit(event, new JSONObject(data.toString()).put("status", ringing.contains(data.optString("share_user_id") + ">" + me)));
                break;
            case "screen_share_permission":
            case "video_call_permission":
            case "audio_call_permission":
            case "stop_screen_sharing":
            case "stop_video_call":
            case "stop_audio_call":
                for (String to : targets(me, data)) {
                    // the caller's stop while it still rings: the one rung missed it
                    if (ringing.remove(me + ">" + to) && event.startsWith("stop_"))
                        missed(me, to, event.contains("video") ? 2 : event.contains("screen") ? 1 : 3, new JSONObject().put("call_time", Store.now()));
                    ringing.remove(to + ">" + me);
                    // a one-to-one call runs from its answer until either side stops it
                    String talk = event.contains("audio") ? "audio:" + pair(me, to) : "video:" + pair(me, to);
                    if (event.endsWith("_call_permission") && data.optInt("permission") == 1) {
                        talking.add(talk);
                    } else if (event.endsWith("_call_permission") || event.endsWith("_call")) {
                        talking.remove(talk);
                    }
                    // a share ends when either side stops it or the viewer declines it
                    if (event.equals("stop_screen_sharing") || event.equals("screen_share_permission") && data.optInt("permission") != 1) {
                        sharing.remove(me + ">" + to);
                        sharing.remove(to + ">" + me);
                    }
                }
                relay(me, event, data);
                break;
            default:
                if (event.startsWith("mydeck_")) {
                    reply = Deck.onEvent(store, io, c, me, event, data);
                } else if (event.startsWith("filedeck_")) {
                    reply = Deck.onFileEvent(store, io, c, me, event, data);
                } else {
                    // an event of no handler of its own is handed on; it succeeds when it names a user the server knows
                    reply = new JSONObject().put("success", relay(me, event, arg == null ? data : arg));
                }
        }
        if (ack.isAckRequested()) ack.sendAckData(reply);
    }

    /** The user's conversations with messages not yet read, each with their count, by entity type and id ("1-2", "2-105"). */
    private Map<String, JSONObject> unread(String me) throws Exception {
        Map<String, JSONObject> unread = new java.util.LinkedHashMap<>();
        for (JSONObject m : store.messagesOf(me, 0)) {
            if (me.equals(m.optString("sender_id")) || m.optJSONObject("receipts") != null && m.optJSONObject("receipts").optJSONObject(me) != null
                    && m.optJSONObject("receipts").optJSONObject(me).has("read_at")) continue;
            JSONObject row = unread.computeIfAbsent(entityOf(me, m), id -> new JSONObject());
            row.put("entity_id", entityOf(me, m).substring(2)).put("entity_type", m.optInt("is_group") + 1).put("unread_count", row.optInt("unread_count") + 1);
        }
        return unread;
    }

    /** The conversation a message belongs to for the user, as entity type and id ("1-2", "2-105"). */
    private static String entityOf(String me, JSONObject m) {
        String id = m.optInt("is_group") == 1 ? m.optString("receiver_id") : me.equals(m.optString("sender_id")) ? m.optString("receiver_id") : m.optString("sender_id");
        return (m.optInt("is_group") + 1) + "-" + id;
    }

    /** Dotted versions compared number by number: below 0 when a is older. */
    static int compareVersions(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int d = Integer.compare(i < x.length && x[i].matches("\\d+") ? Integer.parseInt(x[i]) : 0, i < y.length && y[i].matches("\\d+") ? Integer.parseInt(y[i]) : 0);
            if (d != 0) return d;
        }
        return 0;
    }

    /** The key of two users' private chat, the same from either side. */
    private static String pair(String a, String b) {
        return a.compareTo(b) < 0 ? a + "-" + b : b + "-" + a;
    }

    /** Stores a message from the sender and hands it on; the stored message is returned. */
    JSONObject sendMessage(String me, JSONObject data, boolean tellSender) throws Exception {
        JSONObject m = store.addMessage(new JSONObject(data.toString()).put("sender_id", me));
        List<String> to = store.recipients(m);
        for (String r : to) io.emitTo(r, "receive_message", new JSONArray().put(m));
        if (tellSender) io.emitTo(me, "message_sent", new JSONArray().put(m));
        return m;
    }

    /** A delivery or read receipt from a receiver is kept (with its time) and goes to the message's sender. */
    private Object receipt(String me, String event, JSONObject data) throws Exception {
        JSONObject m = store.message(data.optString("message_id"));
        if (m == null) return new JSONObject().put("success", false);
        boolean read = !event.equals("message_delivered");
        JSONObject receipts = m.optJSONObject("receipts");
        if (receipts == null) m.put("receipts", receipts = new JSONObject());
        JSONObject mine = receipts.optJSONObject(me);
        if (mine == null) receipts.put(me, mine = new JSONObject());
        if (!mine.has("delivered_at")) mine.put("delivered_at", Store.now());
        if (read && !mine.has("read_at")) mine.put("read_at", Store.now());
        int delivered = 0, seen = 0;
        for (String id : store.recipients(m)) {
            JSONObject r = receipts.optJSONObject(id);
            if (r != null) delivered++;
            if (r != null && r.has("read_at")) seen++;
        }
        int all = store.recipients(m).size();
        if (delivered >= all) m.put("is_delivered", 1);
        if (seen >= all) m.put("is_read", 1);
        io.emitTo(m.optString("sender_id"), read ? "message_read" : "message_delivered", new JSONObject(data.toString())
                .put("message_id", m.optString("message_id")).put("user_id", me).put("is_read_by_all", m.optInt("is_read"))
                .put("is_group", m.optInt("is_group")).put("android_dev_msg_id", m.optString("android_dev_msg_id")));
        return new JSONObject().put("success", true);
    }

    private JSONArray since(String me, String time) throws Exception {
        Predicate<JSONObject> changed = m -> time.isEmpty() || m.optString("updated_at").compareTo(time) >= 0;
        JSONArray list = new JSONArray();
        for (JSONObject m : store.messagesFor(me, 0)) if (changed.test(m)) list.put(m);
        // a delete for me made on my other device comes as that device stored it: its own delete (status 0)
        synchronized (store) {
            for (JSONObject m : store.messages)
                if (Store.deletedFor(me, m) && store.sees(me, m) && changed.test(m)) list.put(new JSONObject(m.toString()).put("status", 0));
        }
        return list;
    }

    private JSONObject availability() throws Exception {
        String[] names = {"dnd", "online", "status_option1", "status_option2", "status_option3"};
        JSONObject result = new JSONObject();
        for (String n : names) result.put(n, new JSONArray());
        for (String id : store.users.keySet()) {
            if (!io.isOnline(id)) continue;
            int s = status.getOrDefault(id, 1);
            result.optJSONArray(names[s >= 0 && s < names.length ? s : 1]).put(id);
        }
        return result;
    }

    private JSONObject startCall(String me, String event, JSONObject data) throws Exception {
        String callId = "call-" + store.nextId();
        JSONObject participants = data.optJSONObject("participants");
        if (participants == null) participants = new JSONObject();
        if (participants.length() == 0 && data.has("group_id")) {
            JSONObject g = store.groups.get(data.optString("group_id"));
            if (g != null) for (String id : store.memberIds(g)) participants.put(id, new JSONObject());
        }
        if (data.has("receiver_id")) participants.put(data.optString("receiver_id"), new JSONObject());
        participants.put(me, participants.optJSONObject(me) == null ? new JSONObject() : participants.optJSONObject(me));
        JSONObject call = new JSONObject(data.toString()).put("call_id", callId).put("user_id", me).put("caller_id", me)
                .put("initiator_id", me).put("participants", participants).put("time", Store.now()).put("workspace_id", "")
                .put("name", store.users.get(me).optString("name")); // the caller's name, which the call notification shows
        calls.put(callId, call);
        String incoming = event.equals("initiate_call") ? "call_request" : "initiate_call";
        for (String id : keys(participants)) if (!id.equals(me)) io.emitTo(id, incoming, call);
        return new JSONObject(call.toString());
    }

    /** Users join a conference's group, so that its chat reaches them. */
    private void addToGroup(String groupId, List<String> ids) throws Exception {
        JSONObject g = store.groups.get(groupId);
        for (String id : ids) {
            if (g != null && store.users.containsKey(id) && !store.memberIds(g).contains(id))
                g.getJSONArray("group_members").put(store.groupMember(groupId, id, 2));
        }
    }

    /** One leaves the call; the last one left is told the call has ended. */
    private void leaveCall(String who, String callId) throws Exception {
        JSONObject call = calls.get(callId);
        Object entry = call == null ? null : call.optJSONObject("participants").remove(who);
        if (entry == null) return;
        left.put(callId + ">" + who, (JSONObject) entry);
        if (call.optJSONObject("participants").length() > 1) return;
        calls.remove(callId);
        for (String id : keys(call.optJSONObject("participants")))
            io.emitTo(id, "end_call", new JSONObject().put("call_id", callId).put("user_id", who));
        missed(call);
    }

    /** A call has ended: each one rung who never answered gets the caller's missed-call message. */
    private void missed(JSONObject call) throws Exception {
        if (call == null) return;
        JSONObject participants = call.optJSONObject("participants");
        for (String id : keys(participants)) {
            if (id.equals(call.optString("initiator_id")) || participants.optJSONObject(id).optInt("status") == 1) continue;
            missed(call.optString("initiator_id"), id, call.optInt("call_type"), new JSONObject().put("call_id", call.optString("call_id"))
                    .put("call_time", call.optString("time")).put("participants", new JSONArray(keys(participants)).toString()));
        }
    }

    /** The caller's call message to one who missed the call, as the chat shows it: type 22 audio, 14 video, 17 screen share; call_ended 1. */
    private void missed(String caller, String to, int callType, JSONObject body) throws Exception {
        body.put("call_ended", 1).put("sender_name", store.users.get(caller).optString("name"));
        sendMessage(caller, new JSONObject().put("receiver_id", to).put("is_group", 0).put("message_type", callType == 2 ? 14 : callType == 1 ? 17 : 22)
                .put("status", 1).put("message", body.toString()), true);
    }

    /** Hands an event on to whoever its payload names; whether it names a user the server knows. */
    boolean relay(String me, String event, Object payload) throws Exception {
        if (!(payload instanceof JSONObject)) return false;
        JSONObject data = (JSONObject) payload;
        boolean known = false;
        for (String to : targets(me, data)) {
            io.emitTo(to, event, data);
            known |= store.users.containsKey(to);
        }
        return known;
    }

    private Set<String> targets(String me, JSONObject data) throws Exception {
        Set<String> to = new LinkedHashSet<>();
        JSONObject call = calls.get(data.optString("call_id"));
        if (data.has("to")) {
            to.add(data.optString("to"));
        } else if (call != null) {
            to.addAll(keys(call.optJSONObject("participants")));
        } else if (data.optInt("is_group") == 1 || data.has("group_id")) {
            JSONObject g = store.groups.get(data.has("group_id") ? data.optString("group_id") : data.optString("receiver_id"));
            if (g != null) to.addAll(store.memberIds(g));
        } else if (data.has("receiver_id")) {
            to.add(data.optString("receiver_id"));
        } else if (data.has("entity_id")) {
            JSONObject g = data.optInt("entity_type", data.optInt("entity")) == 2 ? store.groups.get(data.optString("entity_id")) : null;
            if (g != null) to.addAll(store.memberIds(g));
            else to.add(data.optString("entity_id"));
        } else {
            to.add(data.optString("share_user_id", data.optString("user_id")));
        }
        to.remove(me);
        to.remove("");
        return to;
    }

    private void broadcastFrom(String me, String event, JSONObject data) throws Exception {
        for (String id : store.users.keySet()) if (!id.equals(me)) io.emitTo(id, event, data);
    }

    static List<String> keysSorted(JSONObject o) throws Exception {
        List<String> list = keys(o);
        list.sort((a, b) -> Integer.parseInt(a) - Integer.parseInt(b));
        return list;
    }

    static List<String> keys(JSONObject o) {
        List<String> list = new ArrayList<>();
        if (o != null) for (java.util.Iterator<String> it = o.keys(); it.hasNext(); ) list.add(it.next());
        return list;
    }
}
