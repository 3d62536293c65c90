// SKELETON stand-in of Google Play services common.
package com.google.android.gms.common;

public class Scopes {
    public static final String PLUS_ME = "https://www.googleapis.com/auth/plus.me";
}
