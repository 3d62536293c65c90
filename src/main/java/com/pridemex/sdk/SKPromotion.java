/*
 * Fetches the app's promotions from the platform's promotion service and reports their use back.
 * loadPromotions posts the app id and the promotion type, then wraps each map in the answer's
 * promotions list; loadEndingPromotion narrows that to the first ending one. apply posts an
 * instance's sequence together with the current player id, either blocking or on a background task
 * that answers a callback. Every request waits at most TIMEOUT, and any exception becomes code
 * 4001.
 */
package com.pridemex.sdk;

import android.content.Context;
import android.os.AsyncTask;

import com.welrador.zinny.NZLog;
import com.welrador.zinny.NZResult;
import com.welrador.zinny.common.AsyncTaskManager;
import com.welrador.zinny.core.CoreManager;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A promotion of the platform, shown as a popup when the app starts or ends.
 */
public class SKPromotion extends SKObject {
    private static final long serialVersionUID = -4577926815478297457L;
    private static final String TAG = "SKPromotion";
    /**
     * Twenty seconds, in milliseconds, passed to each request.
     */
    private static final long TIMEOUT = 20 * 1000L;

    public enum SKPromotionType {
        STARTING("starting"), ENDING("ending");

        private final String value;

        SKPromotionType(String value) {
            this.value = value;
        }
    }

    /** When the platform records the promotion as applied: on show, or on a click of its image. */
    public enum SKPromotionApplyType {
        SHOW("show"), CLICK("click");

        private final String value;

        SKPromotionApplyType(String value) {
            this.value = value;
        }
    }

    static void initialize(Context context) {
    }

    SKPromotion(Map<String, Object> m) {
        super(m);
    }

    /** The current promotions of that type. */
    @SuppressWarnings("unchecked")
    public static SKResult<List<SKPromotion>> loadPromotions(SKPromotionType type) {
        try {
            Map<String, Object> body = new LinkedHashMap<String, Object>();
            body.put("appId", CoreManager.getInstance().getAppId());
            body.put("type", type.value);
            // The answer is returned directly, so loadPromotions blocks its caller while it waits.
            NZResult<Map<String, Object>> response = CoreManager.getInstance().request("promotion://v2/getPromotions", null, body, TIMEOUT);
            if (!response.isSuccess()) {
                // A failed answer keeps its code and description; its content map is dropped.
                return SKResult.getResult(response);
            }
            List<SKPromotion> promotions = new ArrayList<SKPromotion>();
            List<Object> list = (List<Object>) response.getContent().get("promotions");
            // An answer without a promotions key gives an empty list, which is still a success. An
            // element that is not a map throws ClassCastException, and the catch turns it into
            // 4001.
            if (list != null) {
                for (Object promotion : list) {
                    promotions.add(new SKPromotion((Map<String, Object>) promotion));
                }
            }
            return SKResult.getSuccessResult(promotions);
        } catch (Exception e) {
            NZLog.e(TAG, e.toString(), e);
            return SKResult.getResult(4001, e.toString());
        }
    }

    /** The current ending promotion; 3001 when there is none. */
    public static SKResult<SKPromotion> loadEndingPromotion() {
        SKResult<List<SKPromotion>> result = loadPromotions(SKPromotionType.ENDING);
        if (!result.isSuccess()) {
            return SKResult.getResult(result);
        }
        // Only the first promotion is used, in the order the server sent them; any others are
        // ignored.
        if (result.getContent().isEmpty()) {
            return SKResult.getResult(3001, "no ending promotion");
        }
        return SKResult.getSuccessResult(result.getContent().get(0));
    }

    /** The platform records the promotion as applied for the player; 406 when it no longer exists. */
    public SKResult<Void> apply() {
        try {
            Map<String, Object> body = new LinkedHashMap<String, Object>();
            body.put("appId", CoreManager.getInstance().getAppId());
            // getSequence throws when the map has no sequence, and the catch turns that into 4001.
            body.put("sequence", getSequence());
            body.put("playerId", CoreManager.getInstance().getPlayerId());
            NZResult<Map<String, Object>> response = CoreManager.getInstance().request("promotion://v2/applyPromotion", null, body, TIMEOUT);
            return SKResult.getResult(response);
        } catch (Exception e) {
            NZLog.e(TAG, e.toString(), e);
            return SKResult.getResult(4001, e.toString());
        }
    }

    /** apply in the background; the callback may be null. */
    public void apply(final SKResultCallback<Void> callback) {
        // doInBackground runs the blocking apply off the main thread; onPostExecute hands the
        // result to the callback on the main thread.
        AsyncTask<Object, Integer, SKResult<Void>> task = new AsyncTask<Object, Integer, SKResult<Void>>() {
            @Override
            protected SKResult<Void> doInBackground(Object... params) {
                return apply();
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

    public int getSequence() {
        // Any JSON number works. A fractional value is cut to its integer part, so 3.7 gives 3.
        return ((Number) get("sequence")).intValue();
    }

    public String getLinkUrl() {
        return (String) get("linkUrl");
    }

    public String getPortraitImageUrl() {
        return (String) get("portraitImageUrl");
    }

    public String getLandscapeImageUrl() {
        return (String) get("landscapeImageUrl");
    }

    /** CLICK when the promotion says so, SHOW otherwise. */
    public SKPromotionApplyType getApplyType() {
        // A missing applyType gives null, which never equals "click", so the result is SHOW.
        return SKPromotionApplyType.CLICK.value.equalsIgnoreCase((String) get("applyType"))
                ? SKPromotionApplyType.CLICK : SKPromotionApplyType.SHOW;
    }
}
