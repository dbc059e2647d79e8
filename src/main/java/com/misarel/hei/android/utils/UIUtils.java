/*
 * Shows and hides one shared loading dialog for an Activity, with no title and a transparent
 * window, and builds preset view animations chosen by an integer type. Every showLoadingDialog
 * overload ends in the four-argument form, which fills the static sLoadingWindow. Both
 * hideLoadingDialog methods dismiss whatever that field holds and clear it, so show and hide share
 * one slot and are meant to be called in pairs. createAnimation does not touch the dialog and
 * builds a new Animation on each call.
 */
package com.misarel.hei.android.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;

public class UIUtils {
	private static final String TAG = "UIUtils";

	/**
	 * Type codes for createAnimation, chained so they run from 0 to 7 in declaration order;
	 * ANIM_SLIDE_TO_TOP is 4 and ANIM_SLIDE_FROM_LEFT is 5.
	 */
	public static final int ANIM_SPIN = 0;
	public static final int ANIM_FADEIN = ANIM_SPIN + 1;
	public static final int ANIM_FADEOUT = ANIM_FADEIN + 1;
	public static final int ANIM_SLIDE_FROM_BOTTOM = ANIM_FADEOUT + 1;
	public static final int ANIM_SLIDE_TO_TOP = ANIM_SLIDE_FROM_BOTTOM + 1;
	public static final int ANIM_SLIDE_FROM_LEFT = ANIM_SLIDE_TO_TOP + 1;
	public static final int ANIM_ZOOM_IN = ANIM_SLIDE_FROM_LEFT + 1;
	public static final int ANIM_ZOOM_OUT = ANIM_ZOOM_IN + 1;
	private static final String LAYOUT_LOADING = "misarel_view_loading";

	
	/**
	 * define loading window controller.
	 * */
	static Dialog sLoadingWindow;
	
	/**
	 * Sets no cancel listener and makes the dialog not cancelable, so the back key does not close
	 * it and only hideLoadingDialog removes it.
	 */
	public static final void showLoadingDialog(Activity act) {
		showLoadingDialog(act, null);
	}

	public static final void showLoadingDialog(Activity act,
			DialogInterface.OnCancelListener listener) {
		showLoadingDialog(act, listener, false);
	}

	/**
	 * With true the back key cancels the dialog, but with no listener set a cancel only closes it.
	 */
	public static final void showLoadingDialog(Activity act,
			boolean dispatchCancelListener) {
		showLoadingDialog(act, null, dispatchCancelListener);
	}

	public static final void showLoadingDialog(Activity act,
			DialogInterface.OnCancelListener listener, boolean dispatchCancelListener) {
		// Returns before touching sLoadingWindow, so the field keeps whatever it already held.
		if (act.isFinishing()) {
			return;
		}

		// At most one loading dialog shows at a time. A call made while one is visible is ignored,
		// even for another activity or listener, so the new listener is not installed. A dialog
		// that was cancelled or dismissed elsewhere is no longer showing, so it is replaced here.
		if (sLoadingWindow != null && sLoadingWindow.isShowing()) {
			return;
		}

		LayoutInflater inflater = LayoutInflater.from(act);
		View dialogView = inflater.inflate(RR.layout(act, LAYOUT_LOADING),
				null);
		sLoadingWindow = new Dialog(act);
		// The back key cancels the dialog, and so reaches the listener, only when
		// dispatchCancelListener is true.
		sLoadingWindow.setCancelable(dispatchCancelListener);
		if (null != listener) {
			sLoadingWindow.setOnCancelListener(listener);
		}
		Window window = sLoadingWindow.getWindow();
		// Window features must be requested before content is set, so this call has to stay ahead
		// of setContentView.
		window.requestFeature(Window.FEATURE_NO_TITLE);

		WindowManager.LayoutParams wlp = window.getAttributes();

		// dimAmount ranges from 0 to 1, so this value leaves the screen behind almost undimmed;
		// with the transparent background below, only the inflated view is visible.
		wlp.dimAmount = 0.0001f;
		window.setAttributes(wlp);
		window.setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
		sLoadingWindow.setContentView(dialogView);
		sLoadingWindow.show();
	}

	public static final void hideLoadingDialog() {
		// If dismiss throws, the exception is printed and swallowed, and sLoadingWindow is not
		// cleared because the null assignment comes after dismiss.
		try {
			if (sLoadingWindow != null && sLoadingWindow.isShowing()) {
				sLoadingWindow.dismiss();
				// Clearing the field drops the dialog reference. A later show builds a new dialog
				// either way, since it only tests isShowing.
				sLoadingWindow = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Does nothing when act is null. A finishing activity's dialog is dismissed too, so a later
	 * showLoadingDialog shows a new one.
	 */
	public static final void hideLoadingDialog(Activity act) {
		try {
			// Unlike the no-argument form, a null act leaves the dialog showing. act is not used
			// otherwise, so the dialog is dismissed whichever activity showed it.
			if (act != null && sLoadingWindow != null
					&& sLoadingWindow.isShowing()) {
				sLoadingWindow.dismiss();
				sLoadingWindow = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns a new, unstarted Animation for type, or null for any value outside ANIM_SPIN to
	 * ANIM_ZOOM_OUT. fillAfter is never set, so the view goes back to its original state when the
	 * animation ends.
	 */
	public static final Animation createAnimation(final int type) {
		Animation animation = null;
		switch (type) {
		case ANIM_SPIN:
			// 3600 degrees over 20000 ms is ten turns, 2 s per turn, about the view's centre. A
			// repeat count of INFINITE repeats it without end.
			animation = new RotateAnimation(0, 3600,
					Animation.RELATIVE_TO_SELF, 0.5f,
					Animation.RELATIVE_TO_SELF, 0.5f);
			animation.setInterpolator(new LinearInterpolator());
			animation.setRepeatCount(Animation.INFINITE);
			animation.setDuration(20000);
			break;
		case ANIM_FADEIN:
			animation = new AlphaAnimation(0, 1);
			animation.setInterpolator(new LinearInterpolator());
			animation.setDuration(1200);
			break;
		case ANIM_FADEOUT:
			// Without fillAfter the view is fully visible again once the 1200 ms fade ends, unless
			// the caller hides it.
			animation = new AlphaAnimation(1, 0);
			animation.setInterpolator(new LinearInterpolator());
			animation.setDuration(1200);
			break;
		case ANIM_SLIDE_FROM_BOTTOM:
			// With true, the children share the set's interpolator. The slide starts one view
			// height below and lasts 500 ms. The fade runs from 350 ms to 700 ms, so it ends after
			// the slide.
			animation = new AnimationSet(true);
			animation.setInterpolator(new LinearInterpolator());
			TranslateAnimation ta = new TranslateAnimation(
					Animation.RELATIVE_TO_SELF, 0.0f,
					Animation.RELATIVE_TO_SELF, 0.0f,
					Animation.RELATIVE_TO_SELF, 1f,
					Animation.RELATIVE_TO_SELF, 0.0f);
			ta.setDuration(300);
			ta.setDuration(500);
			((AnimationSet) animation).addAnimation(ta);
			AlphaAnimation alpha = new AlphaAnimation(0, 1);
			alpha.setDuration(350);
			alpha.setStartOffset(350);
			((AnimationSet) animation).addAnimation(alpha);
			break;
		case ANIM_SLIDE_FROM_LEFT:
			// Starts 0.7 of the view's width to its left, for example -70 px for a 100 px wide
			// view, and ends at its own place.
			animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF,
					-0.7f, Animation.RELATIVE_TO_SELF, 0.0f,
					Animation.RELATIVE_TO_SELF, 0.0f,
					Animation.RELATIVE_TO_SELF, 0.0f);
			animation.setDuration(150);
			animation.setDuration(500);
			break;
		case ANIM_SLIDE_TO_TOP:
			// Moves up by the view's own height from its place, ending just above where it
			// started.
			animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF,
					0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
					Animation.RELATIVE_TO_SELF, 0.0f,
					Animation.RELATIVE_TO_SELF, -1f);
			animation.setDuration(300);
			animation.setDuration(500);
			break;
		case ANIM_ZOOM_IN:
			// Grows from zero size. The pivot resolves to 0 × parent size = 0, so the view scales
			// from its own top-left corner.
			animation = new ScaleAnimation(0f, 1.0f, 0f, 1.0f,
					Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT,
					0.0f);
			animation.setInterpolator(new LinearInterpolator());
			animation.setDuration(300);
			break;
		case ANIM_ZOOM_OUT:
			// Shrinks to nothing in 300 ms toward the same top-left pivot that ANIM_ZOOM_IN grows
			// from.
			animation = new ScaleAnimation(1f, 0.0f, 1f, 0.0f,
					Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT,
					0.0f);
			animation.setInterpolator(new LinearInterpolator());
			animation.setDuration(300);
			break;
		}
		return animation;
	}

}
