// Stand-in for the live-class SDK's room client. It keeps the joined room's state and sends
// nothing over a network: the messages it would send are logged and kept in `sent`. The host side
// (join, receive, streamAdded, streamRemoved) plays the part of the SDK's join and socket.
package com.bokecc.sskt.base;

import com.bokecc.sskt.base.bean.InteractBean;
import com.bokecc.sskt.base.util.LogUtil;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class CCAtlasClient {
    private static CCAtlasClient instance;

    public final ArrayList<SubscribeRemoteStream> mNotifyRemoteStreams = new ArrayList<>();
    public final ArrayList<SubscribeRemoteStream> mSubableRemoteStreams = new ArrayList<>();
    public final ArrayList<CCStream> mAllRemoteStreams = new ArrayList<>();
    /** Each message that left the client, as "event json". */
    public final List<String> sent = new ArrayList<>();

    private InteractBean interactBean;
    private String roomId;
    private int role;
    private String localStreamId;
    private long userSyncTime;
    private boolean barLeyClass;
    private OnBarLeyClientObserver clientObserver;
    private OnBarLeyListener barLeyListener;
    private OnUserSyncMessageListener userSyncListener;

    public static synchronized CCAtlasClient getInstance() {
        if (instance == null) {
            instance = new CCAtlasClient();
        }
        return instance;
    }

    /** Host side: enters a room as a fresh user. */
    public void join(String roomId, String userId, String userName, int role) {
        this.roomId = roomId;
        this.role = role;
        interactBean = new InteractBean(userId, userName);
        localStreamId = null;
        userSyncTime = 0;
        clearStreams();
        sent.clear();
    }

    /** Host side: a room message arrives. */
    public void receive(String event, String json) throws JSONException {
        if (!barLeyClass || barLeyListener == null) {
            return;
        }
        switch (event) {
            case "room_context":
                barLeyListener.onRoomContext(json);
                break;
            case "queue_mai":
                barLeyListener.onQueueMai(json);
                break;
            case "speak_mode":
                interactBean.setLianmaiMode(new JSONObject(json).getInt("mode"));
                barLeyListener.onUpdate(interactBean.getLianmaiMode());
                break;
            case "hand_up":
                JSONObject handup = new JSONObject(json);
                barLeyListener.onHandup(handup.getString("userid"), handup.getBoolean("handup"));
                break;
            case "kick_out":
                barLeyListener.onKickOut(json);
                break;
            case "user_sync":
                long time = new JSONObject(json).getLong("time");
                if (time > userSyncTime && userSyncListener != null) {
                    userSyncListener.OnUserSyncMessageReceived(time);
                }
                break;
            default:
                LogUtil.e("CCAtlasClient", "unknown event " + event);
        }
    }

    /** Host side: a stream is published in the room; this client's own one gives the local stream id. */
    public void streamAdded(CCStream stream) {
        if (stream.isRemoteIsLocal()) {
            localStreamId = stream.getStreamId();
        } else {
            mAllRemoteStreams.add(stream);
        }
        if (clientObserver != null) {
            clientObserver.onStreamAdded(stream);
        }
    }

    /** Host side: a stream is gone. */
    public void streamRemoved(CCStream stream) {
        if (clientObserver != null) {
            clientObserver.onStreamRemoved(stream);
        }
    }

    public void isBarLeyClass(boolean barLeyClass) {
        this.barLeyClass = barLeyClass;
    }

    public void setOnBarLeyClientObserver(OnBarLeyClientObserver clientObserver) {
        this.clientObserver = clientObserver;
    }

    public void setOnBarLeyListener(OnBarLeyListener barLeyListener) {
        this.barLeyListener = barLeyListener;
    }

    public void setUserSyncMessageListener(OnUserSyncMessageListener userSyncListener) {
        this.userSyncListener = userSyncListener;
    }

    public int getRole() {
        return role;
    }

    public String getRoomId() {
        return roomId;
    }

    public String getUserId() {
        return interactBean.getUserId();
    }

    public String getUserIdInPusher() {
        return interactBean.getUserId();
    }

    public String getLocalStreamId() {
        return localStreamId;
    }

    public InteractBean getInteractBean() {
        return interactBean;
    }

    public boolean isRoomLive() {
        return interactBean.isLive();
    }

    public void handup(boolean handup, String userId) throws JSONException {
        send("hand_up", new JSONObject().put("userid", userId).put("handup", handup));
    }

    public void kickOut(String userId) throws JSONException {
        send("kick_out", new JSONObject().put("userid", userId));
    }

    public void teacherDown(String userId) throws JSONException {
        send("teacher_down", new JSONObject().put("userid", userId));
    }

    /** Keeps the newest time of the messages applied. */
    public void dealUserSync(long time) {
        userSyncTime = Math.max(userSyncTime, time);
    }

    public void leave(CCAtlasCallBack<Void> callBack) {
        roomId = null;
        interactBean.setLive(false);
        clearStreams();
        callBack.onSuccess(null);
    }

    private void send(String event, JSONObject json) {
        LogUtil.i("CCAtlasClient", event + " " + json);
        sent.add(event + " " + json);
    }

    private void clearStreams() {
        mNotifyRemoteStreams.clear();
        mSubableRemoteStreams.clear();
        mAllRemoteStreams.clear();
    }

    public interface OnBarLeyClientObserver {
        void onServerDisconnected();

        void onStreamAdded(CCStream remoteStream);

        void onStreamRemoved(CCStream remoteStream);

        void onStreamError(String streamId, String errorMsg);
    }

    public interface OnBarLeyListener {
        void onRoomContext(String roomContext);

        void onQueueMai(String queueMai);

        void onUpdate(int mode);

        void onHandup(String userid, boolean isHandup);

        void onKickOut(String kick);
    }

    public interface OnUserSyncMessageListener {
        void OnUserSyncMessageReceived(long time);
    }

    public interface OnNotifyStreamListener {
        void onStreamAllowSub(SubscribeRemoteStream stream);

        void onStreamRemoved(SubscribeRemoteStream stream);
    }
}
