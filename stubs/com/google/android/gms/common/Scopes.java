// Stand-in of Google Play services (common): the scope names the project asks for.
package com.google.android.gms.common;

public class Scopes {
    public static final String PLUS_ME = "https://www.googleapis.com/auth/plus.me";
}
