package webrtcstub;

import android.os.Handler;
import android.os.Looper;

import static org.robolectric.util.reflector.Reflector.reflector;

import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import org.robolectric.util.reflector.Static;
import org.robolectric.util.reflector.WithType;
import org.webrtc.AudioTrack;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.MediaStreamTrack;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.SSLCertificateVerifier;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;
import org.webrtc.SurfaceTextureHelper;
import org.webrtc.VideoDecoderFactory;
import org.webrtc.VideoEncoderFactory;
import org.webrtc.VideoTrack;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A stand-in for WebRTC's native media engine (libjingle_peerconnection_so), which does not load on
 * the JVM: Robolectric shadows of the org.webrtc classes' native methods (robolectric.properties
 * instruments org.webrtc). Handles stand for native objects; a peer connection asks for negotiation
 * once a stream is added, writes a plain SDP text of its local streams' tracks, gathers one host
 * candidate once its local description is set, hands the remote description's tracks to its
 * observer as a stream, and is connected once it has both descriptions and a remote candidate.
 * No media flows.
 */
public class WebRtcEngine {

    /** A native object: a stream (its tracks), a track (kind, id, enabled) or a peer connection's observer. */
    static class Native {
        String id = "", kind = "";
        boolean enabled = true;
        final List<Long> tracks = new ArrayList<>();
        PeerConnection.Observer observer;
    }

    static final Map<Long, Native> objects = new ConcurrentHashMap<>();
    private static final AtomicLong handles = new AtomicLong();

    static long create(String id, String kind) {
        long handle = handles.incrementAndGet();
        Native object = new Native();
        object.id = id;
        object.kind = kind;
        objects.put(handle, object);
        return handle;
    }

    static Native of(long handle) {
        Native object = objects.get(handle);
        return object != null ? object : new Native();
    }

    @Implements(PeerConnectionFactory.class)
    public static class Factory {
        @Implementation
        protected static PeerConnectionFactory nativeCreatePeerConnectionFactory(android.content.Context context, PeerConnectionFactory.Options options,
                long audioDeviceModule, long audioEncoderFactory, long audioDecoderFactory, VideoEncoderFactory encoderFactory,
                VideoDecoderFactory decoderFactory, long audioProcessing, long fecController, long networkController,
                long networkStatePredictor, long neteqFactory) {
            // Every argument is ignored and a bare handle is wrapped, where the real factory is
            // built from the given options and the encoder and decoder factories.
            return ReflectionHelpers.callConstructor(PeerConnectionFactory.class, ReflectionHelpers.ClassParameter.from(long.class, create("", "factory")));
        }

        /** The connection's handle is its observer's. */
        @Implementation
        protected static long nativeCreatePeerConnection(long factory, PeerConnection.RTCConfiguration configuration,
                MediaConstraints constraints, long observer, SSLCertificateVerifier verifier) {
            return observer;
        }

        @Implementation
        protected static long nativeCreateLocalMediaStream(long factory, String id) {
            return create(id, "stream");
        }

        @Implementation
        protected static long nativeCreateVideoSource(long factory, boolean screencast, boolean alignTimestamps) {
            return create("", "source");
        }

        @Implementation
        protected static long nativeCreateAudioSource(long factory, MediaConstraints constraints) {
            return create("", "source");
        }

        @Implementation
        protected static long nativeCreateVideoTrack(long factory, String id, long source) {
            return create(id, MediaStreamTrack.VIDEO_TRACK_KIND);
        }

        @Implementation
        protected static long nativeCreateAudioTrack(long factory, String id, long source) {
            return create(id, MediaStreamTrack.AUDIO_TRACK_KIND);
        }
    }

    @Implements(MediaStream.class)
    public static class Stream {
        @Implementation
        protected static boolean nativeAddAudioTrackToNativeStream(long stream, long track) {
            // Always returns true and may list the same track twice, whereas the real native
            // stream returns false for a track it already holds.
            return of(stream).tracks.add(track);
        }

        @Implementation
        protected static boolean nativeAddVideoTrackToNativeStream(long stream, long track) {
            return of(stream).tracks.add(track);
        }

    }

    @Implements(MediaStreamTrack.class)
    public static class Track {
        @Implementation
        protected static boolean nativeGetEnabled(long track) {
            return of(track).enabled;
        }

        @Implementation
        protected static boolean nativeSetEnabled(long track, boolean enabled) {
            of(track).enabled = enabled;
            return true;
        }

    }

    @Implements(PeerConnection.class)
    public static class Connection {
        private static final Pattern MEDIA = Pattern.compile("m=(audio|video) .*\r\na=msid:(\\S+) (\\S+)");

        @RealObject
        private PeerConnection real;
        private SessionDescription local, remote;
        private PeerConnection.SignalingState signaling = PeerConnection.SignalingState.STABLE;
        private PeerConnection.IceConnectionState ice = PeerConnection.IceConnectionState.NEW;
        private int remoteCandidates;
        private boolean negotiationNeeded;
        private final List<Long> streams = new ArrayList<>();

        @Implementation
        protected static long nativeCreatePeerConnectionObserver(PeerConnection.Observer observer) {
            long handle = create("", "connection");
            of(handle).observer = observer;
            return handle;
        }

        private PeerConnection.Observer observer() {
            return of(ReflectionHelpers.<Long>getField(real, "nativePeerConnection")).observer;
        }

        /** The SDP of the local streams' tracks. */
        private String sdp() {
            // Only session lines and an m= / a=msid pair per track are written: no ICE
            // credentials, fingerprint or codec attributes, all of which the real engine puts in
            // its SDP.
            StringBuilder sdp = new StringBuilder("v=0\r\no=- " + System.identityHashCode(real) + " 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n");
            for (long stream : streams) {
                for (long track : of(stream).tracks) {
                    sdp.append("m=").append(of(track).kind).append(" 9 UDP/TLS/RTP/SAVPF 96\r\na=msid:")
                            .append(of(stream).id).append(' ').append(of(track).id).append("\r\n");
                }
            }
            return sdp.toString();
        }

        @Implementation
        protected void nativeCreateOffer(SdpObserver observer, MediaConstraints constraints) {
            // The observer is called at once, inside createOffer, while the real engine reports
            // the result later from its own signaling thread.
            observer.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, sdp()));
        }

        @Implementation
        protected void nativeCreateAnswer(SdpObserver observer, MediaConstraints constraints) {
            if (signaling != PeerConnection.SignalingState.HAVE_REMOTE_OFFER) {
                observer.onCreateFailure("no remote offer");
                return;
            }
            observer.onCreateSuccess(new SessionDescription(SessionDescription.Type.ANSWER, sdp()));
        }

        @Implementation
        protected void nativeSetLocalDescription(SdpObserver observer, SessionDescription sdp) {
            local = sdp;
            negotiationNeeded = false;
            // Any description that is not an offer moves the state to STABLE without checking the
            // current state, whereas the real engine rejects a description set out of order.
            signal(sdp.type == SessionDescription.Type.OFFER ? PeerConnection.SignalingState.HAVE_LOCAL_OFFER : PeerConnection.SignalingState.STABLE);
            observer.onSetSuccess();
            // candidates are gathered afterwards, as the engine does on its own thread
            new Handler(Looper.getMainLooper()).post(() -> {
                if (signaling == PeerConnection.SignalingState.CLOSED) return;
                observer().onIceGatheringChange(PeerConnection.IceGatheringState.GATHERING);
                // A single fixed host candidate is reported and nothing is gathered from the
                // network.
                observer().onIceCandidate(new IceCandidate("0", 0, "candidate:1 1 udp 2122260223 127.0.0.1 9 typ host"));
                observer().onIceGatheringChange(PeerConnection.IceGatheringState.COMPLETE);
                connect();
            });
        }

        @Implementation
        protected void nativeSetRemoteDescription(SdpObserver observer, SessionDescription sdp) {
            remote = sdp;
            signal(sdp.type == SessionDescription.Type.OFFER ? PeerConnection.SignalingState.HAVE_REMOTE_OFFER : PeerConnection.SignalingState.STABLE);
            observer.onSetSuccess();
            MediaStream stream = null;
            // MEDIA only matches an m= line directly followed by its a=msid line, the shape that
            // sdp() writes, so fuller SDP yields no stream; every track goes into one stream named
            // by the first msid.
            for (Matcher m = MEDIA.matcher(sdp.description); m.find(); ) {
                if (stream == null) stream = new MediaStream(create(m.group(2), "stream"));
                long track = create(m.group(3), m.group(1));
                if (m.group(1).equals(MediaStreamTrack.AUDIO_TRACK_KIND)) stream.audioTracks.add(new AudioTrack(track));
                else stream.videoTracks.add(new VideoTrack(track));
            }
            if (stream != null) observer().onAddStream(stream);
            connect();
        }

        @Implementation
        protected boolean nativeAddIceCandidate(String sdpMid, int sdpMLineIndex, String candidate) {
            // The candidate text is not parsed, so any string counts and true is returned, unlike
            // the real engine, which rejects a malformed candidate.
            remoteCandidates++;
            connect();
            return true;
        }

        private void signal(PeerConnection.SignalingState state) {
            signaling = state;
            observer().onSignalingChange(state);
        }

        private void connect() {
            if (local == null || remote == null || remoteCandidates == 0 || ice == PeerConnection.IceConnectionState.CONNECTED) return;
            ice = PeerConnection.IceConnectionState.CONNECTED;
            // The state goes straight through CHECKING to CONNECTED with no connectivity check and
            // no COMPLETED state.
            observer().onIceConnectionChange(PeerConnection.IceConnectionState.CHECKING);
            observer().onIceConnectionChange(ice);
        }

        @Implementation
        protected PeerConnection.SignalingState nativeSignalingState() {
            return signaling;
        }

        @Implementation
        protected boolean nativeAddLocalStream(long stream) {
            streams.add(stream);
            negotiationNeeded = true;
            // as the engine does, negotiation is asked for later, if the connection is then stable
            new Handler(Looper.getMainLooper()).post(() -> {
                if (negotiationNeeded && signaling == PeerConnection.SignalingState.STABLE) {
                    negotiationNeeded = false;
                    observer().onRenegotiationNeeded();
                }
            });
            return true;
        }

        @Implementation
        protected void nativeClose() {
            signaling = PeerConnection.SignalingState.CLOSED;
            ice = PeerConnection.IceConnectionState.CLOSED;
        }
    }

    /**
     * The camera session delivers its frames to a texture: on the JVM a direct byte buffer has no
     * array to hand the camera as a preview buffer.
     */
    @Implements(className = "org.webrtc.Camera1Session")
    public static class CameraSession {
        @Implementation
        protected static void create(@ClassName("org.webrtc.CameraSession$CreateSessionCallback") Object callback,
                @ClassName("org.webrtc.CameraSession$Events") Object events, boolean captureToTexture, android.content.Context context,
                SurfaceTextureHelper helper, String cameraName, int width, int height, int framerate) {
            reflector(Session.class).create(callback, events, true, context, helper, cameraName, width, height, framerate);
        }

        @ForType(className = "org.webrtc.Camera1Session")
        interface Session {
            @Static
            @Direct
            void create(@WithType("org.webrtc.CameraSession$CreateSessionCallback") Object callback,
                    @WithType("org.webrtc.CameraSession$Events") Object events, boolean captureToTexture, android.content.Context context,
                    SurfaceTextureHelper helper, String cameraName, int width, int height, int framerate);
        }
    }
}
