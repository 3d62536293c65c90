package com.pridemex.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.welrador.zinny.NZAccount;
import com.welrador.zinny.NZAuthActivity;
import com.welrador.zinny.NZLog;
import com.welrador.zinny.NZResult;
import com.welrador.zinny.auth.LoginData;
import com.welrador.zinny.common.AsyncTaskManager;
import com.welrador.zinny.core.CoreManager;
import com.welrador.zinny.idp.IdpAuthManager;
import com.welrador.zinny.util.AppUtil;
import com.welrador.zinny.util.NetworkUtil;
import com.pridemex.sdk.broker.InterfaceBrokerManager;
import com.pridemex.sdk.ui.AgreementManager;
import com.pridemex.sdk.ui.IdpCheckManager;
import com.pridemex.sdk.ui.LoginStatusManager;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * SKNS SDK 사용자 인증을 처리하기 위한 public API
 * <pre>
 * - SKAuth 객체 사용 시 SKNS SDK 애플리케이션 설정 초기화, 시작, 종료를 책임지는 SKApplication을 사용해야 한다.
 * </pre>
 */
public class SKAuth {
    private static final String TAG = "SKAuth";
    
    private SKAuth() {
    }
    
    /**
     * SKAuth 클래스 초기화, SKApplication 객체 초기화 시 호출한다.
     * @param context   레퍼런스 관리를 위한 컨텍스트 (애플리케이션 컨텍스트가 적합)
     */
    /* package */ static void initialize(Context context) {
        // Called from SKApplication.initModule during application initialization.
        initInterfaceBroker();
        
        // Forwards activity results from the auth activity to CoreImpl so that login flows started
        // there can complete.
        NZAuthActivity.addResultListener(new NZAuthActivity.NZActivityResultListener() {
            @Override
            public void onActivityResult(int requestCode, int resultCode, Intent data) {
                CoreImpl.onActivityResult(requestCode, resultCode, data);
            }
        });
    }
    
    /**
     * IdP 서비스로부터 인증 계정 획득
     * @param activity  액티비티 객체
     * @param idpCode   인증 대상 IdP ID
     * @return  의미있는 메시지와 함께 로그인 결과 코드를 반환 (ResultCode 참고)
     */
    public static SKResult<Void> login(Activity activity, String idpCode) {
        NZLog.i(TAG, "login: " + idpCode);
        
        SKResult<Void> result;
        
        try {
            if (activity == null) {
                result = SKResult.getResult(4000, "activity is null");
                return result;
            }

            // Covers both null and empty codes.
            if (TextUtils.isEmpty(idpCode)) {
                result = SKResult.getResult(4000, "idpCode is null");
                return result;
            }
            
            // Without a network connection, 1001 is returned before any server or IdP call.
            if (!NetworkUtil.isNetworkConnected(activity)) {
                result = SKResult.getResult(1001);
                return result;
            }
            
            // IdP에 로그인을 하기 전에 해당 IdP로 로그인이 가능한지 서버를 통해 먼저 확인한다.
            result = IdpCheckManager.checkPreviousIDPLoginHistory(activity, idpCode);
            NZLog.d(TAG, "checkPrevIdpResult: " + result);
            if (!result.isSuccess()) {
                return result;
            }

            // Idp 로그인 api 호출
            NZResult<NZAccount> idpLoginResult = IdpAuthManager.idpLogin(activity, idpCode);
            if (!idpLoginResult.isSuccess()) {
                result = SKResult.getResult(idpLoginResult);
                return result;
            }
            
            // Authorize api 호출
            SKResult<Void> loginResult = authorize(new SKAccount(idpLoginResult.getContent().getObject()), true);
            if (!loginResult.isSuccess()) {
                result = SKResult.getResult(loginResult);
                return result;
            }
            
            result = SKResult.getSuccessResult();
        }
        catch (Exception e) {
            NZLog.e(TAG, e.toString(), e);
            result = SKResult.getResult(4001, e.toString());
        }
        
        return result;
    }
    
    /**
     * IdP 서비스로부터 인증 계정 획득
     * @param activity  액티비티 객체
     * @param idpCode   인증 대상 IdP ID
     * @param callback  비동기 호출로 발생한 SKResult 객체를 받기 위한 callback
     */
    public static void login(final Activity activity, final String idpCode, final SKResultCallback<Void> callback) {
        // Runs the blocking login off the calling thread. A null callback drops the result.
        AsyncTask<Object, Integer, SKResult<Void>> task = new AsyncTask<Object, Integer, SKResult<Void>>() {
            @Override
            protected void onPreExecute() {
            }

            @Override
            protected SKResult<Void> doInBackground(Object... params) {
                return login(activity, idpCode);
            }

            @Override
            protected void onPostExecute(SKResult<Void> result) {
                if (callback != null) { callback.onResult(result); }
            }
        };
        
        AsyncTaskManager.execute(task);
    }
    
    /**
     * SKNS 인증을 중단
     * @return  의미있는 메시지와 함께 SKNS 인증 해제 결과 코드  (ResultCode 참고)
     */
    public static SKResult<Void> logout() {
        NZLog.i(TAG, "logout");
        
        SKResult<Void> result;
        
        try {
            // Logging out while not authorized counts as success and changes nothing.
            if (!isAuthorized()) {
                NZLog.w(TAG, "logout is called when not authorized");
                result = SKResult.getSuccessResult();
                return result;
            }
            
            NZResult<Void> logoutResult = CoreManager.getInstance().logout();
            // Stored agreement preferences are cleared only when the core logout succeeded. A
            // failed logout keeps them and returns the core code.
            if (logoutResult.isSuccess()) {
                // 약관동의 저장된 데이터를 clear 한다.
                AgreementManager.clearPreference();
            }
            
            result = SKResult.getResult(logoutResult);
        } catch (Exception e) {
            NZLog.e(TAG, e.toString(), e);
            result = SKResult.getResult(4001, e.toString());
        }
        
        return result;
    }
    
    /**
     * SKNS 인증을 중단
     * @param callback  비동기 호출로 발생한 SKResult 객체를 받기 위한 callback
     */
    public static void logout(final SKResultCallback<Void> callback) {
        AsyncTask<Object, Integer, SKResult<Void>> task = new AsyncTask<Object, Integer, SKResult<Void>>() {
            @Override
            protected void onPreExecute() {
            }

            @Override
            protected SKResult<Void> doInBackground(Object... params) {
                return logout();
            }

            @Override
            protected void onPostExecute(SKResult<Void> result) {
                if (callback != null) { callback.onResult(result); }
            }
        };

        AsyncTaskManager.execute(task);
    }

    /**
     * 내부 authorize 구현
     * @param account       인증 계정
     * @param saveAccount   true이면 인증 정보를 저장
     * @return  의미있는 메시지와 함께 SKNS 인증 코드 (ResultCode 참고)
     */
    private static SKResult<Void> authorize(SKAccount account, boolean saveAccount) {
        NZLog.i(TAG, "authorize: " + account);
        
        SKResult<Void> result;

        try {
            if (account == null) {
                result = SKResult.getResult(4000, "account is null");
                return result;
            }
            
            // This is the activity stored by SKApplication.start. It is used for the agreement
            // save and for the login notices.
            Activity activity = SKApplication.getActivity();
            NZResult<LoginData> loginResult = CoreManager.getInstance().authorize(new NZAccount(account.getObject()), saveAccount);
            
            // 로그인 성공 시
            if (loginResult.isSuccess()) {
                // 서버에 유저 동의 정보 저장
                SKResult<Void> saveAgreementInfoResult = AgreementManager.saveAgreementInfo(activity);
    
                // If the agreement record cannot be saved, the new session is logged out, so an
                // authorized state is never left without that record. The caller receives the
                // agreement failure code.
                if (!saveAgreementInfoResult.isSuccess()) {
                    // 동의 정보 저장 실패시 로그아웃 처리
                    CoreManager.getInstance().logout();
                    result = SKResult.getResult(saveAgreementInfoResult);
                } else {
                    // Auth data for the IdP check is recorded only after both the core login and
                    // the agreement save succeed.
                    IdpCheckManager.setAuthData(account);
                    result = SKResult.getSuccessResult();
                }
                
                return result;
            }
            
            // 권한이 없거나 unregistered 되었을 경우에는 특별히 처리해 준다.
            SKResult<Void> handleLoginResult = handleLoginResult(activity, new NZAccount(account.getObject()), loginResult); 
            if (!handleLoginResult.isSuccess()) {
                // 앱 kill 요청인 경우 프로세스를 종료한다.
                if (handleLoginResult.getCode() == 9900) {
                    AppUtil.killAppProcess();
                }
                result = SKResult.getResult(handleLoginResult);
                return result;
            }
            
            // When no special handling applies, the caller receives the original core login code.
            result = SKResult.getResult(loginResult);
        } catch (Exception e) {
            NZLog.e(TAG, e.toString(), e);
            result = SKResult.getResult(4001, e.toString());
        }

        return result;
    }
    
    /**
     * 이전 로그인 계정으로 SKNS 인증을 시작
     * @param account   인증 계정
     * @return  의미있는 메시지와 함께 SKNS 인증 코드 (ResultCode 참고)
     */
    public static SKResult<Void> authorize(SKAccount account) {
        NZLog.i(TAG, "authorize: " + account);
        
        SKResult<Void> result;
        
        try {
            // Reuses a previous account without saving it again. A null account yields 4000 from
            // the inner method.
            result = authorize(account, false);
        }
        catch (Exception e) {
            NZLog.e(TAG, e.toString(), e);
            result = SKResult.getResult(4001, e.toString());
        }
        
        return result;
    }
    
    /**
     * 이전 로그인 계정으로 SKNS 인증을 시작
     * @param account   인증 계정
     * @param callback  비동기 호출로 발생한 SKResult 객체를 받기 위한 callback
     */
    public static void authorize(final SKAccount account, final SKResultCallback<Void> callback) {
        AsyncTask<Object, Integer, SKResult<Void>> task = new AsyncTask<Object, Integer, SKResult<Void>>() {
            @Override
            protected void onPreExecute() {
            }

            @Override
            protected SKResult<Void> doInBackground(Object... params) {
                return authorize(account);
            }

            @Override
            protected void onPostExecute(SKResult<Void> result) {
                if (callback != null) { callback.onResult(result); }
            }
        };

        AsyncTaskManager.execute(task);
    }
    
    /**
     * SKNS 인증 종료, 클라이언트 상태는 인증되기 전 상태로 복원됨
     * @return  의미있는 메시지와 함께 SKNS 인증 중단 코드 (ResultCode 참고)
     */
    public static SKResult<Void> unauthorize() {
        NZLog.i(TAG, "unauthorize");
        
        SKResult<Void> result;
        
        try {
            // The core failure code is passed through unchanged.
            NZResult<Void> unauthorizeResult = CoreManager.getInstance().unauthorize();
            if (!unauthorizeResult.isSuccess()) {
                result = SKResult.getResult(unauthorizeResult);
                return result;
            }
            
            result = SKResult.getSuccessResult();
        }
        catch (Exception e) {
            NZLog.e(TAG, e.toString(), e);
            result = SKResult.getResult(4001, e.toString());
        }
        
        return result;
    }
    
    /**
     * SKNS 인증 종료, 클라이언트 상태는 인증되기 전 상태로 복원됨
     * @param callback  비동기 호출로 발생한 SKResult 객체를 받기 위한 callback
     */
    public static void unauthorize(final SKResultCallback<Void> callback) {
        AsyncTask<Object, Integer, SKResult<Void>> task = new AsyncTask<Object, Integer, SKResult<Void>>() {
            @Override
            protected void onPreExecute() {
            }

            @Override
            protected SKResult<Void> doInBackground(Object... params) {
                return unauthorize();
            }

            @Override
            protected void onPostExecute(SKResult<Void> result) {
                if (callback != null) { callback.onResult(result); }
            }
        };

        AsyncTaskManager.execute(task);
    }
    
    /**
     * SKNS 서비스 사용자 인증 여부 확인
     * @return  현재 클라이언트가 인증상태이면 true, 아니면 false
     */
    public static boolean isAuthorized() {
        boolean result;
        
        try {
            result = CoreManager.getInstance().isAuthorized();
        }
        catch (Exception e) {
            NZLog.e(TAG, e.toString(), e);
            result = false;
        }
        
        return result;
    }

    /**
     * SKNS 서비스 인증된 계정 반환
     * @return  현재 클라이언트와 연결된 인증된 계정
     */
    public static SKAccount getAccount() {
        // Stays null when there is no auth data or reading it throws.
        SKAccount account = null;
        
        try {
            NZAccount nzAccount = CoreManager.getInstance().getAuthData();
            if (nzAccount != null) {
                account = new SKAccount(nzAccount.getObject());
            }
        }
        catch (Exception e) {
            NZLog.e(TAG, e.toString(), e);
            account = null;
        }
        
        return account;
    }

    /**
     * 현재 세션의 토큰 반환
     * @return  현재 클라이언트와 연결된 API 호출용 토큰
     */
    public static String getAccessToken() {
        // Not wrapped in try, so exceptions from CoreManager reach the caller.
        return CoreManager.getInstance().getAccessToken();
    }

    /**
     * 요청 처리 결과에 따른 적절한 핸들링 실시
     * @param activity      액티비티
     * @param nzAccount     인증 계정
     * @param loginResult   로그인 요청처리 결과 객체
     * @return  SKNS 인증 코드 (ResultCode 참고)
     */
    /* package */ static SKResult<Void> handleLoginResult(Activity activity, NZAccount nzAccount, NZResult<LoginData> loginResult) {
        NZLog.d(TAG, "handleLoginResult: " + loginResult);
        
        // 463 means an unregistered account. The account is logged out and the unregistered notice
        // is shown. Once the notice succeeds, 9900 asks the caller to end the app.
        if (loginResult.getCode() == SKPlayer.SKPlayerResultCode.PLAYER_UNREGISTERED) {
            CoreManager.getInstance().logout(nzAccount);
            
            SKResult<Void> dlgResult = LoginStatusManager.showUnregistered(activity);
            if (dlgResult.isSuccess()) {
                // 안내가 끝나면 앱 종료를 요청하는 코드를 반환한다.
                if (nzAccount != null) {
                    CoreManager.getInstance().logout(nzAccount);
                }
                return SKResult.getResult(9900);
            }
        }
        else if (loginResult.getCode() == SKPlayer.SKPlayerResultCode.PLAYER_PUNISHMENT) {
            CoreManager.getInstance().logout(nzAccount);
            
            LoginData loginData = loginResult.getContent();
            SKResult<Void> dlgResult = LoginStatusManager.showPunishment(activity, loginData);
            if (dlgResult.isSuccess()) {
                // 안내가 끝나면 앱 종료를 요청하는 코드를 반환한다.
                return SKResult.getResult(9900);
            }
        }
        
        // For other codes, or when a notice did not succeed, this returns success so the caller
        // falls back to the original login result.
        return SKResult.getSuccessResult();
    }
    
    /**
     * 인터페이스 객체 브로커 초기화
     */
    private static void initInterfaceBroker() {
        InterfaceBrokerManager.registerInterfaceBroker("SKNS://Auth.login", new InterfaceBrokerManager.InterfaceBroker() {
            @Override
            public SKResult<?> request(Activity activity, InterfaceBrokerManager.InterfaceRequest request) {
                SKResult<Void> result;
                
                // Only the key's presence is checked. A null value reaches login, which answers
                // 4000. A non-null value must be a String.
                if (!request.containsParameterKey("idpCode")) {
                    result = SKResult.getResult(4000, "idpCode is null");
                    return result;
                }
                
                String idpCode = (String) request.getParameter("idpCode");
                // Uses the activity passed with the broker request, not the one stored by
                // SKApplication.
                result = login(activity, idpCode);
                
                return result;
            }
        });
        
        InterfaceBrokerManager.registerInterfaceBroker("SKNS://Auth.logout", new InterfaceBrokerManager.InterfaceBroker() {
            @Override
            public SKResult<?> request(Activity activity, InterfaceBrokerManager.InterfaceRequest request) {
                SKResult<?> result = logout();
                return result;
            }
        });
        
        InterfaceBrokerManager.registerInterfaceBroker("SKNS://Auth.authorize", new InterfaceBrokerManager.InterfaceBroker() {
            @Override
            public SKResult<?> request(Activity activity, InterfaceBrokerManager.InterfaceRequest request) {
                SKResult<?> result;
                
                if (!request.containsParameterKey("account")) {
                    result = SKResult.getResult(4000, "account is null");
                    return result;
                }
                
                // The account parameter must be a map of account fields, because the cast is
                // unchecked.
                SKAccount account = new SKAccount((Map<String, Object>) request.getParameter("account")); 
                result = authorize(account);
                
                return result;
            }
        });
        
        InterfaceBrokerManager.registerInterfaceBroker("SKNS://Auth.unauthorize", new InterfaceBrokerManager.InterfaceBroker() {
            @Override
            public SKResult<?> request(Activity activity, InterfaceBrokerManager.InterfaceRequest request) {
                SKResult<?> result = unauthorize();
                return result;
            }
        });
        
        InterfaceBrokerManager.registerInterfaceBroker("SKNS://Auth.isAuthorized", new InterfaceBrokerManager.InterfaceBroker() {
            @Override
            public SKResult<?> request(Activity activity, InterfaceBrokerManager.InterfaceRequest request) {
                boolean isAuthorized = isAuthorized();
                
                Map<String, Object> content = new LinkedHashMap<String, Object>();
                content.put("isAuthorized", isAuthorized);
                SKResult<Map<String, Object>> result = SKResult.getSuccessResult(content);
                return result;
            }
        });
        
        InterfaceBrokerManager.registerInterfaceBroker("SKNS://Auth.getAccount", new InterfaceBrokerManager.InterfaceBroker() {
            @Override
            public SKResult<?> request(Activity activity, InterfaceBrokerManager.InterfaceRequest request) {
                SKAccount account = getAccount();
                
                Map<String, Object> content = new LinkedHashMap<String, Object>();
                content.put("account", account);
                SKResult<Map<String, Object>> result = SKResult.getSuccessResult(content);
                return result;
            }
        });
        
        InterfaceBrokerManager.registerInterfaceBroker("SKNS://Auth.getAccessToken", new InterfaceBrokerManager.InterfaceBroker() {
            @Override
            public SKResult<?> request(Activity activity, InterfaceBrokerManager.InterfaceRequest request) {
                String accessToken = getAccessToken();
                
                Map<String, Object> content = new LinkedHashMap<String, Object>();
                content.put("accessToken", accessToken);
                SKResult<Map<String, Object>> result = SKResult.getSuccessResult(content);
                return result;
            }
        });
    }
}
