package com.pridemex.sdk;

import android.text.TextUtils;

import com.welrador.zinny.NZAccount;
import com.welrador.zinny.NZLog;

import java.util.Map;

/**
 * SKN 계정 정보
 */
public class SKAccount extends SKObject {

    private static final String TAG = "SKAccount";

    /**
     * {@value}
     */
    public static final String IDP_CODE_GOOGLE = "google";
    /**
     * {@value}
     */
    public static final String IDP_CODE_NAVER = "naver";
    /**
     * {@value}
     */
    public static final String IDP_CODE_OPEN_KAKAO = "openKakao";
    /**
     * {@value}
     */
    public static final String IDP_CODE_FACEBOOK = "facebook";

    /**
     * Map keys the getters read. The user ID is stored under the key userId.
     */
    private static final String KEY_IDP_CODE = "idpCode";
    private static final String KEY_IDP_ID = "userId";
    private static final String KEY_ACCESS_TOKEN = "accessToken";

    /**
     * Changing this breaks reading of instances serialized with the current value.
     */
    private static final long serialVersionUID = -5079632821886016463L;

    SKAccount(Map<String, Object> map) {
        super(map);
    }

    /**
     * Google 계정 정보 객체를 생성한다.
     *
     * @param userId      사용자 ID
     * @param accessToken AccessToken
     * @return Google 계정 정보 객체
     */
    public static SKAccount createGoogleAccount(String userId, String accessToken) {
        return createAccount(IDP_CODE_GOOGLE, userId, accessToken);
    }

    /**
     * Naver 계정 정보 객체를 생성한다.
     *
     * @param userId      사용자 ID
     * @param accessToken AccessToken
     * @return Naver 계정 정보 객체
     */
    public static SKAccount createNaverAccount(String userId, String accessToken) {
        return createAccount(IDP_CODE_NAVER, userId, accessToken);
    }

    /**
     * Open Kakao 계정 정보 객체를 생성한다.
     *
     * @param userId      사용자 ID
     * @param accessToken AccessToken
     * @return Open Kakao 계정 정보 객체
     */
    public static SKAccount createOpenKakaoAccount(String userId, String accessToken) {
        return createAccount(IDP_CODE_OPEN_KAKAO, userId, accessToken);
    }

    /**
     * Facebook 계정 정보 객체를 생성한다.
     *
     * @param userId      사용자 ID
     * @param accessToken AccessToken
     * @return Facebook 계정 정보 객체
     */
    public static SKAccount createFacebookAccount(String userId, String accessToken) {
        return createAccount(IDP_CODE_FACEBOOK, userId, accessToken);
    }

    /**
     * Each argument must be non-null and non-empty, checked in the order idpCode, userId,
     * accessToken. The first failure is logged and thrown as IllegalArgumentException, and the
     * message says null even for an empty string.
     */
    private static SKAccount createAccount(String idpCode, String userId, String accessToken) {
        if (TextUtils.isEmpty(idpCode)) {
            String message = "idpCode is null";
            NZLog.e(TAG, message);
            throw new IllegalArgumentException(message);
        }

        if (TextUtils.isEmpty(userId)) {
            String message = "userId is null";
            NZLog.e(TAG, message);
            throw new IllegalArgumentException(message);
        }

        if (TextUtils.isEmpty(accessToken)) {
            String message = "accessToken is null";
            NZLog.e(TAG, message);
            throw new IllegalArgumentException(message);
        }

        // The map comes from NZAccount and is wrapped here, so CoreImpl can rebuild an NZAccount
        // from the same map.
        NZAccount authData = NZAccount.createAccount(idpCode, userId, accessToken);
        return new SKAccount(authData.getObject());
    }

    /**
     * IDP Code 를 가져온다.
     *
     * @return IDP Code
     */
    public String getIdpCode() {
        return (String) get(KEY_IDP_CODE);
    }

    /**
     * 사용자 ID 를 가져온다.
     *
     * @return 사용자 ID
     */
    public String getUserId() {
        return (String) get(KEY_IDP_ID);
    }

    /**
     * AccessToken 을 가져온다.
     *
     * @return AccessToken
     */
    public String getAccessToken() {
        return (String) get(KEY_ACCESS_TOKEN);
    }
}
