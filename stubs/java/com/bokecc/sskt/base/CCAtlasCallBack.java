// Stand-in for the live-class SDK's room client callback.
package com.bokecc.sskt.base;

public interface CCAtlasCallBack<T> {
    void onSuccess(T t);

    void onFailure(int errCode, String errMsg);
}
