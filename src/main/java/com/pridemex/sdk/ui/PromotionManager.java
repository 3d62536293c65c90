/*
 * Shows promotion popups over a host activity and blocks the calling thread until the user closes
 * them. The starting path posts one full-screen dialog per promotion not hidden for today, and the
 * ending path posts a single dialog whose OK button kills the process. Both wait on a
 * CountDownLatch that each dialog's dismiss listener counts down, so callers must not be on the UI
 * thread, where the dialogs are shown and dismissed. Image taps on CLICK promotions go through
 * handleClick, whose link path closes every dialog registered in startingDialogList.
 * HidePrefManager keeps the per-day "don't show again" choice in preferences.
 */
package com.pridemex.sdk.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.welrador.zinny.NZLog;
import com.welrador.zinny.common.AsyncTaskManager;
import com.welrador.zinny.util.AppUtil;
import com.welrador.zinny.util.DisplayUtil;
import com.welrador.zinny.util.PreferenceUtil;
import com.welrador.zinny.util.ResourceUtil;
import com.pridemex.sdk.R;
import com.pridemex.sdk.SKPromotion;
import com.pridemex.sdk.SKResult;
import com.pridemex.sdk.util.ImageDownloader;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CountDownLatch;

public class PromotionManager {

	private static final String TAG = "PromotionManager";

	/**
	 * Starting dialogs that are currently open, guarded by synchronizing on the list itself.
	 * Entries are added in the dialog constructor and removed in its onDismiss, so
	 * dismissAllStartingDialogs can reach every one still on screen.
	 */
	private static final List<Dialog> startingDialogList = new ArrayList<Dialog>();

	/**
	 * 게임 시작과 함께 팝업을 보여준다.
	 */
	public static SKResult<Void> showStartingPromotionPopups(final Activity activity,
			List<SKPromotion> promotionList) {

		NZLog.d(TAG, "showStartingPromotionPopups: " + promotionList);

		SKResult<Void> result;
		try {
			if (activity == null) {
				result = SKResult.getResult(4000, "activity is null");
			} else if (promotionList == null) {
				result = SKResult.getResult(4000, "promotionList is null");
			} else {
				// 마지막 프로모션을 먼저 보여주도록 역순으로 수행
				Collections.reverse(promotionList);

				// 모든 팝업이 닫힐 때까지 카운트 다운 대기
				int index = 0;
				// One count per promotion, hidden or not, so await returns once every shown popup
				// is dismissed. An empty list gives a count of zero and returns success at once.
				final CountDownLatch latch = new CountDownLatch(promotionList.size());
				for (final SKPromotion promotion : promotionList) {
					// A hidden promotion counts down right away, since no dismiss listener will
					// ever do it.
					if (!HidePrefManager.isHideDate(activity, promotion.getSequence())) {
						// index also advances past hidden promotions, so the values passed to the
						// dialogs are positions in the reversed list. If the promotion at position
						// 0 is hidden, no shown popup gets index 0.
						final int indexValue = index;

						// UI 쓰레드 수행
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								final StartingPopupDialog popupDialog = new StartingPopupDialog(activity,
										promotion, indexValue);
								popupDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
									@Override
									public void onDismiss(DialogInterface dialog) {
										// The dialog's own onDismiss runs before the count down,
										// so the orientation and hide date are handled before the
										// waiting caller resumes.
										popupDialog.onDismiss();
										latch.countDown();
									}
								});
								popupDialog.show();
							}
						});
					} else {
						latch.countDown();
					}
					index++;
				}

				// 표시한 프로모션 팝업이 모두 닫힐 때까지 기다린다.
				latch.await();
				result = SKResult.getSuccessResult();
			}
		} catch (Exception e) {
			NZLog.e(TAG, e.toString(), e);
			result = SKResult.getResult(4001, e.toString());
		}
		return result;
	}

	/**
	 * 게임 종료시 팝업을 보여준다.
	 */
	public static SKResult<Void> showEndingPromotionPopup(final Activity activity, final SKPromotion promotion) {

		NZLog.d(TAG, "showEndingPromotionPopup: " + promotion);

		SKResult<Void> result;
		try {
			if (activity == null) {
				result = SKResult.getResult(4000, "activity is null");
			} else if (promotion == null) {
				result = SKResult.getResult(4000, "promotion is null");
			} else {
				// 팝업이 닫힐 때까지 카운트 다운 대기
				final CountDownLatch latch = new CountDownLatch(1);

				// UI 쓰레드 수행
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// The null promotion check inside EndingPopupDialog is never hit from
						// here, because a null promotion was rejected above.
						final EndingPopupDialog dialog = new EndingPopupDialog(activity, promotion);
						dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
							@Override
							public void onDismiss(DialogInterface dialog) {
								latch.countDown();
							}
						});
						dialog.show();
					}
				});

				// 팝업이 닫힐 때까지 기다린다.
				latch.await();
				result = SKResult.getSuccessResult();
			}
		} catch (Exception e) {
			NZLog.e(TAG, e.toString(), e);
			result = SKResult.getResult(4001, e.toString());
		}
		return result;
	}

	/**
	 * onPreExecute and onPostExecute run on the UI thread, and promotion.apply() runs in the
	 * background. A null dialog, as the ending popup passes, means a success without a link leaves
	 * every popup open.
	 */
	private static void handleClick(final Activity activity, final SKPromotion promotion,
			final Dialog dialog) {

		NZLog.d(TAG, "handleClick: " + promotion);
		final CustomProgressDialog progress = new CustomProgressDialog(activity);

		AsyncTask<Object, Integer, SKResult<Void>> task = new AsyncTask<Object, Integer, SKResult<Void>>() {
			@Override
			protected void onPreExecute() {
				progress.show();
			}

			@Override
			protected SKResult<Void> doInBackground(Object... params) {
				return promotion.apply();
			}

			@Override
			protected void onPostExecute(SKResult<Void> result) {
				progress.dismiss();
				if (result.isSuccess()) {
					// 링크 URL로 이동
					String linkUrl = promotion.getLinkUrl();

					if (!TextUtils.isEmpty(linkUrl)) {
						// After the viewer is launched, every starting popup is closed, not only
						// the one tapped. The ending popup is not in startingDialogList and stays
						// open.
						AppUtil.launchViewer(activity, linkUrl);
						dismissAllStartingDialogs();
					} else {
						if (dialog != null) {
							dialog.dismiss();
						}
					}

				} else {
					String errorMessage;
					switch (result.getCode()) {
					// 406 gets its own promotion-not-found message. Every other failure code falls
					// back to the generic error text.
					case 406:
						errorMessage = ResourceUtil.getString(activity,
								R.string.skns_sdk_promotion_error_not_exist);
						break;
					default:
						errorMessage = ResourceUtil.getString(activity, R.string.skns_sdk_error);
						break;
					}

					DialogManager.showErrorDialog(activity, errorMessage, new DialogInterface.OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface dialog) {
						}
					});
				}
			}
		};
		AsyncTaskManager.execute(task);
	}

	private static void dismissAllStartingDialogs() {

		NZLog.d(TAG, "dismissAllStartingDialogs");

		// Each dismissal is wrapped on its own, so one failing dialog does not stop the rest from
		// closing. Newest first, as the close buttons do, so the first popup's saved orientation
		// is restored last.
		synchronized (startingDialogList) {
			// Walking down from the end stays correct even if a dismissal removes its dialog
			// during the loop, because only entries above i shift.
			for (int i = startingDialogList.size() - 1; i >= 0; i--) {
				try {
					startingDialogList.get(i).dismiss();
				} catch (Exception e) {
				}
			}
		}
	}

	private static class StartingPopupDialog extends Dialog {

		private static final String TAG = "StartingPopupDialog";

		/**
		 * Under stacked popups, each one saves whatever orientation was requested when it was
		 * built, which for later popups is the lock set by an earlier one.
		 */
		private final int appScreenOrientation;
		private boolean checked = false;
		private final Activity activity;
		private final SKPromotion promotion;

		public StartingPopupDialog(final Activity activity, final SKPromotion promotion, final int index) {
			// Takes the full-screen translucent theme, so the popup covers the activity and its
			// layout draws any dimming itself.
			super(activity, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
			this.activity = activity;
			this.promotion = promotion;
			// Saved before the orientation is locked below, so onDismiss can restore it.
			this.appScreenOrientation = activity.getRequestedOrientation();

			synchronized (startingDialogList) {
				// Registered here and removed only in onDismiss.
				startingDialogList.add(this);
			}

			Window window = getWindow();
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			setCanceledOnTouchOutside(false);

			NZLog.d(TAG, "appScreenOrientation: " + appScreenOrientation);

			View mainView;
			String imageUrl;
			if (DisplayUtil.isScreenPortrait(activity)) {
				mainView = ResourceUtil.getLayout(activity, R.layout.skns_sdk_promotion_start_popup_port);
				// Locks the activity to the portrait or landscape family it is already in while
				// the popup is up, and picks the matching image.
				activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
				imageUrl = promotion.getPortraitImageUrl();
			} else {
				mainView = ResourceUtil.getLayout(activity, R.layout.skns_sdk_promotion_start_popup_land);
				activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
				imageUrl = promotion.getLandscapeImageUrl();
			}

			setContentView(mainView);

			if (index == 0) {
				// Alpha 144 of 255 is about 56% opaque black. Only index 0, the popup posted first
				// and so lying beneath the rest, dims the screen, which gives one dim layer
				// however many are stacked.
				int bgColor = Color.argb(144, 0x00, 0x00, 0x00);
				mainView.setBackgroundColor(bgColor);
			}

			final ImageView promotionImageView = (ImageView) mainView
					.findViewById(R.id.skns_sdk_promotion_start_popup_image);

			View closeView = mainView.findViewById(R.id.skns_sdk_promotion_start_popup_close);

			closeView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					dismiss();
				}
			});

			// 오늘은 다시 보지 않음
			View checkView = mainView.findViewById(R.id.skns_sdk_promotion_start_popup_check);
			final ImageView checkImageView = (ImageView) mainView
					.findViewById(R.id.skns_sdk_promotion_start_popup_check_image);
			checkView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Every click dismisses the popup, so the box starts unchecked and the first
					// click leaves it checked. onDismiss reads the flag to save the hide date.
					checked = !checked;
					if (checked) {
						checkImageView.setImageResource(R.drawable.popup_promotion_btn_checked);
					} else {
						checkImageView.setImageResource(R.drawable.popup_promotion_btn_check);
					}
					dismiss();
				}
			});

			final ImageView progressView = (ImageView) mainView
					.findViewById(R.id.skns_sdk_promotion_start_popup_progress);
			final Animation anim = AnimationUtils.loadAnimation(activity, R.anim.skns_sdk_rotate);
			// 팝업이 표시된 후 진행 애니메이션을 시작한다.
			setOnShowListener(new OnShowListener() {
				@Override
				public void onShow(DialogInterface dialog) {
					progressView.startAnimation(anim);
					// A SHOW-type promotion is applied as soon as the popup appears. apply(null)
					// passes no callback, and no result is read here.
					if (promotion.getApplyType() == SKPromotion.SKPromotionApplyType.SHOW) {
						promotion.apply(null);
					}
				}
			});

			ImageDownloader.displayImage(imageUrl, promotionImageView, new ImageLoadingListener() {
				@Override
				public void onLoadingStarted(String imageUri, View view) {
					NZLog.d(TAG, "onLoadingStarted: " + imageUri);
				}

				@Override
				public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
					NZLog.e(TAG, "onLoadingFailed: " + imageUri);
				}

				@Override
				public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
					NZLog.d(TAG, "onLoadingComplete");
					progressView.setVisibility(View.GONE);
					progressView.clearAnimation();

					// The tap listener is attached only once the image has loaded. Taps before
					// that, or after a failed load, do nothing, and the spinner keeps turning on
					// failure.
					promotionImageView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if (promotion.getApplyType() == SKPromotion.SKPromotionApplyType.CLICK) {
								handleClick(activity, promotion, StartingPopupDialog.this);
							}
						}
					});
				}

				@Override
				public void onLoadingCancelled(String imageUri, View view) {
				}
			});
		}

		/**
		 * Called from the dismiss listener set in showStartingPromotionPopups, not by Dialog
		 * itself. It restores the saved orientation, records the hide date if the box ended
		 * checked, then unregisters the dialog.
		 */
		public void onDismiss() {
			activity.setRequestedOrientation(appScreenOrientation);

			if (checked) {
				NZLog.d(TAG, "Save Hide Pref: " + promotion.getSequence());
				HidePrefManager.saveHideDate(activity, promotion.getSequence());
			}

			synchronized (startingDialogList) {
				startingDialogList.remove(this);
			}
		}
	}

	private static class EndingPopupDialog extends Dialog {

		private static final String TAG = "EndingPopupDialog";

		public EndingPopupDialog(final Activity activity, final SKPromotion promotion) {
			// Uses the default dialog theme, unlike the full-screen starting popup, and does not
			// change the activity's orientation.
			super(activity);

			requestWindowFeature(Window.FEATURE_NO_TITLE);
			getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			setCanceledOnTouchOutside(false);

			View mainView = ResourceUtil.getLayout(activity, R.layout.skns_sdk_promotion_ending_popup);

			setContentView(mainView);

			final View contentView = mainView.findViewById(R.id.skns_sdk_promotion_ending_popup_content);
			final ImageView imageView = (ImageView) mainView
					.findViewById(R.id.skns_sdk_promotion_ending_popup_image);
			View okView = mainView.findViewById(R.id.skns_sdk_promotion_ending_popup_ok);
			View cancelView = mainView.findViewById(R.id.skns_sdk_promotion_ending_popup_cancel);

			okView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Confirming exit ends the process directly, so the dismiss listener never
					// runs and the waiting caller never receives a result.
					AppUtil.killAppProcess();
				}
			});

			cancelView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dismiss();
				}
			});

			if (promotion != null) {
				final ImageView progressView = (ImageView) mainView
						.findViewById(R.id.skns_sdk_promotion_ending_popup_progress);
				final Animation anim = AnimationUtils.loadAnimation(activity, R.anim.skns_sdk_rotate);

				// 팝업이 표시된 후 진행 애니메이션을 시작한다.
				setOnShowListener(new OnShowListener() {
					@Override
					public void onShow(DialogInterface dialog) {
						progressView.startAnimation(anim);
						if (promotion.getApplyType() == SKPromotion.SKPromotionApplyType.SHOW) {
							promotion.apply(null);
						}
					}
				});

				// The landscape image is used whatever the screen orientation. With no URL the
				// content area is hidden, leaving only the OK and cancel buttons.
				String imageUrl = promotion.getLandscapeImageUrl();
				if (!TextUtils.isEmpty(imageUrl)) {
					ImageDownloader.displayImage(imageUrl, imageView, new ImageLoadingListener() {
						@Override
						public void onLoadingStarted(String imageUri, View view) {
							NZLog.d(TAG, "onLoadingStarted: " + imageUri);
						}

						@Override
						public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
							NZLog.e(TAG, "onLoadingFailed: " + imageUri);
						}

						@Override
						public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
							NZLog.d(TAG, "onLoadingComplete");
							progressView.setVisibility(View.GONE);
							progressView.clearAnimation();
							imageView.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									if (promotion.getApplyType() == SKPromotion.SKPromotionApplyType.CLICK) {
										// Passes null as the dialog, so a successful click with no
										// link URL leaves this popup open.
										handleClick(activity, promotion, null);
									}
								}
							});
						}

						@Override
						public void onLoadingCancelled(String imageUri, View view) {
						}
					});

				} else {
					contentView.setVisibility(View.GONE);
				}
			} else {
				contentView.setVisibility(View.GONE);
			}
		}
	}

	private static class HidePrefManager {

		/**
		 * Preferences file that maps each promotion's sequence number, as a decimal string, to the
		 * day its popup was hidden.
		 */
		private static final String PREFERENCE_NAME = "StartingPromotionHide";

		static void saveHideDate(Context context, int promotionSequence) {
			String key = Integer.toString(promotionSequence);
			// Overwrites any earlier date for the same sequence, so only the latest hide counts.
			PreferenceUtil.setString(context, PREFERENCE_NAME, key, getCurrentDate());
		}

		static boolean isHideDate(Context context, int promotionSequence) {
			String key = Integer.toString(promotionSequence);
			String value = PreferenceUtil.getString(context, PREFERENCE_NAME, key, "");

			// True only when the stored day equals today's formatted day. A value from any other
			// day, or the empty default, does not match, so a hide lasts until the local calendar
			// date changes.
			return value.equalsIgnoreCase(getCurrentDate());
		}

		private static String getCurrentDate() {
			// yyyyMMdd in the device's default time zone gives one fixed-length string per
			// calendar day, and plain string equality compares two days.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");

			String currentDateString = sdf.format(new Date());

			return currentDateString;
		}

	}

}
