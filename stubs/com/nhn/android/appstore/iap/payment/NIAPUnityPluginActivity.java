// Stand-in for the in-app purchase plugin's Unity activity, which hosts the Unity engine in the
// shipped game: a plain Activity, and nothing more.
package com.nhn.android.appstore.iap.payment;

import android.app.Activity;

public class NIAPUnityPluginActivity extends Activity {
}
