/*
 * Tests the service screens against the test backend: the catalogue opened from the home screen's
 * button, all services, my services, the custom list, and the payment and info screens. A test
 * edits BackendState before a screen starts so that the screen loads the changed data. start
 * builds any screen from an explicit intent, grid unwraps the pull-to-refresh grid to reach its
 * adapter, and tap clicks an adapter position through the shadow. bindSim resets the simulated
 * card and binds the secure-element session before each test, since my services reads the card to
 * pick a screen.
 */
package com.pelberex.onekiss.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.view.View;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.ListView;

import com.pelberex.onekiss.AppTestBase;
import com.pelberex.onekiss.ApplicationController;
import com.pelberex.onekiss.R;
import com.pelberex.onekiss.activity.BuyTicketActivity;
import com.pelberex.onekiss.activity.CustomServiceActivity;
import com.pelberex.onekiss.activity.LoginActivity;
import com.pelberex.onekiss.activity.MainActivity;
import com.pelberex.onekiss.activity.MoreActivity;
import com.pelberex.onekiss.activity.MyServicesActivity;
import com.pelberex.onekiss.activity.RefundTicketActivity;
import com.pelberex.onekiss.activity.ServiceETicketActivity;
import com.pelberex.onekiss.activity.ServiceInfoActivity;
import com.pelberex.onekiss.activity.ServicePaymentActivity;
import com.pelberex.onekiss.activity.ServiceRCardRechargeActivity;
import com.pelberex.onekiss.activity.ServiceVCardRechargeActivity;
import com.pelberex.onekiss.activity.ServicesFragmentActivity;
import com.pelberex.onekiss.service.download.CustomServiceView;
import com.pelberex.onekiss.util.SharePreferenceManager;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.simalliance.openmobileapi.SimulatedCard;

import backend.BackendServer;
import backend.BackendState;

/** The service catalogue, all services, my services, the custom list and the payment/info screens. */
public class ServiceListsTest extends AppTestBase {

	/** The SIM as the start (WelcomeActivity) leaves it: the secure-element session bound. */
	@Before
	public void bindSim() {
		// Clears earlier card replies, binds the session and idles the main looper so the binding
		// has finished before the test starts.
		SimulatedCard.clear();
		ApplicationController.initOpenMobile();
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	private static <T extends Activity> T start(Class<T> screen) {
		// An explicit intent so getIntent is not null and names the screen.
		return Robolectric.buildActivity(screen, new Intent(RuntimeEnvironment.getApplication(), screen)).setup().get();
	}

	/** The catalogue as the home screen's button opens it. */
	private ServicesFragmentActivity catalogue() throws Exception {
		// Goes through MainActivity so the catalogue gets the same intent the home button builds,
		// then waits until the service list has filled the grid.
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.buttonTicketAndCard).performClick();
		ServicesFragmentActivity services = Robolectric.buildActivity(ServicesFragmentActivity.class, Home.next(main)).setup().get();
		waitFor(() -> grid(services).getCount() > 0);
		return services;
	}

	private static GridView grid(Activity a) {
		// R.id.mGridView names the pull-to-refresh wrapper here; the adapter and item clicks
		// belong to the GridView inside it.
		return ((PullToRefreshGridView) a.findViewById(R.id.mGridView)).getRefreshableView();
	}

	private static void tap(AbsListView list, int position) {
		shadowOf(list).performItemClick(position);
	}

	@Test
	public void theCatalogueListsTheCitysServicesBlocksADisabledOneAndHasEmptyTabs() throws Exception {
		// The request asks for service range "1" and six tiles come back. The tile at position 5
		// answers a tap with the disabled-service toast.
		BackendState.service(6).put("SERVICE_STATE", 2);
		ServicesFragmentActivity services = catalogue();
		assertEquals("1", BackendServer.requests("service_list").get(0).params.get("serviceRange"));
		assertEquals(6, grid(services).getCount());
		tap(grid(services), 5);
		assertEquals("此服务已被禁用，请联系客服", ShadowToast.getTextOfLatestToast());

		// The park-card tab shows its empty text once the main looper has run. The back arrow sets
		// RESULT_OK and finishes the catalogue.
		services.findViewById(R.id.rbParkCard).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals("暂无服务，稍后奉上", text(services, R.id.myText));
		services.findViewById(R.id.titlebar_iv_left).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(services).getResultCode());
		assertTrue(services.isFinishing());
	}

	@Test
	public void aCatalogueTileOpensItsInstalledAppAndALongPressOnlyUninstallsIt() throws Exception {
		// The service's app is installed in the package manager before the catalogue starts, so
		// its tile counts as installed.
		PackageInfo p = new PackageInfo();
		p.packageName = "com.pelberex.vcard";
		p.applicationInfo = new ApplicationInfo();
		p.applicationInfo.packageName = p.packageName;
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(p);
		BackendState.User u = Home.login();
		ServicesFragmentActivity services = catalogue();
		// getChildAt needs laid-out children, which is why this waits on getChildCount rather than
		// the adapter count.
		waitFor(() -> grid(services).getChildCount() > 1);
		CustomServiceView tile = (CustomServiceView) grid(services).getChildAt(1).findViewById(R.id.myServiceView);
		// A long press on the installed tile starts only the uninstall intent for its package, and
		// nothing after it. A plain tap opens the app's MainActivity with the user's token and
		// service type "2" as extras.
		Home.longPress(tile.findViewById(R.id.ivServicePic));
		assertEquals("package:com.pelberex.vcard", Home.next(services).getDataString());
		assertEquals(null, Home.next(services));
		tile.findViewById(R.id.ivServicePic).performClick();
		Intent open = Home.next(services);
		assertEquals("com.pelberex.vcard.MainActivity", open.getComponent().getClassName());
		assertEquals(u.token, open.getStringExtra("TOKEN"));
		assertEquals("2", open.getStringExtra("SERVICCE_TYPE"));
	}

	@Test
	public void theCatalogueSaysWhenThereIsNoServiceAndShowsTheCachedListWithoutTheServer() throws Exception {
		ServicesFragmentActivity services = catalogue();
		// With the backend list emptied, a pull ends in the empty message.
		BackendState.services.clear();
		Home.pull(services.findViewById(R.id.mGridView));
		waitFor(() -> "暂无服务".equals(text(services, R.id.myText)));
		tap(grid(services), 0); // the tiles shown before the empty reply still answer a tap

		// A catalogue started with the server stopped still shows all six services from cache.
		backend.stop();
		ServicesFragmentActivity offline = start(ServicesFragmentActivity.class);
		waitFor(() -> grid(offline).getCount() == 6);
	}

	private static int useState(ListView list, int row) {
		// Visibility of a row's opened-service mark, read from a freshly built row view.
		return list.getAdapter().getView(row, null, list).findViewById(R.id.tv_useState).getVisibility();
	}

	@Test
	public void allServicesMarkTheOpenedOnesAndOpenTheScreenTheirTypeNames() throws Exception {
		BackendState.service(7).put("SERVICE_TYPE", 9);
		Home.login();
		MoreActivity more = start(MoreActivity.class);
		ListView list = (ListView) more.findViewById(R.id.mListView);
		// the opened services are marked only once the user_service reply has arrived
		waitFor(() -> list.getCount() == 7 && useState(list, 1) == View.VISIBLE);
		// Only one user_service request is made. Row 2 is not among the user's services and stays
		// unmarked.
		assertEquals(1, BackendServer.requests("user_service").size());
		assertEquals(View.GONE, useState(list, 2));

		// rows and screens run in step: tapping each row starts the screen at the same index. The
		// service id and name extras must match the backend entry at the same row, so the list
		// keeps the backend's order.
		int[] rows = { 0, 1, 2, 5, 6 };
		Class<?>[] screens = { ServiceETicketActivity.class, ServiceVCardRechargeActivity.class, ServiceRCardRechargeActivity.class,
				ServicePaymentActivity.class, ServiceRCardRechargeActivity.class };
		for (int i = 0; i < rows.length; i++) {
			tap(list, rows[i]);
			Intent started = Home.next(more);
			assertEquals(screens[i].getName(), Home.target(started));
			assertEquals(BackendState.services.get(rows[i]).getIntValue("SERVICE_ID"), started.getIntExtra("service_id", -1));
			assertEquals(BackendState.services.get(rows[i]).getString("SERVICE_NAME"), started.getStringExtra("service_name"));
		}
	}

	@Test
	public void allServicesReportANetworkError() throws Exception {
		// With no server, all services answers with the network-error toast.
		backend.stop();
		start(MoreActivity.class);
		waitFor(() -> "网络错误，请稍后重试".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void myServicesOpenTheVirtualCardOrTheETicketScreenTheSimCalls() throws Exception {
		Home.login();
		MyServicesActivity mine = start(MyServicesActivity.class);
		GridView grid = (GridView) mine.findViewById(R.id.mGridView);
		waitFor(() -> grid.getCount() == 2);
		// The second tile opens virtual-card recharge for service 2.
		tap(grid, 1);
		Intent vcard = Home.next(mine);
		assertEquals(ServiceVCardRechargeActivity.class.getName(), Home.target(vcard));
		assertEquals(2, vcard.getIntExtra("service_id", -1));

		// The first tile reads the card before choosing a screen, so each tap needs a wait. With
		// the first reply it opens the e-ticket screen. With the second it opens BuyTicketActivity
		// with the card AID and service type 1.
		SimulatedCard.setReply("00B0950C08", "00000000000000009000");
		tap(grid, 0);
		waitFor(() -> shadowOf(mine).peekNextStartedActivity() != null);
		assertEquals(ServiceETicketActivity.class.getName(), Home.target(Home.next(mine)));

		SimulatedCard.setReply("00B0950C08", "51010000000000019000");
		tap(grid, 0);
		waitFor(() -> shadowOf(mine).peekNextStartedActivity() != null);
		Intent buy = Home.next(mine);
		assertEquals(BuyTicketActivity.class.getName(), Home.target(buy));
		assertEquals("A0000003334344474A445A50", buy.getStringExtra("card_aid"));
		assertEquals(1, buy.getIntExtra("service_type", -1));
	}

	@Test
	public void myServicesNeedALoginAndSayWhenNoneIsOpen() throws Exception {
		// Without a token the screen asks for login for a result with is_skip set. Logging in as a
		// user with no services and returning OK shows the empty text. A cancelled login finishes
		// the screen.
		MyServicesActivity mine = start(MyServicesActivity.class);
		org.robolectric.shadows.ShadowActivity.IntentForResult login = shadowOf(mine).getNextStartedActivityForResult();
		assertEquals(LoginActivity.class.getName(), Home.target(login.intent));
		assertTrue(login.intent.getBooleanExtra("is_skip", false));
		Home.login().services.clear();
		shadowOf(mine).receiveResult(login.intent, Activity.RESULT_OK, null);
		waitFor(() -> "暂无数据".equals(text(mine, R.id.myText)));

		SharePreferenceManager.instance().saveToken(RuntimeEnvironment.getApplication(), "");
		MyServicesActivity again = start(MyServicesActivity.class);
		shadowOf(again).receiveResult(shadowOf(again).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
		assertTrue(again.isFinishing());
	}

	@Test
	public void theCustomListLoadsAfterLoginAndLeadsToRefund() throws Exception {
		// The custom list also starts with a login request and loads only after an OK result. Its
		// second row opens the refund screen for service 2.
		CustomServiceActivity custom = start(CustomServiceActivity.class);
		Intent login = shadowOf(custom).getNextStartedActivityForResult().intent;
		assertEquals(LoginActivity.class.getName(), Home.target(login));
		Home.login();
		shadowOf(custom).receiveResult(login, Activity.RESULT_OK, null);
		ListView list = (ListView) custom.findViewById(R.id.mListView);
		waitFor(() -> list.getCount() == 2);
		tap(list, 1);
		Intent refund = Home.next(custom);
		assertEquals(RefundTicketActivity.class.getName(), Home.target(refund));
		assertEquals(2, refund.getIntExtra("service_id", -1));
	}

	@Test
	public void thePaymentScreenShowsTheServiceAllServicesOpenedAndTheInfoScreenIsBlank() throws Exception {
		// All services loads without a login. Row 5 opens the payment screen, and that screen
		// shows the service name both in its body and in its title. The info screen started
		// without extras has an empty title.
		MoreActivity more = start(MoreActivity.class);
		ListView list = (ListView) more.findViewById(R.id.mListView);
		waitFor(() -> list.getCount() == 7);
		tap(list, 5);
		ServicePaymentActivity pay = Robolectric.buildActivity(ServicePaymentActivity.class, Home.next(more)).setup().get();
		assertEquals("生活缴费", text(pay, R.id.tv_service_name));
		assertEquals("生活缴费", text(pay, R.id.titlebar_tv));
		pay.findViewById(R.id.titlebar_iv_left).performClick();
		assertTrue(pay.isFinishing());

		ServiceInfoActivity info = start(ServiceInfoActivity.class);
		assertEquals("", text(info, R.id.titlebar_tv));
	}
}
