// Stand-in for the live-class SDK's HTTP response: the body, read once, given as often as asked.
package com.bokecc.sskt.base.net;

public class EasyResponse {
    private final String body;

    public EasyResponse(String body) {
        this.body = body;
    }

    public String string() {
        return body;
    }
}
