package com.pridemex.sdk;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.welrador.zinny.NZLog;
import com.welrador.zinny.NZResult;
import com.welrador.zinny.common.AsyncTaskManager;
import com.welrador.zinny.coupon.CouponService;
import com.welrador.zinny.util.MutexLock;
import com.pridemex.sdk.broker.InterfaceBrokerManager;
import com.pridemex.sdk.ui.CouponManager;

/**
 * 쿠폰 관련 기능을 제공한다.
 */
public class SKCoupon {
    /**
     * Tag used for every NZLog call in this class.
     */
    private static final String TAG = "SKCoupon";

    /**
     * 쿠폰 결과 코드
     */
    public static class SKCouponResultCode {
        /** 쿠폰을 사용할 수 없음 */
        public static final int COUPON_INVALID = 403;
        /** 쿠폰이 사용됨 */
        public static final int COUPON_USED = 460;
        /** 쿠폰 솔드 아웃 */
        public static final int COUPON_SOLDOUT = 461;
        /** 쿠폰 사용기한 만료 */
        public static final int COUPON_EXPIRED = 462;
        /** 쿠폰 수량 초과 */
        public static final int COUPON_EXCEED = 463;
        /** 쿠폰의 소유자가 아님  */
        public static final int COUPON_NOT_OWNER = 464;
        /** 쿠폰 사용중 */
        public static final int COUPON_IN_PROGRESSING = 465;
        /** 고정 쿠폰 사용중 */
        public static final int COUPON_FIXED_IN_PROGRESSING = 466;
        /** 서버 오류 */
        public static final int COUPON_SERVER_ERROR = 503;
    }

    /**
     * SKCoupon 클래스 초기화
     *
     * @param context
     *            초기화에 사용할 context
     */
    static void initialize(Context context) {
        initInterfaceBroker();
    }

    /**
     * Static-only holder; not meant to be instantiated.
     */
    private SKCoupon() {
    }

    /**
     * 쿠폰 팝업을 수행한다.
     *
     * @param activity            현재 activity
     * @param callback            쿠폰 팝업 종료 후 리턴 받을 콜백.
     */
    public static void showCouponPopup(Activity activity, final SKResultCallback<Void> callback) {
        NZLog.d(TAG, "showCouponPopup");
        CouponManager.showCouponPopup(activity, callback);
    }

    /**
     * 쿠폰을 사용한다.
     *
     * @param couponCode            쿠폰 코드
     *
     * @return 작업 결과. 실패시 statusCode에 아래의 값이 리턴될 수 있다.
     * @see SKCouponResultCode
     */
    public static SKResult<Void> useCoupon(String couponCode) {
        NZLog.d(TAG, "useCoupon: " + couponCode);

        SKResult<Void> result = null;
        try {
            // An empty or null code is rejected here with 4000 without calling CouponService. Any
            // exception becomes 4001, so this method never throws.
            if (TextUtils.isEmpty(couponCode)) {
                result = SKResult.getResult(4000, "couponCode is null");
            } else {
                NZResult<Void> nzResult = CouponService.useCoupon(couponCode);
                result = SKResult.getResult(nzResult);
            }
        } catch (Exception e) {
            NZLog.e(TAG, e.toString(), e);
            result = SKResult.getResult(4001, e.toString());
        }

        return result;
    }

    /**
     * 쿠폰을 비동기로 사용한다.
     *
     * @param couponCode            쿠폰 코드
     * @param callback            작업 결과 콜백.
     */
    public static void useCoupon(String couponCode, final SKResultCallback<Void> callback) {
        AsyncTask<Object, Integer, SKResult<Void>> asyncTask = new AsyncTask<Object, Integer, SKResult<Void>>() {
            @Override
            protected void onPreExecute() {
            }

            @Override
            protected SKResult<Void> doInBackground(Object... params) {
                // Runs the blocking overload off the main thread. The result arrives in
                // onPostExecute on the main thread and is dropped when callback is null.
                SKResult<Void> result = useCoupon(couponCode);
                return result;
            }

            @Override
            protected void onPostExecute(SKResult<Void> result) {
                if (callback != null) {
                    callback.onResult(result);
                }
            }
        };

        AsyncTaskManager.execute(asyncTask);
    }

    private static void initInterfaceBroker() {
        //쿠폰 팝업 수행
        InterfaceBrokerManager.registerInterfaceBroker("SKNS://Coupon.showCouponPopup", new InterfaceBrokerManager.InterfaceBroker() {
            @Override
            public SKResult<?> request(Activity activity, InterfaceBrokerManager.InterfaceRequest request) {
                // Turns the callback-based popup into this synchronous request: the calling thread
                // waits on this lock until the callback fires.
                final MutexLock<SKResult<Void>> lock = MutexLock.createLock();
                SKCoupon.showCouponPopup(activity, new SKResultCallback<Void>() {
                    @Override
                    public void onResult(SKResult<Void> result) {
                        // The content is stored before unlock so the waiting side reads the popup
                        // result once lock() returns.
                        lock.setContent(result);
                        lock.unlock();
                    }
                });

                // 팝업이 닫혀 콜백이 호출될 때까지 대기
                lock.lock();
                SKResult<Void> result = lock.getContent();
                return result;
            }
        });

        //쿠폰 사용
        InterfaceBrokerManager.registerInterfaceBroker("SKNS://Coupon.useCoupon", new InterfaceBrokerManager.InterfaceBroker() {
            @Override
            public SKResult<?> request(Activity activity, InterfaceBrokerManager.InterfaceRequest request) {
                // A missing couponCode parameter arrives as null and yields the 4000 result.
                String couponCode = (String)request.getParameter("couponCode");

                SKResult<Void> result = useCoupon(couponCode);

                return result;
            }
        });
    }
}
