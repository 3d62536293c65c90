package com.pridemex.sdk;

/**
 * SKN 결과 Callback 인터페이스
 *
 *
 * @param <T>
 *            결과 데이터 Type
 */
public interface SKResultCallback<T> {
    /**
     * Called by API with the result
     *
     * @param result
     *            SKResult 결과
     */
    void onResult(SKResult<T> result);
}
