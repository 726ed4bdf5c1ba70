// Stand-in team server (push TCP + business HTTP, in memory, 127.0.0.1): plain Java, no Android; started by tests or on its own.
package standin.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * The stand-in team server. Push face: one JSON object per line, {"query":q,"body":b}; replies are
 * {"query":q,"body":{"code":c,"body":payload}}. HTTP face: /mono-biz-app/... JSON POSTs answering
 * {"code":c,"body":payload}. All state is in memory and guarded by this object's lock.
 */
public class TeamServer {
    static final int OK = 8000, BAD_REQUEST = 9001, UNKNOWN_CODE = 9007, EXPIRED_CODE = 9008, NOT_ALLOWED = 9009;
    static final int CODE_VALIDITY_S = 600;
    static final String[] LANGUAGE_CODES = {"", "zh", "en", "ja", "ko", "fr", "de", "es", "ru", "wy"};
    private static final String TEAM = "com.fenrorex.mpush.team.", PLUS = "com.fenrorex.mpush.plugins.intercom.plus.";
    private static final String RECEIVE = "com.fenrorex.mpush.team.chat.receive";
    private static final String REALTIME = "com.fenrorex.mpush.plugins.intercom.realtimepush";

    /** One team member's own settings in a team. */
    static final class Member {
        int languageId = 2;
        int mute = 0;
        int isquick = 1; // server side meaning: 0 = quick on
    }

    static final class Team {
        final String gid;
        String gname, leader, code;
        long codeExpiry;
        final LinkedHashMap<String, Member> members = new LinkedHashMap<>();
        double[] centre; // [lng, lat] or null when no fence
        int radius;
        final List<JsonObject> messages = new ArrayList<>();

        Team(String gid, String gname) { this.gid = gid; this.gname = gname; }
    }

    /** One push connection; the device id is set by the login line. */
    final class Conn {
        final Socket socket;
        final Writer out;
        String deviceId;

        Conn(Socket socket) throws IOException {
            this.socket = socket;
            this.out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
        }

        synchronized void send(String query, JsonObject body) {
            JsonObject packet = new JsonObject();
            packet.addProperty("query", query);
            packet.add("body", body);
            try {
                out.write(packet.toString());
                out.write('\n');
                out.flush();
            } catch (IOException e) {
                close();
            }
        }

        void close() {
            try { socket.close(); } catch (IOException ignored) { }
        }
    }

    private final Map<String, Team> teams = new LinkedHashMap<>();
    private final Map<String, Conn> online = new HashMap<>();
    private final List<Conn> conns = new ArrayList<>();
    private final Map<String, String> nicknames = new HashMap<>();
    private final Map<String, Map<String, String>> friends = new HashMap<>();
    private final Map<String, Integer> globalMute = new HashMap<>();
    private final Map<String, double[]> positions = new HashMap<>();
    private final Map<String, List<JsonObject>> offline = new HashMap<>();
    private final List<JsonObject> reports = new ArrayList<>();
    private final Map<String, byte[]> files = new HashMap<>();
    private final JsonArray serviceTypes;
    private final JsonArray servicePoints;
    private final Random random = new Random();
    private int nextGid = 1;
    private int nextFile = 1;

    private ServerSocket pushSocket;
    private HttpServer http;

    public TeamServer() {
        InputStream in = TeamServer.class.getResourceAsStream("/standin/server/services.json");
        if (in == null) {
            throw new IllegalStateException("/standin/server/services.json is not on the classpath");
        }
        try (InputStreamReader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            JsonObject data = JsonParser.parseReader(reader).getAsJsonObject();
            serviceTypes = data.getAsJsonArray("lbsServiceTypes");
            servicePoints = data.getAsJsonArray("servicePoints");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    // ------------------------------------------------------------------ lifecycle

    /** Binds both faces on the loopback address; a port of 0 picks a free one. */
    public synchronized void start(int pushPort, int httpPort) throws IOException {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        pushSocket = new ServerSocket(pushPort, 50, loopback);
        http = HttpServer.create(new InetSocketAddress(loopback, httpPort), 0);
        http.createContext("/", this::handleHttp);
        http.start();
        Thread acceptor = new Thread(this::acceptLoop, "standin-push-accept");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public int getPushPort() { return pushSocket.getLocalPort(); }

    public int getHttpPort() { return http.getAddress().getPort(); }

    public void stop() {
        try { pushSocket.close(); } catch (IOException ignored) { }
        http.stop(0);
        List<Conn> all;
        synchronized (this) {
            all = new ArrayList<>(conns);
        }
        for (Conn c : all) c.close();
    }

    /** Args: [pushPort [httpPort]]; else fenrorex.push.port (5222) and the port of fenrorex.biz.url (18080). */
    public static void main(String[] args) throws Exception {
        int push = Integer.parseInt(args.length > 0 ? args[0] : System.getProperty("fenrorex.push.port", "5222"));
        int httpPort = 18080;
        if (args.length > 1) {
            httpPort = Integer.parseInt(args[1]);
        } else if (System.getProperty("fenrorex.biz.url") != null) {
            int p = URI.create(System.getProperty("fenrorex.biz.url")).getPort();
            if (p > 0) httpPort = p;
        }
        TeamServer server = new TeamServer();
        server.start(push, httpPort);
        System.out.println("push port " + server.getPushPort());
        System.out.println("http port " + server.getHttpPort());
        Thread.currentThread().join();
    }

    // ------------------------------------------------------------------ test-side interface

    public synchronized void setPosition(String deviceId, double lng, double lat) {
        positions.put(deviceId, new double[]{lng, lat});
    }

    /** Every MessageBean received by reportMessages, in order. */
    public synchronized List<JsonObject> reports() {
        List<JsonObject> copy = new ArrayList<>();
        for (JsonObject o : reports) copy.add(o.deepCopy());
        return copy;
    }

    /** A snapshot {gid, gname, leader, invitationCode, codeExpiry, circle, radius, members:[...], messages:[...]}, or null. */
    public synchronized JsonObject team(String gid) {
        Team t = teams.get(gid);
        if (t == null) return null;
        JsonObject o = new JsonObject();
        o.addProperty("gid", t.gid);
        o.addProperty("gname", t.gname);
        o.addProperty("leader", t.leader);
        o.addProperty("invitationCode", t.code);
        o.addProperty("codeExpiry", t.codeExpiry);
        o.add("circle", t.centre == null ? JsonNull.INSTANCE : point(t.centre));
        o.addProperty("radius", t.radius);
        JsonArray members = new JsonArray();
        for (Map.Entry<String, Member> e : t.members.entrySet()) {
            JsonObject m = new JsonObject();
            m.addProperty("deviceId", e.getKey());
            m.addProperty("nickname", nickname(e.getKey()));
            m.addProperty("languageId", e.getValue().languageId);
            m.addProperty("mute", e.getValue().mute);
            m.addProperty("isquick", e.getValue().isquick);
            members.add(m);
        }
        o.add("members", members);
        JsonArray messages = new JsonArray();
        for (JsonObject m : t.messages) messages.add(m.deepCopy());
        o.add("messages", messages);
        return o;
    }

    /** The gids of the device's teams, in creation order. */
    public synchronized List<String> teamsOf(String deviceId) {
        List<String> gids = new ArrayList<>();
        for (Team t : teams.values()) if (t.members.containsKey(deviceId)) gids.add(t.gid);
        return gids;
    }

    /** True while a push connection is logged in as this device. */
    public synchronized boolean isOnline(String deviceId) {
        return online.containsKey(deviceId);
    }

    // ------------------------------------------------------------------ push face

    private void acceptLoop() {
        while (!pushSocket.isClosed()) {
            try {
                Socket s = pushSocket.accept();
                Conn c = new Conn(s);
                synchronized (this) { conns.add(c); }
                Thread t = new Thread(() -> readLoop(c), "standin-push-conn");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                return; // closed by stop()
            }
        }
    }

    private void readLoop(Conn c) {
        try (BufferedReader in = new BufferedReader(new InputStreamReader(c.socket.getInputStream(), StandardCharsets.UTF_8))) {
            String line;
            while ((line = in.readLine()) != null) {
                if (!line.isBlank()) onLine(c, line);
            }
        } catch (IOException ignored) {
            // connection closed
        } finally {
            synchronized (this) {
                conns.remove(c);
                if (c.deviceId != null && online.get(c.deviceId) == c) online.remove(c.deviceId);
            }
            c.close();
        }
    }

    private synchronized void onLine(Conn c, String line) {
        String query = null;
        try {
            JsonObject packet = JsonParser.parseString(line).getAsJsonObject();
            query = packet.get("query").getAsString();
            JsonElement body = packet.get("body");
            if ("login".equals(query)) {
                c.deviceId = body.getAsJsonObject().get("deviceId").getAsString();
                online.put(c.deviceId, c);
                return;
            }
            JsonObject req = body != null && body.isJsonObject() ? body.getAsJsonObject() : new JsonObject();
            String device = c.deviceId != null ? c.deviceId : str(req, "deviceId");
            handle(c, query, device, req);
        } catch (RuntimeException e) { // malformed packet or missing field
            if (query != null) c.send(query, reply(BAD_REQUEST, null));
        }
    }

    /** Answers one request; "device" is the connection's login id (the request's deviceId before login). */
    private void handle(Conn c, String query, String device, JsonObject req) {
        switch (query) {
            case TEAM + "findlist": {
                String d = need(req, "deviceId");
                JsonArray list = new JsonArray();
                for (Team t : teams.values()) {
                    Member m = t.members.get(d);
                    if (m == null) continue;
                    JsonObject ch = channel(t, m);
                    ch.addProperty("type", 0);
                    ch.addProperty("meNickname", nickname(d));
                    ch.addProperty("serialNumber", d);
                    ch.addProperty("quick", m.isquick == 0);
                    list.add(ch);
                }
                c.send(query, reply(OK, list));
                return;
            }
            case TEAM + "create": {
                String d = need(req, "deviceId");
                Team t = new Team("g" + nextGid++, str(req, "gname"));
                t.leader = d;
                t.members.put(d, new Member());
                newCode(t);
                teams.put(t.gid, t);
                c.send(query, reply(OK, codeBody(t, t.members.get(d))));
                return;
            }
            case TEAM + "join": {
                String d = need(req, "deviceId");
                String code = str(req, "invitationCode");
                Team live = null, expired = null;
                for (Team t : teams.values()) {
                    if (code != null && code.equals(t.code)) {
                        if (t.codeExpiry > System.currentTimeMillis()) live = t; else expired = t;
                    }
                }
                if (live == null) {
                    c.send(query, reply(expired != null ? EXPIRED_CODE : UNKNOWN_CODE, null));
                    return;
                }
                boolean added = !live.members.containsKey(d);
                if (added) live.members.put(d, new Member());
                c.send(query, reply(OK, codeBody(live, live.members.get(d))));
                if (added) realtimePush(live, d);
                return;
            }
            case TEAM + "applyinvitationcode": {
                Team t = teamOf(req, str(req, "deviceId"));
                if (t == null) { c.send(query, reply(NOT_ALLOWED, null)); return; }
                newCode(t);
                JsonObject b = codeBody(t, null);
                b.remove("languageId");
                c.send(query, reply(OK, b));
                return;
            }
            case TEAM + "exit": {
                String d = str(req, "deviceId");
                Team t = teamOf(req, d);
                if (t == null) { c.send(query, reply(NOT_ALLOWED, null)); return; }
                t.members.remove(d);
                if (t.members.isEmpty()) {
                    teams.remove(t.gid);
                } else if (d.equals(t.leader)) {
                    t.leader = t.members.keySet().iterator().next();
                }
                JsonObject b = new JsonObject();
                b.addProperty("gid", t.gid);
                b.addProperty("gname", t.gname);
                b.addProperty("count", t.members.size());
                c.send(query, reply(OK, b));
                realtimePush(t, d);
                return;
            }
            case TEAM + "dissolution": {
                String d = str(req, "deviceId");
                Team t = teamOf(req, d);
                if (t == null || !d.equals(t.leader)) { c.send(query, reply(NOT_ALLOWED, null)); return; }
                teams.remove(t.gid);
                JsonObject b = new JsonObject();
                b.addProperty("gid", t.gid);
                c.send(query, reply(OK, b));
                return;
            }
            case TEAM + "setprivateconfiguration": {
                String d = str(req, "deviceId");
                Team t = teamOf(req, d);
                if (t == null) { c.send(query, reply(NOT_ALLOWED, null)); return; }
                Member m = t.members.get(d);
                if (req.has("mute")) m.mute = req.get("mute").getAsInt();
                if (req.has("languageId")) m.languageId = req.get("languageId").getAsInt();
                c.send(query, reply(OK, channel(t, m)));
                return;
            }
            case TEAM + "setgname": {
                String d = str(req, "deviceId");
                Team t = teamOf(req, d);
                if (t == null) { c.send(query, reply(NOT_ALLOWED, null)); return; }
                t.gname = str(req, "gname");
                JsonObject b = new JsonObject();
                b.addProperty("gid", t.gid);
                b.addProperty("gname", t.gname);
                c.send(query, reply(OK, b));
                pushToOthers(t, d, TEAM + "setgname.reply", reply(OK, b));
                return;
            }
            case TEAM + "setserialnumber":
                nicknames.put(need(req, "deviceId"), str(req, "serialNumber"));
                c.send(query, reply(OK, new JsonObject()));
                return;
            case PLUS + "setfriend":
                friends.computeIfAbsent(need(req, "deviceId"), k -> new HashMap<>())
                        .put(need(req, "friendDeviceId"), str(req, "serialNumber"));
                c.send(query, reply(OK, new JsonObject()));
                return;
            case TEAM + "setglobalmute":
                globalMute.put(need(req, "deviceId"), req.get("mute").getAsInt());
                c.send(query, reply(OK, new JsonObject()));
                return;
            case PLUS + "setquick": {
                String d = str(req, "deviceId");
                Team t = teamOf(req, d);
                if (t == null) { c.send(query, reply(NOT_ALLOWED, null)); return; }
                t.members.get(d).isquick = req.get("isquick").getAsInt();
                JsonObject b = new JsonObject();
                b.addProperty("gid", t.gid);
                b.addProperty("isquick", t.members.get(d).isquick);
                c.send(query, reply(OK, b));
                return;
            }
            case PLUS + "getmembers": {
                Team t = teams.get(str(req, "gid"));
                if (t == null) { c.send(query, reply(NOT_ALLOWED, null)); return; }
                JsonArray list = new JsonArray();
                for (String id : t.members.keySet()) {
                    JsonObject m = new JsonObject();
                    m.addProperty("deviceId", id);
                    m.addProperty("nickname", nickname(id));
                    m.addProperty("leader", id.equals(t.leader));
                    list.add(m);
                }
                c.send(query, reply(OK, list));
                return;
            }
            case PLUS + "setprivatechat": {
                String d = need(req, "deviceId");
                String friend = need(req, "friendDeviceId");
                String name = friends.getOrDefault(d, Collections.emptyMap()).get(friend);
                if (name == null || name.isEmpty()) name = nickname(friend);
                if (name.isEmpty()) name = friend;
                Team t = new Team("g" + nextGid++, name);
                t.leader = d;
                t.members.put(d, new Member());
                t.members.put(friend, new Member());
                teams.put(t.gid, t);
                JsonObject b = new JsonObject();
                b.addProperty("gid", t.gid);
                b.addProperty("gname", t.gname);
                b.addProperty("count", 2);
                c.send(query, reply(OK, b));
                return;
            }
            case "com.fenrorex.mpush.plugins.intercom.getofflinemessage": {
                JsonArray list = new JsonArray();
                List<JsonObject> queued = offline.remove(str(req, "deviceId"));
                if (queued != null) for (JsonObject m : queued) list.add(m);
                c.send(query, reply(OK, list));
                return;
            }
            case TEAM + "chat": {
                Team t = teams.get(str(req, "gid"));
                if (t == null || device == null || !t.members.containsKey(device)) {
                    c.send(query, reply(NOT_ALLOWED, null));
                    return;
                }
                JsonObject msg = req.deepCopy();
                t.messages.add(msg);
                c.send(query, reply(OK, null));
                for (String id : t.members.keySet()) {
                    if (id.equals(device)) continue;
                    JsonObject copy = msg.deepCopy();
                    copy.remove("id");             // the sender's local row id
                    copy.addProperty("msgType", 1); // received
                    Conn to = online.get(id);
                    if (to != null) {
                        JsonObject b = new JsonObject();
                        b.add("body", copy);
                        to.send(RECEIVE, b);
                    } else {
                        offline.computeIfAbsent(id, k -> new ArrayList<>()).add(copy);
                    }
                }
                return;
            }
            case PLUS + "recognitiontranslation": {
                JsonObject msg = req.deepCopy();
                msg.addProperty("target", translate(msg));
                c.send(query, reply(OK, msg));
                return;
            }
            default:
                c.send(query, reply(BAD_REQUEST, null));
        }
    }

    /** Stand-in translation: "[code] " + the source words in reverse order, or "[code] voice Ns" for a voice message. */
    static String translate(JsonObject msg) {
        int lang = msg.has("targetLang") && !msg.get("targetLang").isJsonNull() ? msg.get("targetLang").getAsInt() : 2;
        String code = lang > 0 && lang < LANGUAGE_CODES.length ? LANGUAGE_CODES[lang] : String.valueOf(lang);
        String source = str(msg, "source");
        if (source == null || source.isBlank()) {
            int duration = msg.has("duration") ? msg.get("duration").getAsInt() : 0;
            return "[" + code + "] voice " + duration + "s";
        }
        List<String> words = new ArrayList<>(List.of(source.trim().split("\\s+")));
        Collections.reverse(words);
        return "[" + code + "] " + String.join(" ", words);
    }

    private void realtimePush(Team t, String causer) {
        JsonObject b = new JsonObject();
        b.addProperty("gid", t.gid);
        b.addProperty("gname", t.gname);
        b.addProperty("count", t.members.size());
        pushToOthers(t, causer, REALTIME, reply(OK, b));
    }

    private void pushToOthers(Team t, String except, String query, JsonObject body) {
        for (String id : t.members.keySet()) {
            Conn to = online.get(id);
            if (to != null && !id.equals(except)) to.send(query, body);
        }
    }

    /** The team named by req.gid when deviceId is a member of it, else null. */
    private Team teamOf(JsonObject req, String deviceId) {
        Team t = teams.get(str(req, "gid"));
        return t != null && deviceId != null && t.members.containsKey(deviceId) ? t : null;
    }

    /** A fresh 4-digit code that no other team holds alive, valid for 600 seconds. */
    private void newCode(Team team) {
        long now = System.currentTimeMillis();
        String code;
        boolean taken;
        do {
            code = String.format("%04d", random.nextInt(10000));
            taken = code.equals(team.code);
            for (Team t : teams.values()) taken |= code.equals(t.code) && t.codeExpiry > now;
        } while (taken);
        team.code = code;
        team.codeExpiry = now + CODE_VALIDITY_S * 1000L;
    }

    /** TeamCreateChannelResponse: {gid, gname, invitationCode, validity (seconds left), languageId}. */
    private static JsonObject codeBody(Team t, Member m) {
        JsonObject b = new JsonObject();
        b.addProperty("gid", t.gid);
        b.addProperty("gname", t.gname);
        b.addProperty("invitationCode", t.code);
        b.addProperty("validity", (int) Math.max(0, (t.codeExpiry - System.currentTimeMillis() + 999) / 1000));
        b.addProperty("languageId", m != null ? m.languageId : 2);
        return b;
    }

    /** {gid, gname, languageId, mute, count} as seen by one member. */
    private static JsonObject channel(Team t, Member m) {
        JsonObject b = new JsonObject();
        b.addProperty("gid", t.gid);
        b.addProperty("gname", t.gname);
        b.addProperty("languageId", m.languageId);
        b.addProperty("mute", m.mute);
        b.addProperty("count", t.members.size());
        return b;
    }

    private String nickname(String deviceId) {
        return nicknames.getOrDefault(deviceId, "");
    }

    static JsonObject reply(int code, JsonElement body) {
        JsonObject r = new JsonObject();
        r.addProperty("code", code);
        r.add("body", body == null ? JsonNull.INSTANCE : body);
        return r;
    }

    static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    /** A required string field; a missing one makes the request a bad request (9001). */
    static String need(JsonObject o, String key) {
        String v = str(o, key);
        if (v == null || v.isEmpty()) throw new IllegalArgumentException("missing " + key);
        return v;
    }

    static JsonArray point(double[] p) {
        JsonArray a = new JsonArray();
        a.add(p[0]);
        a.add(p[1]);
        return a;
    }

    // ------------------------------------------------------------------ HTTP face

    private void handleHttp(HttpExchange ex) throws IOException {
        try (ex) {
            String path = ex.getRequestURI().getPath();
            byte[] in = ex.getRequestBody().readAllBytes();
            if ("GET".equals(ex.getRequestMethod()) && path.startsWith("/mono-biz-app/file/")) {
                String name = path.substring("/mono-biz-app/file/".length());
                byte[] data;
                synchronized (this) { data = files.get(name.endsWith(".amr") ? name.substring(0, name.length() - 4) : name); }
                if (data == null) {
                    ex.sendResponseHeaders(404, -1);
                } else {
                    ex.getResponseHeaders().set("Content-Type", "audio/amr");
                    ex.sendResponseHeaders(200, data.length);
                    ex.getResponseBody().write(data);
                }
                return;
            }
            JsonObject out;
            if ("/mono-biz-app/file/upload".equals(path)) {
                String id;
                synchronized (this) {
                    id = String.valueOf(nextFile++);
                    files.put(id, in);
                }
                String host = ex.getRequestHeaders().getFirst("Host");
                if (host == null) host = InetAddress.getLoopbackAddress().getHostAddress() + ":" + getHttpPort();
                JsonObject b = new JsonObject();
                b.addProperty("url", "http://" + host + "/mono-biz-app/file/" + id + ".amr");
                out = reply(OK, b);
            } else {
                JsonObject req;
                try {
                    req = JsonParser.parseString(new String(in, StandardCharsets.UTF_8)).getAsJsonObject();
                } catch (RuntimeException e) {
                    req = null;
                }
                try {
                    out = req == null ? reply(BAD_REQUEST, null) : httpJson(path, req);
                } catch (RuntimeException e) { // missing or malformed field
                    out = reply(BAD_REQUEST, null);
                }
            }
            if (out == null) {
                ex.sendResponseHeaders(404, -1);
                return;
            }
            byte[] bytes = out.toString().getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            ex.sendResponseHeaders(200, bytes.length);
            try (OutputStream os = ex.getResponseBody()) { os.write(bytes); }
        }
    }

    /** Answers one JSON endpoint, or null for an unknown path. */
    private synchronized JsonObject httpJson(String path, JsonObject req) {
        switch (path) {
            case "/stand-in/position":
                setPosition(str(req, "deviceId"), req.get("lng").getAsDouble(), req.get("lat").getAsDouble());
                return reply(OK, null);
            case "/mono-biz-app/team/getelectricfence": {
                Team t = teams.get(str(req, "gid"));
                if (t == null) return reply(NOT_ALLOWED, null);
                JsonObject b = new JsonObject();
                b.addProperty("gid", t.gid);
                b.addProperty("radius", t.radius);
                b.add("circle", t.centre == null ? JsonNull.INSTANCE : point(t.centre));
                int within = 0, abroad = 0;
                JsonArray list = new JsonArray();
                for (String id : t.members.keySet()) {
                    double[] pos = positions.get(id);
                    String beyond = "0";
                    if (t.centre != null && pos != null) {
                        double outside = distance(t.centre, pos) - t.radius;
                        if (outside > 0) {
                            beyond = String.valueOf((long) Math.ceil(outside));
                            abroad++;
                        } else {
                            within++;
                        }
                    }
                    JsonObject m = new JsonObject();
                    m.addProperty("memberDeviceId", id);
                    m.addProperty("memberName", nickname(id).isEmpty() ? id : nickname(id));
                    m.addProperty("memberType", id.equals(t.leader) ? "0" : "1");
                    m.addProperty("beyond", beyond);
                    m.add("position", pos == null ? JsonNull.INSTANCE : point(pos));
                    list.add(m);
                }
                b.addProperty("within", within);
                b.addProperty("abroad", abroad);
                b.add("teamElectricMember", list);
                return reply(OK, b);
            }
            case "/mono-biz-app/team/saveelectricfence": {
                Team t = teamOf(req, str(req, "deviceId"));
                if (t == null) return reply(NOT_ALLOWED, null);
                JsonArray circle = req.getAsJsonArray("circle");
                t.centre = new double[]{circle.get(0).getAsDouble(), circle.get(1).getAsDouble()};
                t.radius = req.get("radius").getAsInt();
                return reply(OK, null);
            }
            case "/mono-biz-app/generalMsg/reportMessages":
                for (JsonElement e : req.getAsJsonArray("msg")) reports.add(e.getAsJsonObject().deepCopy());
                return reply(OK, null);
            case "/mono-biz-app/lbs/getservicetypes": {
                JsonObject b = new JsonObject();
                b.add("lbsServiceTypes", serviceTypes.deepCopy());
                return reply(OK, b);
            }
            case "/mono-biz-app/lbs/getservicepoints": {
                JsonArray circle = req.getAsJsonArray("circle");
                double[] centre = {circle.get(0).getAsDouble(), circle.get(1).getAsDouble()};
                double range = req.get("range").getAsDouble();
                JsonElement type = req.get("lbsServiceId");
                List<JsonObject> found = new ArrayList<>();
                for (JsonElement e : servicePoints) {
                    JsonObject p = e.getAsJsonObject();
                    if (type != null && !type.isJsonNull() && p.get("lbsServiceId").getAsInt() != type.getAsInt()) continue;
                    JsonArray near = p.getAsJsonArray("near");
                    double d = distance(centre, new double[]{near.get(0).getAsDouble(), near.get(1).getAsDouble()});
                    if (d > range) continue;
                    JsonObject s = new JsonObject();
                    s.addProperty("serverName", str(p, "serverName"));
                    s.addProperty("addr", str(p, "addr"));
                    s.addProperty("phone", str(p, "phone"));
                    s.add("near", near.deepCopy());
                    s.addProperty("distance", (int) Math.round(d));
                    found.add(s);
                }
                found.sort((a, c) -> Integer.compare(a.get("distance").getAsInt(), c.get("distance").getAsInt()));
                JsonArray list = new JsonArray();
                found.forEach(list::add);
                JsonObject b = new JsonObject();
                b.add("serviceList", list);
                return reply(OK, b);
            }
            default:
                return null;
        }
    }

    /** Haversine distance in metres between two [lng, lat] points. */
    static double distance(double[] a, double[] b) {
        double lat1 = Math.toRadians(a[1]), lat2 = Math.toRadians(b[1]);
        double dLat = lat2 - lat1, dLng = Math.toRadians(b[0] - a[0]);
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 2 * 6371000.0 * Math.asin(Math.min(1, Math.sqrt(h)));
    }
}
