/*
 * Reads the items delivered to the signed-in player from ItemService, either as a count or as
 * pages of SKItem objects. Paging state lives in the inherited content map under the next-page
 * key, so one instance moves forward through the pages on successive loadNextDeliveredItems calls,
 * and a fresh instance starts from Long.MAX_VALUE. Each blocking method returns an SKResult with
 * code 3002 when not authorized, 4000 for a bad argument and 4001 for any exception, while the
 * callback variants run the blocking method on an AsyncTask. initialize registers two broker
 * handlers that expose both calls by SKNS name, passing the paging map in and back out as a plain
 * map.
 */
package com.pridemex.sdk;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;

import com.welrador.zinny.NZLog;
import com.welrador.zinny.common.AsyncTaskManager;
import com.welrador.zinny.util.json.JSONObject;
import com.pridemex.sdk.broker.InterfaceBrokerManager;
import com.pridemex.sdk.server.ItemService;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class SKItemDelivery extends SKObject {
    private static final long serialVersionUID = 7903878076873550571L;

    private static final String TAG = "SKItemDelivery";

    /**
     * Upper bound on one page request: asking for 250 items sends 100 to the service.
     */
    private static final int MAX_COUNT = 100;

    /**
     * Content key for the page key; the stored value must be a Long because getNextPageKey casts
     * it to Long.
     */
    private static final String KEY_NEXT_PAGE_KEY = "nextPageKey";

    /**
     * Starts with an empty ordered map, so there is no page key and the first load begins at
     * Long.MAX_VALUE.
     */
    public SKItemDelivery() {
        super(new LinkedHashMap<String, Object>());
    }

    /**
     * Wraps a map supplied by a broker request, so paging resumes from the state the caller sent
     * back.
     */
    private SKItemDelivery(Map<String, Object> m) {
        super(m);
    }

    static void initialize(Context context) {
        initInterfaceBroker();
    }

    /**
     * Blocking call; when authorized, the service result is returned unchanged, success or
     * failure.
     */
    public static SKResult<Integer> loadDeliveredItemCount() {
        NZLog.d(TAG, "loadDeliveredItemCount");

        SKResult<Integer> skResult = null;
        try {
            if (!SKAuth.isAuthorized()) {
                skResult = SKResult.getResult(3002, "Not Authorized");
            } else {
                skResult = ItemService.getUnconfirmedItemCount();

                NZLog.d(TAG, "ItemService.getUnconfirmedItemCount: " + skResult);

                if (skResult.isSuccess()) {
                    NZLog.d(TAG, "loadDeliveredItemCount(count): " + skResult.getContent());
                }
            }
        } catch (Exception e) {
            NZLog.e(TAG, e.toString(), e);
            // Any exception becomes a 4001 result carrying the exception text, so callers get a
            // result instead of a throw.
            skResult = SKResult.getResult(4001, e.toString());
        }

        return skResult;
    }

    /**
     * Runs the blocking overload in the background and hands its result to the callback in
     * onPostExecute; a null callback discards the result.
     */
    public static void loadDeliveredItemCount(final SKResultCallback<Integer> callback) {
        AsyncTask<Object, Integer, SKResult<Integer>> asyncTask = new AsyncTask<Object, Integer, SKResult<Integer>>() {
            @Override
            protected void onPreExecute() {
            }

            @Override
            protected SKResult<Integer> doInBackground(Object... params) {
                return loadDeliveredItemCount();
            }

            @Override
            protected void onPostExecute(SKResult<Integer> result) {
                if (callback != null) {
                    callback.onResult(result);
                }
            }
        };
        AsyncTaskManager.execute(asyncTask);
    }

    public SKResult<List<SKItem>> loadNextDeliveredItems(int count) {
        NZLog.d(TAG, "loadNextDeliveredItems: " + count);

        SKResult<List<SKItem>> skResult = null;
        try {
            if (!SKAuth.isAuthorized()) {
                skResult = SKResult.getResult(3002, "Not Authorized");
            } else if (count <= 0) {
                // A count of zero or less is rejected before the page key is read, so the paging
                // state is left as it was.
                skResult = SKResult.getResult(4000, "count parameter <= 0 : " + count);
            } else {
                // On a fresh instance this is Long.MAX_VALUE, the key used for the first page.
                long nextPageKey = getNextPageKey();

                // A negative page key means every page has been read
                if (nextPageKey < 0) {
                    NZLog.d(TAG, "loadNextDeliveredItems: no more items");

                    // Reaching the end gives an empty success list, not an error, so a caller can
                    // keep loading until it gets an empty list.
                    List<SKItem> items = new ArrayList<SKItem>();
                    skResult = SKResult.getSuccessResult(items);
                } else {
                    count = Math.min(MAX_COUNT, count);
                    SKResult<ItemService.ItemsData> result = ItemService.getUnconfirmedItems(nextPageKey, count);

                    NZLog.d(TAG, "ItemService.getUnconfirmedItems: " + result);

                    if (!result.isSuccess()) {
                        // The failure is passed on and the page key is left alone, so a retry asks
                        // for the same page again.
                        skResult = SKResult.getResult(result);
                    } else {
                        ItemService.ItemsData itemsData = result.getContent();
                        // The key is saved before the items are converted, so an exception while
                        // building SKItem objects still leaves the instance pointing at the
                        // following page.
                        setNextPageKey(itemsData.getNextPageKey());

                        NZLog.d(TAG, "loadNextDeliveredItems(size): " + itemsData.getItems().size());

                        List<SKItem> skItems = new ArrayList<SKItem>();
                        for (int i = 0; i < itemsData.getItems().size(); i++) {
                            // Each raw item must be a JSONObject; any other type throws
                            // ClassCastException, which becomes a 4001 result.
                            JSONObject object = (JSONObject) itemsData.getItems().get(i);
                            SKItem item = new SKItem(object);
                            skItems.add(item);
                        }

                        skResult = SKResult.getSuccessResult(skItems);
                    }
                }
            }
        } catch (Exception e) {
            NZLog.e(TAG, e.toString(), e);
            skResult = SKResult.getResult(4001, e.toString());
        }

        return skResult;
    }

    /**
     * The page key is read and written in this instance's map, so overlapping calls on one
     * instance share that paging state.
     */
    public void loadNextDeliveredItems(final int count, final SKResultCallback<List<SKItem>> callback) {
        AsyncTask<Object, Integer, SKResult<List<SKItem>>> asyncTask = new AsyncTask<Object, Integer, SKResult<List<SKItem>>>() {
            @Override
            protected void onPreExecute() {
            }

            @Override
            protected SKResult<List<SKItem>> doInBackground(Object... params) {
                return loadNextDeliveredItems(count);
            }

            @Override
            protected void onPostExecute(SKResult<List<SKItem>> result) {
                if (callback != null) {
                    callback.onResult(result);
                }
            }
        };
        AsyncTaskManager.execute(asyncTask);
    }

    long getNextPageKey() {
        // With no stored key, Long.MAX_VALUE is returned as the starting key.
        return content.containsKey(KEY_NEXT_PAGE_KEY) ? ((Long) content.get(KEY_NEXT_PAGE_KEY)).longValue() : Long.MAX_VALUE;
    }

    void setNextPageKey(long nextPageKey) {
        NZLog.d(TAG, "setNextPageKey: " + nextPageKey);

        content.put(KEY_NEXT_PAGE_KEY, nextPageKey);
    }

    private static void initInterfaceBroker() {
        // On success the Integer count is replaced with a map of the form {"count": n}; failure
        // results are returned as they are.
        InterfaceBrokerManager.registerInterfaceBroker("SKNS://ItemDelivery.loadDeliveredItemCount", new InterfaceBrokerManager.InterfaceBroker() {
            @Override
            public SKResult<?> request(final Activity activity, final InterfaceBrokerManager.InterfaceRequest request) {
                SKResult<Integer> skResult = loadDeliveredItemCount();
                if (skResult.isSuccess()) {
                    Map<String, Object> content = new LinkedHashMap<String, Object>();
                    content.put("count", skResult.getContent());

                    SKResult<Map<String, Object>> result = SKResult.getSuccessResult(content);
                    // The cast through the raw type is unchecked, so the map result passes through
                    // the Integer-typed variable without a runtime check.
                    skResult = (SKResult<Integer>) (SKResult) result;
                }
                return skResult;
            }
        });
        InterfaceBrokerManager.registerInterfaceBroker("SKNS://ItemDelivery.loadNextDeliveredItems", new InterfaceBrokerManager.InterfaceBroker() {
            @Override
            public SKResult<?> request(final Activity activity, final InterfaceBrokerManager.InterfaceRequest request) {
                SKResult<?> skResult = null;

                // Both parameters are required; a missing one gives a 4000 result before any load.
                if (!request.containsParameterKey("itemDelivery")) {
                    skResult = SKResult.getResult(4000, "itemDelivery is null");
                } else if (!request.containsParameterKey("count")) {
                    skResult = SKResult.getResult(4000, "count is null");
                } else {
                    // The caller's map becomes this object's content, so setNextPageKey writes the
                    // new key into it, and it goes back under "itemDelivery" to pass in on the
                    // next call.
                    SKItemDelivery itemDelivery = new SKItemDelivery((Map<String, Object>) request.getParameter("itemDelivery"));
                    // Any Number is accepted and truncated by intValue; for example, 2.9 becomes
                    // 2.
                    int count = ((Number) request.getParameter("count")).intValue();

                    skResult = itemDelivery.loadNextDeliveredItems(count);

                    if (skResult.isSuccess()) {
                        Map<String, Object> content = new LinkedHashMap<String, Object>();
                        content.put("items", skResult.getContent());
                        content.put("itemDelivery", itemDelivery.getObject());

                        skResult = SKResult.getSuccessResult(content);
                    }
                }
                return skResult;
            }
        });
    }

}
