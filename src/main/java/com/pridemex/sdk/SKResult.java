/*
 * Builds SDK results only through static factories, because the constructor is private. Some
 * factories take a code with an optional description and content. The others copy the code and
 * description from another result (a core result, another SKResult or a server answer) and leave
 * the content null, so the content type can change.
 */
package com.pridemex.sdk;

import com.welrador.zinny.NZResult;
import com.welrador.zinny.server.ServerResult;

/**
 * Result of an SDK call: a code, a description and a content, as NZResult.
 *
 * @param <T> content type
 */
public class SKResult<T> extends NZResult<T> {

    private SKResult(int code, String description, T content) {
        super(code, description, content);
    }

    public static <T> SKResult<T> getSuccessResult() {
        // Success with null content, for calls that return nothing, such as Void ones.
        return new SKResult<T>(NZResult.SUCCESS, NZResult.describe(NZResult.SUCCESS), null);
    }

    public static <T> SKResult<T> getSuccessResult(T content) {
        return new SKResult<T>(NZResult.SUCCESS, NZResult.describe(NZResult.SUCCESS), content);
    }

    public static <T> SKResult<T> getResult(int code) {
        // The description comes from NZResult.describe for that code.
        return new SKResult<T>(code, NZResult.describe(code), null);
    }

    public static <T> SKResult<T> getResult(int code, String description) {
        return new SKResult<T>(code, description, null);
    }

    public static <T> SKResult<T> getResult(int code, String description, T content) {
        return new SKResult<T>(code, description, content);
    }

    /** Carries the code and description over; the content is of another type and stays behind. */
    public static <T> SKResult<T> getResult(NZResult<?> result) {
        return new SKResult<T>(result.getCode(), result.getDescription(), null);
    }

    public static <T> SKResult<T> getResult(SKResult<?> result) {
        return new SKResult<T>(result.getCode(), result.getDescription(), null);
    }

    public static <T> SKResult<T> getResult(ServerResult result) {
        return new SKResult<T>(result.getCode(), result.getDescription(), null);
    }

}
