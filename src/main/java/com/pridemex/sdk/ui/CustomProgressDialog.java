/*
 * Wraps a full-screen, translucent, non-cancelable dialog whose progress view spins while it is
 * visible. show and dismiss both post their work through UiThreadManager, so callers on any thread
 * can use them. The inner dialog is created lazily on the first show and reused after that; its
 * listeners start the rotation on each show and clear it on each dismiss.
 */
package com.pridemex.sdk.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.welrador.zinny.common.UiThreadManager;
import com.welrador.zinny.util.ResourceUtil;
import com.pridemex.sdk.R;

/**
 * internal progress dialog, shown and dismissed on the UI thread.
 */
public class CustomProgressDialog {

	private final Context context;
	/**
	 * Null until the first show and touched only inside UI-thread runnables; a dismiss before any
	 * show does nothing.
	 */
	private CustomProgressDialogImpl dialog;

	public CustomProgressDialog(Context context) {
		this.context = context;
	}

	public void show() {
		UiThreadManager.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if(dialog == null) {
					dialog = new CustomProgressDialogImpl(context);
				}
				dialog.show();
			}
		});
	}

	public void dismiss() {
		UiThreadManager.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if(dialog != null) {
					dialog.dismiss();
				}
			}
		});
	}

	private static class CustomProgressDialogImpl extends Dialog {
		public CustomProgressDialogImpl(Context context) {
			super(context, android.R.style.Theme_Translucent_NoTitleBar);
			View main = ResourceUtil.getLayout(context, R.layout.skns_sdk_progress);
			setContentView(main);
			// The back key cannot close it; only dismiss() hides it.
			setCancelable(false);

			final View progressView = main.findViewById(R.id.skns_sdk_progress_view);
			final Animation anim = AnimationUtils.loadAnimation(context, R.anim.skns_sdk_rotate);
			// Starting the animation in onShow rather than in the constructor restarts the spin
			// every time the reused dialog is shown again.
			setOnShowListener(new OnShowListener() {
				@Override
				public void onShow(DialogInterface dialog) {
					progressView.startAnimation(anim);
				}
			});
			setOnDismissListener(new OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					progressView.clearAnimation();
				}
			});

		}
	}



}
