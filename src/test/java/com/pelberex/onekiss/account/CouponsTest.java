/*
 * Tests CouponsActivity: it lists the signed-in user's coupons, picks one for a service and
 * returns it as the result, and sends the user to login when there is no token. One more test
 * counts the rows of PointsActivity. open builds and resumes the screen for an intent, then idles
 * the looper until the list has rows or the empty-state text view is filled, because the coupons
 * arrive from the backend.
 */
package com.pelberex.onekiss.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.pelberex.onekiss.R;
import com.pelberex.onekiss.activity.CouponsActivity;
import com.pelberex.onekiss.activity.LoginActivity;
import com.pelberex.onekiss.activity.PointsActivity;
import com.pelberex.onekiss.bean.CouponsBean;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import backend.BackendServer;
import backend.BackendState;

public class CouponsTest extends AccountTestBase {

	private CouponsActivity open(Intent i) throws Exception {
		final CouponsActivity a = Robolectric.buildActivity(CouponsActivity.class,
				i.setClass(RuntimeEnvironment.getApplication(), CouponsActivity.class)).setup().get();
		waitFor(() -> list(a).getAdapter().getCount() > 0 || !text(a, R.id.myText).isEmpty());
		return a;
	}

	private static ListView list(Activity a) {
		return (ListView) a.findViewById(R.id.couponsLv);
	}

	private static String row(Activity a, int position, int id) {
		ListView lv = list(a);
		// Builds a fresh row view from the adapter for the given position and reads one text view
		// from it, so no layout pass is needed.
		return ((TextView) lv.getAdapter().getView(position, null, lv).findViewById(id)).getText().toString();
	}

	@Test
	public void listsTheUsersCouponsWithTheirRules() throws Exception {
		signIn(BackendState.DEMO_PHONE);
		CouponsActivity a = open(new Intent());
		assertEquals(2, list(a).getAdapter().getCount());
		assertEquals("新用户乘车券", row(a, 0, R.id.tv_couponsName));
		assertEquals("5.00", row(a, 0, R.id.tv_couponsMoney));
		assertEquals("成都地铁电子票", row(a, 1, R.id.tv_serviceName));
		assertEquals("使用说明", text(a, R.id.titlebar_tv_right));
		click(a, R.id.titlebar_tv_right);
		View rules = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		assertTrue(((TextView) rules.findViewById(R.id.tv_popupwindow_contentText)).getText().toString().startsWith("1、优惠券"));
		// The first recorded request must be the coupons path, so nothing else was sent before it.
		assertEquals("coupons", BackendServer.requests().get(0).path);
	}

	@Test
	public void picksACouponForAService() throws Exception {
		signIn(BackendState.DEMO_PHONE);
		// A third coupon is added before the screen opens; with service_id 1 the screen asks
		// coupons_use for serviceId 1 and still shows two rows.
		BackendState.addCoupon(BackendState.user(BackendState.DEMO_PHONE), "自贡专用券", 100, 4);
		CouponsActivity a = open(new Intent().putExtra("service_id", 1));
		assertEquals("1", BackendServer.requests("coupons_use").get(0).param("serviceId"));
		assertEquals(2, list(a).getAdapter().getCount());
		// Clicking row 1 sets RESULT_OK and puts the chosen CouponsBean under the coupon extra.
		list(a).performItemClick(null, 1, 1);
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		CouponsBean picked = (CouponsBean) shadowOf(a).getResultIntent().getSerializableExtra("coupon");
		assertEquals("地铁购票券", picked.getCOUPON_NAME());

		// When the screen is reopened with the picked coupon, the right title button reads 取消, and
		// pressing it leaves a result intent whose coupon extra is null, which clears the choice.
		CouponsActivity again = open(new Intent().putExtra("service_id", 1).putExtra("coupon", picked));
		assertEquals("取消", text(again, R.id.titlebar_tv_right));
		click(again, R.id.titlebar_tv_right);
		assertNull(shadowOf(again).getResultIntent().getSerializableExtra("coupon"));
	}

	@Test
	public void withoutATokenLoginComesFirst() throws Exception {
		CouponsActivity a = Robolectric.buildActivity(CouponsActivity.class).setup().get();
		// Without a token the screen starts LoginActivity for a result. After signIn stores a
		// session, a RESULT_OK reply makes it load the demo user's two coupons.
		Intent login = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
		signIn(BackendState.DEMO_PHONE);
		shadowOf(a).receiveResult(login, Activity.RESULT_OK, null);
		waitFor(() -> list(a).getAdapter().getCount() == 2);
	}

	@Test
	public void pointsListsItsRows() {
		// Runs without sign-in or a backend wait; the list has three rows right after setup.
		PointsActivity a = Robolectric.buildActivity(PointsActivity.class).setup().get();
		assertEquals(3, ((ListView) a.findViewById(R.id.mListView)).getAdapter().getCount());
	}
}
