// SKELETON stand-in of Google Play services api.
package com.google.android.gms.common.api;

public class Api {
}
