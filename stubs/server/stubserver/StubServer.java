package stubserver;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import com.corundumstudio.socketio.AckMode;
import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.SocketIOChannelInitializer;
import com.corundumstudio.socketio.SocketIOServer;
import com.corundumstudio.socketio.scheduler.CancelableScheduler;

import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpVersion;

import org.json.JSONObject;

/**
 * A stand-in for the app's server (which cannot be had): one port on 127.0.0.1 that answers the
 * app's HTTP API (Routes), keeps users, groups, messages and files in memory (Store) and runs the
 * socket.io endpoint (SocketIo, Events) that io.socket:socket.io-client 1.0.0 connects to over
 * websocket (Engine.IO 3 / Socket.IO 2). The port is netty-socketio's: it serves /socket.io/ and
 * hands every other request to Routes, as the app takes its socket and its API from one address.
 *
 * How the app finds it: Api.java builds every URL as AppSocket.LOCAL_CONFIG_PATH + "/tm-api/..."
 * (or "/api", "/app"), and AppSocket connects its socket to LOCAL_CONFIG_PATH itself. That path is
 * the server address typed into ServerConnect, which writes it to the file "server.conf" in
 * FileFormatHelper.getServerConnectDir() (SDK 30+: getExternalFilesDir(null) + "/.TroopGrit/SERVER/");
 * SplashScreenActivity and AppSocket read that file back into AppSocket.LOCAL_CONFIG_PATH.
 * A test therefore writes url() (e.g. "http://127.0.0.1:40123", no trailing slash) into that
 * server.conf, or types it into ServerConnect's etIpAddress. A logged-in start also needs these
 * keys in SharedPreferences "com.torviro.troopim_SP" (all filled by LoginActivity from the login
 * reply): "loginStatus"=true, "user_id", "uuid_number", "multidency_token" (the user's api_key,
 * sent as the socket query "token") and "access_token" (sent as "Authorization: Bearer ...").
 * api_keys and access tokens are made when the server starts and at each login, so a test logs in
 * first (POST /tm-api/user/login, email + password from stubs/server/data.json) and takes them from
 * the reply's "user.api_key" and "access_token".
 *
 * Standalone: mvn -q test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=stubserver.StubServer -Dstubserver.port=8090
 * (not -Dexec.args, which the build's own exec step would take as its arguments)
 */
public class StubServer {

    public final Store store;
    final Routes routes;
    final SocketIo socketIo;
    private final SocketIOServer server;
    private final int port;

    /** Starts on 127.0.0.1; port 0 takes a free one. Data comes from stubs/server/data.json. */
    public StubServer(int port) throws Exception {
        store = new Store(new File(System.getProperty("stubserver.data", "stubs/server/data.json")));
        socketIo = new SocketIo(new Events(store));
        routes = new Routes(store, socketIo);
        if (port == 0) {
            try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
                port = free.getLocalPort();
            }
        }
        this.port = port;
        Configuration config = new Configuration();
        config.setHostname("127.0.0.1");
        config.setPort(port);
        config.setAllowCustomRequests(true); // the API's requests reach the pipeline's end, where Api answers them
        config.setMaxHttpContentLength(Integer.MAX_VALUE);
        config.setMaxFramePayloadLength(Integer.MAX_VALUE);
        config.setAckMode(AckMode.MANUAL);
        config.setJsonSupport(SocketIo.json());
        config.getSocketConfig().setReuseAddress(true);
        server = new SocketIOServer(config);
        // the pipeline that the server made is replaced unstarted: its timer is let go
        Field made = SocketIOServer.class.getDeclaredField("pipelineFactory"), timer = SocketIOChannelInitializer.class.getDeclaredField("scheduler");
        made.setAccessible(true);
        timer.setAccessible(true);
        ((CancelableScheduler) timer.get(made.get(server))).shutdown();
        server.setPipelineFactory(new SocketIOChannelInitializer() {
            @Override
            protected void addSocketioHandlers(ChannelPipeline pipeline) {
                super.addSocketioHandlers(pipeline);
                pipeline.addBefore(WRONG_URL_HANDLER, "api", new Api());
            }
        });
        socketIo.listen(server);
        server.start();
    }

    public int port() {
        return port;
    }

    /** The server goes under maintenance with this notice (null: it is up again) and asks the connected apps to check. */
    public void maintenance(String notice) {
        store.maintenance = notice;
        socketIo.emitToAll("server_check", new JSONObject());
    }

    /** The server drops the user's socket connections (a disconnect from its side), as when a connection is lost. */
    public void drop(String userId) {
        for (SocketIo.Client c : socketIo.clientsOf(userId)) c.socket.disconnect();
    }

    /** The address the app's server setting takes. */
    public String url() {
        return "http://127.0.0.1:" + port();
    }

    /** Closes the port and the connections; netty's wait for its threads to go quiet (2 s a group) goes on behind. */
    public void stop() throws Exception {
        new Thread(server::stop).start();
        for (int i = 0; i < 100; i++) {
            try (Socket probe = new Socket("127.0.0.1", port)) {
                Thread.sleep(20);
            } catch (IOException closed) {
                return;
            }
        }
    }

    public static void main(String[] args) throws Exception {
        StubServer server = new StubServer(args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("stubserver.port", 8090));
        System.out.println("Stub server on " + server.url() + " (set this as the app's server address)");
        Thread.currentThread().join();
    }

    /** Answers each request that is not socket.io's through Routes, one request per connection. */
    private class Api extends SimpleChannelInboundHandler<FullHttpRequest> {
        @Override
        protected void channelRead0(ChannelHandlerContext ctx, FullHttpRequest http) throws Exception {
            Response res;
            try {
                res = routes.handle(Request.of(http));
            } catch (Exception e) {
                e.printStackTrace();
                res = Response.json(500, new JSONObject().put("success", false).put("message", String.valueOf(e)));
            }
            ctx.writeAndFlush(res.toNetty()).addListener(ChannelFutureListener.CLOSE);
        }
    }

    /** An HTTP request with its parameters merged from the query, a form, JSON or multipart body. */
    public static class Request {
        public String method, path;
        public final Map<String, String> headers = new HashMap<>();
        public final Map<String, String> params = new HashMap<>();
        public final Map<String, byte[]> files = new HashMap<>();
        public final Map<String, String> fileNames = new HashMap<>();
        public byte[] body = new byte[0];

        public String param(String name) {
            return params.get(name);
        }

        static Request of(FullHttpRequest http) throws Exception {
            Request req = new Request();
            req.method = http.method().name();
            String target = http.uri();
            int q = target.indexOf('?');
            req.path = q < 0 ? target : target.substring(0, q);
            if (q >= 0) parseForm(target.substring(q + 1), req.params);
            for (Map.Entry<String, String> h : http.headers()) req.headers.put(h.getKey().toLowerCase(Locale.ROOT), h.getValue());
            req.body = ByteBufUtil.getBytes(http.content());
            req.parseBody();
            return req;
        }

        private void parseBody() throws Exception {
            String type = headers.getOrDefault("content-type", "");
            String text = new String(body, StandardCharsets.UTF_8).trim();
            if (type.startsWith("application/octet-stream")) {
                // a File Deck chunk: the body is the data, the headers say what it is
            } else if (type.startsWith("multipart/")) {
                Multipart.parse(body, type.substring(type.indexOf("boundary=") + 9).replace("\"", ""), this);
            } else if (text.startsWith("{")) {
                JSONObject json = new JSONObject(text);
                for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    params.put(key, json.optString(key));
                }
            } else if (!text.isEmpty()) {
                parseForm(text, params);
            }
            String auth = headers.get("authorization");
            if (auth != null && auth.startsWith("Bearer ")) params.putIfAbsent("Authorization", auth.substring(7));
        }

        static void parseForm(String text, Map<String, String> into) {
            for (String pair : text.split("&")) {
                if (pair.isEmpty()) continue;
                int e = pair.indexOf('=');
                try {
                    into.put(URLDecoder.decode(e < 0 ? pair : pair.substring(0, e), "UTF-8"),
                            e < 0 ? "" : URLDecoder.decode(pair.substring(e + 1), "UTF-8"));
                } catch (Exception ignored) {
                    // an undecodable pair is left out
                }
            }
        }
    }

    /** A multipart/form-data body split into fields and files. */
    static class Multipart {
        static void parse(byte[] body, String boundary, Request into) throws Exception {
            byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
            int pos = indexOf(body, delim, 0);
            while (pos >= 0) {
                int start = pos + delim.length;
                if (start + 2 > body.length || (body[start] == '-' && body[start + 1] == '-')) break;
                int next = indexOf(body, delim, start);
                if (next < 0) break;
                int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
                String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
                int dataEnd = next - 2; // the CRLF before the delimiter
                byte[] data = new byte[Math.max(0, dataEnd - headEnd - 4)];
                System.arraycopy(body, headEnd + 4, data, 0, data.length);
                String name = attr(head, "name"), fileName = attr(head, "filename");
                if (name != null) {
                    if (fileName != null) {
                        into.files.put(name, data);
                        into.fileNames.put(name, fileName);
                    } else {
                        into.params.put(name, new String(data, StandardCharsets.UTF_8).trim());
                    }
                }
                pos = next;
            }
        }

        private static String attr(String head, String key) {
            int i = head.indexOf(" " + key + "=\"");
            if (i < 0) i = head.indexOf(";" + key + "=\"");
            if (i < 0) return null;
            int s = i + key.length() + 3;
            return head.substring(s, head.indexOf('"', s));
        }

        static int indexOf(byte[] data, byte[] pattern, int from) {
            outer:
            for (int i = from; i <= data.length - pattern.length; i++) {
                for (int j = 0; j < pattern.length; j++) if (data[i + j] != pattern[j]) continue outer;
                return i;
            }
            return -1;
        }
    }

    /** An HTTP answer: JSON for the API, raw bytes for file downloads. */
    public static class Response {
        final int status;
        final String type;
        final byte[] body;

        Response(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }

        static Response json(int status, JSONObject json) {
            return new Response(status, "application/json; charset=utf-8", json.toString().getBytes(StandardCharsets.UTF_8));
        }

        FullHttpResponse toNetty() {
            FullHttpResponse res = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.valueOf(status), Unpooled.wrappedBuffer(body));
            res.headers().set("Content-Type", type).set("Content-Length", body.length).set("Connection", "close");
            return res;
        }
    }
}
