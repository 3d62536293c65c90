// Stand-in of Google Play services (auth): a failure to get a token for an account.
package com.google.android.gms.auth;

public class GoogleAuthException extends Exception {
    public GoogleAuthException(String message) {
        super(message);
    }
}
