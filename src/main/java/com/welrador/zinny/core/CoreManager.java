/*
 * Keeps the SDK's single sign-in state and talks to three servers. init stores the activity and
 * configuration, loadInfodesk fetches the infodesk that supplies the session address, and
 * authorize signs in at the oa server, opens the session and loads the player. Info requests go
 * over HTTPS with the access token in a header, while player data goes through SessionService. The
 * state moves from NONE to INIT on init, to START on a full sign-in or resume, to PAUSE on pause,
 * and back to INIT whenever forget clears the token, the player and the stored account. init must
 * come first, because every request reads the configuration and the context.
 */
package com.welrador.zinny.core;

import android.app.Activity;
import android.content.Context;

import com.welrador.zinny.NZAccount;
import com.welrador.zinny.NZLog;
import com.welrador.zinny.NZResult;
import com.welrador.zinny.auth.LoginData;
import com.welrador.zinny.common.SdkManager;
import com.welrador.zinny.idp.IdpAuthManager;
import com.welrador.zinny.infodesk.InfodeskData;
import com.welrador.zinny.player.Player;
import com.welrador.zinny.player.PlayerService;
import com.welrador.zinny.server.HttpsClient;
import com.welrador.zinny.server.ServerRequest;
import com.welrador.zinny.server.ServerResult;
import com.welrador.zinny.session.SessionService;
import com.welrador.zinny.util.DeviceUtil;
import com.welrador.zinny.util.NetworkUtil;
import com.welrador.zinny.util.PreferenceUtil;
import com.welrador.zinny.util.json.JSONObject;
import com.welrador.zinny.util.json.JSONValue;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The client of the platform's servers: the infodesk (info server), the sign-in (oa server) and
 * the player's session (session server).
 */
public class CoreManager {

    private static final String TAG = "CoreManager";
    private static final String PREF_NAME = "NZ_AuthData";
    /**
     * 20 * 1000L = 20000 ms, a 20-second limit for infodesk and oa requests; request takes its own
     * limit instead.
     */
    private static final long TIMEOUT = 20 * 1000L;

    /** The states before START mean that no session has started. */
    public enum CoreState {
        NONE, INIT, START, PAUSE
    }

    public interface CoreStateListener {
        void onLogin();
    }

    /**
     * An eager singleton whose fields are volatile, so a write on one thread is seen by others,
     * but a sequence of writes such as the end of authorize is not atomic.
     */
    private static final CoreManager instance = new CoreManager();

    /**
     * Copy-on-write so that authorize can iterate while another thread adds a listener; a listener
     * added twice is called twice.
     */
    private final List<CoreStateListener> listeners = new CopyOnWriteArrayList<CoreStateListener>();
    private volatile Activity context;
    private volatile Configuration configuration;
    private volatile CoreState state = CoreState.NONE;
    private volatile InfodeskData infodesk;
    private volatile NZAccount authData;
    private volatile String accessToken;
    private volatile Player player;

    private CoreManager() {
    }

    public static CoreManager getInstance() {
        return instance;
    }

    public NZResult<Void> init(Activity activity, Configuration configuration) {
        NZLog.i(TAG, "init: " + configuration);
        if (activity == null) {
            return NZResult.getResult(4000, "activity is null");
        }
        if (configuration == null || configuration.getServerInfo() == null) {
            return NZResult.getResult(4000, "serverInfo is null");
        }
        this.context = activity;
        this.configuration = configuration;
        // Only the first init moves NONE to INIT; a later init replaces the activity and
        // configuration but keeps a START or PAUSE state.
        if (state == CoreState.NONE) {
            state = CoreState.INIT;
        }
        return NZResult.getSuccessResult();
    }

    public Context getContext() {
        return context;
    }

    public Configuration getConfiguration() {
        return configuration;
    }

    public String getAppId() {
        return configuration != null ? configuration.getAppId() : null;
    }

    public CoreState getState() {
        return state;
    }

    public InfodeskData getInfodesk() {
        return infodesk;
    }

    /** Asks the info server for this app's infodesk and keeps it. */
    public NZResult<InfodeskData> loadInfodesk() {
        NZLog.d(TAG, "loadInfodesk");
        // Checked first so an offline device gets 1001 at once instead of waiting out the
        // 20-second timeout.
        if (!NetworkUtil.isNetworkConnected(context)) {
            return NZResult.getResult(1001);
        }
        String appVersion = "";
        // A missing package version is only logged, and the request goes out with an empty
        // appVersion.
        try {
            appVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            NZLog.w(TAG, e.toString());
        }
        ServerRequest request = new ServerRequest("infodesk://v2/getInfodesk");
        request.putBody("appId", getAppId());
        request.putBody("market", configuration.getMarket());
        request.putBody("appVersion", appVersion);
        request.putBody("sdkVersion", SdkManager.getSdkVersion());
        request.putBody("osName", "android");
        ServerResult result = postInfo(request, TIMEOUT);
        if (!result.isSuccess()) {
            return NZResult.getResult(result);
        }
        // Kept for openSession, which reads the session address, timeout and heartbeat from it; a
        // failed load leaves any previous infodesk in place.
        infodesk = new InfodeskData(result.getContent());
        return NZResult.getSuccessResult(infodesk);
    }

    /** A request to the info server, e.g. "infodesk://v2/registerWhitelist". */
    public NZResult<Map<String, Object>> request(String uri, Map<String, Object> header, Map<String, Object> body, long timeoutMillis) {
        ServerResult result = postInfo(new ServerRequest(uri, header, body), timeoutMillis);
        if (!result.isSuccess()) {
            return NZResult.getResult(result);
        }
        return NZResult.<Map<String, Object>>getSuccessResult(result.getContent());
    }

    private ServerResult postInfo(ServerRequest request, long timeoutMillis) {
        // After sign-in every info request carries the token in its header; before sign-in none
        // does.
        if (accessToken != null) {
            request.putHeader("accessToken", accessToken);
        }
        String path = request.getUri().replace("://", "/");
        return HttpsClient.post(configuration.getServerInfo().getInfoUrl() + "/" + path, request, timeoutMillis);
    }

    private ServerResult postOa(String path, ServerRequest request) {
        // Unlike postInfo, this method takes the path from the caller rather than from the
        // request's URI, and it adds no token header.
        return HttpsClient.post(configuration.getServerInfo().getOaUrl() + path, request, TIMEOUT);
    }

    /**
     * Signs the account in at the oa server, opens the session and loads the player. A refusal
     * carries the server's answer as LoginData (461 punished, 463 unregistered, 401 refused
     * credentials).
     */
    public NZResult<LoginData> authorize(NZAccount account, boolean save) {
        NZLog.i(TAG, "authorize: " + account + " : " + save);
        if (account == null) {
            return NZResult.getResult(4000, "account is null");
        }
        // Loads the infodesk when none is held, because openSession needs its session address.
        if (infodesk == null) {
            NZResult<InfodeskData> loadResult = loadInfodesk();
            if (!loadResult.isSuccess()) {
                return NZResult.getResult(loadResult);
            }
        }

        ServerRequest request = new ServerRequest("oa://v2/authorize");
        request.putBody("appId", getAppId());
        request.putBody("idpCode", account.getIdpCode());
        request.putBody("userId", account.getUserId());
        request.putBody("accessToken", account.getAccessToken());
        request.putBody("deviceId", DeviceUtil.getDeviceId(context));
        ServerResult result = postOa("/v2/authorize", request);
        // Built before the success check so that a refusal still hands the server's answer, such
        // as the restriction fields, back to the caller.
        LoginData loginData = new LoginData(result.getContent());
        if (!result.isSuccess()) {
            return NZResult.getResult(result.getCode(), result.getDescription(), loginData);
        }

        String token = (String) loginData.get("accessToken");
        String playerId = (String) loginData.get("playerId");
        // The session opens with the new token before any field is set, so a failure here leaves
        // the client's sign-in fields untouched.
        ServerResult openResult = openSession(token);
        if (!openResult.isSuccess()) {
            return NZResult.getResult(openResult);
        }

        NZResult<List<Player>> playerResult = PlayerService.getPlayers(Collections.singletonList(playerId), null);
        if (!playerResult.isSuccess()) {
            // Closes the session just opened so that a failed player load leaves no open session
            // behind.
            SessionService.close();
            return NZResult.getResult(playerResult);
        }

        // Only the first player in the reply is kept.
        this.player = playerResult.getContent().get(0);
        this.authData = account;
        this.accessToken = token;
        // The token is set after the player, so isAuthorized turns true only once the player is
        // loaded.
        this.state = CoreState.START;
        if (save) {
            // Stored under the app id in NZ_AuthData as the account's string form, which autoLogin
            // parses back as JSON.
            PreferenceUtil.setString(context, PREF_NAME, getAppId(), account.toString());
        }
        // Listeners run on the calling thread after the state is START.
        for (CoreStateListener listener : listeners) {
            listener.onLogin();
        }
        return NZResult.getSuccessResult(loginData);
    }

    /**
     * Signs the stored account in again, after its identity provider has checked it; 3002 when no
     * account is stored.
     */
    @SuppressWarnings("unchecked")
    public NZResult<LoginData> autoLogin() {
        NZLog.i(TAG, "autoLogin");
        NZAccount stored = null;
        try {
            // A stored value that fails to parse is logged and treated as no stored account, which
            // gives 3002.
            String json = PreferenceUtil.getString(context, PREF_NAME, getAppId());
            if (json != null) {
                stored = new NZAccount((Map<String, Object>) JSONValue.parse(json));
            }
        } catch (Exception e) {
            NZLog.e(TAG, e.toString(), e);
        }
        if (stored == null) {
            return NZResult.getResult(3002, "no stored account");
        }
        // The provider may return a refreshed account, which is then signed in and stored again; a
        // code with no handler passes the stored account through unchanged.
        NZResult<NZAccount> checkResult = IdpAuthManager.checkAuth(context, stored);
        if (!checkResult.isSuccess()) {
            return NZResult.getResult(checkResult);
        }
        return authorize(checkResult.getContent(), true);
    }

    /** True when the result is a refusal of the credentials: the user must sign in again. */
    public boolean isAuthError(NZResult<?> result) {
        // 4010 is the SDK's own identity provider error, and 401 is the oa server's refusal of
        // credentials.
        return result.getCode() == 401 || result.getCode() == 4010;
    }

    public boolean isAuthorized() {
        // Depends only on the token, so a paused client still counts as authorized.
        return accessToken != null;
    }

    public NZAccount getAuthData() {
        return authData;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public String getPlayerId() {
        // Read into a local once so that a concurrent forget cannot null the field between the
        // check and the get.
        Player current = player;
        return current != null ? (String) current.get("playerId") : null;
    }

    public Player getPlayer() {
        return player;
    }

    /** Loads the signed-in player from the server again. */
    public NZResult<Void> refreshPlayer() {
        String playerId = getPlayerId();
        if (playerId == null) {
            return NZResult.getResult(3002);
        }
        NZResult<List<Player>> result = PlayerService.getPlayers(Collections.singletonList(playerId), null);
        if (!result.isSuccess()) {
            return NZResult.getResult(result);
        }
        // Replaces the Player object instead of updating it, so a reference a caller already holds
        // keeps the old fields.
        player = result.getContent().get(0);
        return NZResult.getSuccessResult();
    }

    public void addCoreStateListener(CoreStateListener listener) {
        listeners.add(listener);
    }

    public NZResult<Void> logout() {
        // authData is null when nobody is signed in, and then only the server call and forget can
        // take effect.
        return logout(authData);
    }

    /**
     * Ends the session at the server, signs out of the account's identity provider and forgets the
     * stored account.
     */
    public NZResult<Void> logout(NZAccount account) {
        NZLog.i(TAG, "logout: " + account);
        // Starts as success so that a client with no token still forgets its state and reports
        // success.
        ServerResult result = new ServerResult(NZResult.SUCCESS, "success", null);
        if (accessToken != null) {
            ServerRequest request = new ServerRequest("oa://v2/logout");
            request.putBody("appId", getAppId());
            request.putBody("accessToken", accessToken);
            result = postOa("/v2/logout", request);
        }
        // The provider is signed out and local state is cleared even when the server's logout
        // failed; that failure is only returned.
        if (account != null) {
            IdpAuthManager.logout(account.getIdpCode());
        }
        forget();
        return NZResult.getResult(result);
    }

    /** The server drops the authorization and the client is back to its state before it. */
    public NZResult<Void> unauthorize() {
        NZLog.i(TAG, "unauthorize");
        if (accessToken == null) {
            return NZResult.getResult(3002);
        }
        ServerRequest request = new ServerRequest("oa://v2/unauthorize");
        request.putBody("appId", getAppId());
        request.putBody("accessToken", accessToken);
        ServerResult result = postOa("/v2/unauthorize", request);
        // Unlike logout, a refusal here leaves the token, the player and the stored account in
        // place.
        if (!result.isSuccess()) {
            return NZResult.getResult(result);
        }
        forget();
        return NZResult.getSuccessResult();
    }

    private void forget() {
        SessionService.close();
        // context is null only before init has succeeded.
        if (context != null) {
            PreferenceUtil.remove(context, PREF_NAME);
        }
        authData = null;
        accessToken = null;
        player = null;
        // Back to the state right after init, with nothing signed in.
        state = CoreState.INIT;
    }

    /** Closes the session and stops its heartbeat. */
    public NZResult<Void> pause() {
        SessionService.close();
        // The token and player are kept, so resume can reopen the session without signing in
        // again.
        state = CoreState.PAUSE;
        return NZResult.getSuccessResult();
    }

    /** Opens the session again with the current token. */
    public NZResult<Void> resume() {
        if (accessToken == null) {
            return NZResult.getResult(3002);
        }
        // An already open session is reused, and only the state moves back to START.
        if (SessionService.isOpen()) {
            state = CoreState.START;
            return NZResult.getSuccessResult();
        }
        ServerResult result = openSession(accessToken);
        if (result.isSuccess()) {
            state = CoreState.START;
        }
        // The session's code and description are returned, and its content is dropped.
        return NZResult.getResult(result);
    }

    /** Opens the session at the infodesk's session address, with its timeout and heartbeat. */
    private ServerResult openSession(String token) {
        InfodeskData.InfodeskSDK sdk = infodesk != null ? infodesk.getSDKData() : null;
        // 3001 when the infodesk has not been loaded or names no session address.
        if (sdk == null || sdk.getSessionUrl() == null) {
            return new ServerResult(3001, "infodesk has no session address", null);
        }
        return SessionService.open(sdk.getSessionUrl(), token, sdk.getSessionTimeout(), sdk.getHeartbeatInterval());
    }
}
