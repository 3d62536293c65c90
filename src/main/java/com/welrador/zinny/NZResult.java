/*
 * Wraps the outcome of an SDK call as an integer code, a description and an optional typed
 * content, and isSuccess is true only for code 0. Static factories build a result from a code
 * alone, with the description looked up in describe, or from explicit parts. They can also copy
 * the code and description out of another NZResult or a ServerResult and drop its content, which
 * lets a failure pass between content types.
 */
package com.welrador.zinny;

import com.welrador.zinny.server.ServerResult;

/**
 * Result of a core call: a code, a description and a content. SUCCESS is the one success code
 * shared with SKResult and the server's replies.
 */
public class NZResult<T> {

    public static final int SUCCESS = 0;

    private final int code;
    private final String description;
    private final T content;

    protected NZResult(int code, String description, T content) {
        this.code = code;
        this.description = description;
        this.content = content;
    }

    public int getCode() {
        return code;
    }

    public String getDescription() {
        return description;
    }

    public T getContent() {
        return content;
    }

    public boolean isSuccess() {
        return code == SUCCESS;
    }

    public static <T> NZResult<T> getSuccessResult() {
        return new NZResult<T>(SUCCESS, "success", null);
    }

    public static <T> NZResult<T> getSuccessResult(T content) {
        return new NZResult<T>(SUCCESS, "success", content);
    }

    public static <T> NZResult<T> getResult(int code) {
        // The description comes from describe, so a code it does not list, such as a server code
        // like 461, gets an empty description rather than null.
        return new NZResult<T>(code, describe(code), null);
    }

    public static <T> NZResult<T> getResult(int code, String description) {
        return new NZResult<T>(code, description, null);
    }

    public static <T> NZResult<T> getResult(int code, String description, T content) {
        return new NZResult<T>(code, description, content);
    }

    /** Carries the code and description of a result of another content type. */
    public static <T> NZResult<T> getResult(NZResult<?> result) {
        // The content is dropped, not cast: a failed NZResult<InfodeskData> becomes an
        // NZResult<LoginData> with the same code and description and null content.
        return new NZResult<T>(result.getCode(), result.getDescription(), null);
    }

    public static <T> NZResult<T> getResult(ServerResult result) {
        return new NZResult<T>(result.getCode(), result.getDescription(), null);
    }

    /** The meaning of the codes that the SDK gives itself. */
    public static String describe(int code) {
        switch (code) {
            case SUCCESS: return "success";
            case 1001: return "network is not connected";
            case 3001: return "no data";
            case 3002: return "not authorized";
            case 4000: return "invalid parameter";
            case 4001: return "invalid state";
            case 4010: return "identity provider error";
            case 9001: return "cancelled by user";
            case 9900: return "application must be terminated";
            case 9999: return "unknown error";
            default: return "";
        }
    }

    @Override
    public String toString() {
        // Null content prints as "null", e.g. a bare success shows as [0, success, null].
        return "[" + code + ", " + description + ", " + content + "]";
    }
}
