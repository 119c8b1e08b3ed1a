package stubserver;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Part of the stand-in for the app's server: the socket.io endpoint that the app's
 * socket.io-client 1.0.0 (websocket transport only) connects to. It speaks RFC 6455 websocket
 * frames, Engine.IO protocol 3 (open "0", ping "2" / pong "3", message "4") and Socket.IO protocol 2
 * on the default namespace (connect "0", event "2", ack "3"), and hands each event to Events.
 */
public class SocketIo {

    private static final String WS_GUID = "258EAFA5-E914-47DA-95CA-C5AB0DC85B11";
    private final Events events;
    private final Set<Client> clients = ConcurrentHashMap.newKeySet();
    private final AtomicInteger ids = new AtomicInteger();

    SocketIo(Events events) {
        this.events = events;
        events.io = this;
    }

    /** One connected socket.io client, known by the user its token belongs to. */
    public class Client {
        final Socket socket;
        final Map<String, String> query;
        final String sid = "sid" + ids.incrementAndGet();
        String userId;

        Client(Socket socket, Map<String, String> query) {
            this.socket = socket;
            this.query = query;
        }

        public void emit(String event, Object... args) throws Exception {
            JSONArray packet = new JSONArray().put(event);
            for (Object a : args) packet.put(a);
            send("42" + packet);
        }

        void ack(int id, Object... args) throws Exception {
            JSONArray packet = new JSONArray();
            for (Object a : args) packet.put(a);
            send("43" + id + packet);
        }

        synchronized void send(String text) throws Exception {
            try {
                byte[] data = text.getBytes(StandardCharsets.UTF_8);
                OutputStream out = socket.getOutputStream();
                ByteArrayOutputStream frame = new ByteArrayOutputStream();
                frame.write(0x81);
                if (data.length < 126) {
                    frame.write(data.length);
                } else if (data.length < 65536) {
                    frame.write(126);
                    frame.write(data.length >> 8);
                    frame.write(data.length);
                } else {
                    frame.write(127);
                    for (int i = 7; i >= 0; i--) frame.write(i >= 4 ? 0 : data.length >> (8 * i));
                }
                frame.write(data);
                out.write(frame.toByteArray());
                out.flush();
            } catch (IOException e) {
                close();
            }
        }

        void close() {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }

    /** The clients of one user (a user may be connected from several devices). */
    public List<Client> clientsOf(String userId) {
        List<Client> list = new ArrayList<>();
        for (Client c : clients) if (userId != null && userId.equals(c.userId)) list.add(c);
        return list;
    }

    public boolean isOnline(String userId) {
        return !clientsOf(userId).isEmpty();
    }

    /** Sends an event to every connected client of the user; false when none is connected. */
    public boolean emitTo(String userId, String event, Object... args) throws Exception {
        List<Client> list = clientsOf(userId);
        for (Client c : list) c.emit(event, args);
        return !list.isEmpty();
    }

    public void emitToAll(String event, Object... args) throws Exception {
        for (Client c : clients) if (c.userId != null) c.emit(event, args);
    }

    void closeAll() {
        for (Client c : clients) c.close();
    }

    /** Completes the websocket handshake, then reads frames until the client goes. */
    void accept(Socket socket, StubServer.Request req) throws Exception {
        String accept = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-1")
                .digest((req.headers.get("sec-websocket-key") + WS_GUID).getBytes(StandardCharsets.ISO_8859_1)));
        socket.getOutputStream().write(("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n"
                + "Sec-WebSocket-Accept: " + accept + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
        Client client = new Client(socket, req.params);
        clients.add(client);
        try {
            client.send("0" + new JSONObject().put("sid", client.sid).put("upgrades", new JSONArray())
                    .put("pingInterval", 25000).put("pingTimeout", 60000));
            client.userId = events.userOf(client);
            client.send("40");
            if (client.userId == null) {
                client.emit("unauthorized", new JSONObject().put("message", "Invalid token"));
                return;
            }
            events.connected(client);
            InputStream in = socket.getInputStream();
            String text;
            while ((text = readMessage(client, in)) != null) onPacket(client, text);
        } finally {
            clients.remove(client);
            client.close();
            events.disconnected(client);
        }
    }

    private void onPacket(Client client, String text) throws Exception {
        if (text.isEmpty()) return;
        char type = text.charAt(0);
        if (type == '2') {
            client.send("3" + text.substring(1));
        } else if (type == '1') {
            client.close();
        } else if (type == '4' && text.length() > 1) {
            String packet = text.substring(2);
            char sioType = text.charAt(1);
            if (sioType == '1') {
                client.close();
            } else if (sioType == '2') {
                int i = 0;
                while (i < packet.length() && Character.isDigit(packet.charAt(i))) i++;
                int ackId = i > 0 ? Integer.parseInt(packet.substring(0, i)) : -1;
                JSONArray data = (JSONArray) new JSONTokener(packet.substring(i)).nextValue();
                JSONArray args = new JSONArray();
                for (int a = 1; a < data.length(); a++) args.put(data.opt(a));
                try {
                    events.on(client, data.optString(0), args, ackId);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /** Reads one (possibly fragmented) text message; answers pings and close frames; null at the end. */
    private String readMessage(Client client, InputStream in) throws IOException {
        ByteArrayOutputStream message = new ByteArrayOutputStream();
        while (true) {
            int b0 = in.read(), b1 = in.read();
            if (b0 < 0 || b1 < 0) return null;
            long len = b1 & 0x7F;
            if (len == 126) len = (in.read() << 8) | in.read();
            else if (len == 127) {
                len = 0;
                for (int i = 0; i < 8; i++) len = (len << 8) | in.read();
            }
            byte[] mask = (b1 & 0x80) != 0 ? StubServer.Request.readN(in, 4) : null;
            byte[] payload = StubServer.Request.readN(in, (int) len);
            if (mask != null) for (int i = 0; i < payload.length; i++) payload[i] ^= mask[i % 4];
            int opcode = b0 & 0x0F;
            if (opcode == 8) return null;
            if (opcode == 9) {
                synchronized (client) {
                    OutputStream out = client.socket.getOutputStream();
                    out.write(new byte[]{(byte) 0x8A, (byte) payload.length});
                    out.write(payload);
                }
                continue;
            }
            if (opcode == 10) continue;
            message.write(payload);
            if ((b0 & 0x80) != 0) return new String(message.toByteArray(), StandardCharsets.UTF_8);
        }
    }
}
