// Stand-in for the live-class SDK's online user; two users are equal when their ids are.
package com.bokecc.sskt.base.bean;

public class CCUser {
    private final String userId;
    private final String userName;
    private final int userRole;
    private final int lianmaiStatus;
    private final int lianmaiStatusPre;
    private final String streamId;
    private final boolean lock;
    private final boolean upmai;
    private final UserSetting userSetting;

    public CCUser(String userId, String userName, int userRole, int lianmaiStatus, int lianmaiStatusPre,
                  String streamId, boolean lock, boolean upmai, UserSetting userSetting) {
        this.userId = userId;
        this.userName = userName;
        this.userRole = userRole;
        this.lianmaiStatus = lianmaiStatus;
        this.lianmaiStatusPre = lianmaiStatusPre;
        this.streamId = streamId;
        this.lock = lock;
        this.upmai = upmai;
        this.userSetting = userSetting;
    }

    public String getUserId() {
        return userId;
    }

    public String getUserName() {
        return userName;
    }

    public int getUserRole() {
        return userRole;
    }

    public int getLianmaiStatus() {
        return lianmaiStatus;
    }

    /** The status this user had in the list before this one. */
    public int getLianmaiStatusPre() {
        return lianmaiStatusPre;
    }

    public String getStreamId() {
        return streamId;
    }

    public boolean isLock() {
        return lock;
    }

    public boolean isUpmai() {
        return upmai;
    }

    public UserSetting getUserSetting() {
        return userSetting;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof CCUser && userId.equals(((CCUser) o).userId);
    }

    @Override
    public int hashCode() {
        return userId.hashCode();
    }
}
