// Replacement for the maker's push client library (com.fenrorex.message): line-based JSON push client over TCP.
package com.fenrorex.message;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.fenrorex.universal.entity.push.Packet;
import com.fenrorex.universal.utils.Utils;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.reflect.Type;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.LinkedBlockingQueue;

public abstract class BaseMessage {
    private static final int ERROR_NOT_CONNECTED = 10003;

    private final Gson gson = new Gson();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final LinkedBlockingQueue<String> outgoing = new LinkedBlockingQueue<>();
    private final Socket socket = new Socket();
    private final Thread writerThread;
    private volatile boolean closed;

    public BaseMessage(Context context) {
        String host = System.getProperty("fenrorex.push.host", "127.0.0.1");
        int port = Integer.parseInt(System.getProperty("fenrorex.push.port", "5222"));
        // Connects, sends the login line, then stays on as the single writer of queued lines.
        writerThread = new Thread(() -> run(host, port), "push-writer");
        writerThread.setDaemon(true);
        writerThread.start();
    }

    private void run(String host, int port) {
        try {
            socket.connect(new InetSocketAddress(host, port), 5000);
            Writer out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
            JsonObject login = new JsonObject();
            login.addProperty("deviceId", Utils.getSN());
            writeLine(out, line("login", login));
            mainHandler.post(this::onConnected);
            Thread reader = new Thread(this::readLoop, "push-reader");
            reader.setDaemon(true);
            reader.start();
            while (!closed) writeLine(out, outgoing.take());
        } catch (IOException | InterruptedException e) {
            close();
        }
    }

    private void readLoop() {
        try {
            BufferedReader in = new BufferedReader(
                    new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            String text;
            while (!closed && (text = in.readLine()) != null) {
                if (text.trim().isEmpty()) continue;
                JsonObject obj = JsonParser.parseString(text).getAsJsonObject();
                Packet<Object> packet = new Packet<>();
                packet.setQuery(obj.has("query") ? obj.get("query").getAsString() : null);
                packet.setBody(obj.get("body"));
                mainHandler.post(() -> {
                    if (!closed) onRecvIQPacket(packet);
                });
            }
        } catch (IOException | RuntimeException e) {
            // a broken line or a closed socket ends the session
        }
        close();
    }

    private static void writeLine(Writer out, String text) throws IOException {
        out.write(text);
        out.write('\n');
        out.flush();
    }

    private String line(String query, Object body) {
        JsonObject obj = new JsonObject();
        obj.addProperty("query", query);
        obj.add("body", gson.toJsonTree(body));
        return gson.toJson(obj);
    }

    /** Queues the request; returns 0, or 10003 when the connection failed or is closed. */
    protected int sendIQMessage(String query, Object body) {
        if (closed) return ERROR_NOT_CONNECTED;
        outgoing.offer(line(query, body));
        return 0;
    }

    protected Object parserBody(Object body, Type type) {
        return gson.fromJson(gson.toJsonTree(body), type);
    }

    public void onConnected() {
    }

    public abstract void onRecvIQPacket(Packet<?> packet);

    public void onDestroy() {
        close();
    }

    private void close() {
        closed = true;
        outgoing.clear();
        try {
            socket.close();
        } catch (IOException ignored) {
        }
        writerThread.interrupt();
    }
}
