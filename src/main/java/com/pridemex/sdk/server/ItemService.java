/*
 * Wraps two session requests to the item delivery service for the current player: a paged list of
 * unconfirmed items and their total count. Both methods add the app id and the current player id
 * to the request and send it through SessionService.requestSession. A server failure is converted
 * unchanged into an SKResult, and any exception becomes code 4001. Paging works by passing the
 * nextPageKey from one ItemsData into the next getUnconfirmedItems call.
 */
package com.pridemex.sdk.server;

import com.welrador.zinny.NZLog;
import com.welrador.zinny.core.CoreManager;
import com.welrador.zinny.server.ServerRequest;
import com.welrador.zinny.server.ServerResult;
import com.welrador.zinny.session.SessionService;
import com.welrador.zinny.util.json.JSONArray;
import com.welrador.zinny.util.json.JSONObject;
import com.pridemex.sdk.SKLocalPlayer;
import com.pridemex.sdk.SKResult;

/**
 * 아이템 서비스 클래스입니다.
 */
public class ItemService {

    private static final String TAG = "ItemService";

    /**
     * 미수령 아이템을 조회합니다.
     *
     * @param nextPageKey 다음 페이지 키
     * @param count 조회할 아이템 개수
     * @return 아이템 데이터 작업 결과 객체
     */
    public static SKResult<ItemsData> getUnconfirmedItems(long nextPageKey, int count) {
        SKResult<ItemsData> result;
        try {
            // The arguments are checked before any request is made, and both failures use code
            // 4000. For example, nextPageKey 0 with count 20 passes, while count 0 is rejected.
            if (nextPageKey < 0) {
                result = SKResult.getResult(4000, "nextPageKey < 0");
                return result;

            } else if (count <= 0) {
                result = SKResult.getResult(4000, "count <= 0");
                return result;
            }

            ServerRequest request = new ServerRequest("delivery://v2/itemDelivery/getUnconfirmedItems");
            request.putBody("appId", CoreManager.getInstance().getConfiguration().getAppId());
            request.putBody("receiverId", SKLocalPlayer.getCurrentPlayer().getPlayerId());
            request.putBody("count", count);
            request.putBody("nextPageKey", nextPageKey);

            ServerResult serverResult = SessionService.requestSession(request);
            if (serverResult.isSuccess() == false) {
                result = SKResult.getResult(serverResult);
                return result;
            }

            JSONObject content = (JSONObject) serverResult.getContent();
            // Unboxing requires the value to be a Long. Any other type, or a missing key, throws
            // and ends in the catch as 4001.
            long newNextPageKey = (Long) content.get("nextPageKey");
            JSONArray items = (JSONArray) content.get("items");

            // The returned key is what the caller passes back as nextPageKey to fetch the
            // following page.
            ItemsData itemsData = new ItemsData(newNextPageKey, items);
            result = SKResult.getSuccessResult(itemsData);

        } catch (Exception e) {
            NZLog.e(TAG, e.toString(), e);
            result = SKResult.getResult(4001, e.toString());
        }
        return result;
    }

    /**
     * 미수령 아이템 수를 반환합니다.
     *
     * @return 아이템 개수 작업 결과 객체
     */
    public static SKResult<Integer> getUnconfirmedItemCount() {
        SKResult<Integer> result;
        try {
            ServerRequest request = new ServerRequest("delivery://v2/itemDelivery/getUnconfirmedItemCount");
            request.putBody("appId", CoreManager.getInstance().getConfiguration().getAppId());
            request.putBody("receiverId", SKLocalPlayer.getCurrentPlayer().getPlayerId());

            ServerResult serverResult = SessionService.requestSession(request);
            if (serverResult.isSuccess() == false) {
                result = SKResult.getResult(serverResult);
                return result;
            }

            JSONObject content = (JSONObject) serverResult.getContent();
            // Going through Number accepts any numeric JSON type. intValue truncates a value
            // outside the int range.
            int count = ((Number) content.get("count")).intValue();

            result = SKResult.getSuccessResult(count);

        } catch (Exception e) {
            NZLog.e(TAG, e.toString(), e);
            result = SKResult.getResult(4001, e.toString());
        }
        return result;
    }

    /**
     * 아이템 데이터 클래스입니다.
     */
    public static class ItemsData {

        /**
         * The fields are final and have no setters, and the items array is kept exactly as the
         * server content returned it.
         */
        private final long nextPageKey;
        private final JSONArray items;

        /**
         * 객체를 생성합니다.
         *
         * @param nextPageKey 다음 페이지 키
         * @param items 아이템 오브젝트
         */
        public ItemsData(long nextPageKey, JSONArray items) {
            this.nextPageKey = nextPageKey;
            this.items = items;
        }

        /**
         * 다음 페이지 키를 반환합니다.
         *
         * @return 다음 페이지 키
         */
        public long getNextPageKey() {
            return nextPageKey;
        }

        /**
         * 아이템 데이터를 반환합니다.
         *
         * @return 아이템 데이터
         */
        public JSONArray getItems() {
            return items;
        }
    }
}
