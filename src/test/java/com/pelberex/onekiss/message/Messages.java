package com.pelberex.onekiss.message;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.pelberex.onekiss.ApplicationController;
import com.pelberex.onekiss.AppTestBase;
import com.pelberex.onekiss.R;
import com.pelberex.onekiss.activity.MessageActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import backend.BackendState;

/** What the message tests share: a logged-in demo user, the message centre, its list rows. */
final class Messages {

	private Messages() {
	}

	/** As the start leaves it (a China Mobile SIM, its secure element connected), the demo user logged in. */
	static BackendState.User login() {
		ApplicationController.operator = "0000";
		ApplicationController.initOpenMobile();
		shadowOf(Looper.getMainLooper()).idle();
		return AppTestBase.signIn(BackendState.DEMO_PHONE);
	}

	static MessageActivity open() {
		return Robolectric.buildActivity(MessageActivity.class, new Intent(RuntimeEnvironment.getApplication(), MessageActivity.class)).setup().get();
	}

	static PullToRefreshListView pullList(Activity a) {
		return (PullToRefreshListView) a.findViewById(R.id.mListView);
	}

	/** The message list (header and footer rows of the pull-to-refresh list included). */
	static ListView list(Activity a) {
		return pullList(a).getRefreshableView();
	}

	/** Position of the first row whose text contains the words. */
	static int find(ListView list, String words) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			TextView msg = (TextView) row.findViewById(R.id.tv_msg);
			if (msg != null && msg.getText().toString().contains(words)) {
				return i;
			}
		}
		return -1;
	}

	/** The row's button, as the list's adapter builds the row. */
	static TextView button(ListView list, String words) {
		return (TextView) list.getAdapter().getView(find(list, words), null, list).findViewById(R.id.tv_get);
	}

	/** Drags the pull-to-refresh list down from its top and lets go, as a finger does. */
	static void pull(View v) {
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
		long t = SystemClock.uptimeMillis();
		float[] ys = { 5, 40, 60, 80, 100, 300, 900, 1500 };
		for (int i = 0; i < ys.length; i++) {
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, 20, ys[i], 0));
		}
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, 20, 1500, 0));
	}

	static Intent next(Activity a) {
		return shadowOf(a).getNextStartedActivity();
	}
}
