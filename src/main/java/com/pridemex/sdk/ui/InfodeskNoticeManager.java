/*
 * Shows infodesk notices one at a time as blocking alert dialogs and stores, in shared
 * preferences, the day each notice was last shown so that display rules can suppress repeats.
 * showNotices walks the notice list and calls showNotice for each one, stopping at the first
 * result that is not a success. showNotice compares the stored date with the notice's display
 * rule, writes today's date, posts a dialog to the UI thread and then waits on a MutexLock that a
 * button or cancel listener fills with the result. initialize must run before any notice is shown,
 * since appId prefixes every preference key.
 */
package com.pridemex.sdk.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;

import com.welrador.zinny.NZLog;
import com.welrador.zinny.util.AppUtil;
import com.welrador.zinny.util.MutexLock;
import com.welrador.zinny.util.PreferenceUtil;
import com.welrador.zinny.util.ResourceUtil;
import com.pridemex.sdk.SKConfiguration;
import com.pridemex.sdk.SKInfodesk;
import com.pridemex.sdk.SKResult;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class InfodeskNoticeManager {
    private static final String TAG = "NoticeManager";

    private static final String PREF_NAME = "SKNS_InfodeskNoticeDate";
    /**
     * Set by initialize; if initialize was never called, string concatenation makes every key
     * start with the text "null".
     */
    private static String appId;

    public static void initialize(SKConfiguration config) {
        appId = config.getAppId();
    }

    /**
     * Removes the whole PREF_NAME store, so every notice of every app id becomes eligible again; a
     * failure is logged and swallowed.
     */
    public static void clearPreference(Context context) {
        try {
            PreferenceUtil.remove(context, PREF_NAME);
        } catch (Exception e) {
            NZLog.e(TAG, e.toString(), e);
        }
    }

    /**
     * Returns success when the list is null or empty. Otherwise it returns the first failing
     * notice result as soon as it appears, such as the 9900 result of a TERMINATE notice, and
     * skips the later notices. Anything thrown becomes a 4001 result carrying the exception text.
     */
    public static SKResult<Void> showNotices(final Activity activity, final SKInfodesk infodesk) {
        SKResult result;
        try {
            NZLog.d(TAG, "showNotices");
            List<SKInfodesk.SKInfodeskNotice> notices = infodesk.getNotices();
            if (notices != null) {
                NZLog.d(TAG, "showNotices: " + notices.size());
                for (final SKInfodesk.SKInfodeskNotice notice : notices) {
                    SKResult noticeResult = showNotice(activity, notice);
                    if (noticeResult.isSuccess() == false) {
                        return SKResult.getResult(noticeResult);
                    }
                }
            }
            result = SKResult.getSuccessResult();
        } catch (Exception e) {
            NZLog.e(TAG, e.toString(), e);
            result = SKResult.getResult(4001, e.toString());
        }
        return result;
    }

    private static SKResult<Void> showNotice(final Activity activity, final SKInfodesk.SKInfodeskNotice notice) {
        NZLog.d(TAG, "showNotice: " + notice);
        // Day stamp as yyyyMMdd in the default time zone; DAILY compares these strings, so a
        // notice shown late one evening shows again after midnight.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
        String todayStr = sdf.format(new Date());

        String noticeId = notice.getNoticeId();
        String key = (appId + "_" + noticeId);
        // A null value means this notice was never shown for this app id, so it is displayed
        // whatever its rule.
        String prevDateStr = PreferenceUtil.getString(activity, PREF_NAME, key, null);
        if (prevDateStr != null) {
            // ONCE suppresses any repeat and DAILY suppresses only a repeat on the same day; any
            // other rule falls through and the notice shows every time.
            SKInfodesk.SKInfodeskNotice.SKInfodeskNoticeDisplayRule displayRule = notice.getDisplayRule();
            if (displayRule == SKInfodesk.SKInfodeskNotice.SKInfodeskNoticeDisplayRule.ONCE) {
                NZLog.d(TAG, "showNotice: already show");
                return SKResult.getSuccessResult();
            } else if (displayRule == SKInfodesk.SKInfodeskNotice.SKInfodeskNoticeDisplayRule.DAILY) {
                if (prevDateStr.equalsIgnoreCase(todayStr)) {
                    NZLog.d(TAG, "showNotice: already show today");
                    return SKResult.getSuccessResult();
                }
            }
        }
        // The date is stored before the dialog appears, so the notice counts as shown even if its
        // dialog is never answered.
        PreferenceUtil.setString(activity, PREF_NAME, key, todayStr);

        // Shared by all the listeners below: whichever fires stores the result and releases the
        // waiting caller.
        final MutexLock<SKResult<Void>> dialogLock = MutexLock.createLock();
        final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(notice.getMessage());
        String posButtonName = ResourceUtil.getString(activity, "skns_sdk_common_button_ok");
        builder.setPositiveButton(posButtonName,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        SKResult<Void> result;
                        // A TERMINATE notice yields code 9900 instead of success; showNotices
                        // returns it and shows no further notices.
                        if (notice.getActionOnClose() == SKInfodesk.SKInfodeskNotice.SKInfodeskNoticeActionOnClose.TERMINATE) {
                            result = SKResult.getResult(9900);
                        } else {
                            result = SKResult.getSuccessResult();
                        }
                        dialogLock.setContent(result);
                        dialogLock.unlock();
                    }
                });

        final String linkUrl = notice.getLink();
        // The detail button exists only when the link is non-empty; pressing it opens the link and
        // then resolves exactly like OK.
        if (TextUtils.isEmpty(linkUrl) == false) {
            String negButtonName = ResourceUtil.getString(activity, "skns_sdk_common_button_detail");
            builder.setNegativeButton(negButtonName,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            AppUtil.launchViewer(activity, linkUrl);
                            SKResult<Void> result;
                            if (notice.getActionOnClose() == SKInfodesk.SKInfodeskNotice.SKInfodeskNoticeActionOnClose.TERMINATE) {
                                result = SKResult.getResult(9900);
                            } else {
                                result = SKResult.getSuccessResult();
                            }
                            dialogLock.setContent(result);
                            dialogLock.unlock();
                        }
                    });
        }

        // TERMINATE dialogs cannot be cancelled, so their result always comes from a button; other
        // dialogs can be cancelled, and a cancel counts as success.
        if (notice.getActionOnClose() == SKInfodesk.SKInfodeskNotice.SKInfodeskNoticeActionOnClose.TERMINATE) {
            builder.setCancelable(false);
        } else {
            builder.setCancelable(true);
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    SKResult<Void> result = SKResult.getSuccessResult();
                    dialogLock.setContent(result);
                    dialogLock.unlock();
                }
            });
        }

        // The dialog is built on the caller's thread but shown on the UI thread. Because the
        // caller then waits on the lock, a call made on the UI thread would block the very thread
        // that must deliver the click.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                builder.show();
            }
        });

        // Blocks the calling thread until the dialog reports a result
        dialogLock.lock();

        return dialogLock.getContent();
    }
}
