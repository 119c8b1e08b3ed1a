package com.torviro.troopim.NewCall;
import android.app.Service;
import android.view.View;
import com.torviro.troopim.activity.contacts.model.Contact;
import com.torviro.troopim.listner.PeerconnectionListeners;
import com.torviro.troopim.listner.TouchLisiners;

import java.util.ArrayList;
import java.util.Iterator;
import org.json.JSONObject;
import org.webrtc.MediaStream;

public class NewCallService extends Service implements PeerconnectionListeners, TouchLisiners, View.OnClickListener {

    public static ArrayList<Contact> partcipantList = new ArrayList<>();
    public static boolean isvideostreaming = false;
    boolean isFullscreen = true;
    JSONObject streamingObject = new JSONObject();

    /**
     * Feeds streams held in streamingObject back through gotRemoteStream. A stored stream finds
     * itself as the existing entry, so no tracks move.
     */
    private void setTheStreamingToViews() {
        try {
            int streamingSize = 0;
            if (partcipantList != null && partcipantList.size() > 0) {
                for (int i = 0; i < partcipantList.size(); i++) {
                    // A participant counts only with call status 1 and audio or video added.
                    if (partcipantList.get(i).getCallStatus() == 1 && (partcipantList.get(i).getAudioAdded() || partcipantList.get(i).getVideoAdded())) {
                        streamingSize++;
                    }
                }
            }
            // With more than two active participants only one stream is replayed: the first stored
            // type 2 stream found in key order, after which the loop breaks. With two or fewer,
            // every stored type 1 and type 2 stream is replayed.
            if (streamingSize > 2) {
                Iterator<String> keys = streamingObject.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    if (key != null && streamingObject.optJSONObject(key) != null) {
                        if (streamingObject.optJSONObject(key).has("2")) {
                            gotRemoteStream((MediaStream) streamingObject.optJSONObject(key).opt("2"), 2, key);
                            break;
                        }
                    }
                }
            } else {
                Iterator<String> keys = streamingObject.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    if (key != null && streamingObject.optJSONObject(key) != null) {
                        if (streamingObject.optJSONObject(key).has("1")) {
                            gotRemoteStream((MediaStream) streamingObject.optJSONObject(key).opt("1"), 1, key);
                        }
                        if (streamingObject.optJSONObject(key).has("2")) {
                            gotRemoteStream((MediaStream) streamingObject.optJSONObject(key).opt("2"), 2, key);
                        }

                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();

        }
    }

    @Override
    public void connectionChange(int streamType, String name, String id) {
        connectionChanges(streamType, name, id);
    }

    @Override
    public void remoteStream(MediaStream mediaStream, int streamType, String userId) {
        // Set for any stream type.
        isvideostreaming = true;
        gotRemoteStream(mediaStream, streamType, userId);
    }

    private void gotRemoteStream(MediaStream mediaStream, int streamType, String userId) {
        if (mediaStream == null || userId == null) {
            return;
        }
        if (streamingObject == null) {
            streamingObject = new JSONObject();
        }
        // When this user already has a stream of this type, a new stream lacking audio or video
        // takes the first matching track from the old one before replacing it.
        if (streamingObject != null && streamingObject.has(userId) && streamingObject.optJSONObject(userId) != null && streamingObject.optJSONObject(userId).has(String.valueOf(streamType)) && streamingObject.optJSONObject(userId).opt(String.valueOf(streamType)) != null) {
            MediaStream existingStrema = (MediaStream) streamingObject.optJSONObject(userId).opt(String.valueOf(streamType));
            if (existingStrema != null) {
                if (mediaStream.audioTracks.size() == 0) {
                    if (existingStrema.audioTracks.size() > 0) {
                        mediaStream.addTrack(existingStrema.audioTracks.get(0));
                    }
                }
                if (mediaStream.videoTracks.size() == 0) {
                    if (existingStrema.videoTracks.size() > 0) {
                        mediaStream.addTrack(existingStrema.videoTracks.get(0));
                    }
                }
                // keep only the first audio track
                while (mediaStream.audioTracks.size() > 1) {
                    mediaStream.audioTracks.remove(1);
                }
            }
        }

        // A user's first stream creates its entry with "user_id". Later streams overwrite the same
        // type key, e.g. "2".
        if (streamingObject != null && !streamingObject.has(userId)) {
            try {
                JSONObject object = new JSONObject();
                object.put("user_id", userId);
                object.put(String.valueOf(streamType), mediaStream);
                if (streamingObject == null) {
                    streamingObject = new JSONObject();
                }
                streamingObject.put(userId, object);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            if (streamingObject != null && streamingObject.has(userId)) {
                try {
                    streamingObject.optJSONObject(userId).put(String.valueOf(streamType), mediaStream);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        // The stream is stored either way, so setTheStreamingToViews can still show it after
        // fullscreen is left.
        if (isFullscreen) {
            updateTheStreams(mediaStream, userId, streamType);
        }
    }




}
