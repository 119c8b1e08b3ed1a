package stubserver;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import com.corundumstudio.socketio.SocketIOClient;
import com.corundumstudio.socketio.SocketIOServer;
import com.corundumstudio.socketio.protocol.JacksonJsonSupport;
import com.corundumstudio.socketio.protocol.JsonSupport;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.module.SimpleModule;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Part of the stand-in for the app's server: the socket.io endpoint, served by netty-socketio
 * (Engine.IO 3 / Socket.IO 2, which the app's socket.io-client 1.0.0 speaks). It knows each
 * client by the user whose token its query carries, hands each event to Events and sends
 * events to the users' clients.
 */
public class SocketIo {

    private final Events events;
    private final Map<UUID, Client> clients = new ConcurrentHashMap<>();

    SocketIo(Events events) {
        this.events = events;
        events.io = this;
    }

    /** One connected socket.io client, known by the user its token belongs to. */
    public class Client {
        final SocketIOClient socket;
        final Map<String, String> query = new HashMap<>();
        final String sid;
        String userId;

        Client(SocketIOClient socket) {
            this.socket = socket;
            this.sid = socket.getSessionId().toString();
            socket.getHandshakeData().getUrlParams().forEach((name, values) -> query.put(name, values.get(0)));
        }

        public void emit(String event, Object... args) {
            socket.sendEvent(event, args);
        }
    }

    /** Events' arguments are org.json values: they go out as the JSON text they hold. */
    static JsonSupport json() {
        JsonSerializer<Object> asText = new JsonSerializer<Object>() {
            @Override
            public void serialize(Object value, JsonGenerator out, SerializerProvider provider) throws IOException {
                out.writeRawValue(value.toString());
            }
        };
        return new JacksonJsonSupport(new SimpleModule().addSerializer(JSONObject.class, asText).addSerializer(JSONArray.class, asText));
    }

    /** Takes the server's clients: those with a known token stay, each event the app emits goes to Events. */
    void listen(SocketIOServer server) {
        server.addConnectListener(socket -> {
            Client client = new Client(socket);
            try {
                client.userId = events.userOf(client);
                if (client.userId == null) {
                    client.emit("unauthorized", new JSONObject().put("message", "Invalid token"));
                    socket.disconnect();
                    return;
                }
                clients.put(socket.getSessionId(), client);
                events.connected(client);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        server.addDisconnectListener(socket -> {
            Client client = clients.remove(socket.getSessionId());
            try {
                if (client != null) events.disconnected(client);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        for (String event : Events.NAMES) {
            server.addEventListener(event, JsonNode.class, (socket, data, ack) -> {
                Client client = clients.get(socket.getSessionId());
                try {
                    if (client != null) events.on(client, event, data == null ? null : new JSONTokener(data.toString()).nextValue(), ack);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });
        }
    }

    /** The clients of one user (a user may be connected from several devices). */
    public List<Client> clientsOf(String userId) {
        List<Client> list = new ArrayList<>();
        for (Client c : clients.values()) if (userId != null && userId.equals(c.userId)) list.add(c);
        return list;
    }

    public boolean isOnline(String userId) {
        return !clientsOf(userId).isEmpty();
    }

    /** Sends an event to every connected client of the user; false when none is connected. */
    public boolean emitTo(String userId, String event, Object... args) {
        List<Client> list = clientsOf(userId);
        for (Client c : list) c.emit(event, args);
        return !list.isEmpty();
    }

    public void emitToAll(String event, Object... args) {
        for (Client c : clients.values()) c.emit(event, args);
    }
}
