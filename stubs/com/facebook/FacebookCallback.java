// Stand-in of the Facebook SDK: where a sign-in ends: success, cancel or error.
package com.facebook;

public interface FacebookCallback<RESULT> {
    void onSuccess(RESULT result);

    void onCancel();

    void onError(FacebookException error);
}
