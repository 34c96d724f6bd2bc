package com.example.ccbarleylibrary;

import com.bokecc.sskt.base.CCAtlasClient;
import com.bokecc.sskt.base.SubscribeRemoteStream;
import com.bokecc.sskt.base.bean.CCUser;
import com.bokecc.sskt.base.net.EasyCall;
import com.bokecc.sskt.base.net.EasyCallback;
import com.bokecc.sskt.base.net.EasyResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import server.BarLeyServer;

/**
 * Plays the host app's part for the tests and the example: the API's server, the room client's
 * join and room messages, and the results that come back on other threads.
 */
class RoomHost {
    static final CCAtlasClient client = CCAtlasClient.getInstance();
    static final String TEACHER = user("t1", 0, 0, "");
    private static int port;
    private static int rooms;

    /** Starts the server once and points barley.server at it; each call gives a new room id. */
    static synchronized String newRoom() throws IOException {
        if (port == 0) {
            port = BarLeyServer.start(0);
            System.setProperty("barley.server", "http://localhost:" + port);
        }
        return "room" + (++rooms);
    }

    /** Joins the room as a fresh user on a fresh manager, as a new device would. */
    static CCBarLeyManager enter(String roomId, String userId, int role) {
        client.join(roomId, userId, userId + "-name", role);
        CCBarLeyManager.getInstance().reset();
        return CCBarLeyManager.getInstance();
    }

    /** The student s1 in the live room, at the given status. */
    static CCBarLeyManager student(String roomId, int status) throws JSONException {
        CCBarLeyManager manager = enter(roomId, "s1", 1);
        receive("room_context", 1000, 1, TEACHER, user("s1", 1, status, ""));
        return manager;
    }

    /** The teacher t1 in the live room with s1. */
    static CCBarLeyManager teacher(String roomId) throws JSONException {
        CCBarLeyManager manager = enter(roomId, "t1", 0);
        receive("room_context", 1000, 1, TEACHER, user("s1", 1, 0, ""));
        return manager;
    }

    /** s1 queued on the server through its own handsup. */
    static void queueStudent(String roomId) throws Exception {
        if (!"OK".equals(call("handsup", student(roomId, 0)::handsup))) {
            throw new AssertionError("handsup failed");
        }
    }

    static String user(String id, int role, int status, String streamId) {
        return "{\"id\":\"" + id + "\",\"role\":" + role + ",\"status\":" + status + ",\"streamId\":\"" + streamId
                + "\",\"setting\":{\"allowVideo\":true,\"allowAudio\":true}}";
    }

    /** Hands the client a room_context or queue_mai message of a live room with at most 2 on the mic. */
    static void receive(String event, long time, int mode, String... users) throws JSONException {
        client.receive(event, "{\"time\":" + time + ",\"live\":true,\"mode\":" + mode + ",\"maxMai\":2,\"onlineUsers\":["
                + android.text.TextUtils.join(",", users) + "]}");
    }

    /** The server's speaking status of the room, as /speakstatus gives its data. */
    static JSONObject speakStatus(String roomId) throws Exception {
        final BlockingQueue<String> body = new LinkedBlockingQueue<>();
        BarLeyApi.getInstance().fetchSpeakStatus(roomId, "host", new EasyCallback() {
            @Override
            public void onResponse(EasyCall call, EasyResponse response) {
                body.add(response.string());
            }

            @Override
            public void onFailure(EasyCall call, Throwable t) {
                body.add(String.valueOf(t));
            }
        });
        return new JSONObject(body.poll(5, TimeUnit.SECONDS)).getJSONObject("data");
    }

    /** The user's status on the server once it is the expected one, or after 5 s. */
    static int awaitStatus(String roomId, String userId, int expected) throws Exception {
        for (int i = 0; ; i++) {
            int status = 0;
            JSONArray users = speakStatus(roomId).getJSONArray("onlineUsers");
            for (int u = 0; u < users.length(); u++) {
                if (users.getJSONObject(u).getString("id").equals(userId)) {
                    status = users.getJSONObject(u).getInt("status");
                }
            }
            if (status == expected || i == 50) {
                return status;
            }
            Thread.sleep(100);
        }
    }

    /** The room's mode on the server once it is the expected one, or after 5 s. */
    static int awaitMode(String roomId, int expected) throws Exception {
        for (int i = 0; ; i++) {
            int mode = speakStatus(roomId).getInt("mode");
            if (mode == expected || i == 50) {
                return mode;
            }
            Thread.sleep(100);
        }
    }

    /** Runs the action with a new callback and gives what it got: "OK", the failure, or null after 5 s. */
    static String call(String name, Consumer<CCBarLeyCallBack<Void>> action) throws InterruptedException {
        Result result = new Result(name);
        action.accept(result);
        return result.await();
    }

    /** A callback that keeps and prints what it gets. */
    static class Result implements CCBarLeyCallBack<Void> {
        private final String name;
        private final BlockingQueue<String> results = new LinkedBlockingQueue<>();

        Result(String name) {
            this.name = name;
        }

        @Override
        public void onSuccess(Void aVoid) {
            keep("OK");
        }

        @Override
        public void onFailure(String errMsg) {
            keep(errMsg);
        }

        private void keep(String result) {
            System.out.println(name + " -> " + result);
            results.add(result);
        }

        /** "OK" or the failure message, null when nothing came within the time. */
        String await(long millis) throws InterruptedException {
            return results.poll(millis, TimeUnit.MILLISECONDS);
        }

        String await() throws InterruptedException {
            return await(5000);
        }
    }

    /** Every listener of a manager, each call kept and printed as one line. */
    static class Events implements CCBarLeyManager.OnNotifyMaiStatusLisnter, CCBarLeyManager.OnNotifyInviteListener,
            CCBarLeyManager.OnQueueMaiUpdateListener, CCBarLeyManager.OnUserListUpdateListener,
            CCBarLeyManager.OnSpeakModeUpdateListener, CCBarLeyManager.OnHandupListener,
            CCBarLeyManager.OnKickOutListener, CCBarLeyManager.OnCancelHandUpListener, CCAtlasClient.OnNotifyStreamListener {
        final List<String> lines = Collections.synchronizedList(new ArrayList<String>());

        Events(CCBarLeyManager manager) {
            manager.setOnNotifyMaiStatusLisnter(this);
            manager.setOnNotifyInviteListener(this);
            manager.setOnQueueMaiUpdateListener(this);
            manager.setOnUserListUpdateListener(this);
            manager.setOnSpeakModeUpdateListener(this);
            manager.setOnHandupListener(this);
            manager.setOnKickOutListener(this);
            manager.setOnCancelHandUpListener(this);
            manager.setOnNotifyStreamListener(this);
        }

        private void add(String line) {
            System.out.println("listener: " + line);
            lines.add(line);
        }

        /** True once the line has come, false after the given seconds. */
        boolean await(String line, int seconds) throws InterruptedException {
            for (int i = 0; i < seconds * 10 && !lines.contains(line); i++) {
                Thread.sleep(100);
            }
            return lines.contains(line);
        }

        private static String statuses(ArrayList<CCUser> users) {
            StringBuilder text = new StringBuilder();
            for (CCUser user : users) {
                text.append(' ').append(user.getUserId()).append(':').append(user.getLianmaiStatus());
            }
            return text.toString();
        }

        @Override
        public void onUpMai(int preStatus) {
            add("upMai " + preStatus);
        }

        @Override
        public void onDownMai() {
            add("downMai");
        }

        @Override
        public void onInvite() {
            add("invite");
        }

        @Override
        public void onCancel() {
            add("cancel");
        }

        @Override
        public void onUpdateBarLeyStatus(ArrayList<CCUser> onLineUsers) {
            add("queue" + statuses(onLineUsers));
        }

        @Override
        public void onUpdateUserList(ArrayList<CCUser> onLineUsers) {
            add("users" + statuses(onLineUsers));
        }

        @Override
        public void onBarLeyMode(int lianmaiMode) {
            add("mode " + lianmaiMode);
        }

        @Override
        public void onHandupStatus(String userId, boolean status) {
            add("handup " + userId + " " + status);
        }

        @Override
        public void onKickOut() {
            add("kickOut");
        }

        @Override
        public void OnCancelHandUp(String userId, String userName) {
            add("cancelHandUp " + userId + " " + userName);
        }

        @Override
        public void onStreamAllowSub(SubscribeRemoteStream stream) {
            add("streamAllowSub " + stream.getUserId() + " " + stream.getRemoteStream().getStreamId());
        }

        @Override
        public void onStreamRemoved(SubscribeRemoteStream stream) {
            add("streamRemoved " + stream.getUserId() + " " + stream.getRemoteStream().getStreamId());
        }
    }
}
