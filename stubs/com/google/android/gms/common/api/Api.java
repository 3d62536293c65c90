// Stand-in of Google Play services (api): an API a client is built with.
package com.google.android.gms.common.api;

public class Api {
}
