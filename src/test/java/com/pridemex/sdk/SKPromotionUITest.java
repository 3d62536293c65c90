/*
 * Drives the promotion popups through broker requests sent from a worker thread, while the main
 * looper idles so the dialogs can show and load their images. Each test seeds promotions and their
 * PNG images into the shared server state with promotion(), then sends the starting or ending
 * request with request(). It acts on the popups through their views and reads back, with
 * applied(), which sequences the server recorded. A request's reply is awaited only after the test
 * has dismissed the popups that request opened.
 */
package com.pridemex.sdk;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.drawable.BitmapDrawable;
import android.os.Process;
import android.view.View;
import android.widget.ImageView;

import com.pridemex.sdk.broker.InterfaceBrokerManager;
import com.welrador.zinny.util.PreferenceUtil;

import org.junit.Test;
import org.robolectric.shadows.ShadowProcess;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.FutureTask;

import standin.platform.PlatformServer;
import testsupport.SkTest;

public class SKPromotionUITest extends SkTest {

    /**
     * Broker requests are JSON arrays whose first element is the interface URI the broker routes
     * on.
     */
    private static final String STARTING = "[\"SKNS://PromotionUI.showStartingPromotionPopups\"]";
    private static final String ENDING = "[\"SKNS://PromotionUI.showEndingPromotionPopup\"]";
    /**
     * View id of the starting popup's image, which is clicked to follow a promotion's link.
     */
    private static final int IMAGE = R.id.skns_sdk_promotion_start_popup_image;

    @Test
    public void startingPopupsShowLastFirstAndALinkClosesThemAll() throws Exception {
        signIn();
        promotion(1, "starting", "click", "http://event.example/1");
        promotion(2, "starting", "show", null);
        // Kept so the end of the test can check that the popups give back the orientation they
        // found.
        int orientation = activity.getRequestedOrientation();

        FutureTask<String> reply = request(STARTING);
        // Both popups must be up with their spinners gone, since the images arrive asynchronously
        // and the widths below need the loaded bitmaps.
        idleUntil(() -> showing(IMAGE).size() == 2 && loaded(showing(IMAGE).get(0)) && loaded(showing(IMAGE).get(1)));
        List<Dialog> popups = showing(IMAGE);
        // Portrait widths are sequence+1, so width 3 is promotion 2 and width 2 is promotion 1:
        // position 0 holds the promotion seeded last.
        assertEquals(3, imageWidth(popups.get(0)));
        assertEquals(2, imageWidth(popups.get(1)));
        // Promotion 2 has applyType show, so showing it alone records it; promotion 1 (click) is
        // not recorded yet.
        idleUntil(() -> applied().equals(List.of(2)));

        // Clicks the popup of promotion 1, the click-type one that carries a link.
        popups.get(1).findViewById(IMAGE).performClick();
        idleUntil(reply::isDone);
        assertEquals("[0,\"success\",{}]", reply.get());
        // The click records promotion 1 after the 2 recorded on display.
        assertEquals(List.of(2, 1), applied());
        // The link is opened as the data of a started activity.
        assertEquals("http://event.example/1", shadowOf(activity).getNextStartedActivity().getDataString());
        // One link click dismissed both popups, not only the one clicked.
        assertTrue(showing(IMAGE).isEmpty());
        assertEquals(orientation, activity.getRequestedOrientation());
    }

    @Test
    public void checkBoxHidesAPopupUntilTheNextDay() throws Exception {
        signIn();
        promotion(1, "starting", "show", null);

        FutureTask<String> reply = request(STARTING);
        Dialog popup = dialog(IMAGE);
        // Ticking the check box swaps its image to the checked drawable, and the reply then
        // finishes without a close click.
        popup.findViewById(R.id.skns_sdk_promotion_start_popup_check).performClick();
        ImageView check = popup.findViewById(R.id.skns_sdk_promotion_start_popup_check_image);
        assertEquals(R.drawable.popup_promotion_btn_checked, shadowOf(check.getDrawable()).getCreatedFromResId());
        idleUntil(reply::isDone);

        // Sent through the blocking broker(): with the popup hidden for the day no dialog waits on
        // the user, so the reply returns at once.
        assertEquals("[0,\"success\",{}]", broker(STARTING));

        // Storing an earlier day under the hide preference makes the popup show again.
        PreferenceUtil.setString(activity, "StartingPromotionHide", "1", "20000101");
        reply = request(STARTING);
        dialog(IMAGE).findViewById(R.id.skns_sdk_promotion_start_popup_close).performClick();
        idleUntil(reply::isDone);
        // Promotion 1 is show-type, so each of its two displays was recorded.
        assertEquals(List.of(1, 1), applied());
    }

    @Test
    public void clickOnAnEndedPromotionShowsItsErrorAndKeepsThePopup() throws Exception {
        signIn();
        promotion(1, "starting", "click", "http://event.example/1");

        FutureTask<String> reply = request(STARTING);
        Dialog popup = dialog(IMAGE);
        idleUntil(() -> loaded(popup));
        // Emptying the server's promotions under the state lock makes the coming click meet a
        // promotion that no longer exists.
        synchronized (state) {
            state.promotions.clear();
        }
        popup.findViewById(IMAGE).performClick();
        AlertDialog error = alert();
        assertEquals(activity.getString(R.string.skns_sdk_promotion_error_not_exist), message(error));
        press(error, BUTTON_POSITIVE);
        // The error leaves the popup up, so it still has to be closed before the reply can finish.
        assertTrue(popup.isShowing());

        popup.findViewById(R.id.skns_sdk_promotion_start_popup_close).performClick();
        idleUntil(reply::isDone);
        // Nothing recorded: the click failed, and a click-type promotion is not recorded for being
        // shown.
        assertEquals(List.of(), applied());
    }

    @Test
    public void endingPopupAppliesOnShowAndItsOkEndsTheApp() throws Exception {
        promotion(3, "ending", "show", null);
        signIn();
        FutureTask<String> reply = request(ENDING);
        Dialog popup = dialog(R.id.skns_sdk_promotion_ending_popup_ok);
        // The ending popup records promotion 3 on display and hides its spinner once its image has
        // loaded.
        idleUntil(() -> applied().equals(List.of(3))
                && popup.findViewById(R.id.skns_sdk_promotion_ending_popup_progress).getVisibility() == View.GONE);
        ImageView image = popup.findViewById(R.id.skns_sdk_promotion_ending_popup_image);
        // Sequence 3 has a 4 px portrait and a 5 px landscape image, so width 5 shows the
        // landscape image was used.
        assertEquals(5, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
        popup.findViewById(R.id.skns_sdk_promotion_ending_popup_ok).performClick();
        // Under Robolectric the kill is only recorded by ShadowProcess.
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));

        // The process lives on under Robolectric: cancel lets the waiting call end.
        popup.findViewById(R.id.skns_sdk_promotion_ending_popup_cancel).performClick();
        idleUntil(reply::isDone);
    }

    /** A promotion on the server, its portrait image sequence+1 pixels wide, its landscape one +2. */
    private void promotion(int sequence, String type, String applyType, String linkUrl) throws Exception {
        // linkUrl may be null, for a popup without a link.
        Map<String, Object> promotion = new LinkedHashMap<String, Object>();
        promotion.put("sequence", sequence);
        promotion.put("type", type);
        promotion.put("applyType", applyType);
        promotion.put("linkUrl", linkUrl);
        // The URLs point at the server's /images path, which serves state.images under the same p
        // or l plus sequence key.
        promotion.put("portraitImageUrl", PlatformServer.INFO_URL + "/images/p" + sequence);
        promotion.put("landscapeImageUrl", PlatformServer.INFO_URL + "/images/l" + sequence);
        synchronized (state) {
            state.promotions.add(promotion);
            // Images are square, so a width alone tells which promotion and which orientation a
            // bitmap came from.
            state.images.put("p" + sequence, png(sequence + 1, sequence + 1));
            state.images.put("l" + sequence, png(sequence + 2, sequence + 2));
        }
    }

    private FutureTask<String> request(String request) {
        // Returns at once, because the reply waits on popups that the test has to drive from this
        // thread.
        return startOnWorker(() -> InterfaceBrokerManager.request(activity, request));
    }

    /**
     * Sequences of the promotions the server recorded, in recording order, copied under the lock
     * so callers compare them without holding it.
     */
    private List<Object> applied() {
        List<Object> sequences = new ArrayList<Object>();
        synchronized (state) {
            for (Map<String, Object> applied : state.appliedPromotions) {
                sequences.add(applied.get("sequence"));
            }
        }
        return sequences;
    }

    /** The image is shown and the spinner gone. */
    private static boolean loaded(Dialog popup) {
        return popup.findViewById(R.id.skns_sdk_promotion_start_popup_progress).getVisibility() == View.GONE;
    }

    private static int imageWidth(Dialog popup) {
        // Throws unless the drawable is a BitmapDrawable, so call it only once loaded() holds.
        return ((BitmapDrawable) ((ImageView) popup.findViewById(IMAGE)).getDrawable()).getBitmap().getWidth();
    }
}
