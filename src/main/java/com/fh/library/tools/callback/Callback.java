/*
 * Receives an asynchronous result; the structured onError overload falls back to the message-only
 * one unless overridden.
 */
package com.fh.library.tools.callback;

import com.fh.library.tools.net.model.NetErrorType;

public interface Callback<T> {
    void onSuccess(T t);

    /**
     * 兼容旧调用：只回错误文案。
     */
    void onError(String msg);

    /**
     * 扩展回调：上报结构化错误（可选）。
     */
    default void onError(int code, String msg, NetErrorType type) {
        onError(msg);
    }
}
