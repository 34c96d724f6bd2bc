// Stand-in for the speaking-queue API's server: serves BarLeyApi's paths on 127.0.0.1 and keeps
// each room's mode, time and users' speaking status and stream id in memory.
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class BarLeyServer {
    private static final Map<String, Room> rooms = new HashMap<>();

    private static class Room {
        int mode;
        long time;
        final Map<String, User> users = new LinkedHashMap<>();

        User user(String userId) {
            User user = users.get(userId);
            if (user == null) {
                user = new User();
                users.put(userId, user);
            }
            return user;
        }
    }

    private static class User {
        int status;
        String streamId = "";
    }

    /**
     * Serves the API on 127.0.0.1; port 0 picks a free one.
     *
     * @return the bound port
     */
    public static int start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String reply;
                try {
                    reply = answer(exchange.getRequestURI().getPath(), readForm(exchange.getRequestBody()));
                } catch (JSONException e) {
                    reply = fail(e.getMessage());
                }
                byte[] body = reply.getBytes("UTF-8");
                exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
                exchange.sendResponseHeaders(200, body.length);
                OutputStream out = exchange.getResponseBody();
                out.write(body);
                out.close();
            }
        });
        server.start();
        return server.getAddress().getPort();
    }

    private static Map<String, String> readForm(InputStream in) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) != -1; ) {
            body.write(buffer, 0, n);
        }
        Map<String, String> form = new HashMap<>();
        for (String pair : body.toString("UTF-8").split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return form;
    }

    private static synchronized String answer(String path, Map<String, String> form) throws JSONException {
        Room room = rooms.get(form.get("roomid"));
        if (room == null) {
            room = new Room();
            rooms.put(form.get("roomid"), room);
        }
        if ("/speakstatus".equals(path)) {
            JSONArray users = new JSONArray();
            for (Map.Entry<String, User> user : room.users.entrySet()) {
                users.put(new JSONObject().put("id", user.getKey()).put("status", user.getValue().status)
                        .put("streamId", user.getValue().streamId));
            }
            JSONObject data = new JSONObject().put("time", room.time).put("mode", room.mode).put("onlineUsers", users);
            return new JSONObject().put("result", "OK").put("data", data).toString();
        }
        if ("/speakmode".equals(path)) {
            room.mode = Integer.parseInt(form.get("mode"));
            room.time = System.currentTimeMillis();
            return ok();
        }
        User user = room.user(form.get("userid"));
        switch (path) {
            case "/handup":
                if (user.status != 0) {
                    return fail("already in the queue");
                }
                user.status = 1;
                break;
            case "/cancelhandup":
                if (user.status == 0) {
                    return fail("not in the queue");
                }
                user.status = 0;
                break;
            case "/handsdown":
                user.status = 0;
                break;
            case "/certainhandup":
                user.status = 2;
                break;
            case "/invite":
                user.status = 4;
                break;
            case "/acceptinvite":
                if (user.status != 4) {
                    return fail("not invited");
                }
                user.status = 2;
                break;
            case "/reportstream":
                user.status = 3;
                user.streamId = form.get("streamid");
                break;
            default:
                return fail("unknown path " + path);
        }
        room.time = System.currentTimeMillis();
        return ok();
    }

    private static String ok() {
        return "{\"result\":\"OK\"}";
    }

    private static String fail(String errorMsg) {
        return "{\"result\":\"FAIL\",\"errorMsg\":" + JSONObject.quote(errorMsg) + "}";
    }
}
