/*
 * Runs the hand-raise and speaking workflow of a live room on top of the CCAtlasClient instance.
 * Most public methods first check role, speak mode and live state, then send a request through
 * BarLeyApi and report the outcome to a CCBarLeyCallBack. Incoming events arrive through three
 * observers registered in the constructor: stream add/remove events, room and queue state pushes,
 * and user sync notices. Room pushes update the cached RoomContext, which the stream helpers read
 * to pair streams with users in the client's shared lists mAllRemoteStreams, mSubableRemoteStreams
 * and mNotifyRemoteStreams. One lastTimestamp orders every push and pulled status, so older
 * messages are dropped, and a sync notice still not covered after three seconds triggers a pull of
 * the speak status.
 */
package com.example.ccbarleylibrary;

import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;

import com.bokecc.sskt.base.CCAtlasCallBack;
import com.bokecc.sskt.base.CCAtlasClient;
import com.bokecc.sskt.base.CCStream;
import com.bokecc.sskt.base.SubscribeRemoteStream;
import com.bokecc.sskt.base.bean.CCUser;
import com.bokecc.sskt.base.bean.RoomContext;
import com.bokecc.sskt.base.exception.ApiException;
import com.bokecc.sskt.base.net.EasyCall;
import com.bokecc.sskt.base.net.EasyCallback;
import com.bokecc.sskt.base.net.EasyResponse;
import com.bokecc.sskt.base.util.LogUtil;
import com.bokecc.sskt.base.util.ParseUtil;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class CCBarLeyManager {
    /**
     * The single shared manager. reset() clears it so that the next getInstance() builds a new
     * one.
     */
    private static CCBarLeyManager instance;
    /**
     * Source of role, room id, user data and live state for every check. The stream helpers edit
     * its three public stream lists directly.
     */
    private CCAtlasClient atlasClient;
    /**
     * Sends every server request. Its EasyCallback results are turned into CCBarLeyCallBack
     * results here.
     */
    private BarLeyApi barLeyApi;
    /**
     * Receives onStreamAllowSub and onStreamRemoved. While it is null, paired streams still go
     * into mSubableRemoteStreams but are not recorded in mNotifyRemoteStreams, and removals leave
     * that list untouched.
     */
    private CCAtlasClient.OnNotifyStreamListener streamListener;
    //直播相关上下文信息
    private RoomContext roomContext;
    /**
     * Timestamp of the newest accepted push or pulled status. It starts at 0, so the first message
     * with any timestamp above 0 is accepted. It is also read on the sync timer thread in
     * scheduleSync.
     */
    private long lastTimestamp;
    //连麦状态改变监听
    private OnNotifyMaiStatusLisnter maiStatusListener;
    /**
     * Set when onUpMai fires for this user and cleared when onDownMai fires, so onDownMai is only
     * sent after a matching onUpMai.
     */
    private boolean upMaiNotified;
    //老师邀请连麦通知
    private OnNotifyInviteListener inviteListener;
    /**
     * Set when onInvite fires. It is cleared once this user's own status is anything other than 4
     * in a queue update, so one invite gives one onInvite however many updates repeat status 4.
     */
    private boolean inviteShown = false;
    private OnQueueMaiUpdateListener queueMaiUpdateListener;
    private OnUserListUpdateListener userListUpdateListener;
    private OnSpeakModeUpdateListener speakModeUpdateListener;
    private OnHandupListener handupListener;
    private OnKickOutListener kickOutListener;
    private OnCancelHandUpListener cancelHandUpListener;


    public static CCBarLeyManager getInstance() {
        // The second null check inside the class lock stops a thread that waited on the lock from
        // building a second manager.
        if (instance == null) {
            synchronized (CCBarLeyManager.class) {
                if (instance == null) {
                    instance = new CCBarLeyManager();
                }
            }
        }
        return instance;
    }

    private CCBarLeyManager() {
        // The client is flagged with isBarLeyClass(true) before the observers are attached, so
        // every callback registered below comes from a client already in this mode.
        atlasClient = CCAtlasClient.getInstance();
        atlasClient.isBarLeyClass(true);
        barLeyApi = BarLeyApi.getInstance();
        registerListeners();
    }

    private void registerListeners() {
        atlasClient.setOnBarLeyClientObserver(clientObserver);
        atlasClient.setOnBarLeyListener(barLeyListener);
        atlasClient.setUserSyncMessageListener(userSyncListener);
    }

    /**
     * 学生举手
     *
     * @param callBack
     */

    public void handsup(final CCBarLeyCallBack<Void> callBack) {
        // Checks run in this order: role must be 1, the room must be live, and the room's max
        // count must be above 1. The first failing check reports its message and returns, so the
        // callback gets exactly one result. Example: a max count of 1 fails with the
        // closed-feature message and no request is sent.
        if (atlasClient.getRole() != 1) {
            if (callBack != null)
                callBack.onFailure("没有权限");
            return;
        }
        if (!atlasClient.isRoomLive()) {
            if (callBack != null)
                callBack.onFailure("直播未开始");
            return;
        }
        if (atlasClient.getInteractBean().getRoomMaxMaiCount() <= 1) {
            if (callBack != null)
                callBack.onFailure("老师已关闭连麦功能");
            return;
        }
        // Success needs parseLianmaiJson to accept the body. A JSON or API error, or a network
        // failure, sends cancelHandup with no callback to undo the raised hand. The body is parsed
        // only when a callback was given.
        barLeyApi.requestHandup(atlasClient.getInteractBean().getUserId(), atlasClient.getRoomId(), new EasyCallback() {
            @Override
            public void onResponse(EasyCall call, EasyResponse response) {
                if(callBack != null) {
                    try {
                        BarLeyUtil.parseLianmaiJson(response.string());
                        callBack.onSuccess(null);
                    } catch (JSONException | ApiException e) {
                        callBack.onFailure(e.getMessage());
                        barLeyApi.cancelHandup(atlasClient.getInteractBean().getUserId(), atlasClient.getRoomId(), null);
                    }
                }
            }

            @Override
            public void onFailure(EasyCall call, Throwable t) {
                if(callBack != null)
                    callBack.onFailure(t.getMessage());
                barLeyApi.cancelHandup(atlasClient.getInteractBean().getUserId(), atlasClient.getRoomId(), null);
            }
        });
    }



    /**
     * 取消学生开始说话或立即挂断
     *
     * @param callBack
     */

    public void cancleInviteUserSpeak(String userid, final CCBarLeyCallBack<Void> callBack) {
        // Needs a speak mode other than 0, a role other than 1 and a live room. It then ends the
        // given user's speaking through quitSpeak, which sends the cancel-hand-up request for that
        // user.
        if (atlasClient.getInteractBean().getLianmaiMode() == 0) {
            if (callBack != null)
                callBack.onFailure("当前模式不支持该操作");
            return;
        }
        if (atlasClient.getRole() == 1) {
            if (callBack != null)
                callBack.onFailure("没有权限");
            return;
        }
        if (!atlasClient.isRoomLive()) {
            if (callBack != null)
                callBack.onFailure("直播未开始");
            return;
        }
        quitSpeak(userid,callBack);
    }


    /**
     * 学生拒绝老师邀请
     *
     * @param callBack
     */
    public void refuseTeacherInvite(final CCBarLeyCallBack<Void> callBack) {
        // Uses the same checks as cancleInviteUserSpeak except that roles 0 and 4 are refused
        // instead of 1. It passes this client's own user id to quitSpeak, so refusing an invite is
        // the same server request as cancelling a hand-up.
        if (atlasClient.getInteractBean().getLianmaiMode() == 0) {
            if (callBack != null)
                callBack.onFailure("当前模式不支持该操作");
            return;
        }
        if (atlasClient.getRole() == 0 || atlasClient.getRole() == 4) {
            if (callBack != null)
                callBack.onFailure("没有权限");
            return;
        }
        if (!atlasClient.isRoomLive()) {
            if (callBack != null)
                callBack.onFailure("直播未开始");
            return;
        }
        quitSpeak(atlasClient.getInteractBean().getUserId(),callBack);
    }



    /**
     * 取消举手
     *
     * @param callBack
     */

    public void handsUpCancel(final CCBarLeyCallBack<Void> callBack) {
        // Finds this client's entry by getUserIdInPusher and refuses when its status is 2 or 3. If
        // the user is not in the list, the cancel goes ahead. If roomContext or its user list is
        // null, no request is sent and the callback is never called.
        if(roomContext != null&&roomContext.getOnLineUsers() != null) {
            for (CCUser user : roomContext.getOnLineUsers()) {
                if (user.getUserId().equals(atlasClient.getUserIdInPusher())) {
                    if (user.getLianmaiStatus() == 2) {
                        if (callBack != null)
                            callBack.onFailure("正在上麦");
                        return;
                    } else if (user.getLianmaiStatus() == 3) {
                        if (callBack != null)
                            callBack.onFailure("已经上麦成功");
                        return;
                    }
                }
            }
            cancelHandUp(atlasClient.getInteractBean().getUserId(), callBack);
        }
    }
    /**
     * On a body that parseLianmaiJson accepts, cancelHandUpListener is told first, with this
     * client's id and name, and then the callback gets onSuccess. Parse and API errors reach the
     * callback as onFailure with the exception message.
     */
    private void cancelHandUp(String userid,final CCBarLeyCallBack<Void> callBack){
        barLeyApi.cancelHandup(atlasClient.getInteractBean().getUserId(), atlasClient.getRoomId(), new EasyCallback() {
            @Override
            public void onResponse(EasyCall call, EasyResponse response) {
                if(callBack != null) {
                    try {
                        BarLeyUtil.parseLianmaiJson(response.string());
                        if (cancelHandUpListener != null) {
                            cancelHandUpListener.OnCancelHandUp(atlasClient.getInteractBean().getUserId(), atlasClient.getInteractBean().getUserName());
                        }
                        callBack.onSuccess(null);
                    } catch (JSONException | ApiException e) {
                        callBack.onFailure(e.getMessage());
                    }
                }
            }

            @Override
            public void onFailure(EasyCall call, Throwable t) {
                if(callBack != null)
                    callBack.onFailure(t.getMessage());
            }
        });
    }
    /**
     * Shared by the cancel-invite and refuse-invite paths. It succeeds only when parseLianmaiJson
     * accepts the body; otherwise the exception message goes to onFailure.
     */
    private void quitSpeak(String userId,final CCBarLeyCallBack<Void> callBack){
        barLeyApi.cancelHandup(userId, atlasClient.getRoomId(), new EasyCallback() {
            @Override
            public void onResponse(EasyCall call, EasyResponse response) {
                if(callBack != null) {
                    try {
                        BarLeyUtil.parseLianmaiJson(response.string());
                        callBack.onSuccess(null);
                    } catch (JSONException | ApiException e) {
                        callBack.onFailure(e.getMessage());
                    }
                }
            }

            @Override
            public void onFailure(EasyCall call, Throwable t) {
                if(callBack != null)
                    callBack.onFailure(t.getMessage());
            }
        });
    }


    /**
     * 老师（助教）将学生踢下麦
     *
     * @param userId   踢下麦学生id
     * @param callBack 结果回调
     */
    public void kickUserFromSpeak(@NonNull final String userId, final CCBarLeyCallBack<Void> callBack) {
        // Only roles 0 and 4 get through. onStreamRemoved also calls this with a null callback, so
        // for any other role that automatic call sends nothing and reports nothing.
        if (atlasClient.getRole() == 0 || atlasClient.getRole() == 4) {
            endSpeak(userId,callBack);
        } else {
            if (callBack != null)
                callBack.onFailure("没有权限");
        }
    }


    /**
     * 结束学生的说话
     *
     * @param callBack
     */
    public void handsDown(final CCBarLeyCallBack<Void> callBack) {
        // Has no role, mode or live-state checks and always targets this client's own user id.
        // onStreamRemoved also calls it with a null callback when the local stream disappears.
        endSpeak(atlasClient.getInteractBean().getUserId(),callBack);

    }

    /**
     * Any HTTP response counts as success. Unlike quitSpeak and cancelHandUp, the body is not
     * parsed, so only a transport failure reaches onFailure.
     */
    private void endSpeak(String userId,final CCBarLeyCallBack<Void> callBack){
        barLeyApi.handsDown(userId, atlasClient.getRoomId(), new EasyCallback() {
            @Override
            public void onResponse(EasyCall call, EasyResponse response) {
                if (callBack != null) {
                    callBack.onSuccess(null);
                }
            }

            @Override
            public void onFailure(EasyCall call, Throwable t) {
                if (callBack != null) {
                    callBack.onFailure(t.getMessage());
                }
            }
        });
    }

    /***
     * 学生设置举手状态
     * @param flag
     * @param callBack
     */
    public void Studenthandup(boolean flag, final CCBarLeyCallBack<Void> callBack) {
        // Allowed only in speak mode 3, for roles other than 0 and 4, while live.
        // atlasClient.handup is called synchronously, and success is reported as soon as it
        // returns without a JSONException rather than after any server answer.
        if (atlasClient.getRole() == 0 || atlasClient.getRole() == 4) {
            if (callBack != null)
                callBack.onFailure("没有权限");
            return;
        }
        if (atlasClient.getInteractBean().getLianmaiMode() != 3) {
            if (callBack != null)
                callBack.onFailure("当前模式不支持该操作");
            return;
        }
        if (!atlasClient.isRoomLive()) {
            if (callBack != null)
                callBack.onFailure("直播未开始");
            return;
        }
        try {
            atlasClient.handup(flag, atlasClient.getInteractBean().getUserId());
            if(callBack != null) {
                callBack.onSuccess(null);
            }
        } catch (JSONException e) {
            if(callBack != null)
                callBack.onFailure(e.getMessage());
        }
    }

    /**
     * 开始与学生说话
     *
     * @param userId
     * @param callBack
     */
    public void certainHandup(String userId, final CCBarLeyCallBack<Void> callBack) {
        // Same checks as inviteUserSpeak. The request carries the room id, this client's id as the
        // one acting, and the target userId. Any response counts as success and the body is not
        // parsed.
        if (atlasClient.getInteractBean().getLianmaiMode() == 0) {
            if (callBack != null)
                callBack.onFailure("当前模式不支持该操作");
            return;
        }
        if (atlasClient.getRole() == 1) {
            if (callBack != null)
                callBack.onFailure("没有权限");
            return;
        }
        if (!atlasClient.isRoomLive()) {
            if (callBack != null)
                callBack.onFailure("直播未开始");
            return;
        }
        barLeyApi.certainHandup(atlasClient.getRoomId(),  atlasClient.getInteractBean().getUserId(),userId,new EasyCallback() {
            @Override
            public void onResponse(EasyCall call, EasyResponse response) {
                if(callBack != null)
                    callBack.onSuccess(null);
            }

            @Override
            public void onFailure(EasyCall call, Throwable t) {
                if(callBack != null)
                    callBack.onFailure(t.getMessage());
            }
        });

    }

    /***
     * 老师邀请学生说话
     * @param userId
     */


    public void inviteUserSpeak(String userId, final CCBarLeyCallBack<Void> callBack) {
        // Refuses mode 0, role 1 and a room that is not live, in that order. The request carries
        // the room id, this client's id and the target id. Any HTTP response is reported as
        // success.
        if (atlasClient.getInteractBean().getLianmaiMode() == 0) {
            if (callBack != null)
                callBack.onFailure("当前模式不支持该操作");
            return;
        }
        if (atlasClient.getRole() == 1) {
            if (callBack != null)
                callBack.onFailure("没有权限");
            return;
        }
        if (!atlasClient.isRoomLive()) {
            if (callBack != null)
                callBack.onFailure("直播未开始");
            return;
        }
        barLeyApi.inviteUser(atlasClient.getRoomId(), atlasClient.getInteractBean().getUserId(), userId, new EasyCallback() {
            @Override
            public void onResponse(EasyCall call, EasyResponse response) {
                if(callBack != null)
                    callBack.onSuccess(null);
            }

            @Override
            public void onFailure(EasyCall call, Throwable t) {
                if(callBack != null)
                    callBack.onFailure(t.getMessage());
            }
        });
    }

    /**
     * 接受老师发起的邀请
     */

    public void acceptTeacherInvite(final CCBarLeyCallBack<Void> callBack) {
        // Refuses mode 0, roles 0 and 4, and a room that is not live. It accepts for this client's
        // own user id, and any response is reported as success.
        if (atlasClient.getInteractBean().getLianmaiMode() == 0) {
            if (callBack != null)
                callBack.onFailure("当前模式不支持该操作");
            return;
        }
        if (atlasClient.getRole() == 0 || atlasClient.getRole() == 4) {
            if (callBack != null)
                callBack.onFailure("没有权限");
            return;
        }
        if (!atlasClient.isRoomLive()) {
            if (callBack != null)
                callBack.onFailure("直播未开始");
            return;
        }
        barLeyApi.acceptInvite( atlasClient.getInteractBean().getUserId(), atlasClient.getRoomId(), new EasyCallback() {
            @Override
            public void onResponse(EasyCall call, EasyResponse response) {
                if(callBack != null)
                    callBack.onSuccess(null);
            }

            @Override
            public void onFailure(EasyCall call, Throwable t) {
                if(callBack != null)
                    callBack.onFailure(t.getMessage());
            }
        });
    }




    /**
     * 切换连麦模式
     *
     * @param lianmaiMode 连麦模式
     * @param callBack
     * @return
     */
    public boolean setSpeakMode(int lianmaiMode, final CCBarLeyCallBack<Void> callBack){

        // Allowed only while the room is not live and only for roles 0 and 4. The boolean reflects
        // these local checks alone. The request goes out with a null callback, so the passed
        // callback hears only the two failures and never onSuccess.
        if (atlasClient.isRoomLive()) {
            if (callBack != null)
                callBack.onFailure("直播中不支持该操作");
            return false;
        }
        if (atlasClient.getRole() != 0 && atlasClient.getRole() != 4) {
            if (callBack != null)
                callBack.onFailure("没有权限");
            return false;
        }
        String barLeyMode;
        // Maps the caller's mode to the server's code: 0 becomes "2", 1 becomes "1", and any other
        // value, for example 2 or -1, becomes "3".
        if (lianmaiMode == 0) {
            barLeyMode = "2";
        } else if (lianmaiMode == 1) {
            barLeyMode = "1";
        } else {
            barLeyMode = "3";
        }
        barLeyApi.setSpeakMode(barLeyMode, atlasClient.getRoomId(), atlasClient.getInteractBean().getUserId(), null);
        return true;

    }

    /**
     * Set this before streams arrive. Streams paired while it is null are not added to
     * mNotifyRemoteStreams, so later removals that search that list do not find them.
     */
    public void setOnNotifyStreamListener(CCAtlasClient.OnNotifyStreamListener onNotifyStreamListener) {
        this.streamListener = onNotifyStreamListener;
    }


    /**
     * Reacts to stream additions and removals from the client. The disconnect and stream error
     * callbacks do nothing.
     */
    private CCAtlasClient.OnBarLeyClientObserver clientObserver = new CCAtlasClient.OnBarLeyClientObserver() {
        @Override
        public void onServerDisconnected() {

        }

        @Override
        public void onStreamAdded(CCStream remoteStream) {
            LogUtil.i("ContentValues", "onStreamAdded");
            // The branch order decides the handling. Type 2 is tested before isRemoteIsLocal, so a
            // type 2 stream is only logged even if it is local, and type 3 is checked only for
            // streams that are not local.
            if (remoteStream.getStreamType() == 2) {
                LogUtil.i("ContentValues", "current RemoteStream is RemoteMixedStream");
            } else if (remoteStream.isRemoteIsLocal()) {
                LogUtil.i("ContentValues", "current RemoteStream is local stream");
                // For this client's own stream, the local stream id is reported to the server with
                // "1". The result is only logged.
                barLeyApi.reportStream(atlasClient.getInteractBean().getUserId(), atlasClient.getRoomId(), "1", atlasClient.getLocalStreamId(), new EasyCallback() {
                    @Override
                    public void onResponse(EasyCall call, EasyResponse response) {
                        Log.i("ContentValues", "onResponse: " + response.string());
                    }

                    @Override
                    public void onFailure(EasyCall call, Throwable t) {
                        Log.i("ContentValues", "onFailure: " + t.getMessage());
                    }
                });
            } else if (remoteStream.getStreamType() == 3) {
                LogUtil.i("ContentValues", "current RemoteStream is screen stream [ " + remoteStream.getStreamId() + " ]");

                // A type 3 stream is not paired with any room user. It gets the fixed id
                // "isScreen", role 1, and audio and video allowed. It is added to both lists even
                // when streamListener is null, unlike streams paired in addSubscribableStream.
                SubscribeRemoteStream subscribeRemoteStream = new SubscribeRemoteStream();
                subscribeRemoteStream.setRemoteStream(remoteStream);
                subscribeRemoteStream.setUserRole(1);
                subscribeRemoteStream.setUserId("isScreen");
                subscribeRemoteStream.setUserName("共享桌面");
                subscribeRemoteStream.setAllowVideo(true);
                subscribeRemoteStream.setAllowAudio(true);

                atlasClient.mNotifyRemoteStreams.add(subscribeRemoteStream);
                atlasClient.mSubableRemoteStreams.add(subscribeRemoteStream);

                if (streamListener != null) {
                    LogUtil.i("ContentValues", "notify from atlas");
                    streamListener.onStreamAllowSub(subscribeRemoteStream);

                }
            } else {
                LogUtil.i("ContentValues", "onStreamAdded current RemoteStream is lianmai stream [ " + remoteStream.getStreamId() + " ]");
                // Other streams go through the flag 0 pairing. If roomContext is not set yet, the
                // stream is skipped here. A later push listing its user at status 3 can still pair
                // it through the flag 1 path, provided the stream is in mAllRemoteStreams.
                addSubscribableStream(0, remoteStream, null);
            }
        }

        @Override
        public void onStreamRemoved(CCStream remoteStream) {
            LogUtil.i("ContentValues", "onStreamRemoved current RemoteStream is lianmai stream [ " + remoteStream.getStreamId() + " ]");
            // When this client's own stream is removed, its own speaking is ended with no
            // callback.
            if (remoteStream.isRemoteIsLocal()) {
                LogUtil.i("ContentValues", "current RemoteStream is local stream");
                handsDown(null);
            } else {
                // Finds the notified entry for the removed stream. teacherDown runs when that
                // entry's role is 0 or this client's role is 4, and its JSONException is
                // swallowed. The loop stops at the first match and removes nothing itself, so
                // iterating the list stays consistent.
                for (SubscribeRemoteStream subRemoteStream : atlasClient.mNotifyRemoteStreams) {
                    if (subRemoteStream.getRemoteStream().getStreamId().equals(remoteStream.getStreamId())) {
                        //老师视频下麦
                        if (subRemoteStream.getUserRole() == 0 || atlasClient.getRole() == 4) {
                            try {
                                atlasClient.teacherDown(subRemoteStream.getUserId());
                            } catch (JSONException e) {
                            }
                        }
                        //自动下麦
                        kickUserFromSpeak(subRemoteStream.getUserId(), null);
                        break;
                    }
                }
                // Runs whether or not a notified entry matched. It clears the stream id from all
                // three client lists.
                removeRemoteStream(0, remoteStream, null);
            }
        }

        @Override
        public void onStreamError(String streamId, String errorMsg) {

        }
    };
    /**
     * Handles server pushes: room context, queue state, mode change, hand-up status and kick-out.
     * The two state pushes share the lastTimestamp guard.
     */
    private CCAtlasClient.OnBarLeyListener barLeyListener = new CCAtlasClient.OnBarLeyListener() {
        @Override
        public void onRoomContext(String roomContext) {
            try {
                // The old user list is taken before parsing, because parseRoomContext receives the
                // current context and its result replaces the field. removeStaleStreams then
                // compares the old list against the new one.
                ArrayList<CCUser> oldUsers = null;
                if (CCBarLeyManager.this.roomContext != null) {
                    oldUsers = CCBarLeyManager.this.roomContext.getOnLineUsers();
                }
                long timestamp = ParseUtil.parseTimestamp(roomContext);
                // Equal timestamps are dropped too. With lastTimestamp 500, a push stamped 500 is
                // ignored and one stamped 501 is accepted. The guard runs before dealUserSync, so
                // stale pushes never reach the client.
                if (timestamp <= lastTimestamp) {
                    return;
                }
                lastTimestamp = timestamp;
                atlasClient.dealUserSync(timestamp);
                CCBarLeyManager.this.roomContext = ParseUtil.parseRoomContext(roomContext, CCBarLeyManager.this.roomContext, atlasClient.getInteractBean());
                removeStaleStreams(oldUsers);
                // For this client's own entry, when its role is not 0: status 2 reached from 0, 1
                // or 4 with isUpmai false fires onUpMai with the previous status. For example,
                // previous 1 and current 2 gives onUpMai(1). Status 0 reached from 3 after that
                // fires onDownMai.
                for (CCUser user : CCBarLeyManager.this.roomContext.getOnLineUsers()) {
                    if (user.getUserRole() != 0 && user.getUserId().equals(atlasClient.getInteractBean().getUserId()) && user.getLianmaiStatus() == 2
                            && (user.getLianmaiStatusPre() == 0 || user.getLianmaiStatusPre() == 1 || user.getLianmaiStatusPre() == 4)
                            && maiStatusListener != null && !user.isUpmai()) {
                        maiStatusListener.onUpMai(user.getLianmaiStatusPre());
                        upMaiNotified = true;
                    }
                    if (user.getUserRole() != 0 && user.getUserId().equals(atlasClient.getInteractBean().getUserId()) &&
                            user.getLianmaiStatus() == 0 && user.getLianmaiStatusPre() == 3 && upMaiNotified && maiStatusListener != null) {
                        upMaiNotified = false;
                        maiStatusListener.onDownMai();
                    }
                    // Any user at status 3, including this client, is paired with a stream from
                    // mAllRemoteStreams. The duplicate check against mNotifyRemoteStreams keeps
                    // repeated pushes from notifying the same stream twice.
                    if (user.getLianmaiStatus() == 3) {
                        addSubscribableStream(1, null, user);
                    }

                }
                // The listener gets the whole list only after stream removals and additions for
                // this push are done.
                if (userListUpdateListener != null) {
                    userListUpdateListener.onUpdateUserList(CCBarLeyManager.this.roomContext.getOnLineUsers());
                }
            } catch (JSONException e) {
                // A parse error is only printed. If it happens after lastTimestamp was set, that
                // timestamp is used up while the context stays unchanged.
                e.printStackTrace();
            }
        }

        // Handles queue updates. Unlike room pushes, status 5 also counts for onUpMai, users of
        // role 0 are not excluded, and invite and stream-removal transitions are handled here as
        // well.
        @Override
        public void onQueueMai(String queueMai) {
            try {
                // Queue updates are ignored until onRoomContext has stored a user list.
                if (roomContext == null || roomContext.getOnLineUsers() == null) {
                    return;
                }
                // The old list reference is kept before setOnLineUsers replaces it.
                // parseOnLineUsers gets the current list as its base.
                ArrayList<CCUser> oldUsers = roomContext.getOnLineUsers();
                long timestamp = ParseUtil.parseTimestamp(queueMai);
                if (timestamp <= lastTimestamp) {
                    return;
                }
                lastTimestamp = timestamp;
                atlasClient.dealUserSync(timestamp);
                ArrayList<CCUser> onLineUsers = ParseUtil.parseOnLineUsers(queueMai, roomContext.getOnLineUsers());
                roomContext.setOnLineUsers(onLineUsers);
                removeStaleStreams(oldUsers);
                for (CCUser user : onLineUsers) {
                    if (user.getLianmaiStatus() == 3) {
                        addSubscribableStream(1, null, user);
                    }
                    // This reset runs before the invite test, so a user whose status left 4 in an
                    // earlier update can be invited again.
                    if(user.getUserId().equals(atlasClient.getInteractBean().getUserId()) && user.getLianmaiStatus() != 4) {
                        inviteShown = false;
                    }
                    if (user.getLianmaiStatusPre() == 0 && user.getLianmaiStatus() == 4 && user.getUserId().equals(atlasClient.getInteractBean().getUserId())
                            && !inviteShown) {
                        inviteShown = true;
                        if (inviteListener != null) {
                            inviteListener.onInvite();
                        }
                    }
                    // onCancel fires on every update that shows this user going from 4 to 0. It is
                    // not gated by inviteShown.
                    if (user.getLianmaiStatusPre() == 4 && user.getLianmaiStatus() == 0 && user.getUserId().equals(atlasClient.getInteractBean().getUserId())) {
                        if (inviteListener != null) {
                            inviteListener.onCancel();
                        }
                    }
                    // Applies to every user. Going from 3 to 0 drops their stream by user id
                    // through the flag 1 path.
                    if (user.getLianmaiStatusPre() == 3 && user.getLianmaiStatus() == 0) {
                        removeRemoteStream(1, null, user);
                    }

                    if (user.getUserId().equals(atlasClient.getInteractBean().getUserId()) && (user.getLianmaiStatus() == 2 || user.getLianmaiStatus() == 5)
                            && (user.getLianmaiStatusPre() == 0 || user.getLianmaiStatusPre() == 1 || user.getLianmaiStatusPre() == 4)
                            && maiStatusListener != null && !user.isUpmai()) {
                        maiStatusListener.onUpMai(user.getLianmaiStatusPre());
                        upMaiNotified = true;
                    }
                    if (user.getUserId().equals(atlasClient.getInteractBean().getUserId()) &&
                            user.getLianmaiStatus() == 0 && user.getLianmaiStatusPre() == 3 && upMaiNotified && maiStatusListener != null) {
                        upMaiNotified = false;
                        maiStatusListener.onDownMai();
                    }
                }
                // Only the queue listener hears about this update. userListUpdateListener is
                // called from room context pushes alone.
                if (queueMaiUpdateListener != null) {
                    queueMaiUpdateListener.onUpdateBarLeyStatus(onLineUsers);
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // The mode value is passed on exactly as received. It is not mapped back from the codes
        // that setSpeakMode sends.
        @Override
        public void onUpdate(int mode) {
            if (speakModeUpdateListener != null) {
                speakModeUpdateListener.onBarLeyMode(mode);
            }
        }

        @Override
        public void onHandup(String userid, boolean isHandup) {
            if (handupListener != null) {
                handupListener.onHandupStatus(userid, isHandup);
            }
        }

        // Any non-empty user id parsed from the message makes this client leave. An empty id or a
        // parse error does nothing else. kickOutListener is told only after leave succeeds, and a
        // failed leave is ignored.
        @Override
        public void onKickOut(String kick) {
            try {
                String kickOutUserId = BarLeyUtil.parseUserId(kick);
                if (TextUtils.isEmpty(kickOutUserId)) {
                    return;
                }
                atlasClient.leave(new CCAtlasCallBack<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        if (kickOutListener != null) {
                            kickOutListener.onKickOut();
                        }
                    }

                    @Override
                    public void onFailure(int errCode, String errMsg) {

                    }
                });
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    };


    /**
     * Handles each old user at status 3 who is missing from the new list, where contains uses
     * CCUser equality. For that user it drops the first notified stream with their user id and
     * tells the listener. The loop breaks right after the removal so it does not go on over the
     * changed list. Only mNotifyRemoteStreams is changed. Nothing happens when there is no new
     * list or the old list is null or empty.
     */
    private void removeStaleStreams(ArrayList<CCUser> oldUsers) {
        if (roomContext == null || roomContext.getOnLineUsers() == null) {
            return;
        }
        if (oldUsers != null && oldUsers.size() > 0) {
            for (CCUser user : oldUsers) {
                if (!roomContext.getOnLineUsers().contains(user) && user.getLianmaiStatus() == 3) {
                    for (SubscribeRemoteStream remoteStream : atlasClient.mNotifyRemoteStreams) {
                        if (remoteStream.getUserId().equals(user.getUserId())) {
                            atlasClient.mNotifyRemoteStreams.remove(remoteStream);
                            if (streamListener != null) {
                                streamListener.onStreamRemoved(remoteStream);
                            }
                            break;
                        }
                    }
                }
            }
        }
    }


    /**
     * Synchronized together with removeRemoteStream on this manager. Flag 0 pairs a given stream
     * with a room user and ignores streamUser. Any other flag pairs a given user with a known
     * stream and ignores remoteStream. Both paths need a room user list.
     */
    private synchronized void addSubscribableStream(int flag, CCStream remoteStream, CCUser streamUser) {
        if (roomContext == null || roomContext.getOnLineUsers() == null) {
            return;
        }
        if (flag == 0) {
            // A stream id already in mNotifyRemoteStreams ends the call, so a stream is notified
            // once.
            for (SubscribeRemoteStream subscribeRemoteStream : atlasClient.mNotifyRemoteStreams) {
                if (subscribeRemoteStream.getRemoteStream().getStreamId().equals(remoteStream.getStreamId())) {
                    return;
                }
            }
            for (CCUser user : roomContext.getOnLineUsers()) {
                // Users with an empty stream id are skipped so they cannot match.
                if (!TextUtils.isEmpty(user.getStreamId()) && remoteStream.getStreamId().equals(user.getStreamId())) {
                    SubscribeRemoteStream subscribeRemoteStream = new SubscribeRemoteStream();
                    subscribeRemoteStream.setRemoteStream(remoteStream);
                    subscribeRemoteStream.setUserRole(user.getUserRole());
                    subscribeRemoteStream.setUserId(user.getUserId());
                    subscribeRemoteStream.setUserName(user.getUserName());
                    // Permissions and lock state are taken from the user's setting at the moment
                    // of pairing.
                    subscribeRemoteStream.setAllowVideo(user.getUserSetting().isAllowVideo());
                    subscribeRemoteStream.setAllowAudio(user.getUserSetting().isAllowAudio());
                    subscribeRemoteStream.setAllowDraw(user.getUserSetting().isAllowDraw());
                    subscribeRemoteStream.setSetupTeacher(user.getUserSetting().isSetupTeacher());
                    subscribeRemoteStream.setLock(user.isLock());
                    atlasClient.mSubableRemoteStreams.add(subscribeRemoteStream);
                    // Only streams handed to a listener enter mNotifyRemoteStreams, so the
                    // duplicate check above sees only notified streams.
                    if (streamListener != null) {
                        LogUtil.i("ContentValues", "notify from atlas");
                        atlasClient.mNotifyRemoteStreams.add(subscribeRemoteStream);
                        streamListener.onStreamAllowSub(subscribeRemoteStream);
                    }
                }
            }
        } else {
            // A user without a stream id has nothing to pair, so the call ends here.
            if (TextUtils.isEmpty(streamUser.getStreamId())) {
                return;
            }
            for (SubscribeRemoteStream subscribeRemoteStream : atlasClient.mNotifyRemoteStreams) {
                if (subscribeRemoteStream.getRemoteStream().getStreamId().equals(streamUser.getStreamId())) {
                    return;
                }
            }
            // The stream object comes from mAllRemoteStreams. If no stream there has the user's
            // id, nothing is added, for example when a status 3 push arrives before its stream
            // event.
            for (CCStream stream : atlasClient.mAllRemoteStreams) {
                if (streamUser.getStreamId().equals(stream.getStreamId())) {
                    SubscribeRemoteStream subscribeRemoteStream = new SubscribeRemoteStream();
                    subscribeRemoteStream.setRemoteStream(stream);
                    subscribeRemoteStream.setUserRole(streamUser.getUserRole());
                    subscribeRemoteStream.setUserId(streamUser.getUserId());
                    subscribeRemoteStream.setUserName(streamUser.getUserName());
                    subscribeRemoteStream.setAllowVideo(streamUser.getUserSetting().isAllowVideo());
                    subscribeRemoteStream.setAllowAudio(streamUser.getUserSetting().isAllowAudio());
                    subscribeRemoteStream.setAllowDraw(streamUser.getUserSetting().isAllowDraw());
                    subscribeRemoteStream.setSetupTeacher(streamUser.getUserSetting().isSetupTeacher());
                    subscribeRemoteStream.setLock(streamUser.isLock());

                    atlasClient.mSubableRemoteStreams.add(subscribeRemoteStream);
                    if (streamListener != null) {
                        LogUtil.i("ContentValues", "notify from pusher");
                        atlasClient.mNotifyRemoteStreams.add(subscribeRemoteStream);
                        streamListener.onStreamAllowSub(subscribeRemoteStream);
                    }
                }
            }
        }
    }


    /**
     * Flag 0 removes the first entry with the given stream id from each of the three lists. Any
     * other flag finds the user's notified entry by user id and uses its stream id to clean the
     * other two lists.
     */
    private synchronized void removeRemoteStream(int flag, CCStream remoteStream, CCUser user) {
        if (flag == 0) {
            for (int i = 0; i < atlasClient.mAllRemoteStreams.size(); i++) {
                if (atlasClient.mAllRemoteStreams.get(i).getStreamId().equals(remoteStream.getStreamId())) {
                    atlasClient.mAllRemoteStreams.remove(i);
                    break;
                }
            }
            for (int i = 0; i < atlasClient.mSubableRemoteStreams.size(); i++) {
                if (remoteStream.getStreamId().equals(atlasClient.mSubableRemoteStreams.get(i).getRemoteStream().getStreamId())) {
                    atlasClient.mSubableRemoteStreams.remove(i);
                    break;
                }
            }
            // Returns on the first notified match. The entry is removed and announced only when a
            // listener is set; otherwise it stays in the list.
            for (int i = 0; i < atlasClient.mNotifyRemoteStreams.size(); i++) {
                SubscribeRemoteStream subscribeRemoteStream = atlasClient.mNotifyRemoteStreams.get(i);
                if (subscribeRemoteStream.getRemoteStream().getStreamId().equals(remoteStream.getStreamId())) {
                    if (streamListener != null) {
                        atlasClient.mNotifyRemoteStreams.remove(i);
                        streamListener.onStreamRemoved(subscribeRemoteStream);
                    }
                    return;
                }
            }
        } else {
            // The stream id is known only through a notified entry. If the user's stream was never
            // notified, removeId stays null and the other two lists are left as they are.
            String removeId = null;
            for (SubscribeRemoteStream subscribeRemoteStream : atlasClient.mNotifyRemoteStreams) {
                if (subscribeRemoteStream.getUserId().equals(user.getUserId())) {
                    if (streamListener != null) {
                        atlasClient.mNotifyRemoteStreams.remove(subscribeRemoteStream);
                        streamListener.onStreamRemoved(subscribeRemoteStream);
                    }
                    removeId = subscribeRemoteStream.getRemoteStream().getStreamId();
                    break;
                }
            }
            if (!TextUtils.isEmpty(removeId)) {
                for (int i = 0; i < atlasClient.mAllRemoteStreams.size(); i++) {
                    if (atlasClient.mAllRemoteStreams.get(i).getStreamId().equals(removeId)) {
                        atlasClient.mAllRemoteStreams.remove(i);
                        break;
                    }
                }
                for (int i = 0; i < atlasClient.mSubableRemoteStreams.size(); i++) {
                    if (removeId.equals(atlasClient.mSubableRemoteStreams.get(i).getRemoteStream().getStreamId())) {
                        atlasClient.mSubableRemoteStreams.remove(i);
                        break;
                    }
                }
            }
        }
    }


    /**
     * Uses < rather than <=, so a pulled status stamped the same as the last push is still
     * delivered. With lastTimestamp 500, 500 passes and 499 is dropped. The result is parsed with
     * no base list and goes only to queueMaiUpdateListener; roomContext, invite, mic and stream
     * state are left untouched.
     */
    private void updateSpeakStatus(String speakJson) {
        try {
            long timestamp = ParseUtil.parseTimestamp(speakJson);
            if (timestamp < lastTimestamp) {
                return;
            }
            lastTimestamp = timestamp;
            ArrayList<CCUser> onLineUsers = ParseUtil.parseOnLineUsers(speakJson, null);
            if(queueMaiUpdateListener != null) {
                queueMaiUpdateListener.onUpdateBarLeyStatus(onLineUsers);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }



    /**
     * Each sync notice hands its time to scheduleSync, which checks it three seconds later.
     */
    private CCAtlasClient.OnUserSyncMessageListener userSyncListener = new CCAtlasClient.OnUserSyncMessageListener() {
        @Override
        public void OnUserSyncMessageReceived(long time) {
            scheduleSync(time);
        }
    };

    // 3 秒后若仍未收到更新的时间戳，则主动拉取连麦状态
    private void scheduleSync(final long time) {
        // Each sync notice starts its own Timer. The check below runs on that timer's thread,
        // which ends once the check has run.
        final Timer timer = new Timer();
        // After 3000 ms, a lastTimestamp at or past the notice's time means a push already covered
        // it. Example: with notice 1200 and lastTimestamp 1100 the status is fetched; if a push
        // stamped 1250 arrived in the meantime, nothing is fetched.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                timer.cancel();
                if (lastTimestamp >= time) {
                    return;
                }
                barLeyApi.fetchSpeakStatus(atlasClient.getRoomId(), atlasClient.getUserId(), new EasyCallback() {
                    @Override
                    public void onResponse(EasyCall call, EasyResponse response) {
                        try {
                            Log.i("ContentValues", "dev--->onResponse: " + response.string());
                            // Only the "data" object is passed on. A missing key throws a
                            // JSONException, which is printed, and the update is lost. Fetch
                            // failures are ignored and not retried.
                            JSONObject jsonObject = new JSONObject(response.string());
                            JSONObject dataJson = jsonObject.getJSONObject("data");
                            updateSpeakStatus(dataJson.toString());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(EasyCall call, Throwable t) {

                    }
                });

            }
        }, 3000);
    }

    /**
     * 老师或者助教将学生踢出直播间
     *
     * @param userId
     * @return
     */
    public boolean kickUserFromRoom(@NonNull String userId) {
        // Returns false for roles other than 0 and 4, and when kickOut throws a JSONException,
        // which is logged. True only means kickOut returned without an exception.
        if (atlasClient.getRole() != 0 && atlasClient.getRole() != 4) {
            return false;
        }
        try {
            atlasClient.kickOut(userId);
            return true;
        } catch (JSONException e) {
            LogUtil.e("ContentValues", e.getMessage());
        }
        return false;
    }

    /**
     * Each setter replaces the single stored listener of its kind. Passing null stops those
     * notifications, since every call site checks for null.
     */
    public void setOnNotifyMaiStatusLisnter(OnNotifyMaiStatusLisnter maiStatusListener) {
        this.maiStatusListener = maiStatusListener;
    }

    public void setOnNotifyInviteListener(OnNotifyInviteListener inviteListener) {
        this.inviteListener = inviteListener;
    }

    public void setOnQueueMaiUpdateListener(OnQueueMaiUpdateListener queueMaiUpdateListener) {
        this.queueMaiUpdateListener = queueMaiUpdateListener;
    }

    public void setOnSpeakModeUpdateListener(OnSpeakModeUpdateListener onSpeakModeUpdateListener) {
        this.speakModeUpdateListener = onSpeakModeUpdateListener;
    }

    public void setOnHandupListener(OnHandupListener onHandupListener) {
        this.handupListener = onHandupListener;
    }

    public void setOnUserListUpdateListener(OnUserListUpdateListener onUserListUpdateListener) {
        this.userListUpdateListener = onUserListUpdateListener;
    }

    public void setOnKickOutListener(OnKickOutListener onKickOutListener) {
        this.kickOutListener = onKickOutListener;
    }

    public void setOnCancelHandUpListener(OnCancelHandUpListener onCancelHandUpListener) {
        this.cancelHandUpListener = onCancelHandUpListener;
    }


    /**
     * Clears only the static reference. The next getInstance() runs the constructor again, which
     * registers the new manager's observers on CCAtlasClient.getInstance() with a fresh
     * lastTimestamp, roomContext and flags.
     */
    public void reset() {
        instance = null;
    }

    /**
     * 连麦状态改变监听
     */
    public interface OnNotifyMaiStatusLisnter {
        /**
         * 学生上麦了
         * @param preStatus 之前连麦的状态
         */
        void onUpMai(int preStatus);

        /**
         * 下麦
         */
        void onDownMai();
    }

    /**
     * 邀请状态监听
     */
    public interface OnNotifyInviteListener {
        /**
         * 老师邀请学生上麦
         */
        void onInvite();

        /**
         * 老师取消邀请或者学生拒绝了老师邀请
         */
        void onCancel();
    }

    /**
     * Receives the list from accepted queue pushes and from the status pulled in
     * updateSpeakStatus. The pulled list is not merged with the cached room context.
     */
    public interface OnQueueMaiUpdateListener {
        /**
         * 连麦排队状态更新
         *
         */
        void onUpdateBarLeyStatus(ArrayList<CCUser> onLineUsers);
    }

    /**
     * Receives the mode exactly as the client's onUpdate delivers it.
     */
    public interface OnSpeakModeUpdateListener {
        /**
         * 老师变更连麦模式
         */
        void onBarLeyMode(int lianmaiMode);
    }

    /**
     * Called with the full online list after each accepted room context push.
     */
    public interface OnUserListUpdateListener {
        /**
         * 更新直播间在线用户列表
         *
         */
        void onUpdateUserList(ArrayList<CCUser> onLineUsers);
    }

    /**
     * Receives the user id and flag forwarded unchanged from the client's onHandup.
     */
    public interface OnHandupListener {
        /**
         * 举手状态更新
         * @param userId 操作对象id
         * @param status true 举手 false 未举手
         *
         */
        void onHandupStatus(String userId, boolean status);
    }


    /**
     * Implemented by callers that need to react to a kick-out.
     */
    public interface OnKickOutListener {
        /**
         * Called only after a kick message with a non-empty user id has made this client leave
         * successfully.
         */
        void onKickOut();
    }
    /***
     * 取消举手监听
     */
    public interface OnCancelHandUpListener{
        /**
         * Receives this client's own id and name from the interact bean after a successful cancel
         * in cancelHandUp.
         */
        void OnCancelHandUp(String userId,String userName);
    }




}
