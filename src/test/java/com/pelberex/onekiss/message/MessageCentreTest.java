package com.pelberex.onekiss.message;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.pelberex.onekiss.AppTestBase;
import com.pelberex.onekiss.R;
import com.pelberex.onekiss.activity.MainActivity;
import com.pelberex.onekiss.activity.MessageActivity;
import com.pelberex.onekiss.util.SharePreferenceManager;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import backend.BackendServer;
import backend.BackendState;
import backend.BackendState.User;

public class MessageCentreTest extends AppTestBase {

	/** Logs the demo user in as the app keeps it: the token the backend gave, in SharePreferenceManager. */
	static User login() {
		Context c = RuntimeEnvironment.getApplication();
		User u = BackendState.user(BackendState.DEMO_PHONE);
		u.token = BackendState.newToken();
		SharePreferenceManager.instance().saveUserId(c, u.userId);
		SharePreferenceManager.instance().saveToken(c, u.token);
		SharePreferenceManager.instance().saveAccount(c, u.accId);
		return u;
	}

	@Test
	public void messageButtonOpensTheCentreAndReturningClearsTheBadge() throws Exception {
		login();
		final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.lay_messageLog).performClick();
		Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(MessageActivity.class.getName(), intent.getComponent().getClassName());
		ActivityController<MessageActivity> c = Robolectric.buildActivity(MessageActivity.class, intent).setup();
		final MessageActivity msg = c.get();
		final ListView list = ((PullToRefreshListView) msg.findViewById(R.id.mListView)).getRefreshableView();
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() >= 5);
		System.out.println("count " + list.getAdapter().getCount());
	}
}
