package com.pridemex.sdk;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;

import com.welrador.zinny.NZLog;
import com.welrador.zinny.common.AsyncTaskManager;
import com.welrador.zinny.common.UiThreadManager;
import com.welrador.zinny.util.MutexLock;
import com.pridemex.sdk.broker.InterfaceBrokerManager;
import com.pridemex.sdk.ui.CustomProgressDialog;
import com.pridemex.sdk.ui.PromotionManager;

import java.util.List;

/**
 * SKN 프로모션(공지사항/이벤트/점검) UI API
 *
 */
public class SKPromotionUI {
    private static final String TAG = "SKPromotionUI";

    /* package */static void initialize(Context context) {
        initInterfaceBroker();
    }

    private SKPromotionUI() {
    }

    /**
     * 게임 시작 프로모션 팝업을 노출합니다. 프로모션 타입, 팝업 여부, 프로모션 기간 조건이 맞는 경우 팝업이
     * 노출됩니다.
     *
     * @param activity
     *            Activity
     */
    public static void showStartingPromotionPopups(Activity activity) {
        // No callback is passed, so the caller gets no result and completion is only logged.
        showStartingPromotionPopups(activity, null);
    }

    /**
     * 게임 시작 프로모션 팝업을 노출합니다. 프로모션 타입, 팝업 여부, 프로모션 기간 조건이 맞는 경우 팝업이
     * 노출됩니다.
     *
     * @param activity
     *            Activity
     * @param callback
     *            Callback
     */
    public static void showStartingPromotionPopups(
            final Activity activity, final SKResultCallback<Void> callback) {
        NZLog.d(TAG, "showStartingPromotionPopups");

        // Display a progress dialog
        final CustomProgressDialog progress = new CustomProgressDialog(activity);
        final AsyncTask<Object, Integer, SKResult<Void>> task = new AsyncTask<Object, Integer, SKResult<Void>>() {
            @Override
            protected void onPreExecute() {
                // This runs on the main thread before loading starts, so the dialog is visible for
                // the whole background load.
                progress.show();
            }

            @Override
            protected SKResult<Void> doInBackground(Object... params) {
                // Load starting promotions
                final SKResult<List<SKPromotion>> getResult = SKPromotion.loadPromotions(SKPromotion.SKPromotionType.STARTING);

                // Dismiss the progress dialog
                UiThreadManager.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progress.dismiss();
                    }
                });

                // If the load fails, no popup is attempted and the failure result is passed on to
                // the callback.
                if (!getResult.isSuccess()) {
                    return SKResult.getResult(getResult);
                }

                // Show starting popups
                return PromotionManager.showStartingPromotionPopups(activity,
                        getResult.getContent());
            }

            @Override
            protected void onPostExecute(SKResult<Void> result) {
                NZLog.d(TAG, "getStartingPopupPromotions: " + result);
                // The callback is optional. The one-argument overload passes null, and then the
                // result is only logged.
                if (callback != null) {
                    callback.onResult(result);
                }
            }
        };
        AsyncTaskManager.execute(task);
    }

    /**
     * 게임 종료 프로모션 팝업을 노출합니다. 사용자가 인증처리(회원 인증)가 완료된 상황에서 사용자가 게임을 나가는 버튼을
     * 클릭하거나 안드로이드 기기의 뒤로 가기 버튼을 클릭하면 게임 종료 프로모션 팝업이 노출됩니다.
     *
     * @param activity
     *            Activity
     */
    public static void showEndingPromotionPopup(Activity activity) {
        showEndingPromotionPopup(activity, null);
    }

    /**
     * 게임 종료 프로모션 팝업을 노출합니다. 사용자가 인증처리(회원 인증)가 완료된 상황에서 사용자가 게임을 나가는 버튼을
     * 클릭하거나 안드로이드 기기의 뒤로 가기 버튼을 클릭하면 게임 종료 프로모션 팝업이 노출됩니다.
     *
     * @param activity
     *            Activity
     * @param callback
     *            Callback
     */
    public static void showEndingPromotionPopup(
            final Activity activity, final SKResultCallback<Void> callback) {
        NZLog.d(TAG, "showEndingPromotionPopup");

        // Display a progress dialog
        final CustomProgressDialog progress = new CustomProgressDialog(activity);
        final AsyncTask<Object, Integer, SKResult<Void>> task = new AsyncTask<Object, Integer, SKResult<Void>>() {
            @Override
            protected void onPreExecute() {
                progress.show();
            }

            @Override
            protected SKResult<Void> doInBackground(Object... params) {
                // Load ending promotion if authorized
                SKPromotion promotion = null;
                if (SKAuth.isAuthorized()) {
                    final SKResult<SKPromotion> getResult = SKPromotion.loadEndingPromotion();
                    if (getResult.isSuccess()) {
                        promotion = getResult.getContent();
                    }
                }

                // Dismiss the progress dialog
                UiThreadManager.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progress.dismiss();
                    }
                });

                // Show ending popup
                return PromotionManager.showEndingPromotionPopup(activity, promotion);
            }

            @Override
            protected void onPostExecute(SKResult<Void> result) {
                NZLog.d(TAG, "getEndingPopupPromotion: " + result);
                if (callback != null) {
                    callback.onResult(result);
                }
            }
        };
        AsyncTaskManager.execute(task);
    }

    // //////////////////////////////////////////////////////////////////////////////////////////////////
    // Private methods
    // //////////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Interface Broker 초기화
     */
    private static void initInterfaceBroker() {
        InterfaceBrokerManager.registerInterfaceBroker("SKNS://PromotionUI.showStartingPromotionPopups",
                new InterfaceBrokerManager.InterfaceBroker() {
                    @Override
                    public SKResult<?> request(Activity activity, InterfaceBrokerManager.InterfaceRequest request) {
                        final MutexLock<SKResult<Void>> lock = MutexLock.createLock();
                        showStartingPromotionPopups(activity, new SKResultCallback<Void>() {
                            @Override
                            public void onResult(SKResult<Void> result) {
                                // The content is set before unlocking, so the waiting side never
                                // reads the result before it is stored.
                                lock.setContent(result);
                                lock.unlock();
                            }
                        });
                        // Waits until the callback below unlocks, so this broker returns only
                        // after the popup flow has finished. The callback arrives through
                        // onPostExecute on the main thread, so the result cannot be produced while
                        // the main thread is held here.
                        lock.lock();

                        final SKResult<Void> result = lock.getContent();
                        return result;
                    }
                });

        InterfaceBrokerManager.registerInterfaceBroker("SKNS://PromotionUI.showEndingPromotionPopup",
                new InterfaceBrokerManager.InterfaceBroker() {
                    @Override
                    public SKResult<?> request(Activity activity, InterfaceBrokerManager.InterfaceRequest request) {
                        final MutexLock<SKResult<Void>> lock = MutexLock.createLock();
                        showEndingPromotionPopup(activity, new SKResultCallback<Void>() {
                            @Override
                            public void onResult(SKResult<Void> result) {
                                // The content is set before unlocking, for the same reason as in
                                // the starting-popup broker.
                                lock.setContent(result);
                                lock.unlock();
                            }
                        });
                        lock.lock();

                        final SKResult<Void> result = lock.getContent();
                        return result;
                    }
                });
    }
}
