/*
 * Acts as the static entry point for the SDK's application lifecycle, holding the activity,
 * configuration, version and two state flags shared by every caller. start stores the activity and
 * runs a one-time, lock-guarded initialization that loads the configuration, reads the version
 * resource, initializes every module and registers broker handlers. It then delegates to
 * CoreImpl.start and marks the application started on success. resume and pause forward to
 * CoreImpl only after a successful start. Each blocking call has a callback variant that runs it
 * in an AsyncTask and delivers the result in onPostExecute.
 */
package com.pridemex.sdk;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.welrador.zinny.NZLog;
import com.welrador.zinny.common.AsyncTaskManager;
import com.welrador.zinny.common.SdkManager;
import com.welrador.zinny.core.CoreManager;
import com.welrador.zinny.util.ResourceUtil;
import com.pridemex.sdk.broker.InterfaceBrokerManager;
import com.pridemex.sdk.push.PushService;
import com.pridemex.sdk.ui.AgreementManager;
import com.pridemex.sdk.ui.AppUpdateManager;
import com.pridemex.sdk.ui.IdpCheckManager;
import com.pridemex.sdk.ui.InfodeskNoticeManager;
import com.pridemex.sdk.util.ImageDownloader;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * SKNS SDK 애플리케이션의 generic한 정보에 관한 public API을 제공합니다.
 */
public class SKApplication {
    /**
     * All state in this class is static. sdkVersion stays "0.0.0" unless initialize reads a
     * non-empty version resource. configuration stays null until initialize succeeds. initialized
     * and started decide whether initialization reruns and whether lifecycle calls reach CoreImpl.
     */
    private static final String TAG = "SKApplication";
    
    /** SKNS SDK 버전 */
    private static String sdkVersion = "0.0.0";
    /** Application configuration */
    private static SKConfiguration configuration;
    
    /** 애플리케이션 액티비티 **/
    private static Activity activity;
    
    /** 초기화 used by initialize */
    private static Object initLock = new Object();
    /** 애플리케이션 초기화 여부 */ 
    private static boolean initialized = false;
    /** 애플리케이션 시작 여부 */
    private static boolean started = false;
    
    /**
     * Every member is static, so the class is never instantiated.
     */
    private SKApplication() {
    }
    
    /**
     * SKNS SDK 버전을 반환
     * @return  SDK 버전
     */
    public static String getSdkVersion() {
        return sdkVersion;
    }
    
    /**
     * SKNS SDK 시작을 위한 애플리케이션 설정을 반환
     * @return  애플리케이션 설정
     */
    public static SKConfiguration getConfiguration() {
        // Returns null until the first successful initialize. After that it does not change,
        // because initialize returns early once initialized is true.
        return configuration;
    }
    
    /**
     * SKNS 서비스 애플리케이션을 시작
     * @param activity  애플리케이션 액티비티
     * @return  애플리케이션 시작 결과 객체
     */
    public static SKResult<Boolean> start(Activity activity) {
        NZLog.d(TAG, "start: " + activity);
        
        SKResult<Boolean> result;
        
        try {
            // A null activity returns code 4000 before any field is touched, so a previously
            // stored activity is kept.
            if (activity == null) {
                result = SKResult.getResult(4000, "activity is null");
                return result;
            }
            
            // The activity is stored before initialization, so getActivity returns it even when
            // initialize or CoreImpl.start later fails.
            SKApplication.activity = activity;
            
            // 애플리케이션 설정 초기화
            SKResult<Void> initResult = SKApplication.initialize(activity);
            NZLog.i(TAG, "initResult: " + initResult);
            // A failed initialization is rewrapped as a Boolean result with content false, keeping
            // its code and description.
            if (!initResult.isSuccess()) {
                result = SKResult.getResult(initResult.getCode(), initResult.getDescription(), false);
                return result;
            }
            
            // CoreImpl.start is called on every start call, even after an earlier success. Only
            // the initialization step is skipped once it has succeeded.
            result = CoreImpl.start(activity, configuration);
            NZLog.i(TAG, "startResult: " + result);
            
            // started is only ever set to true here; nothing in this class sets it back to false.
            if (result.isSuccess()) {
                started = true;
            }
        } catch (Exception e) {
            // Exceptions from storing the activity or from CoreImpl.start become code 4001 with
            // content false. initialize catches its own exceptions and returns them as a failed
            // result.
            NZLog.e(TAG, e.toString(), e);
            result = SKResult.getResult(4001, e.toString(), false);
        }
        
        return result;
    }
    
    /**
     * 논-블럭킹 방식으로 SKNS 서비스 애플리케이션을 시작
     * @param activity  애플리케이션 액티비티
     * @param callback  애플리케이션 시작 결과 객체를 받기 위한 callback 함수
     */
    public static void start(final Activity activity, final SKResultCallback<Boolean> callback) {
        // Runs the blocking start in doInBackground and hands the result to the callback in
        // onPostExecute. A null callback still starts the application but discards the result.
        AsyncTask<Object, Integer, SKResult<Boolean>> task = new AsyncTask<Object, Integer, SKResult<Boolean>>() {
            @Override
            protected void onPreExecute() {
            }
            
            @Override
            protected SKResult<Boolean> doInBackground(Object... params) {
                return start(activity);
            }
            
            @Override
            protected void onPostExecute(SKResult<Boolean> result) {
                if (callback != null) {
                    callback.onResult(result);
                }
            }
        };
        
        AsyncTaskManager.execute(task);
    }
    
    /**
     * 애플리케이션 resume 명령을 전송
     * @return  애플리케이션 resume 결과 객체
     */
    public static SKResult<Void> resume() {
        NZLog.d(TAG, "resume");
        // Before a successful start this returns success without calling CoreImpl, so a resume
        // issued early is a no-op.
        return started ? CoreImpl.resume() : SKResult.getSuccessResult();
    }
    
    /**
     * 논-블럭킹 방식으로 애플리케이션 resume 명령을 전송
     * @param callback  애플리케이션 resume 결과 객체를 받기 위한 callback 함수
     */
    public static void resume(final SKResultCallback<Void> callback) {
        // Same AsyncTask pattern as the asynchronous start, wrapping resume().
        AsyncTask<Object, Integer, SKResult<Void>> task = new AsyncTask<Object, Integer, SKResult<Void>>() {
            @Override
            protected void onPreExecute() {
            }
            
            @Override
            protected SKResult<Void> doInBackground(Object... params) {
                return resume();
            }
            
            @Override
            protected void onPostExecute(SKResult<Void> result) {
                if (callback != null) {
                    callback.onResult(result);
                }
            }
        };
        
        AsyncTaskManager.execute(task);
    }
    
    /**
     * 애플리케이션 resume 명령을 전송
     * @param account   SKAccount
     * @return  애플리케이션 resume 결과 객체
     */
    public static SKResult<Void> resume(SKAccount account) {
        NZLog.d(TAG, "resume");
        
        SKResult<Void> result;
        // The null check comes before the started check, so a null account yields code 4000 even
        // when the application has not started.
        if (account == null) {
            result = SKResult.getResult(4000, "account is null");
            return result;
        }
        
        // With a non-null account, this behaves like resume() but forwards the account to
        // CoreImpl.
        return started ? CoreImpl.resume(account) : SKResult.getSuccessResult();
    }
    
    /**
     * 논-블럭킹 방식으로 애플리케이션 resume 명령을 전송
     * @param callback  애플리케이션 resume 결과 객체를 받기 위한 callback 함수
     */
    public static void resume(final SKAccount account, final SKResultCallback<Void> callback) {
        // Wraps resume(account) in an AsyncTask; the account is captured as final for the
        // background call.
        AsyncTask<Object, Integer, SKResult<Void>> task = new AsyncTask<Object, Integer, SKResult<Void>>() {
            @Override
            protected void onPreExecute() {
            }
            
            @Override
            protected SKResult<Void> doInBackground(Object... params) {
                return resume(account);
            }
            
            @Override
            protected void onPostExecute(SKResult<Void> result) {
                if (callback != null) {
                    callback.onResult(result);
                }
            }
        };
        
        AsyncTaskManager.execute(task);
    }
    
    /**
     * 애플리케이션 pause 명령을 전송
     * @return  애플리케이션 pause 결과 객체
     */
    public static SKResult<Void> pause() {
        NZLog.d(TAG, "pause");
        // Like resume, this reports success without calling CoreImpl until start has succeeded.
        return started ? CoreImpl.pause() : SKResult.getSuccessResult();
    }
    
    /**
     * 논-블럭킹 방식으로 애플리케이션 pause 명령을 전송
     * @param callback  애플리케이션 pause 결과 객체를 받기 위한 callback 함수
     */
    public static void pause(final SKResultCallback<Void> callback) {
        // Same AsyncTask pattern, wrapping pause().
        AsyncTask<Object, Integer, SKResult<Void>> task = new AsyncTask<Object, Integer, SKResult<Void>>() {
            @Override
            protected void onPreExecute() {
            }
            
            @Override
            protected SKResult<Void> doInBackground(Object... params) {
                return pause();
            }
            
            @Override
            protected void onPostExecute(SKResult<Void> result) {
                if (callback != null) {
                    callback.onResult(result);
                }
            }
        };
        
        AsyncTaskManager.execute(task);
    }
    
    /* package */ static Activity getActivity() {
        // Returns the activity from the most recent start call with a non-null argument, or null
        // if there has been none.
        return activity;
    }
    
    /**
     * SKNS SDK 시작을 위한 애플리케이션 설정을 (최초 한 번만) 초기화
     * @param activity  애플리케이션 액티비티
     * @return  애플리케이션 설정 초기화 결과 객체
     */
    private static SKResult<Void> initialize(Activity activity) {
        NZLog.d(TAG, "initialize");
        
        SKResult<Void> result;
        
        // Concurrent start calls serialize on initLock. The first performs initialization; a
        // waiting caller then sees initialized true and returns success without reloading
        // anything.
        synchronized (initLock) {
            try {
                if (initialized) {
                    result = SKResult.getSuccessResult();
                    return result;
                }
                
                // 애플리케이션 설정 로드
                SKResult<SKConfiguration> loadConfigResult = SKConfiguration.loadConfiguration(activity);
                // On a load failure the loaded result's code is returned and initialized stays
                // false, so the next start retries the whole sequence.
                if (!loadConfigResult.isSuccess()) {
                    NZLog.w(TAG, "loadConfigResult is failed");
                    result = SKResult.getResult(loadConfigResult);
                    return result;
                }
                
                // 애플리케이션 설정
                if (CoreManager.getInstance().getConfiguration() != null) {
                    configuration = new SKConfiguration(CoreManager.getInstance().getConfiguration());
                } else {
                    configuration = loadConfigResult.getContent();
                }
                
                // SKNS SDK 버전
                String sdkVer = ResourceUtil.getString(activity, "skns_sdk_version");
                // An empty or missing version resource leaves both SdkManager and sdkVersion
                // unchanged, so sdkVersion remains "0.0.0" or its earlier value.
                if (!TextUtils.isEmpty(sdkVer)) {
                    SdkManager.setSdkVersion(sdkVer);
                    sdkVersion = sdkVer;    
                }
                
                // 모듈 초기화
                initModule(activity, configuration);
                
                // The flag is set only after initModule returns. If a module throws, the next
                // start reruns every module initialization and broker registration.
                initialized = true;
                result = SKResult.getSuccessResult();
            } catch (Exception e) {
                NZLog.e(TAG, e.toString(), e);
                // The failure is reported as code 4001 with the exception text, and initialized
                // stays false.
                result = SKResult.getResult(4001, e.toString());
            }
        }
        
        return result;
    }
    
    /**
     * 모듈 초기화
     * @param context   애플리케이션 컨텍스트
     * @param config    애플리케이션 설정
     */
    private static void initModule(Context context, SKConfiguration config) {
        // Each module is initialized with the activity passed to start as its context. The
        // configuration goes only to the managers that take it, and broker registration comes
        // last.
        SKAuth.initialize(context);
        SKInfodesk.initialize(context);
        SKItem.initialize(context);
        SKItemDelivery.initialize(context);
        SKLocalPlayer.initialize(context);
        SKPlayer.initialize(context);
        SKLogBucket.initialize(context);
        SKPromotion.initialize(context);
        SKPromotionUI.initialize(context);
        SKCoupon.initialize(context);
        SKPush.initialize(context);
        SKSystem.initialize(context);
        
        AgreementManager.initialize(context, config);
        AppUpdateManager.initialize(config);
        InfodeskNoticeManager.initialize(config);
        IdpCheckManager.initialize(context);
        PushService.initialize(context);
        ImageDownloader.initialize(context);
        
        initInterfaceBroker();
    }
    
    /**
     * 인터페이스 객체 브로커 초기화
     */
    private static void initInterfaceBroker() {
        // The account parameter is optional. If present, its value is treated as a map and wrapped
        // in an SKAccount, and resume(account) is called. For example, a request with {"account":
        // {...}} takes that path, while a request without the key calls the plain resume().
        InterfaceBrokerManager.registerInterfaceBroker("SKNS://Application.resume", new InterfaceBrokerManager.InterfaceBroker() {
            @Override
            public SKResult<?> request(Activity activity, InterfaceBrokerManager.InterfaceRequest request) {
                SKAccount account = null;
                
                if (request.containsParameterKey("account")) {
                    account = new SKAccount((Map<String, Object>) request.getParameter("account"));
                }
                
                SKResult<?> result;
                if (account == null) {
                    result = resume();
                } else {
                    result = resume(account);
                }
                
                return result;
            }
        });

        // Takes no parameters and returns pause() directly, so it also reports success before
        // start has succeeded.
        InterfaceBrokerManager.registerInterfaceBroker("SKNS://Application.pause", new InterfaceBrokerManager.InterfaceBroker() {
            @Override
            public SKResult<?> request(Activity activity, InterfaceBrokerManager.InterfaceRequest request) {
                SKResult<?> result = pause();
                return result;
            }
        });

        // Registration happens after sdkVersion has been read, so the handler returns the resolved
        // version, e.g. {"sdkVersion": "0.0.0"} when the resource was empty.
        InterfaceBrokerManager.registerInterfaceBroker("SKNS://Application.getSdkVersion", new InterfaceBrokerManager.InterfaceBroker() {
            @Override
            public SKResult<?> request(Activity activity, InterfaceBrokerManager.InterfaceRequest request) {
                String sdkVersion = getSdkVersion();
                
                Map<String, Object> content = new LinkedHashMap<String, Object>();
                content.put("sdkVersion", sdkVersion);
                SKResult<Map<String, Object>> result = SKResult.getSuccessResult(content);
                return result;
            }
        });

        // Returns the configuration object itself under the "configuration" key. It is non-null
        // here, since registration only runs after the configuration has been assigned.
        InterfaceBrokerManager.registerInterfaceBroker("SKNS://Application.getConfiguration", new InterfaceBrokerManager.InterfaceBroker() {
            @Override
            public SKResult<?> request(Activity activity, InterfaceBrokerManager.InterfaceRequest request) {
                SKConfiguration config = getConfiguration();
                
                Map<String, Object> content = new LinkedHashMap<String, Object>();
                content.put("configuration", config);
                SKResult<Map<String, Object>> result = SKResult.getSuccessResult(content);
                return result;
            }
        });
    }
}
