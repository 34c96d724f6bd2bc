// Stand-in for the live-class SDK's bean of the joined user and room: who this client is, the
// speaking mode, the room's maximum on the mic and whether the class is live.
package com.bokecc.sskt.base.bean;

public class InteractBean {
    private final String userId;
    private final String userName;
    private int lianmaiMode;
    private int roomMaxMaiCount;
    private boolean live;

    public InteractBean(String userId, String userName) {
        this.userId = userId;
        this.userName = userName;
    }

    public String getUserId() {
        return userId;
    }

    public String getUserName() {
        return userName;
    }

    public int getLianmaiMode() {
        return lianmaiMode;
    }

    public void setLianmaiMode(int lianmaiMode) {
        this.lianmaiMode = lianmaiMode;
    }

    public int getRoomMaxMaiCount() {
        return roomMaxMaiCount;
    }

    public void setRoomMaxMaiCount(int roomMaxMaiCount) {
        this.roomMaxMaiCount = roomMaxMaiCount;
    }

    public boolean isLive() {
        return live;
    }

    public void setLive(boolean live) {
        this.live = live;
    }
}
