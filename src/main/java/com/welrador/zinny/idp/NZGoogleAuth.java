/*
 * Signs a user in with Google by connecting a Play services client with the Plus API and profile
 * and email scopes, then reading the account name, account id and an OAuth token into an
 * NZAccount. Each blocking step creates a MutexLock, starts asynchronous work, then waits on
 * lock() until a connection callback, a dialog dismissal or onActivityResult stores a result and
 * calls unlock(). idpLogin can show UI: a resolvable connection failure launches its resolution
 * through NZAuthActivity, and onActivityResult then reconnects so the callbacks can finish the
 * wait. checkAuth treats any connection failure as final. The GoogleApiClient field is shared, and
 * each login or check disconnects it and builds a new one.
 */
package com.welrador.zinny.idp;

import android.accounts.Account;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.content.IntentSender.SendIntentException;
import android.os.Bundle;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.Scopes;
import com.google.android.gms.common.api.GoogleApiClient.Builder;
import com.google.android.gms.common.api.GoogleApiClient.ConnectionCallbacks;
import com.google.android.gms.common.api.GoogleApiClient.OnConnectionFailedListener;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.plus.Plus;
import com.welrador.zinny.NZAccount;
import com.welrador.zinny.NZAuthActivity;
import com.welrador.zinny.NZLog;
import com.welrador.zinny.NZResult;
import com.welrador.zinny.common.UiThreadManager;
import com.welrador.zinny.util.AndroidManifestUtil;
import com.welrador.zinny.util.MutexLock;
import com.pridemex.sdk.ui.PermissionManager;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

class NZGoogleAuth implements IdpAuthHandler {
	private static final String TAG = "NZGoogleAuth";
	
	private static final String IDP_CODE = "google";

	/**
	 * Both scope URLs are added to the client in getBuilder and also joined into the token scope
	 * string in getAccount.
	 */
	private static final String SCOPE_PROFILE_EMAIL = "https://www.googleapis.com/auth/plus.profile.emails.read";
	private static final String SCOPE_USERINFO_EMAIL = "https://www.googleapis.com/auth/userinfo.email";
	
	/**
	 * The two request codes let onActivityResult tell a sign-in resolution result apart from a
	 * token consent result.
	 */
	private static final int RC_SIGN_IN = 0;
	private static final int AUTH_CODE_REQUEST_CODE = 1;

	/**
	 * Used by logout, getAccount and onActivityResult, so it must hold the client from the latest
	 * idpLogin or checkAuth.
	 */
	private GoogleApiClient mGoogleApiClient;
	/**
	 * Stops a second resolution from being launched while one is pending; it is cleared on a
	 * RESULT_OK sign-in result or when a failure cannot be resolved.
	 */
	private boolean mIntentInProgress;

	/**
	 * Set when the resolution activity returns RESULT_CANCELED, so the failure that follows the
	 * reconnect is reported as 9001 instead of 4010.
	 */
	private boolean mUserCanceled;
	
	private Activity activity;
	
	/**
	 * Non-null only while getAccount waits for the consent activity; onActivityResult uses it to
	 * release that wait.
	 */
	private MutexLock<NZResult<Void>> authCodeRequestLock;
	
	/**
	 * Returns a builder without callbacks, because idpLogin and checkAuth each attach their own
	 * listeners bound to their own lock.
	 */
	private static Builder getBuilder(Context context) {
		Builder builder = new Builder(context);
		builder.addApi(Plus.API);
		builder.addScope(new Scope(Scopes.PLUS_ME));
		builder.addScope(new Scope(SCOPE_USERINFO_EMAIL));
		builder.addScope(new Scope(SCOPE_PROFILE_EMAIL));
		return builder;
	}
	
	@Override
	public NZResult<Void> initialize(Activity activity) {
		// Checks run in order: the USE_CREDENTIALS permission, the Play services version metadata,
		// then the NZAuthActivity declaration. The first failure is returned as is, and an
		// exception becomes 4001.
		NZLog.d(TAG, "initialize");
		
		try {
			this.activity = activity;
			
	        List<String> permissions = Arrays.asList("android.permission.USE_CREDENTIALS");
	        NZResult<Void> checkPermissionResult = AndroidManifestUtil.checkPermissions(activity, permissions);
			if (!checkPermissionResult.isSuccess()) {
				return NZResult.getResult(checkPermissionResult);
			}
			
	        NZResult<Void> checkMetaDataResult = AndroidManifestUtil.checkMetaData(activity, "com.google.android.gms.version");
			if (!checkMetaDataResult.isSuccess()) {
				return NZResult.getResult(checkMetaDataResult);
			}
			
	        NZResult<Void> checkActivityResult = AndroidManifestUtil.checkActivity(activity, NZAuthActivity.class.getName());
			if (!checkActivityResult.isSuccess()) {
				return NZResult.getResult(checkActivityResult);
			}
			
			return NZResult.getSuccessResult();
		} catch (Exception ex) {
			NZLog.e(TAG, ex.toString(), ex);
			return NZResult.getResult(4001, ex.toString());
		}
	}

	@Override
	public NZResult<NZAccount> idpLogin(final Activity activity) {
		NZLog.d(TAG, "idpLogin");
		
		try {
			// If Play services is unusable, this returns 4010 only after the user has dismissed
			// the error dialog.
			NZResult<Void> availableResult = isGooglePlayServicesAvailable(activity);
			if (!availableResult.isSuccess()) {
				return NZResult.getResult(availableResult);
			}
			
			PermissionManager.checkPermission(activity, "android.permission.GET_ACCOUNTS");
			
			// Flags left over from an earlier attempt are reset, so they cannot block a resolution
			// or report a false cancel.
			mIntentInProgress = false;

			mUserCanceled = false;
			
			// Each callback path below stores exactly one result and unlocks, which releases the
			// wait on this lock further down.
			final MutexLock<NZResult<Void>> idpLoginLock = MutexLock.createLock();
			
			Builder builder = getBuilder(activity);
			builder.addConnectionCallbacks(new ConnectionCallbacks() {
				@Override
				public void onConnected(Bundle connectionHint) {
					NZLog.d(TAG, "onConnected: " + connectionHint);
					
					try {
						NZResult<Void> result = NZResult.getSuccessResult();
						idpLoginLock.setContent(result);
						idpLoginLock.unlock();
					} catch (Exception ex) {
						NZResult<Void> result = NZResult.getResult(4001, ex.toString());
						idpLoginLock.setContent(result);
						idpLoginLock.unlock();
					}					
				}

				@Override
				public void onConnectionSuspended(int cause) {
					NZLog.d(TAG, "onConnectionSuspended: " + cause);

					// Reconnecting leaves the lock held, so the caller keeps waiting until a later
					// onConnected or onConnectionFailed.
					if (mGoogleApiClient != null) {
						mGoogleApiClient.connect();
					}
				}
			});

			builder.addOnConnectionFailedListener(new OnConnectionFailedListener() {

				@Override
				public void onConnectionFailed(final ConnectionResult result) {
					try {
						NZLog.d(TAG, "onConnectionFailed: " + result + " : " + result.hasResolution());
												
						// Example flow: the first failure has a resolution, so the sign-in UI
						// starts. On RESULT_OK, onActivityResult clears the flag and reconnects,
						// and onConnected then unlocks with success. On RESULT_CANCELED,
						// mUserCanceled is set and the next failure reaches the else branch.
						if (!mIntentInProgress && result.hasResolution()) {
							mIntentInProgress = true;

							NZLog.d(TAG, "startIntentSenderForResult");
							
							NZAuthActivity.start(activity, new NZAuthActivity.NZActivityAction() {
								@Override
								public void onActivityAction(Activity activity) {
									try {
										// The resolution is launched from the NZAuthActivity
										// instance, so its result comes back to that activity with
										// request code RC_SIGN_IN.
										activity.startIntentSenderForResult(result
													.getResolution().getIntentSender(),
													RC_SIGN_IN, null, 0, 0, 0);
									} catch (SendIntentException e) {
										NZLog.e(TAG, e.toString(), e);
										mIntentInProgress = false;
										NZResult<Void> idpLoginResult = NZResult.getResult(4010, result.toString());
										idpLoginLock.setContent(idpLoginResult);
										idpLoginLock.unlock();
									}
								}
							}, idpLoginLock);
						} else {
							mIntentInProgress = false;
				            
							// A cancel from the service or from the user is reported as 9001 and
							// the flag is reset. Any other unresolvable failure gives 4010.
							if (result.getErrorCode() == ConnectionResult.CANCELED || mUserCanceled) {
								mUserCanceled = false;
					            
								NZResult<Void> idpLoginResult = NZResult.getResult(9001, result.toString());
								idpLoginLock.setContent(idpLoginResult);
								idpLoginLock.unlock();
								return;
							}
							
							NZResult<Void> idpLoginResult = NZResult.getResult(4010, result.toString());
							idpLoginLock.setContent(idpLoginResult);
							idpLoginLock.unlock();
						}
					} catch (Exception ex) {
						NZResult<Void> idpLoginResult = NZResult.getResult(4001, ex.toString());
						idpLoginLock.setContent(idpLoginResult);
						idpLoginLock.unlock();
					}
				}
			});

			// Disconnects the previous client so that only the new client, whose listeners hold
			// this call's lock, stays connected.
			if (mGoogleApiClient != null) {
				mGoogleApiClient.disconnect();
			}
			mGoogleApiClient = builder.build();
			mGoogleApiClient.connect();
			
			// Blocks the calling thread until one of the callbacks above sets the content and
			// unlocks.
			idpLoginLock.lock();
			
			// Closes the helper activity if it was started for a resolution.
			NZAuthActivity.finishActivity(idpLoginLock);
			
			NZResult<Void> idpLoginResult = idpLoginLock.getContent();
			
			NZLog.d(TAG, "idpLoginResult: " + idpLoginResult);
			
			// A null content means the lock was released without a result being stored, which the
			// message reports as a destroyed activity.
			if (idpLoginResult == null) {
				return NZResult.getResult(4010, "activity is destroyed");				
			}
			
			if (!idpLoginResult.isSuccess()) {
				return NZResult.getResult(idpLoginResult);
			}
			
			// With allowUI set to true, getAccount may show a consent screen before it returns the
			// token.
			NZResult<NZAccount> getAuthDataResult = getAccount(activity, true);			
			NZLog.d(TAG, "getAuthDataResult: " + getAuthDataResult);
			
			return getAuthDataResult;			
		} catch (Exception ex) {
			NZLog.e(TAG, ex.toString(), ex);
			return NZResult.getResult(4001, ex.toString());
		}
	}
	
	@Override
	public NZResult<NZAccount> checkAuth(final Activity activity,
			NZAccount authData) {
		NZLog.d(TAG, "checkAuth");
		
		try {
			PermissionManager.checkPermission(activity, "android.permission.GET_ACCOUNTS");

			final MutexLock<NZResult<Void>> idpLoginLock = MutexLock.createLock();
			
			Builder builder = getBuilder(activity);
			builder.addConnectionCallbacks(new ConnectionCallbacks() {
				@Override
				public void onConnected(Bundle connectionHint) {
					try {
						NZLog.d(TAG, "onConnected: " + connectionHint);

						NZResult<Void> result = NZResult.getSuccessResult();
						idpLoginLock.setContent(result);
						idpLoginLock.unlock();
					} catch (Exception ex) {
						NZResult<Void> result = NZResult.getResult(4001, ex.toString());
						idpLoginLock.setContent(result);
						idpLoginLock.unlock();
					}
				}

				@Override
				public void onConnectionSuspended(int cause) {
					NZLog.d(TAG, "onConnectionSuspended: " + cause);

					if (mGoogleApiClient != null) {
						mGoogleApiClient.connect();
					}
				}
			});

			builder.addOnConnectionFailedListener(new OnConnectionFailedListener() {

				@Override
				public void onConnectionFailed(final ConnectionResult result) {					
					try {
						NZLog.d(TAG, "onConnectionFailed: " + result + " : " + result.hasResolution());
							
						NZResult<Void> idpLoginResult = NZResult.getResult(4010, result.toString());
						idpLoginLock.setContent(idpLoginResult);
						idpLoginLock.unlock();
					} catch (Exception ex) {
						NZResult<Void> idpLoginResult = NZResult.getResult(4001, ex.toString());
						idpLoginLock.setContent(idpLoginResult);
						idpLoginLock.unlock();
					}
				}
			});

			if (mGoogleApiClient != null) {
				mGoogleApiClient.disconnect();
			}
			mGoogleApiClient = builder.build();
			mGoogleApiClient.connect();
			
			idpLoginLock.lock();
			
			NZResult<Void> idpLoginResult = idpLoginLock.getContent();
			
			NZLog.d(TAG, "idpLoginResult: " + idpLoginResult);

			if (!idpLoginResult.isSuccess()) {
				return NZResult.getResult(idpLoginResult);
			}
			
			// Without UI, a recoverable token error clears the default account and returns 4010
			// instead of asking the user.
			NZResult<NZAccount> getAuthDataResult = getAccount(activity, false);
			
			NZLog.d(TAG, "getAuthDataResult: " + getAuthDataResult);
			
			return getAuthDataResult;			
		} catch (Exception ex) {
			NZLog.e(TAG, ex.toString(), ex);
			return NZResult.getResult(4001, ex.toString());
		}
	}

	@Override
	public NZResult<Void> logout() {
		NZLog.d(TAG, "logout");
		
		try {
			if (mGoogleApiClient == null) {
				return NZResult.getResult(4010, "google api client is not init");
			}
			
			if (!mGoogleApiClient.isConnected()) {
				return NZResult.getResult(4010, "google api client is not connected");
			}
			
			// Sign out the current account
			Plus.AccountApi.clearDefaultAccount(mGoogleApiClient);
			
			mGoogleApiClient.disconnect();
			
			return NZResult.getSuccessResult();
		} catch (Exception ex) {
			NZLog.e(TAG, ex.toString(), ex);
			return NZResult.getResult(4001, ex.toString());
		}
	}
	
	@Override
	public NZResult<Void> unregister() {
		NZLog.e(TAG, "unregister: not supported");
		return NZResult.getResult(9999);
	}
	
	@Override
	public NZResult<Void> onActivityResult(int requestCode, int resultCode, Intent data) {
		NZLog.d(TAG, "onActivityResult: " + requestCode + " : " + resultCode + " : " + data);
		
		if (requestCode == RC_SIGN_IN) {
			try {
				if (resultCode == Activity.RESULT_OK) {
					mIntentInProgress = false;
				} else if (resultCode == Activity.RESULT_CANCELED) {
					mUserCanceled = true;
				}

				// Skips connect while a connection attempt is already running, so only one attempt
				// is in flight at a time.
				if (mGoogleApiClient != null && !mGoogleApiClient.isConnecting()) {
					mGoogleApiClient.connect();
				}
				
				return NZResult.getSuccessResult();
			} catch (Exception ex) {
				NZLog.e(TAG, ex.toString(), ex);
			}
		} else if (requestCode == AUTH_CODE_REQUEST_CODE) {
			try {
				NZResult<Void> authCodeRequestResult;
								
				if (resultCode == Activity.RESULT_OK) {
					authCodeRequestResult = NZResult.getSuccessResult();
				} else if (resultCode == Activity.RESULT_CANCELED) {
					// A canceled consent becomes 9001, which getAccount passes on without
					// retrying.
					authCodeRequestResult = NZResult.getResult(9001);
				} else {
					authCodeRequestResult = NZResult.getResult(4010, "resultCode: " + resultCode);
				}
				
				// Null when no getAccount call is waiting, in which case the result is dropped.
				if (authCodeRequestLock != null) {
					authCodeRequestLock.setContent(authCodeRequestResult);
					authCodeRequestLock.unlock();
				}
				
				return NZResult.getSuccessResult();
			} catch (Exception ex) {
				NZLog.e(TAG, ex.toString(), ex);
			}
		}
		
		return NZResult.getResult(3001);
	}
	
	@Override
	public NZResult<NZAccount> onActivityResultAndIdpLogin(Activity activity, int requestCode,
			int resultCode, Intent data) {
		NZLog.d(TAG, "onActivityResultAndIdpLogin: " + requestCode + " : " + resultCode + " : " + data);
				
		try {
			NZResult<NZAccount> checkAuthResult = checkAuth(activity, null);
			
			NZLog.d(TAG, "checkAuthResult: " + checkAuthResult);
			
			if (!checkAuthResult.isSuccess()) {
				return NZResult.getResult(checkAuthResult);
			}
							
			NZAccount authData = checkAuthResult.getContent();            
        	
        	return NZResult.getSuccessResult(authData);            
		} catch (Exception ex) {
			NZLog.e(TAG, ex.toString(), ex);
			return NZResult.getResult(4001, ex.toString());
		}
	}
	
	private NZResult<Void> isGooglePlayServicesAvailable(final Activity activity) {		
		NZLog.d(TAG, "isGooglePlayServicesAvailable");
		
		// Only the four codes listed below show a dialog; SUCCESS and any other code are treated
		// as available.
		final int googlePlayServicesAvailable = GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity);
		
		NZResult<Void> result;
		
		switch (googlePlayServicesAvailable) {
			case ConnectionResult.SUCCESS:
					result = NZResult.getSuccessResult();
				break;
			case ConnectionResult.SERVICE_MISSING:
			case ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED:
			case ConnectionResult.SERVICE_DISABLED:
			case ConnectionResult.SERVICE_INVALID:
				// The dialog has to be built and shown on the UI thread, while this thread waits
				// until the dismiss listener unlocks. The result is 4010 however the dialog is
				// closed.
				final MutexLock<Void> dialogLock = MutexLock.createLock();
				UiThreadManager.runOnUiThread(new Runnable() {
					@Override
					public void run() {						
						Dialog dialog = GooglePlayServicesUtil.getErrorDialog(googlePlayServicesAvailable, activity, 0);
						dialog.setOnDismissListener(new OnDismissListener() {							
							@Override
							public void onDismiss(DialogInterface dialog) {
								dialogLock.unlock();
							}
						});
						dialog.show();
					}
				});
				
				dialogLock.lock();
				
				result = NZResult.getResult(4010, "GooglePlayServicesAvailable: " + googlePlayServicesAvailable);
				break;
			default:
				result = NZResult.getSuccessResult();
		}
		
		return result;
	}
	
	private NZResult<NZAccount> getAccount(Context context, boolean allowUI) {
		// Needs mGoogleApiClient to be connected, because the account name is read from Plus.
		// allowUI decides whether a UserRecoverableAuthException opens the consent screen or fails
		// with 4010.
		NZLog.d(TAG, "getAuthData");
		
		// Produces "oauth2:" followed by the three scopes separated by single spaces, the form
		// GoogleAuthUtil.getToken takes for requesting several scopes.
		final String tokenScope = "oauth2:" + Scopes.PLUS_ME + " " + SCOPE_PROFILE_EMAIL + " " + SCOPE_USERINFO_EMAIL;
		
		String accountName;
		String accountId;
		String accessToken;
		
		try {
			accountName = Plus.AccountApi.getAccountName(mGoogleApiClient);
			NZLog.d(TAG, "Google account name: " + accountName);
			
			accountId = GoogleAuthUtil.getAccountId(context, accountName);
			NZLog.d(TAG, "accountId: " + accountId);
			
			Account account = new Account(accountName, GoogleAuthUtil.GOOGLE_ACCOUNT_TYPE);
			
			NZLog.d(TAG, "tokenScope: " + tokenScope);
			accessToken = GoogleAuthUtil.getToken(context, account, tokenScope);
			
			NZLog.d(TAG, "Google Auth: " + accountId);
			
			NZAccount authData = NZAccount.createAccount(IDP_CODE, accountId, accessToken);
        	
        	return NZResult.getSuccessResult(authData);
		} catch (UserRecoverableAuthException userRecoverableException) {
	        // GooglePlayServices.apk can fix the issue
	        NZLog.e(TAG, userRecoverableException.toString());
	        
	        NZLog.d(TAG, "UserRecoverableAuthException: " + userRecoverableException.getIntent());
	        
	        if (allowUI) {
		        final Intent intent = userRecoverableException.getIntent();

		        // Stored in the field, not a local, so that onActivityResult can deliver the
		        // consent result to this wait.
		        authCodeRequestLock = MutexLock.createLock();
	        	// The cast needs the caller's context to be an Activity, which holds for both
	        	// callers of this method.
	        	NZAuthActivity.start((Activity) context, new NZAuthActivity.NZActivityAction() {
					@Override
					public void onActivityAction(Activity activity) {
						activity.startActivityForResult(intent, AUTH_CODE_REQUEST_CODE);
					}
				}, authCodeRequestLock);
		        
	        	authCodeRequestLock.lock();
	        	
	        	NZAuthActivity.finishActivity(authCodeRequestLock);
	        	
	        	NZResult<Void> authCodeRequestResult = authCodeRequestLock.getContent();
	        	
	        	// Cleared right after the wait so a late activity result cannot touch a finished
	        	// request.
	        	authCodeRequestLock = null;
	        	
	        	if (authCodeRequestResult == null) {
	        		return NZResult.getResult(4010, "activity is destroyed");
	        	} else if (!authCodeRequestResult.isSuccess()) {
	        		return NZResult.getResult(authCodeRequestResult);
	        	} else {
	        		// Retries with allowUI false, so a second recoverable error fails with 4010
	        		// and the consent screen is shown at most once per call.
	        		return getAccount(context, false);
	        	}	        	
	        } else {
	        	Plus.AccountApi.clearDefaultAccount(mGoogleApiClient);
	        	
	        	return NZResult.getResult(4010, userRecoverableException.toString());
	        }
		} catch (IOException e) {
			// On IO or auth errors the default account is cleared, so the next sign-in does not
			// reuse the same account automatically.
			Plus.AccountApi.clearDefaultAccount(mGoogleApiClient);
	        
			NZLog.e(TAG, e.toString(), e);
			return NZResult.getResult(4010, e.toString());
		} catch (GoogleAuthException e) {
			Plus.AccountApi.clearDefaultAccount(mGoogleApiClient);
	        
			NZLog.e(TAG, e.toString(), e);
			return NZResult.getResult(4010, e.toString());
		}
	}
}
