/*
 * Drives MainActivity under Robolectric against the test backend: what the home screen loads on
 * start, and how it reacts to a failed reply, a stopped server, lost connectivity, a chosen or
 * located city, pushes, unread messages and a swapped SIM. Most tests build the activity through
 * startMain or buildActivity and then block in waitFor until the replies have been rendered, most
 * often by counting recommended tiles or banner children. The CityGeocoder shadow, registered
 * through @Config, replaces Geocoder lookups so that at() decides which city the phone's last
 * known position resolves to. Home supplies the login, dialog and intent helpers these tests share
 * with the other home tests.
 */
package com.pelberex.onekiss.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.nfc.NfcAdapter;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.common.uitl.SharePersistent;
import com.pelberex.onekiss.AppTestBase;
import com.pelberex.onekiss.R;
import com.pelberex.onekiss.activity.AboutUsActivity;
import com.pelberex.onekiss.activity.CouponsActivity;
import com.pelberex.onekiss.activity.LoginActivity;
import com.pelberex.onekiss.activity.MainActivity;
import com.pelberex.onekiss.activity.MessageActivity;
import com.pelberex.onekiss.activity.PersonCenterActivity;
import com.pelberex.onekiss.activity.ServicesFragmentActivity;
import com.pelberex.onekiss.transaction.post.TransactionRecordsPostBackService;
import com.pelberex.onekiss.util.SharePreferenceManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

import backend.BackendServer;
import backend.BackendState;

/** The home screen: city, banner, recommended tiles, badge, pushes, navigation and its error states. */
@Config(shadows = MainActivityTest.CityGeocoder.class)
public class MainActivityTest extends AppTestBase {

	/** The phone's geocoder: the position resolves to the city a test names. */
	@Implements(Geocoder.class)
	public static class CityGeocoder {
		/**
		 * Read by getFromLocation at each call, so at() can change the located city before the
		 * activity starts; null makes the lookup find no address at all.
		 */
		static String city;

		/**
		 * Ignores the coordinates and maxResults: the answer is one Address whose locality is
		 * city, or an empty list when city is null.
		 */
		@Implementation
		protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
			Address a = new Address(Locale.CHINA);
			a.setLocality(city);
			return city == null ? Collections.<Address>emptyList() : Collections.singletonList(a);
		}
	}

	/**
	 * The Robolectric application, used to reach system-service shadows, shared preferences and
	 * broadcasts that the activity receives.
	 */
	private Application app = RuntimeEnvironment.getApplication();
	private MainActivity main;

	/**
	 * The container of recommended tiles; its child count is what the tests wait on as the sign
	 * that the recommendation reply has been shown.
	 */
	private LinearLayout tiles() {
		return (LinearLayout) main.findViewById(R.id.ll_recommendCard);
	}

	/**
	 * setup() runs the activity through create, start and resume, and the wait then lasts until
	 * the tiles for the city finally chosen are on screen: three for the first listed city, one
	 * after switching to the second.
	 */
	private MainActivity startMain(int tileCount) throws Exception {
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		waitFor(() -> tiles().getChildCount() == tileCount);
		return main;
	}

	private String text(int id) {
		return ((TextView) main.findViewById(id)).getText().toString();
	}

	/**
	 * The activity only locates the phone if both location permissions are granted, GPS is enabled
	 * and a last known fix exists. The coordinates themselves do not matter, since CityGeocoder
	 * ignores them.
	 */
	private void at(String city) {
		CityGeocoder.city = city;
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(31.46);
		l.setLongitude(104.68);
		l.setTime(System.currentTimeMillis());
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, l);
	}

	@Test
	public void loadsTheCityBannerAndRecommendedServices() throws Exception {
		// With no stored choice the screen takes the first city the server lists, shows its name
		// and keeps its code in preferences under choose_city_code.
		startMain(3);
		assertEquals("成都市", text(R.id.tv_city));
		assertEquals("510100", SharePersistent.getPerference(app, "choose_city_code"));
		ViewFlipper banner = (ViewFlipper) main.findViewById(R.id.mViewFliper);
		waitFor(() -> banner.getChildCount() == 2); // the ads come in their own reply
		assertEquals(View.VISIBLE, main.findViewById(R.id.ll_has).getVisibility());
		assertEquals(View.GONE, main.findViewById(R.id.layoutNetwork).getVisibility());
		// The ad request carries the chosen city code, so the banner is fetched for that city.
		assertEquals("510100", BackendServer.requests("ad").get(0).params.get("cityCode"));

		// Tapping the second banner item only shows a toast, while the first starts
		// AboutUsActivity with the item's link URL and name as extras.
		banner.getChildAt(1).performClick();
		assertEquals("注册即送5元乘车优惠券", ShadowToast.getTextOfLatestToast());
		banner.getChildAt(0).performClick();
		Intent link = Home.next(main);
		assertEquals(AboutUsActivity.class.getName(), Home.target(link));
		assertEquals("http://onekiss.example/html/metro.html", link.getStringExtra("link_url"));
		assertEquals("地铁电子票上线", link.getStringExtra("link_name"));
	}

	@Test
	public void aServerErrorOffersReloadAndPullToRefreshReloads() throws Exception {
		// With the first city removed from the backend the start ends in the failure layout
		// instead of the content. Adding a city back with the same code and name lets the reload
		// button fill three tiles again.
		BackendState.cities.remove(0);
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		waitFor(() -> main.findViewById(R.id.ll_fail).getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, main.findViewById(R.id.ll_has).getVisibility());

		BackendState.cities.add(BackendState.json("CITY_CODE", "510100", "CITY_NAME", "成都市"));
		main.findViewById(R.id.btnReload).performClick();
		waitFor(() -> tiles().getChildCount() == 3);
		assertEquals(View.GONE, main.findViewById(R.id.ll_fail).getVisibility());

		// A pull triggers a second recommendation request, and the tiles still number three
		// afterwards, so refreshing reloads in place.
		Home.pull(main.findViewById(R.id.pull_refresh_scrollview));
		waitFor(() -> BackendServer.requests("recomm_by_service").size() == 2 && tiles().getChildCount() == 3);
	}

	@Test
	public void withoutTheServerItShowsCachedContentAndWithoutNetworkItPointsToSettings() throws Exception {
		startMain(3);
		// With the server stopped, a reload still shows the tiles and banner from cache and opens
		// the network strip with the server-error message.
		backend.stop();
		main.findViewById(R.id.btnReload).performClick();
		waitFor(() -> tiles().getChildCount() == 3 && ((ViewFlipper) main.findViewById(R.id.mViewFliper)).getChildCount() == 2);
		assertEquals(View.VISIBLE, main.findViewById(R.id.layoutNetwork).getVisibility());
		assertEquals("服务器连接异常，自动切换至缓存模式~", text(R.id.tvNetwork));

		// A null active network plus the connectivity broadcast switches the strip to the network
		// message with an arrow. Tapping it then opens Wi-Fi settings, matched by action because
		// that intent has no component.
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(null);
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		waitFor(() -> "网络连接异常，请检查网络设置~".equals(text(R.id.tvNetwork)));
		assertEquals(View.VISIBLE, main.findViewById(R.id.ivArrow).getVisibility());
		main.findViewById(R.id.layoutNetwork).performClick();
		assertEquals(Settings.ACTION_WIFI_SETTINGS, Home.target(Home.next(main)));
	}

	@Test
	public void choosingACityFromTheListLoadsThatCity() throws Exception {
		startMain(3);
		// The city name and the spinner icon both open the city popup, and only one citys request
		// is made across the two openings. Item 2 of the four rows is the second city, and the
		// recommendation request that follows carries its code.
		main.findViewById(R.id.tv_city).performClick();
		waitFor(() -> shadowOf(app).getLatestPopupWindow() != null);
		shadowOf(app).getLatestPopupWindow().dismiss();
		main.findViewById(R.id.iv_spinner).performClick();
		assertEquals(1, BackendServer.requests("citys").size());
		ListView cities = (ListView) shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.cityLv);
		assertEquals(4, cities.getAdapter().getCount());
		shadowOf(cities).performItemClick(2);
		waitFor(() -> tiles().getChildCount() == 1);
		assertEquals("绵阳市", text(R.id.tv_city));
		assertEquals("绵阳市", SharePersistent.getPerference(app, "choose_city_name"));
		assertEquals("510700", SharePersistent.getPerference(app, "choose_city_code"));
		assertEquals("510700", BackendServer.requests("recomm_by_service").get(1).params.get("cityCode"));
	}

	@Test
	public void thePhonesPositionSuggestsItsCityWhenOpen() throws Exception {
		// The position is set before the start, so the lookup at launch already finds the second
		// city. Confirming the dialog switches to it and stores its code.
		at("绵阳市");
		startMain(3);
		waitFor(() -> Home.dialog() != null);
		assertEquals("定位到您在绵阳市，是否切换到该城市？", Home.dialogText());
		Home.confirm();
		waitFor(() -> tiles().getChildCount() == 1);
		assertEquals("绵阳市", text(R.id.tv_city));
		assertEquals("510700", SharePersistent.getPerference(app, "choose_city_code"));

		// A located city the server does not list only earns a toast. startMain(1) expects one
		// tile because the switch made above is still stored in preferences.
		at("拉萨市");
		startMain(1);
		waitFor(() -> "拉萨市暂未开放，敬请期待~".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void theBadgeShowsUnreadMessagesUntilTheyAreRead() throws Exception {
		// A logged-in start asks for the unread count once and shows the badge. Opening messages
		// is a start-for-result. After the backend user's messages are cleared, an OK result
		// triggers a second count request and the badge is hidden.
		BackendState.User u = Home.login();
		startMain(3);
		waitFor(() -> BackendServer.requests("unread_newno").size() == 1);
		waitFor(() -> main.findViewById(R.id.ivHasNews).getVisibility() == View.VISIBLE);

		main.findViewById(R.id.lay_messageLog).performClick();
		Intent messages = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(MessageActivity.class.getName(), Home.target(messages));
		u.unreadMsgs.clear();
		u.ticketMsgs.clear();
		shadowOf(main).receiveResult(messages, MainActivity.RESULT_OK, null);
		waitFor(() -> BackendServer.requests("unread_newno").size() == 2);
		assertEquals(View.GONE, main.findViewById(R.id.ivHasNews).getVisibility());
	}

	@Test
	public void pushesOpenMessagesOrOfferTheNewVersionAndLogoutAsksForLogin() throws Exception {
		Home.login();
		startMain(3);
		// A type "1" push shows its description in a dialog. Confirming it starts MessageActivity
		// through the application context, which Android only allows with FLAG_ACTIVITY_NEW_TASK
		// set.
		Intent push = new Intent(MainActivity.BROADCAST_ACTION_PUSH);
		push.putExtra("title", "系统通知");
		push.putExtra("description", "新线路开通");
		push.putExtra("type", "1");
		app.sendBroadcast(push);
		waitFor(() -> Home.dialog() != null);
		assertEquals("新线路开通", Home.dialogText());
		Home.confirm();
		Intent messages = shadowOf(app).getNextStartedActivity();
		assertEquals(MessageActivity.class.getName(), Home.target(messages));
		assertTrue((messages.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

		// After the backend version for channel "7" is raised, a type "2" push makes a version
		// check with that channel and shows the new version's notes.
		BackendState.versions.get("7").put("APP_VERSION", "2.0");
		app.sendBroadcast(new Intent(MainActivity.BROADCAST_ACTION_PUSH).putExtra("type", "2"));
		waitFor(() -> Home.dialog() != null && Home.dialogText().contains("优化购票流程"));
		assertEquals("7", BackendServer.requests("check_version").get(0).params.get("appChannel"));

		// The logout broadcast clears the stored token and sends the user to LoginActivity with
		// is_skip set.
		app.sendBroadcast(new Intent(MainActivity.ACTION_BROADCAST_LOGOUT));
		waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
		Intent login = Home.next(main);
		assertEquals(LoginActivity.class.getName(), Home.target(login));
		assertTrue(login.getBooleanExtra("is_skip", false));
		assertEquals("", SharePreferenceManager.instance().getToken(app));
	}

	@Test
	public void buttonsOpenTheirScreensAndTheStartSetsUpServiceAndNfc() throws Exception {
		// NFC has to be present as a feature and as hardware before the start, or
		// getDefaultAdapter finds no adapter. The start launches the post-back service and
		// registers main as the adapter's enabled activity.
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
		ShadowNfcAdapter.setNfcHardwareExists(true);
		startMain(3);
		assertEquals(TransactionRecordsPostBackService.class.getName(),
				shadowOf(app).getNextStartedService().getComponent().getClassName());
		assertEquals(main, shadowOf(NfcAdapter.getDefaultAdapter(app)).getEnabledActivity());

		// The three arrays run in step: each button starts the screen at the same index for a
		// result, with the request code at that index.
		int[] buttons = { R.id.buttonTicketAndCard, R.id.buttonCoupon, R.id.iv_personal, R.id.lay_messageLog };
		Class<?>[] screens = { ServicesFragmentActivity.class, CouponsActivity.class, PersonCenterActivity.class, MessageActivity.class };
		int[] codes = { 0x1010, 0x1010, 0x1010, 0x100 };
		for (int i = 0; i < buttons.length; i++) {
			main.findViewById(buttons[i]).performClick();
			org.robolectric.shadows.ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
			assertEquals(screens[i].getName(), Home.target(started.intent));
			assertEquals(codes[i], started.requestCode);
		}
	}

	@Test
	public void aSwappedSimIsReportedOnResume() throws Exception {
		// A SIM serial that differs from the saved ICCID makes the start show the SIM-changed
		// dialog and start no other screen.
		TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(tm).setSimSerialNumber("89860099999999999999");
		SharePreferenceManager.instance().saveSIMNo(app, BackendState.DEMO_ICCID);
		startMain(3);
		assertTrue(Home.dialogText().startsWith("检测到您的SIM卡已更换"));
		assertNull(shadowOf(main).getNextStartedActivity());
	}
}
