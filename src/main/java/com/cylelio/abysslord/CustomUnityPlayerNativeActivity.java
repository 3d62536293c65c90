/*
 * Hosts the game activity on top of an in-app payment plugin activity and gives it platform
 * helpers: clipboard access, runtime permission requests, immersive full screen, and SDK version
 * and network type queries. onCreate requests storage permission, may switch on analytics, caches
 * the clipboard service and decor view, then builds the UI flag mask and applies it. The lifecycle
 * hooks start and end analytics sessions only when StartAdbrix set enableAdbrix.
 */
package com.cylelio.abysslord;

import android.Manifest;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import com.igaworks.IgawCommon;
import com.nhn.android.appstore.iap.payment.NIAPUnityPluginActivity;

import java.util.ArrayList;
import java.util.List;

public class CustomUnityPlayerNativeActivity extends NIAPUnityPluginActivity
{
	
	/**
	 * Return codes of GetNetworkState; they are mutable statics, so reassigning one changes what
	 * that method reports.
	 */
	public static int TYPE_NOT_CONNECTED = 0;
	public static int TYPE_WIFI = 1;
	public static int TYPE_MOBILE = 2;
	private View decorView;
	private int uiOption;
	private ClipboardManager clipboardManager = null;
	private List<String> checkPermission = new ArrayList<>();
	private Boolean enableAdbrix = false;

	/**
	 * Request codes for requestPermissions, matched in onRequestPermissionsResult; being final and
	 * initialised with constants makes them constant expressions, which the switch needs as case
	 * labels.
	 */
	final int READ_PHONE_STATE = 1;
	final int GET_ACCOUNTS = 2;
	final int RECEIVE_SMS = 4;
	final int WRITE_EXTERNAL_STORAGE = 8;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		CheckPermissionForStorage();
		StartAdbrix();

		// SetClipBoard and GetClipBoard dereference this field, so they must not be called before
		// onCreate has run.
		clipboardManager = (ClipboardManager)getSystemService(CLIPBOARD_SERVICE);

		decorView = getWindow().getDecorView();

		// Must come before HideSoftButton, which applies whatever uiOption holds; before this call
		// it is 0.
		SetUIOption();
		HideSoftButton();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);
		// The full-screen flags are reapplied, with keep-screen-on, each time the window regains
		// focus.
		if(hasFocus)
		{
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			HideSoftButton();
		}
	}

	@Override
	protected void onPause() {
		// Ends the session only if StartAdbrix enabled analytics; onDestroy ends it the same way.
		if(enableAdbrix) {
			IgawCommon.endSession();
		}
		super.onPause();

	}

	@Override
	protected void onResume() {
		if(enableAdbrix) {
			IgawCommon.startSession(this);
		}
		super.onResume();

	}

	@Override
	protected void onDestroy() {
		if(enableAdbrix) {
			IgawCommon.endSession();
		}
		super.onDestroy();
	}

	public void SetClipBoard(String data)
	{
		ClipData clip = ClipData.newPlainText("Clip", data);
		clipboardManager.setPrimaryClip(clip);
	}

	public String GetClipBoard()
	{
		// Returns an empty string when there is no clip or its first item holds no text. Only the
		// first item's text is read.
		String s = "";
		ClipData cd = clipboardManager.getPrimaryClip();
		if(cd != null)
		{
			ClipData.Item item = cd.getItemAt(0);
			if(item.getText() != null)
			{
				s = item.getText().toString();
			}
		}

		return s;
	}

	private void StartAdbrix()
	{

		// Analytics is enabled for this one package name only; any other build leaves enableAdbrix
		// false, so no session calls are made.
		if(getPackageName().equals("com.pelsalor.abysslord.google"))
		{
			enableAdbrix = true;
			IgawCommon.startApplication(this);
		}
	}

	private void CheckPermissionForStorage()
	{
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			int permissionCheck = checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
			// Nothing is requested when already granted or when a rationale should be shown;
			// otherwise it asks with request code 8.
			if (permissionCheck == PackageManager.PERMISSION_GRANTED || ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{

			}
			else
			{
				ActivityCompat.requestPermissions(this,new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, WRITE_EXTERNAL_STORAGE);
			}
		}
	}

	public int CheckPermissionForSms()
	{
		// Returns 1 when already granted or below Android M, and 0 when a request was just sent;
		// the user's answer arrives later in onRequestPermissionsResult.
		int ret = 1;

		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			int permissionCheck = checkSelfPermission(Manifest.permission.RECEIVE_SMS);

			if (permissionCheck == PackageManager.PERMISSION_GRANTED)
			{

			}
			else
			{
				ActivityCompat.requestPermissions(this,new String[]{Manifest.permission.RECEIVE_SMS}, RECEIVE_SMS);
				ret = 0;
			}
		}
		else
		{
			ret = 1;
		}

		return ret;
	}

	public void RequestPermissions()
	{
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && checkPermission.size() > 0)
		{
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			{
				// Request code 0 falls to the default case of onRequestPermissionsResult, so no
				// message follows.
				ActivityCompat.requestPermissions(this, checkPermission.toArray(new String[checkPermission.size()]), 0);
			}
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Only the first grant result is checked; an empty result array shows nothing.
		switch (requestCode)
		{
		case RECEIVE_SMS:
		{
			if(grantResults.length > 0)
			{
				if(grantResults[0] != PackageManager.PERMISSION_GRANTED)
				{
					Toast.makeText(this,"결제에 필요한 권한을 획득하지 못 하였습니다.",3).show();
				}
			}
		}
		break;
		case WRITE_EXTERNAL_STORAGE:
			{
				if(grantResults.length > 0)
				{
					if(grantResults[0] != PackageManager.PERMISSION_GRANTED)
					{
						Toast.makeText(this,"저장공간에 대한 권한을 획득하지 못 하였습니다. 추후 권한을 동의하시면 다운로드 데이터를 다시 받게 됩니다.",3).show();
					}
				}
			}
			break;
		default:
			break;
		}
	}


	private void SetUIOption()
	{
		// Below KitKat uiOption stays 0, so HideSoftButton sets the default visibility.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
		{
			uiOption |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
			uiOption |= View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
			uiOption |= View.SYSTEM_UI_FLAG_FULLSCREEN;
			uiOption |= View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
			uiOption |= View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
			uiOption |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
		}
	}

	private void HideSoftButton()
	{
		decorView.setSystemUiVisibility(uiOption);
	}

	public int GetVersion()
	{
		return Build.VERSION.SDK_INT;
	}

	public int GetNetworkState()
	{
		ConnectivityManager cm = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);

		// A null result means no active network; any active type other than Wi-Fi or mobile also
		// yields TYPE_NOT_CONNECTED.
		NetworkInfo activeNetwork = cm.getActiveNetworkInfo();

		if(null != activeNetwork)
		{
			if(activeNetwork.getType() == ConnectivityManager.TYPE_WIFI)
			{
				return TYPE_WIFI;
			}

			if(activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE)
			{
				return TYPE_MOBILE;
			}
		}

		return TYPE_NOT_CONNECTED;
	}
}
