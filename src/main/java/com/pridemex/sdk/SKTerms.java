package com.pridemex.sdk;

import android.text.TextUtils;

import com.welrador.zinny.NZLog;
import com.welrador.zinny.NZResult;
import com.welrador.zinny.core.CoreManager;
import com.welrador.zinny.profile.AgreementService;
import com.pridemex.sdk.ui.AgreementManager;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * SDK service terms manager.
 */
class SKTerms {
    
    private static final String TAG = "SKTerms";
    
    /**
     * The service terms code.
     */
    public static final String TERMS_CODE_SERVICE = "E001";
    
    /**
     * The privacy terms code.
     */
    public static final String TERMS_CODE_PRIVACY = "E002";
    
    /**
     * The push device terms code.
     */
    public static final String TERMS_CODE_PUSH_DEVICE = "N001";

    /**
     * The push player terms code.
     */
    public static final String TERMS_CODE_PUSH_PLAYER = "N002";

    /**
     * The push night terms code.
     */
    public static final String TERMS_CODE_PUSH_NIGHT = "N003";
    
    private SKTerms() {
        super();
    }

    /**
     * Check new terms Information. Retrive agreement information from player info.
     * 
     * @return if new terms information then true, other false.
     */
    public static boolean hasNewTerms() {

        // Defaults to true, so any path that does not clear it asks for agreement.
        boolean isNewTerms = true;

        String agreedVersion = getAgreedVersion(); // user agreed version

        NZLog.d(TAG, "hasNewTerms(agreedVersion): " + agreedVersion);

        // No recorded agreed version, whether null or empty, always counts as new terms.
        if (TextUtils.isEmpty(agreedVersion)) {
            // not have agreement information.
            isNewTerms = true;

        } else {

            String currentVersion = SKInfodesk.getCurrentInfodesk().getAppOption().getAgreementVersion();

            NZLog.d(TAG, "hasNewTerms(currentVersion): " + currentVersion);

            // With no current version from the infodesk there is nothing to compare, so an
            // existing agreement is treated as up to date.
            if (TextUtils.isEmpty(currentVersion)) {
                // not have agreement Version information.
                isNewTerms = false;

            } else if (agreedVersion.equalsIgnoreCase(currentVersion)) {
                // not new.
                isNewTerms = false;

            } else {
                // new terms.
                isNewTerms = true;
            }
        }

        return isNewTerms;
    }

    /**
     * Save agreement informations.
     * 
     * @param agreements Use terms code from {@link #TERMS_CODE_PRIVACY},
     *            {@link #TERMS_CODE_PUSH_DEVICE}, {@link #TERMS_CODE_PUSH_NIGHT},
     *            {@link #TERMS_CODE_PUSH_PLAYER}, {@link #TERMS_CODE_SERVICE}.<br/>
     *            Key is terms code. Value is agree/disagree status.
     * @return the result of saving the agreements.
     */
    public static SKResult<Void> saveAgreement(Map<String, Boolean> agreements) {

        SKResult<Void> skResult = null;

        try {
            NZLog.d(TAG, "saveAgreement: " + agreements);

            // A null or empty map returns 4000 and never calls the agreement service.
            if (agreements == null || agreements.isEmpty()) {
                // agreement is null or empty.
                skResult = SKResult.getResult(4000, "agreements is empty: " + agreements);
                return skResult;
            }

            Map<String, String> agreementMap = new LinkedHashMap<String, String>();
            // "version" is put first and is the infodesk's current version. A terms code key named
            // "version" in agreements would overwrite it.
            agreementMap.put("version", SKInfodesk.getCurrentInfodesk().getAppOption()
                    .getAgreementVersion());

            for (Map.Entry<String, Boolean> entry : agreements.entrySet()) {
                // A null Boolean value throws on unboxing. The catch below turns that into 4001
                // before anything is sent.
                agreementMap.put(entry.getKey(),
                        AgreementManager.getValue(entry.getValue().booleanValue()));
            }

            NZResult<Void> result = AgreementService.setAgreement(agreementMap);

            // On failure the service result is converted and the player is not refreshed. Only
            // success triggers refreshPlayer.
            if (!result.isSuccess()) {
                skResult = SKResult.getResult(result);
            } else {
                CoreManager.getInstance().refreshPlayer();
                skResult = SKResult.getSuccessResult();
            }

        } catch (Exception e) {
            NZLog.e(TAG, e.toString(), e);
            skResult = SKResult.getResult(4001, e.toString());
        }

        return skResult;
    }
    
    /**
     * Retrieve user agreement version information from local player.
     * 
     * @return user approved version, or null if there is none.
     */
    @SuppressWarnings("unchecked")
    private static String getAgreedVersion() {
        String agreedVersion = null;

        SKLocalPlayer player = SKLocalPlayer.getCurrentPlayer();

        if (player != null) {
            // Unchecked cast. A non-map "agreement" value throws ClassCastException here, and
            // neither this method nor hasNewTerms catches it.
            Map<String, String> agreement = (Map<String, String>) player.get("agreement");

            if (agreement != null) {
                agreedVersion = agreement.get("version");
            }
        }

        return agreedVersion;
    }

}
