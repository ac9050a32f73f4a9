/*
 * Envelope that Gson fills from the response body by field name, so each field's name, including
 * the underscore in F_NO, has to match its JSON key.
 */
package com.fh.library.tools.net.model;

/**
 * The server's answer: {"code":200,"info":"...","data":...,"F_NO":"..."}. Code 200 is success;
 * F_NO is the ad list's timestamp number.
 */
public class BaseModel<T> {
    public static final int SUCCESS_CODE = 200;

    private int code;
    private String info;
    private T data;
    private String F_NO;

    /**
     * A null model counts as failure, so callers can pass a response unchecked; any code other
     * than 200 also fails, even another 2xx.
     */
    public static boolean isOk(BaseModel<?> model) {
        return model != null && model.isSuccess();
    }

    public boolean isSuccess() {
        return code == SUCCESS_CODE;
    }

    public T getData() {
        return data;
    }

    public String getF_NO() {
        return F_NO;
    }

    @Override
    public String toString() {
        return "BaseModel{code=" + code + ", info=" + info + ", data=" + data + ", F_NO=" + F_NO + "}";
    }
}
