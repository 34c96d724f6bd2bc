/*
 * Each queue action is one call to post, which pairs the given names and values into an ordered
 * map and hands an EasyCall for that URL to enqueue along with the caller's callback. The instance
 * holds no fields, so the one shared object carries no state between requests. The server address
 * is read again on every request, so setting barley.server after the first call still takes effect
 * on the next one.
 */
package com.example.ccbarleylibrary;

import com.bokecc.sskt.base.net.EasyCall;
import com.bokecc.sskt.base.net.EasyCallback;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 连麦排队接口：each request posts its arguments as form fields to one path of the API at the
 * address in the system property barley.server.
 */
public class BarLeyApi {
    /**
     * Used only while the barley.server property is unset.
     */
    private static final String DEFAULT_SERVER = "http://localhost:8090";
    private static BarLeyApi instance;

    /**
     * Synchronized so that two threads asking at once cannot each create an instance.
     */
    public static synchronized BarLeyApi getInstance() {
        if (instance == null) {
            instance = new BarLeyApi();
        }
        return instance;
    }

    /**
     * Private, so getInstance is the only way to get the object.
     */
    private BarLeyApi() {
    }

    public void requestHandup(String userId, String roomId, EasyCallback callback) {
        post("/handup", callback, "userid", userId, "roomid", roomId);
    }

    public void cancelHandup(String userId, String roomId, EasyCallback callback) {
        post("/cancelhandup", callback, "userid", userId, "roomid", roomId);
    }

    public void handsDown(String userId, String roomId, EasyCallback callback) {
        post("/handsdown", callback, "userid", userId, "roomid", roomId);
    }

    /**
     * Unlike the student-side calls, this sends operatorid as well as the userid it acts on.
     */
    public void certainHandup(String roomId, String operatorId, String userId, EasyCallback callback) {
        post("/certainhandup", callback, "roomid", roomId, "operatorid", operatorId, "userid", userId);
    }

    public void inviteUser(String roomId, String operatorId, String userId, EasyCallback callback) {
        post("/invite", callback, "roomid", roomId, "operatorid", operatorId, "userid", userId);
    }

    public void acceptInvite(String userId, String roomId, EasyCallback callback) {
        post("/acceptinvite", callback, "userid", userId, "roomid", roomId);
    }

    public void setSpeakMode(String mode, String roomId, String userId, EasyCallback callback) {
        post("/speakmode", callback, "mode", mode, "roomid", roomId, "userid", userId);
    }

    public void reportStream(String userId, String roomId, String type, String streamId, EasyCallback callback) {
        post("/reportstream", callback, "userid", userId, "roomid", roomId, "type", type, "streamid", streamId);
    }

    /**
     * RoomHost reads the reply's data object for the room's time, mode and onlineUsers.
     */
    public void fetchSpeakStatus(String roomId, String userId, EasyCallback callback) {
        post("/speakstatus", callback, "roomid", roomId, "userid", userId);
    }

    /**
     * @param fields names and values in turn
     */
    private void post(String path, EasyCallback callback, String... fields) {
        // A LinkedHashMap keeps the fields in the order the caller wrote them; a repeated name
        // keeps only its last value.
        Map<String, String> params = new LinkedHashMap<>();
        // The fields must come as name/value pairs. With an odd count, fields[i + 1] runs past the
        // end and throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < fields.length; i += 2) {
            params.put(fields[i], fields[i + 1]);
        }
        new EasyCall(System.getProperty("barley.server", DEFAULT_SERVER) + path, params).enqueue(callback);
    }
}
