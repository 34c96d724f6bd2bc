// Stand-in for the live-class SDK's media stream: type 2 mixed, 3 screen, others a user's stream.
package com.bokecc.sskt.base;

public class CCStream {
    private final String streamId;
    private final int streamType;
    private final boolean remoteIsLocal;

    public CCStream(String streamId, int streamType, boolean remoteIsLocal) {
        this.streamId = streamId;
        this.streamType = streamType;
        this.remoteIsLocal = remoteIsLocal;
    }

    public String getStreamId() {
        return streamId;
    }

    public int getStreamType() {
        return streamType;
    }

    /** True for this client's own published stream. */
    public boolean isRemoteIsLocal() {
        return remoteIsLocal;
    }
}
