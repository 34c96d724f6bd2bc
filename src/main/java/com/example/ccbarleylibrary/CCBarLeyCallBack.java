/*
 * Carries one action's outcome: a result, or an error message.
 */
package com.example.ccbarleylibrary;

/**
 * 连麦操作结果回调
 */
public interface CCBarLeyCallBack<T> {
    void onSuccess(T t);

    void onFailure(String errMsg);
}
