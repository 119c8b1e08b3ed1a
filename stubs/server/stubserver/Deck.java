package stubserver;

import java.io.ByteArrayOutputStream;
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

    static JSONObject onEvent(Store store, SocketIo io, String me, String event, JSONObject data) throws Exception {
        JSONObject result = new JSONObject().put("success", true);
        String time = Store.now();
        switch (event) {
            case "mydeck_create_folder":
            case "mydeck_create_sub_folder": {
                int id = store.nextId();
                JSONObject folder = new JSONObject(data.toString()).put("folder_id", id).put("user_id", me)
                        .put("parent_id", data.optInt("parent_id", data.optInt("folder_id", 0))).put("is_deleted", 0)
                        .put("created_at", time).put("updated_at", time);
                store.deckFolders.put(String.valueOf(id), folder);
                result.put("folder_id", id).put("data", folder);
                io.emitTo(me, event.equals("mydeck_create_folder") ? "mydeck_new_folder_created" : "mydeck_sub_folder_created", folder);
                break;
            }
            case "mydeck_edit_folder_name": {
                JSONObject folder = store.deckFolders.get(data.optString("folder_id"));
                if (folder == null) return result.put("success", false).put("message", "Folder not found");
                folder.put("folder_name", data.optString("folder_name")).put("updated_at", time);
                result.put("data", folder);
                io.emitTo(me, "mydeck_folder_name_edited", folder);
                break;
            }
            case "mydeck_delete_folders":
            case "mydeck_delete_files": {
                boolean folders = event.equals("mydeck_delete_folders");
                JSONArray ids = data.optJSONArray(folders ? "folder_id" : "file_id");
                for (int i = 0; ids != null && i < ids.length(); i++) {
                    JSONObject o = (folders ? store.deckFolders : store.deckFiles).get(ids.optString(i));
                    if (o != null) o.put("is_deleted", 1).put("updated_at", time);
                }
                io.emitTo(me, folders ? "mydeck_folders_deleted" : "mydeck_files_deleted", data);
                break;
            }
            case "mydeck_add_folder_tag":
            case "mydeck_remove_folder_tag": {
                int id = store.nextId();
                JSONObject tag = new JSONObject(data.toString()).put("tag_id", id).put("user_id", me).put("updated_at", time)
                        .put("is_deleted", event.equals("mydeck_add_folder_tag") ? 0 : 1);
                store.deckTags.put(String.valueOf(id), tag);
                result.put("data", tag);
                io.emitTo(me, event.equals("mydeck_add_folder_tag") ? "mydeck_folder_tag_added" : "mydeck_folder_tag_removed", tag);
                break;
            }
            case "mydeck_add_folder_comment": {
                int id = store.nextId();
                JSONObject comment = new JSONObject(data.toString()).put("comment_id", id).put("user_id", me)
                        .put("created_at", time).put("updated_at", time);
                store.deckComments.put(String.valueOf(id), comment);
                result.put("data", comment);
                io.emitTo(me, "mydeck_new_folder_comment", comment);
                break;
            }
            default:
                return result;
        }
        return result;
    }

    /** The user's File Deck changes after each of the given times. */
    static JSONObject syncData(Store store, String me, StubServer.Request req) throws Exception {
        return new JSONObject()
                .put("folders", changed(store.deckFolders.values(), me, req.param("mydeck_folder_updated_at")))
                .put("folder_paths", new JSONArray())
                .put("folder_comments", changed(store.deckComments.values(), me, req.param("mydeck_folder_comments_updated_at")))
                .put("folder_tags", changed(store.deckTags.values(), me, req.param("mydeck_folder_tags_updated_at")))
                .put("files", changed(store.deckFiles.values(), me, req.param("mydeck_files_updated_at")))
                .put("file_comments", new JSONArray())
                .put("file_tags", new JSONArray());
    }

    static JSONArray changed(Iterable<JSONObject> all, String me, String since) throws Exception {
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
                .put("chunks", Integer.parseInt(req.headers.getOrDefault("x-chunks-quantity", req.params.getOrDefault("X-Chunks-Quantity", "1"))))
                .put("folder_id", req.headers.getOrDefault("x-folder-id", req.params.getOrDefault("X-Folder-Id", "0")))
                .put("relative_path", req.headers.getOrDefault("x-relative-path", ""))
                .put("user_id", req.headers.getOrDefault("x-user-id", req.params.getOrDefault("X-User-Id", "")))
                .put("received", new JSONObject());
        String name = upload.optString("file_name");
        upload.put("file_name", name.substring(name.lastIndexOf('/') + 1));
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
        if (upload.getJSONObject("received").length() < upload.optInt("chunks")) return new JSONObject().put("success", true);
        ByteArrayOutputStream whole = new ByteArrayOutputStream();
        for (String chunkId : Events.keysSorted(upload.getJSONObject("received"))) {
            byte[] part = store.files.remove("deck/" + id + "/" + chunkId);
            whole.write(part, 0, part.length);
        }
        store.files.put("deck/" + id, whole.toByteArray());
        store.uploads.remove(id);
        upload.remove("received");
        String time = Store.now();
        upload.put("file_size", whole.size()).put("file_path", id).put("is_deleted", 0).put("created_at", time).put("updated_at", time);
        store.deckFiles.put(id, upload);
        io.emitTo(upload.optString("user_id"), "mydeck_file_uploaded", upload);
        return new JSONObject().put("success", true).put("data", upload);
    }

    /** archive: zips the chosen files (and the files of the chosen folders); answers the zip's name. */
    static JSONObject archive(Store store, StubServer.Request req) throws Exception {
        String folders = req.params.getOrDefault("folder_id", "[]"), files = req.params.getOrDefault("file_id", "[]");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (JSONObject f : store.deckFiles.values()) {
                boolean chosen = files.contains("\"" + f.optString("file_id") + "\"") || files.matches(".*\\b" + f.optString("file_id") + "\\b.*")
                        || folders.matches(".*\\b" + f.optString("folder_id") + "\\b.*");
                if (!chosen || f.optInt("is_deleted") == 1) continue;
                zip.putNextEntry(new ZipEntry(f.optString("file_id") + "_" + f.optString("file_name")));
                zip.write(store.files.get("deck/" + f.optString("file_id")));
                zip.closeEntry();
            }
        }
        String name = "archive-" + store.nextId() + ".zip";
        store.files.put("deck/zip/" + name, bytes.toByteArray());
        return new JSONObject().put("success", true).put("data", name);
    }
}
