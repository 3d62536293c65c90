// Stand-in of the Facebook SDK: hears of each change of the current access token from the time it
// is made until it stops tracking.
package com.facebook;

public abstract class AccessTokenTracker {

    public AccessTokenTracker() {
        AccessToken.trackers.add(this);
    }

    public void stopTracking() {
        AccessToken.trackers.remove(this);
    }

    protected abstract void onCurrentAccessTokenChanged(AccessToken oldAccessToken, AccessToken currentAccessToken);
}
