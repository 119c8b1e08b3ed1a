package stubserver;

import java.io.ByteArrayOutputStream;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Part of the stand-in for the app's server: File Deck ("My Deck") folders, files, tags and
 * comments, over socket events (mydeck_create_folder ...) and HTTP (meta info, sync data, chunked
 * upload with init, archive to zip, file and zip download).
 */
class Deck {

    /** The caller learns the result from the ack; its other devices (not the calling client) get the event. */
    static JSONObject onEvent(Store store, SocketIo io, SocketIo.Client from, String me, String event, JSONObject data) throws Exception {
        JSONObject result = new JSONObject().put("success", true);
        String time = Store.now();
        switch (event) {
            case "mydeck_create_folder":
            case "mydeck_create_sub_folder": {
                int id = store.nextId();
                JSONObject folder = new JSONObject(data.toString()).put("folder_id", id).put("user_id", me)
                        .put("parent_folder_id", data.optInt("descendant_folder_id", data.optInt("parent_folder_id", data.optInt("folder_id", 0)))).put("is_deleted", 0)
                        .put("created_at", time).put("updated_at", time);
                store.deckFolders.put(String.valueOf(id), folder);
                folder.put("folderpaths", paths(store, folder)).put("file_path", path(store, String.valueOf(id)));
                result = new JSONObject(folder.toString()).put("success", true).put("data", folder);
                toOthers(io, from, me, event.equals("mydeck_create_folder") ? "mydeck_new_folder_created" : "mydeck_sub_folder_created", folder);
                break;
            }
            case "mydeck_edit_folder_name": {
                JSONObject folder = store.deckFolders.get(data.optString("folder_id"));
                if (folder == null) return result.put("success", false).put("message", "Folder not found");
                // the app's rename events read the new name as "file_name"
                folder.put("folder_name", data.optString("folder_name")).put("file_name", data.optString("folder_name")).put("updated_at", time);
                result.put("data", folder);
                toOthers(io, from, me, "mydeck_folder_name_edited", folder);
                break;
            }
            case "mydeck_delete_folders": {
                // a folder goes with its sub-folders and their files; the answer names every folder deleted
                // (folder_id) and the ones asked for (root_folder_id), both as lists, as the app reads them
                JSONArray ids = data.optJSONArray("folder_id"), deleted = new JSONArray(), roots = new JSONArray();
                Set<Integer> asked = new HashSet<>(), gone = new HashSet<>();
                for (int i = 0; ids != null && i < ids.length(); i++) asked.add(ids.optInt(i));
                for (JSONObject f : store.deckFolders.values()) {
                    JSONArray up = paths(store, f); // the folder itself at depth 0, then its ancestors
                    for (int k = 0; k < up.length(); k++) {
                        if (!asked.contains(up.getJSONObject(k).optInt("ancestor"))) continue;
                        f.put("is_deleted", 1).put("updated_at", time);
                        deleted.put(f.optInt("folder_id"));
                        gone.add(f.optInt("folder_id"));
                        if (k == 0) roots.put(f.optInt("folder_id"));
                        break;
                    }
                }
                for (JSONObject file : store.deckFiles.values())
                    if (gone.contains(file.optInt("folder_id"))) file.put("is_deleted", 1).put("updated_at", time);
                result.put("folder_id", deleted).put("root_folder_id", roots);
                toOthers(io, from, me, "mydeck_folders_deleted", result);
                break;
            }
            case "mydeck_delete_files": {
                // the app reads the files deleted from the answer's file_id list
                JSONArray ids = data.optJSONArray("file_id"), deleted = new JSONArray();
                for (int i = 0; ids != null && i < ids.length(); i++) {
                    JSONObject file = store.deckFiles.get(ids.optString(i));
                    if (file != null) deleted.put(file.put("is_deleted", 1).put("updated_at", time).optInt("file_id"));
                }
                result.put("file_id", deleted);
                toOthers(io, from, me, "mydeck_files_deleted", result);
                break;
            }
            case "mydeck_add_folder_tag":
            case "mydeck_remove_folder_tag": {
                int id = store.nextId();
                JSONObject tag = new JSONObject(data.toString()).put("tag_id", id).put("user_id", me).put("updated_at", time)
                        .put("is_deleted", event.equals("mydeck_add_folder_tag") ? 0 : 1);
                store.deckTags.put(String.valueOf(id), tag);
                result.put("data", tag);
                toOthers(io, from, me, event.equals("mydeck_add_folder_tag") ? "mydeck_folder_tag_added" : "mydeck_folder_tag_removed", tag);
                break;
            }
            case "mydeck_add_file_tag":
            case "mydeck_remove_file_tag": {
                // a file's tags are kept in one entry a file, which the sync's file_tags carries; the other devices get the tags added or removed
                JSONObject file = store.deckFiles.get(data.optString("file_id"));
                if (file == null || !me.equals(file.optString("user_id"))) return result.put("success", false).put("message", "File not found");
                boolean add = event.equals("mydeck_add_file_tag");
                JSONObject entry = store.deckTags.get("file-" + file.optString("file_id"));
                JSONArray tags = new JSONArray(entry == null ? "[]" : entry.optString("tags"));
                JSONArray added = null;
                if (add) added = addTags(tags, new JSONArray(data.optString("tags", "[]")));
                else removeTag(tags, data.optString("tag"));
                entry = new JSONObject().put("file_id", file.optInt("file_id")).put("user_id", me).put("tags", tags.toString()).put("updated_at", time);
                store.deckTags.put("file-" + file.optString("file_id"), entry);
                result.put("data", entry);
                toOthers(io, from, me, add ? "mydeck_file_tag_added" : "mydeck_file_tag_removed", new JSONObject(data.toString()).put("user_id", me)
                        .putOpt("tags", add ? added.toString() : null));
                break;
            }
            case "mydeck_add_folder_comment":
            case "mydeck_add_file_comment": {
                int id = store.nextId();
                JSONObject comment = new JSONObject(data.toString()).put("comment_id", id).put("user_id", me)
                        .put("time", time).put("created_at", time).put("updated_at", time);
                store.deckComments.put(String.valueOf(id), comment);
                result = new JSONObject(comment.toString()).put("success", true).put("data", comment);
                toOthers(io, from, me, comment.has("file_id") ? "mydeck_new_file_comment" : "mydeck_new_folder_comment", comment);
                break;
            }
            case "mydeck_edit_file_name": {
                JSONObject file = store.deckFiles.get(data.optString("file_id"));
                if (file == null) return result.put("success", false).put("message", "File not found");
                file.put("file_name", data.optString("file_name")).put("filename", data.optString("file_name")).put("updated_at", time);
                result.put("data", file);
                toOthers(io, from, me, "mydeck_file_name_edited", file);
                break;
            }
            default:
                return result;
        }
        return result;
    }

    /**
     * A chat file's comment, tag or new name (filedeck_add_comment ...): kept on the message's meta, which
     * get-filedeck-meta-info answers, and told to the others who see the message and the user's other devices.
     */
    static JSONObject onFileEvent(Store store, SocketIo io, SocketIo.Client from, String me, String event, JSONObject data) throws Exception {
        JSONObject message = store.message(data.optString("message_id"));
        if (message == null || !store.sees(me, message)) return new JSONObject().put("success", false).put("message", "File not found");
        String time = Store.now();
        store.fileMeta.putIfAbsent(message.optString("message_id"), new JSONObject().put("message_id", message.optString("message_id"))
                .put("tags", new JSONArray()).put("comments", new JSONArray()).put("created_at", time));
        JSONObject meta = store.fileMeta.get(message.optString("message_id"));
        JSONObject told = new JSONObject(data.toString()).put("user_id", me);
        synchronized (meta) {
            JSONArray tags = meta.getJSONArray("tags");
            switch (event) {
                case "filedeck_add_comment":
                    told.put("time", time).put("created_at", time);
                    meta.getJSONArray("comments").put(told);
                    event = "filedeck_new_comment";
                    break;
                case "filedeck_add_tag":
                    addTags(tags, new JSONArray(data.optString("tags", "[]")));
                    event = "filedeck_tag_added";
                    break;
                case "filedeck_remove_tag":
                    removeTag(tags, data.optString("tag"));
                    event = "filedeck_tag_removed";
                    break;
                default: // filedeck_edit_filename
                    meta.put("filename", data.optString("filename"));
                    event = "filedeck_filename_edited";
            }
            meta.put("user_id", me).put("updated_at", time);
        }
        List<String> seers = store.recipients(message);
        seers.add(message.optString("sender_id"));
        for (String id : seers) for (SocketIo.Client c : io.clientsOf(id)) if (c != from) c.emit(event, told);
        return new JSONObject().put("success", true).put("data", told);
    }

    /** Adds each tag that the list does not hold yet; those it added. */
    static JSONArray addTags(JSONArray tags, JSONArray added) {
        JSONArray fresh = new JSONArray();
        for (int i = 0; i < added.length(); i++) {
            boolean had = false;
            for (int k = 0; k < tags.length(); k++) had |= tags.optString(k).equals(added.optString(i));
            if (!had) {
                tags.put(added.optString(i));
                fresh.put(added.optString(i));
            }
        }
        return fresh;
    }

    static void removeTag(JSONArray tags, String tag) {
        for (int i = tags.length() - 1; i >= 0; i--) if (tags.optString(i).equals(tag)) tags.remove(i);
    }

    /** get-filedeck-meta-info: the meta of the chat files the user sees, changed after updated_time. */
    static JSONArray fileMeta(Store store, String me, StubServer.Request req) throws Exception {
        JSONArray list = new JSONArray();
        String since = req.param("updated_time");
        for (JSONObject meta : store.fileMeta.values()) {
            JSONObject message = store.message(meta.optString("message_id"));
            if (message != null && store.sees(me, message) && (since == null || meta.optString("updated_at").compareTo(since) > 0)) list.put(meta);
        }
        return list;
    }

    static void toOthers(SocketIo io, SocketIo.Client from, String me, String event, JSONObject data) throws Exception {
        for (SocketIo.Client c : io.clientsOf(me)) if (c != from) c.emit(event, data);
    }

    /**
     * share_message (File Deck's share to users): each of the messages named by server id is sent
     * anew to each target ({user_id, entity_type}), the i-th copy under android_dev_msg_id[i].
     */
    static JSONArray share(Store store, Events events, String me, JSONObject data) throws Exception {
        JSONArray ids = data.optJSONArray("message_id"), targets = data.optJSONArray("share_to"), devIds = data.optJSONArray("android_dev_msg_id");
        JSONArray sent = new JSONArray();
        for (int i = 0, n = 0; ids != null && targets != null && i < ids.length(); i++) {
            JSONObject m = store.message(ids.optString(i));
            for (int k = 0; k < targets.length(); k++, n++) {
                if (m == null) continue;
                JSONObject target = targets.getJSONObject(k), copy = new JSONObject(m.toString());
                copy.remove("deleted_for");
                copy.put("receiver_id", target.optString("user_id")).put("entity", target.optInt("entity_type", 1)).put("is_group", target.optInt("entity_type", 1) == 2 ? 1 : 0)
                        .put("is_forward", data.optInt("is_forward")).put("android_dev_msg_id", devIds == null ? "" : devIds.optString(n));
                sent.put(events.sendMessage(me, copy, true));
            }
        }
        return sent;
    }

    /** The user's File Deck changes after each of the given times. */
    static JSONObject syncData(Store store, String me, StubServer.Request req) throws Exception {
        return new JSONObject()
                .put("folders", live(changed(store.deckFolders.values(), me, req.param("mydeck_folder_updated_at"))))
                .put("folder_paths", paths(store, changed(store.deckFolders.values(), me, null)))
                .put("folder_comments", comments(changed(store.deckComments.values(), me, req.param("mydeck_folder_comments_updated_at")), "folder_id"))
                .put("folder_tags", comments(changed(store.deckTags.values(), me, req.param("mydeck_folder_tags_updated_at")), "folder_id"))
                .put("files", live(changed(store.deckFiles.values(), me, req.param("mydeck_files_updated_at"))))
                .put("file_comments", comments(changed(store.deckComments.values(), me, req.param("mydeck_file_comments_updated_at")), "file_id"))
                .put("file_tags", comments(changed(store.deckTags.values(), me, req.param("mydeck_file_tags_updated_at")), "file_id"));
    }

    /** A folder's place in the deck as the app lays it out locally: "Top/Sub". */
    static String path(Store store, String folderId) {
        String path = "";
        for (JSONObject f = store.deckFolders.get(folderId); f != null && path.length() < 4096; f = store.deckFolders.get(f.optString("parent_folder_id")))
            path = f.optString("folder_name") + (path.isEmpty() ? "" : "/" + path);
        return path;
    }

    /** Closure-table rows (ancestor, descendant, depth) of a folder, itself at depth 0. */
    static JSONArray paths(Store store, JSONObject folder) throws Exception {
        JSONArray rows = new JSONArray();
        int depth = 0;
        for (JSONObject f = folder; f != null && depth < 100; f = store.deckFolders.get(f.optString("parent_folder_id")), depth++)
            rows.put(new JSONObject().put("ancestor", f.optInt("folder_id")).put("descendant", folder.optInt("folder_id")).put("depth", depth));
        return rows;
    }

    static JSONArray paths(Store store, JSONArray folders) throws Exception {
        JSONArray rows = new JSONArray();
        for (int i = 0; i < folders.length(); i++) {
            JSONArray one = paths(store, folders.getJSONObject(i));
            for (int k = 0; k < one.length(); k++) rows.put(one.get(k));
        }
        return rows;
    }

    /** The comments (or tags) of the entries of one kind: those on a folder, or those on a file. */
    static JSONArray comments(JSONArray all, String on) {
        JSONArray list = new JSONArray();
        for (int i = 0; i < all.length(); i++) if (all.optJSONObject(i).has(on)) list.put(all.opt(i));
        return list;
    }

    /** Deleted folders and files are left out of a sync: the app keeps every row it is given. */
    static JSONArray live(JSONArray all) {
        JSONArray list = new JSONArray();
        for (int i = 0; i < all.length(); i++) if (all.optJSONObject(i).optInt("is_deleted") == 0) list.put(all.opt(i));
        return list;
    }

    static JSONArray changed(Iterable<JSONObject> all, String me, String since) {
        JSONArray list = new JSONArray();
        for (JSONObject o : all) {
            if (me.equals(o.optString("user_id")) && (since == null || o.optString("updated_at").compareTo(since) > 0)) list.put(o);
        }
        return list;
    }

    /** upload-file-init: the headers announce a file; its id names the chunks that follow. */
    static JSONObject init(Store store, StubServer.Request req) throws Exception {
        String id = String.valueOf(store.nextId());
        JSONObject upload = new JSONObject().put("file_id", id)
                .put("file_name", req.headers.getOrDefault("x-content-name", req.params.getOrDefault("X-Content-Name", "")))
                .put("file_size", req.headers.getOrDefault("x-content-length", req.params.getOrDefault("X-Content-Length", "0")))
                .put("chunks", (int) Double.parseDouble(req.headers.getOrDefault("x-chunks-quantity", req.params.getOrDefault("X-Chunks-Quantity", "1"))))
                .put("folder_id", req.headers.getOrDefault("x-folder-id", req.params.getOrDefault("X-Folder-Id", "0")))
                .put("relative_path", req.headers.getOrDefault("x-relative-path", ""))
                .put("user_id", req.headers.getOrDefault("x-user-id", req.params.getOrDefault("X-User-Id", "")))
                .put("received", new JSONObject());
        String name = upload.optString("file_name");
        name = name.substring(name.lastIndexOf('/') + 1);
        upload.put("file_name", name).put("filename", name).put("file_extension", name.contains(".") ? name.substring(name.lastIndexOf('.') + 1) : "");
        store.uploads.put(id, upload);
        return new JSONObject().put("success", true).put("fileId", id);
    }

    /** upload-file: one chunk; the last one makes the file and tells the user's devices. */
    static JSONObject chunk(Store store, SocketIo io, StubServer.Request req) throws Exception {
        String id = req.headers.get("x-content-id");
        JSONObject upload = id == null ? null : store.uploads.get(id);
        if (upload == null) return new JSONObject().put("success", false).put("message", "Unknown upload");
        store.files.put("deck/" + id + "/" + req.headers.getOrDefault("x-chunk-id", "0"), req.body);
        upload.getJSONObject("received").put(req.headers.getOrDefault("x-chunk-id", "0"), true);
        // the app may send one chunk more than it announced, filled up to the chunk size: the announced length decides
        long size = (long) Double.parseDouble(upload.optString("file_size", "0")), got = upload.optLong("bytes") + req.body.length;
        upload.put("bytes", got);
        if (size > 0 ? got < size : upload.getJSONObject("received").length() < upload.optInt("chunks")) return new JSONObject().put("success", true);
        ByteArrayOutputStream whole = new ByteArrayOutputStream();
        for (String chunkId : Events.keysSorted(upload.getJSONObject("received"))) {
            byte[] part = store.files.remove("deck/" + id + "/" + chunkId);
            whole.write(part, 0, part.length);
        }
        store.files.put("deck/" + id, size > 0 ? java.util.Arrays.copyOf(whole.toByteArray(), (int) size) : whole.toByteArray());
        upload.remove("bytes");
        store.uploads.remove(id);
        upload.remove("received");
        String time = Store.now();
        upload.put("file_size", store.files.get("deck/" + id).length).put("file_path", path(store, upload.optString("folder_id")) + "/" + upload.optString("file_name")).put("is_deleted", 0).put("created_at", time).put("updated_at", time);
        store.deckFiles.put(id, upload);
        io.emitTo(upload.optString("user_id"), "mydeck_file_uploaded", upload);
        return new JSONObject().put("success", true).put("data", upload);
    }

    /**
     * archive: zips the chosen files and everything under the chosen folders; answers the zip's
     * name. The app saves the zip in the folder it archives (the one folder asked for, else the
     * folder it shows, parent_folder_id) and unzips it one level up, so entries are the files'
     * paths from that level.
     */
    static JSONObject archive(Store store, StubServer.Request req) throws Exception {
        JSONArray folders = new JSONArray(req.params.getOrDefault("folder_id", "[]")), files = new JSONArray(req.params.getOrDefault("file_id", "[]"));
        JSONObject zipFolder = store.deckFolders.get(files.length() == 0 && folders.length() == 1 ? folders.optString(0) : req.params.getOrDefault("parent_folder_id", ""));
        String base = zipFolder == null ? "" : path(store, zipFolder.optString("parent_folder_id"));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (JSONObject f : store.deckFiles.values()) {
                boolean chosen = files.toString().matches(".*\\b" + f.optString("file_id") + "\\b.*");
                for (JSONObject d = store.deckFolders.get(f.optString("folder_id")); d != null && !chosen; d = store.deckFolders.get(d.optString("parent_folder_id")))
                    chosen = folders.toString().matches(".*\\b" + d.optString("folder_id") + "\\b.*");
                if (!chosen || f.optInt("is_deleted") == 1) continue;
                String entry = f.optString("file_path");
                zip.putNextEntry(new ZipEntry(!base.isEmpty() && entry.startsWith(base + "/") ? entry.substring(base.length() + 1) : entry));
                zip.write(store.files.get("deck/" + f.optString("file_id")));
                zip.closeEntry();
            }
        }
        String name = "archive-" + store.nextId() + ".zip";
        store.files.put("deck/zip/" + name, bytes.toByteArray());
        return new JSONObject().put("success", true).put("data", name);
    }
}
