package com.pelberex.onekiss.home;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import com.pelberex.onekiss.AppTestBase;
import com.pelberex.onekiss.R;

import org.robolectric.shadows.ShadowDialog;

import backend.BackendState;

/** What the tests of the home area share: a logged-in demo user, the shown MyDialog. */
final class Home {

	private Home() {
	}

	/** Logs the demo user in as LoginActivity would leave it: a token on both sides. */
	static BackendState.User login() {
		return AppTestBase.signIn(BackendState.DEMO_PHONE);
	}

	static Dialog dialog() {
		Dialog d = ShadowDialog.getLatestDialog();
		return d != null && d.isShowing() ? d : null;
	}

	static String dialogText() {
		return ((TextView) dialog().findViewById(R.id.msgTv)).getText().toString();
	}

	static void confirm() {
		dialog().findViewById(R.id.confirmBtn).performClick();
	}

	static String target(Intent i) {
		return i.getComponent() == null ? i.getAction() : i.getComponent().getClassName();
	}

	/** Drags a pull-to-refresh view down from its top and lets go, as a finger does. */
	static void pull(android.view.View v) {
		long t = android.os.SystemClock.uptimeMillis();
		float[] ys = { 5, 60, 120, 400 };
		for (int i = 0; i < ys.length; i++) {
			int action = i == 0 ? android.view.MotionEvent.ACTION_DOWN : android.view.MotionEvent.ACTION_MOVE;
			v.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + i * 20, action, 20, ys[i], 0));
		}
		v.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 200, android.view.MotionEvent.ACTION_UP, 20, 400, 0));
	}

	/** Presses the view as a finger does: down, held past the long-press timeout, up. */
	static void longPress(android.view.View v) {
		long t = android.os.SystemClock.uptimeMillis();
		v.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, 5, 5, 0));
		shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
		v.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 1000, android.view.MotionEvent.ACTION_UP, 5, 5, 0));
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	static Intent next(android.app.Activity a) {
		return shadowOf(a).getNextStartedActivity();
	}
}
