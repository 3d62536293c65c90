/*
 * Runs SDK startup, resume, pause and activity-result handling around the CoreManager singleton,
 * with the locked steps serialized on a shared lock. start sets the starting flag and runs
 * startImpl, which initializes the core with a server set chosen by server type, tries auto login,
 * loads and checks infodesk data, handles login errors, may show the agreement screen, and finally
 * replays any buffered activity result. resume() does work only after pause has set paused and
 * while neither a start nor an IdP login is running; resume(SKAccount) logs in again with a given
 * account. onActivityResult buffers results while starting, or when IdP handling fails, and
 * startImpl always clears that buffer. Code 9900 from these steps, and code 9001 from the
 * agreement screen, kill the app process.
 */
package com.pridemex.sdk;

import android.app.Activity;
import android.content.Intent;

import com.welrador.zinny.NZAccount;
import com.welrador.zinny.NZLog;
import com.welrador.zinny.NZResult;
import com.welrador.zinny.auth.LoginData;
import com.welrador.zinny.core.Configuration;
import com.welrador.zinny.core.CoreManager;
import com.welrador.zinny.core.ServerInfo;
import com.welrador.zinny.idp.IdpAuthManager;
import com.welrador.zinny.infodesk.InfodeskData;
import com.welrador.zinny.util.AppUtil;
import com.pridemex.sdk.ui.AgreementManager;

/**
 * SDK 주요 기능 구현
 */
class CoreImpl {

    private static final String TAG = "CoreImpl";

    /**
     * Monitor held by start and by the locked work of both resume variants, so only one of them
     * runs at a time; pause and onActivityResult do not take it.
     */
    private static final Object lock = new Object();

    /**
     * True only while a locked start or resume body runs; each sets it inside the lock and clears
     * it in finally. While it is set, resume() does nothing and onActivityResult buffers its
     * result.
     */
    private static boolean starting = false;
    /**
     * Set by the first pause call and never cleared here, so calls to resume() before any pause
     * are treated as the first call and do nothing.
     */
    private static boolean paused = false;

    /**
     * Activity result held for startImpl to replay through the IdP login; startImpl's finally sets
     * it to null on every exit, so each buffered result is tried at most once.
     */
    private static ActivityResultData activityResultData = null;

    private CoreImpl() {
    }

    /**
     * Returns success carrying CoreManager's authorized state after startImpl; on failure returns
     * startImpl's code and description with false, and any exception becomes code 4001 with false.
     */
    static SKResult<Boolean> start(Activity activity, SKConfiguration configuration) {
        NZLog.i(TAG, "start: " + activity + " : " + configuration);

        synchronized (lock) {
            try {
                starting = true;

                SKResult<Void> startResult = startImpl(activity, configuration);
                if (startResult.isSuccess()) {
                    boolean authorized = CoreManager.getInstance().isAuthorized();
                    return SKResult.getSuccessResult(authorized);
                } else {
                    int resultCode = startResult.getCode();
                    // Code 9900 kills the process before the result is returned, so the caller may
                    // never see it.
                    if (resultCode == 9900) {
                        AppUtil.killAppProcess();
                    }

                    return SKResult.getResult(resultCode, startResult.getDescription(), false);
                }
            } catch (Exception e) {
                NZLog.e(TAG, e.toString(), e);
                return SKResult.getResult(4001, e.toString(), false);
            } finally {
                // Cleared even on exception so later resume() calls and activity results are not
                // treated as part of this start.
                starting = false;
            }
        }
    }

    /**
     * The guard chain returns plain success without touching the core when a start is running,
     * before the first pause, or while an IdP login is in progress; only the last branch takes the
     * lock and does work.
     */
    static SKResult<Void> resume() {
        NZLog.i(TAG, "resume");

        if (starting) {
            NZLog.i(TAG, "resume: already starting");
        } else if (!paused) {
            NZLog.i(TAG, "resume: first call");
        } else if (IdpAuthManager.isIdpLoginProcess()) {
            NZLog.i(TAG, "resume: IdpAuthManager.isIdpLoginProcess");
        } else {
            synchronized (lock) {
                try {
                    //로그인 처리
                    if (SKAuth.isAuthorized()) {
                        starting = true;

                        NZLog.d(TAG, "resume: autologin");
                        // The auto-login result is kept even on failure, because the infodesk data
                        // is used either way.
                        NZResult<LoginData> autoLoginResult = CoreManager.getInstance().autoLogin();

                        //오류가 발생한 경우에도 인포덱크 정보 사용한다.
                        InfodeskData infodeskData = CoreManager.getInstance().getInfodesk();
                        // With no cached infodesk, the auto-login result is returned as is and the
                        // open check is skipped.
                        if (infodeskData == null) {
                            return SKResult.getResult(autoLoginResult);
                        }

                        Activity activity = SKApplication.getActivity();

                        //오픈 확인
                        SKInfodesk infodesk = new SKInfodesk(infodeskData);
                        SKResult<Void> handleInfodeskResult = SKInfodesk.handleInfodesk(activity, infodesk);
                        if (!handleInfodeskResult.isSuccess()) {
                            return SKResult.getResult(handleInfodeskResult);
                        }

                        // Code 3002 is handled like success here: the core is resumed and its
                        // result returned.
                        if (autoLoginResult.isSuccess() || autoLoginResult.getCode() == 3002) {
                            NZResult<Void> result = CoreManager.getInstance().resume();
                            return SKResult.getResult(result);
                        } else {
                            // Other failures go to SKAuth; if it handles them, the original
                            // auto-login failure is still reported, and code 9900 from it kills
                            // the process.
                            SKResult<Void> handleLoginResult = SKAuth.handleLoginResult(activity, CoreManager.getInstance().getAuthData(), autoLoginResult);
                            if (handleLoginResult.isSuccess()) {
                                return SKResult.getResult(autoLoginResult);
                            } else {
                                int resultCode = handleLoginResult.getCode();
                                if (resultCode == 9900) {
                                    AppUtil.killAppProcess();
                                }

                                return SKResult.getResult(handleLoginResult);
                            }
                        }
                    } else {
                        // Unauthorized path: no login refresh runs, so the infodesk is loaded
                        // fresh before the open check.
                        Activity activity = SKApplication.getActivity();

                        //오픈 확인: 인증되지 않은 경우만 확인 한다.
                        NZResult<InfodeskData> loadInfodeskResult = CoreManager.getInstance().loadInfodesk();
                        NZLog.d(TAG, "loadInfodeskResult: " + loadInfodeskResult);

                        if (!loadInfodeskResult.isSuccess()) {
                            NZLog.w(TAG, "loadInfodeskResult is failed: " + loadInfodeskResult);
                            return SKResult.getResult(loadInfodeskResult);
                        }

                        InfodeskData infodeskData = CoreManager.getInstance().getInfodesk();

                        SKInfodesk infodesk = new SKInfodesk(infodeskData);
                        SKResult<Void> handleInfodeskResult = SKInfodesk.handleInfodesk(activity, infodesk);
                        if (!handleInfodeskResult.isSuccess()) {
                            return SKResult.getResult(handleInfodeskResult);
                        }

                        // No core resume happens while unauthorized.
                        return SKResult.getSuccessResult();
                    }
                } catch (Exception e) {
                    NZLog.e(TAG, e.toString(), e);
                    return SKResult.getResult(4001, e.toString());
                } finally {
                    starting = false;
                }
            }
        }

        // Reached only through the three guard branches above.
        return SKResult.getSuccessResult();
    }

    /**
     * Unlike resume(), this has no starting, paused or IdP guard; it always loads the infodesk
     * first, then authorizes with the given account, and resumes the core only if that login
     * succeeds.
     */
    static SKResult<Void> resume(SKAccount account) {
        NZLog.i(TAG, "resume: " + account);

        synchronized (lock) {
            try {
                starting = true;

                Activity activity = SKApplication.getActivity();

                NZLog.d(TAG, "resume: login");

                //오픈 확인
                NZResult<InfodeskData> loadInfodeskResult = CoreManager.getInstance().loadInfodesk();
                NZLog.d(TAG, "loadInfodeskResult: " + loadInfodeskResult);

                if (!loadInfodeskResult.isSuccess()) {
                    NZLog.w(TAG, "loadInfodeskResult is failed: " + loadInfodeskResult);
                    return SKResult.getResult(loadInfodeskResult);
                }

                InfodeskData infodeskData = CoreManager.getInstance().getInfodesk();

                SKInfodesk infodesk = new SKInfodesk(infodeskData);
                SKResult<Void> handleInfodeskResult = SKInfodesk.handleInfodesk(activity, infodesk);
                if (!handleInfodeskResult.isSuccess()) {
                    return SKResult.getResult(handleInfodeskResult);
                }

                //로그인 처리: 로그인 재시도 후 싱크를 진행한다.
                NZAccount authData = new NZAccount(account.getObject());
                NZResult<LoginData> loginResult = CoreManager.getInstance().authorize(authData, false);

                if (loginResult.isSuccess()) {
                    NZResult<Void> result = CoreManager.getInstance().resume();
                    return SKResult.getResult(result);
                } else {
                    SKResult<Void> handleLoginResult = SKAuth.handleLoginResult(activity, CoreManager.getInstance().getAuthData(), loginResult);
                    if (handleLoginResult.isSuccess()) {
                        return SKResult.getResult(loginResult);
                    } else {
                        int resultCode = handleLoginResult.getCode();
                        if (resultCode == 9900) {
                            AppUtil.killAppProcess();
                        }

                        return SKResult.getResult(handleLoginResult);
                    }
                }
            } catch (Exception e) {
                NZLog.e(TAG, e.toString(), e);
                return SKResult.getResult(4001, e.toString());
            } finally {
                starting = false;
            }
        }
    }

    /**
     * Sets paused even when the core pause fails or the user is unauthorized, which is what lets
     * later resume() calls do work.
     */
    static SKResult<Void> pause() {
        NZLog.i(TAG, "pause");

        try {
            paused = true;

            if (SKAuth.isAuthorized()) {
                NZResult<Void> result = CoreManager.getInstance().pause();
                return SKResult.getResult(result);
            } else {
                return SKResult.getSuccessResult();
            }
        } catch (Exception e) {
            NZLog.e(TAG, e.toString(), e);
            return SKResult.getResult(4001, e.toString());
        }
    }

    /**
     * Ignored once authorized. During start the result is buffered for startImpl; otherwise it
     * goes to IdpAuthManager and is buffered only if that fails, so the next startImpl can retry
     * it.
     */
    static void onActivityResult(int requestCode, int resultCode, Intent data) {
        NZLog.d(TAG, "onActivityResult: " + requestCode + " : " + resultCode);

        if (!SKAuth.isAuthorized()) {
            if (starting) {
                //시작 처리 중이면 임시로 값을 가지고 있다가 start 처리 완료 후 적용
                activityResultData = new ActivityResultData(requestCode, resultCode, data);
                NZLog.d(TAG, "onActivityResult: save activityResultData");
            } else {
                NZResult<Void> onActivityResultResult = IdpAuthManager.onActivityResult(requestCode, resultCode, data);
                NZLog.d(TAG, "onActivityResultResult: " + onActivityResultResult);

                if (!onActivityResultResult.isSuccess()) {
                    activityResultData = new ActivityResultData(requestCode, resultCode, data);
                    NZLog.d(TAG, "onActivityResult: save activityResultData");
                }
            }
        }
    }

    /**
     * Steps run in a fixed order: init, auto login, infodesk load and check, login-error handling,
     * agreement, buffered IdP replay. Each failure returns early, and the finally block still
     * clears the buffer.
     */
    private static SKResult<Void> startImpl(Activity activity, SKConfiguration cfg) {
        NZLog.d(TAG, "startImpl");

        try {
            // The Configuration is built from the caller's map, and a serverInfo entry is then
            // added to it.
            Configuration configuration = new Configuration(cfg.getObject());

            //서버 정보 설정
            if (cfg.getServerType() == SKConfiguration.SKServerType.BETA) {
                ServerInfo serverInfo = new ServerInfo("skns_beta",
                        "https://info-beta.service.example:20170",
                        "wss://session-beta.service.example:20280",
                        "https://oa-beta.service.example:20371");

                configuration.put("serverInfo", serverInfo);
            } else {
                ServerInfo serverInfo = new ServerInfo("skns_live",
                        "https://info.service.example",
                        "wss://session.service.example",
                        "https://oa.service.example");

                configuration.put("serverInfo", serverInfo);
            }

            // An init failure returns before any login is tried.
            NZResult<Void> initResult = CoreManager.getInstance().init(activity, configuration);
            NZLog.d(TAG, "initResult: " + initResult);

            if (!initResult.isSuccess()) {
                NZLog.w(TAG, "initResult is failed: " + initResult);
                return SKResult.getResult(initResult);
            }

            // A failure here is not returned yet, because the infodesk and terms must be handled
            // first.
            NZResult<LoginData> autoLoginResult = CoreManager.getInstance().autoLogin();
            NZLog.d(TAG, "autoLoginResult: " + autoLoginResult);

            // The infodesk is loaded only while the core state ordinal is below START; at START or
            // later, the data from getInfodesk is used without loading it again.
            if (CoreManager.getInstance().getState().ordinal() < CoreManager.CoreState.START.ordinal()) {
                NZResult<InfodeskData> loadInfodeskResult = CoreManager.getInstance().loadInfodesk();
                NZLog.d(TAG, "loadInfodeskResult: " + loadInfodeskResult);

                if (!loadInfodeskResult.isSuccess()) {
                    NZLog.w(TAG, "loadInfodeskResult is failed: " + loadInfodeskResult);
                    return SKResult.getResult(loadInfodeskResult);
                }
            }

            InfodeskData infodeskData = CoreManager.getInstance().getInfodesk();

            // Built on every path that gets this far, and reused for the agreement screen below.
            SKInfodesk infodesk = new SKInfodesk(infodeskData); //항상

            SKResult<Void> handleInfodeskResult = SKInfodesk.handleInfodesk(activity, infodesk);
            if (!handleInfodeskResult.isSuccess()) {
                NZLog.w(TAG, "handleInfodesk failed: " + handleInfodeskResult);
                return SKResult.getResult(handleInfodeskResult);
            }


            // Code 20010 returns success at once and skips both the agreement and the buffered
            // replay. Code 3002 falls through as if login succeeded. For other codes, SKAuth
            // handles the error; if that works and the error is not an auth error, the failure is
            // returned, while auth errors continue to the agreement.
            if (!autoLoginResult.isSuccess()) { //로그인이 필요한 경우
                if (autoLoginResult.getCode() == 20010) {
                    return SKResult.getSuccessResult();
                } else if (autoLoginResult.getCode() != 3002) { //재시도 없음
                    SKResult<Void> handleLoginResult = SKAuth.handleLoginResult(activity, CoreManager.getInstance().getAuthData(), autoLoginResult);
                    if (handleLoginResult.isSuccess()) {
                        if (!CoreManager.getInstance().isAuthError(autoLoginResult)) { //핸들링 가능한 오류는 약관 완료후 처리
                            return SKResult.getResult(autoLoginResult);
                        }
                    } else {
                        NZLog.w(TAG, "handleLoginResult failed: " + handleLoginResult);
                        return SKResult.getResult(handleLoginResult);
                    }
                }
            }

            NZLog.d(TAG, "startImpl: authorized: " + CoreManager.getInstance().isAuthorized());

            // The agreement is shown when unauthorized or when new terms exist. After a successful
            // agreement, the agreement info is saved only if already authorized, and a failed save
            // is returned.
            if (!CoreManager.getInstance().isAuthorized() ||
                    SKTerms.hasNewTerms()) {
                //인증 되지 않았거나 새로운 약관이 있는 경우에 약관 동의 화면 표시
                AgreementManager agreementManager = new AgreementManager();
                SKResult<Void> agreementResult = agreementManager.showAgreement(activity, infodesk);
                if (agreementResult.isSuccess()) { //약관 동의 성공
                    //현재 인증 상태에서 약관 동의 완료 전송
                    if (CoreManager.getInstance().isAuthorized()) {
                        SKResult<Void> saveAgreementInfoResult = AgreementManager.saveAgreementInfo(activity);
                        if (!saveAgreementInfoResult.isSuccess()) {
                            return SKResult.getResult(saveAgreementInfoResult);
                        }
                    }
                } else {
                    NZLog.w(TAG, "agreementResult failed: " + agreementResult);

                    int resultCode = agreementResult.getCode();
                    // Codes 9900 and 9001 both kill the process; any other failure code is simply
                    // returned.
                    if (resultCode == 9900) {
                        AppUtil.killAppProcess();
                    } else if (resultCode == 9001) {
                        AppUtil.killAppProcess();
                    }

                    return SKResult.getResult(agreementResult); //약관 동의 실패
                }
            }

            //로그인 처리가 진행 중이지 않을 때만 처리(1회만 동작해야 하기 때문에 데이터 존재 확인 함)
            if (!CoreManager.getInstance().isAuthorized() &&
                    activityResultData != null) {
                NZResult<NZAccount> onActivityResultAndLoginResult =
                        IdpAuthManager.onActivityResultAndIdpLogin(activityResultData.getRequestCode(), activityResultData.getResultCode(), activityResultData.getData());
                NZLog.i(TAG, "onActivityResultAndLoginResult: " + onActivityResultAndLoginResult);
                if (onActivityResultAndLoginResult.isSuccess()) {
                    NZAccount nzAccount = onActivityResultAndLoginResult.getContent();
                    SKAccount account = new SKAccount(nzAccount.getObject());
                    SKResult<Void> manualLoginResult = SKAuth.authorize(account);
                    NZLog.i(TAG, "manualLoginResult: " + manualLoginResult);
                }
            }

            return SKResult.getSuccessResult();
        } finally {
            // Runs on every exit, exceptions included, so a buffered result is never replayed by a
            // second start.
            activityResultData = null;
        }
    }

    /**
     * Holds the three onActivityResult arguments until startImpl replays them; the fields are
     * package-private and set only by the constructor here.
     */
    public static class ActivityResultData {
        int requestCode;
        int resultCode;
        Intent data;

        public ActivityResultData(int requestCode, int resultCode, Intent data) {
            this.requestCode = requestCode;
            this.resultCode = resultCode;
            this.data = data;
        }

        public int getRequestCode() {
            return requestCode;
        }

        public int getResultCode() {
            return resultCode;
        }

        public Intent getData() {
            return data;
        }
    }
}
