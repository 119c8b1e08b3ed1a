package stubserver;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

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

    SocketIo io;
    private final Store store;
    private final Map<String, Integer> status = new ConcurrentHashMap<>();      // user id -> availability
    private final Map<String, JSONObject> calls = new ConcurrentHashMap<>();    // call id -> call

    Events(Store store) throws Exception {
        this.store = store;
    }

    void connected(SocketIo.Client c) throws Exception {
        JSONObject user = store.userByApiKey(c.query.get("token"));
        if (user == null) user = store.userByAccessToken(c.query.get("at"));
        if (user == null) {
            c.emit("unauthorized", new JSONObject().put("message", "Invalid token"));
            c.close();
            return;
        }
        c.userId = user.getString("user_id");
        status.putIfAbsent(c.userId, 1);
        broadcastFrom(c.userId, "new_online", new JSONObject().put("user_id", c.userId));
    }

    void disconnected(SocketIo.Client c) throws Exception {
        if (c.userId == null || io.isOnline(c.userId)) return;
        String lastSeen = Store.now();
        JSONObject user = store.users.get(c.userId);
        if (user != null) user.put("last_seen", lastSeen);
        broadcastFrom(c.userId, "new_offline", new JSONObject().put("user_id", c.userId).put("last_seen", lastSeen));
    }

    void on(SocketIo.Client c, String event, JSONArray args, int ackId) throws Exception {
        if (c.userId == null) return;
        String me = c.userId;
        Object arg = args.opt(0);
        JSONObject data = arg instanceof JSONObject ? (JSONObject) arg : new JSONObject();
        Object reply = new JSONObject().put("success", true);
        switch (event) {
            case "send_message":
            case "reply_message":
            case "share_message":
                reply = new JSONArray().put(sendMessage(me, data));
                break;
            case "sync_offline_messages": {
                JSONArray sent = new JSONArray();
                JSONArray list = arg instanceof JSONArray ? (JSONArray) arg : new JSONArray();
                for (int i = 0; i < list.length(); i++) sent.put(sendMessage(me, list.getJSONObject(i)));
                reply = sent;
                break;
            }
            case "message_delivered":
            case "message_read":
            case "read_receipt":
                reply = receipt(me, event, data);
                break;
            case "typing":
                data.put("user_id", me);
                relay(me, event, data);
                break;
            case "delete_message":
            case "delete_message_offline": {
                JSONObject m = store.message(data.optString("message_id"));
                if (m != null && me.equals(m.optString("sender_id"))) {
                    m.put("is_deleted", 1);
                    for (String to : store.recipients(m)) io.emitTo(to, "delete_message", data);
                } else if (m != null) {
                    m.put("deleted_for", new JSONArray(String.valueOf(m.optJSONArray("deleted_for") == null ? "[]" : m.optJSONArray("deleted_for"))).put(me));
                }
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
            case "get_missing_messages":
                reply = new JSONObject().put("success", true).put("data", since(me, data.optString("time")));
                if (ackId < 0) c.emit(event, reply);
                break;
            case "sync_archives_by_time":
                reply = new JSONObject().put("success", true).put("data", new JSONObject());
                break;
            case "get_all_burnouts":
                reply = new JSONObject().put("success", true).put("data", new JSONArray());
                break;
            case "is_authorized":
                reply = store.userByAccessToken(String.valueOf(arg)) != null;
                break;
            case "get_active_devices": {
                JSONArray devices = new JSONArray();
                for (SocketIo.Client d : io.clientsOf(me))
                    devices.put(new JSONObject().put("socket_id", d.sid).put("device_name", d.query.getOrDefault("device_name", "")).put("platform", d.query.getOrDefault("platform", "")));
                c.emit(event, new JSONObject().put("success", true).put("data", devices));
                break;
            }
            case "logout":
            case "logout_from_all_devices":
            case "logout_from_other_devices":
                for (SocketIo.Client d : io.clientsOf(me)) {
                    if (event.equals("logout_from_all_devices") || d != c) {
                        d.emit("logout", new JSONObject().put("user_id", me));
                    }
                }
                break;
            case "mark_favourite":
            case "mute_conversation":
                for (SocketIo.Client d : io.clientsOf(me)) if (d != c) d.emit(event, data);
                break;
            case "initiate_call":
            case "initiate_video_conference":
                reply = startCall(me, event, data);
                break;
            case "get_call_participants": {
                JSONObject call = calls.get(data.optString("call_id"));
                if (ackId >= 0) {
                    if (call == null) c.ack(ackId, "Call has ended", null);
                    else c.ack(ackId, JSONObject.NULL, call.optJSONObject("participants"));
                }
                return;
            }
            case "is_call_active":
                reply = calls.containsKey(data.optString("call_id"));
                break;
            case "end_call":
            case "leave_call":
                relay(me, event, data);
                if (event.equals("end_call")) calls.remove(data.optString("call_id"));
                else leaveCall(me, data.optString("call_id"));
                break;
            default:
                if (event.startsWith("mydeck_")) {
                    reply = Deck.onEvent(store, io, me, event, data);
                } else {
                    relay(me, event, arg == null ? data : arg);
                }
        }
        if (ackId >= 0) c.ack(ackId, reply);
    }

    /** Stores a message from the sender and hands it on; the stored message is returned. */
    JSONObject sendMessage(String me, JSONObject data) throws Exception {
        JSONObject m = store.addMessage(new JSONObject(data.toString()).put("sender_id", me));
        List<String> to = store.recipients(m);
        boolean delivered = false;
        for (String r : to) delivered |= io.emitTo(r, "receive_message", new JSONArray().put(m));
        io.emitTo(me, "message_sent", new JSONArray().put(m));
        if (delivered && m.optInt("is_group") == 0) {
            m.put("is_delivered", 1);
            io.emitTo(me, "message_delivered", new JSONObject().put("message_id", m.optString("message_id"))
                    .put("receiver_id", m.optString("receiver_id")).put("android_dev_msg_id", m.optString("android_dev_msg_id")));
        }
        return m;
    }

    /** A delivery or read receipt from a receiver goes to the message's sender. */
    private Object receipt(String me, String event, JSONObject data) throws Exception {
        JSONObject m = store.message(data.optString("message_id"));
        if (m == null) return new JSONObject().put("success", false);
        String flag = event.equals("message_delivered") ? "is_delivered" : "is_read";
        JSONArray by = m.optJSONArray(flag + "_by");
        if (by == null) m.put(flag + "_by", by = new JSONArray());
        if (!by.toString().contains("\"" + me + "\"")) by.put(me);
        int all = by.length() >= store.recipients(m).size() ? 1 : 0;
        if (all == 1) m.put(flag, 1);
        String out = event.equals("message_delivered") ? "message_delivered" : "message_read";
        io.emitTo(m.optString("sender_id"), out, new JSONObject(data.toString()).put("message_id", m.optString("message_id"))
                .put("user_id", me).put("is_read_by_all", m.optInt("is_read")).put("is_group", m.optInt("is_group"))
                .put("android_dev_msg_id", m.optString("android_dev_msg_id")));
        return new JSONObject().put("success", true);
    }

    private JSONArray since(String me, String time) throws Exception {
        JSONArray list = new JSONArray();
        for (JSONObject m : store.messagesOf(me, 0)) if (time.isEmpty() || m.optString("updated_at").compareTo(time) >= 0) list.put(m);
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
        JSONObject call = new JSONObject(data.toString()).put("call_id", callId).put("user_id", me)
                .put("participants", participants).put("created_at", Store.now());
        calls.put(callId, call);
        String incoming = event.equals("initiate_call") ? "call_request" : "initiate_call";
        for (String id : keys(participants)) if (!id.equals(me)) io.emitTo(id, incoming, call);
        return new JSONObject(call.toString()).put("success", true);
    }

    private void leaveCall(String me, String callId) throws Exception {
        JSONObject call = calls.get(callId);
        if (call == null) return;
        call.optJSONObject("participants").remove(me);
        if (call.optJSONObject("participants").length() <= 1) calls.remove(callId);
    }

    /** Hands an event on to whoever its payload names. */
    void relay(String me, String event, Object payload) throws Exception {
        if (!(payload instanceof JSONObject)) return;
        JSONObject data = (JSONObject) payload;
        for (String to : targets(me, data)) io.emitTo(to, event, data);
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
