package com.welrador.zinny;

import android.text.TextUtils;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * NZAccount object
 */
public class NZAccount extends NZObject {

    /** This key or property indicate name of account's IDP. */
    public static final String KEY_IDP_CODE = "idpCode";

    /** This key or property indicate account's user id. */
    public static final String KEY_USER_ID = "userId";

    /** This key or property indicate token that is capable of authenticating user of idp. */
    public static final String KEY_ACCESS_TOKEN = "accessToken";

    private static final String TAG = "NZAccount";

    /**
     * A fixed ID keeps serialized accounts readable while the class stays compatible.
     */
    private static final long serialVersionUID = -5079632821886016463L;

    public NZAccount(Map<String, Object> params) {
        super(params);
    }

    /**
     * Create a new account object; every argument must be non-empty.
     */
    public static NZAccount createAccount(String idpCode, String userId, String accessToken) {
        // TextUtils.isEmpty rejects both null and "". The message says null in either case.
        if (TextUtils.isEmpty(idpCode)) {
            NZLog.e(TAG, "idpCode is null");
            throw new IllegalArgumentException("idpCode is null");
        }
        if (TextUtils.isEmpty(userId)) {
            NZLog.e(TAG, "userId is null");
            throw new IllegalArgumentException("userId is null");
        }
        if (TextUtils.isEmpty(accessToken)) {
            NZLog.e(TAG, "accessToken is null");
            throw new IllegalArgumentException("accessToken is null");
        }

        // Values are stored only after all three checks pass, so a rejected call never builds a
        // partial account.
        NZAccount authData = new NZAccount(new LinkedHashMap<String, Object>());
        authData.put(KEY_IDP_CODE, idpCode);
        authData.put(KEY_USER_ID, userId);
        authData.put(KEY_ACCESS_TOKEN, accessToken);

        return authData;
    }

    /**
     * Return used idp's code.
     *
     * @return idp's code.
     */
    public String getIdpCode() {
        // The getters cast without checking. A non-String value put under one of these keys makes
        // the matching getter throw ClassCastException.
        return (String) get(KEY_IDP_CODE);
    }

    /**
     * Return used user id from idp.
     *
     * @return idp's user id.
     */
    public String getUserId() {
        return (String) get(KEY_USER_ID);
    }

    /**
     * Return used access token.
     *
     * @return idp's access token.
     */
    public String getAccessToken() {
        return (String) get(KEY_ACCESS_TOKEN);
    }

    @Override
    public void put(String key, Object value) {
        super.put(key, value);
    }
}
