// Stand-in for the live-class SDK's HTTP callback.
package com.bokecc.sskt.base.net;

public interface EasyCallback {
    /** Any HTTP answer, whatever its code. */
    void onResponse(EasyCall call, EasyResponse response);

    /** No answer came. */
    void onFailure(EasyCall call, Throwable t);
}
