// Stand-in for the live-class SDK's user setting: what a user is allowed to do.
package com.bokecc.sskt.base.bean;

public class UserSetting {
    private final boolean allowVideo;
    private final boolean allowAudio;
    private final boolean allowDraw;
    private final boolean setupTeacher;

    public UserSetting(boolean allowVideo, boolean allowAudio, boolean allowDraw, boolean setupTeacher) {
        this.allowVideo = allowVideo;
        this.allowAudio = allowAudio;
        this.allowDraw = allowDraw;
        this.setupTeacher = setupTeacher;
    }

    public boolean isAllowVideo() {
        return allowVideo;
    }

    public boolean isAllowAudio() {
        return allowAudio;
    }

    public boolean isAllowDraw() {
        return allowDraw;
    }

    public boolean isSetupTeacher() {
        return setupTeacher;
    }
}
