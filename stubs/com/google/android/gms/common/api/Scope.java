// Stand-in of Google Play services (api): an access scope a client asks for.
package com.google.android.gms.common.api;

public class Scope {
    public Scope(String scopeUri) {
    }
}
