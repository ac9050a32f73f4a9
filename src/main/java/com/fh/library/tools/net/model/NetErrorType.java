/*
 * Network error categories, each pairing a fixed numeric code with a Chinese message.
 */
package com.fh.library.tools.net.model;

public enum NetErrorType {

    /**
     * 连接超时
     */
    CONNECT_TIMEOUT(12010, "连接超时"),
    /**
     * 读取超时
     */
    READ_TIMEOUT(12011, "读取超时"),
    /**
     * 写入超时
     */
    WRITE_TIMEOUT(12012, "写入超时"),
    /**
     * 网络不可用
     */
    NO_NETWORK(12013, "网络不可用"),
    /**
     * 连接失败
     */
    CONNECT_FAILED(12014, "连接失败"),
    /**
     * HTTP错误
     */
    HTTP_ERROR(12015, "HTTP错误"),
    /**
     * 返回数据异常可能为空
     */
    BUSINESS_ERROR(12016, "返回数据异常可能为空"),
    /**
     * 未知错误
     */
    UNKNOWN(12099, "未知错误");

    /**
     * Codes run from 12010 to 12016 for the specific failures, and UNKNOWN sits apart at 12099.
     */
    private final int code;
    private final String msg;

    NetErrorType(int code, String msg) {
        this.code = code;
        this.msg = msg;
    }

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }
}
