/*
 * Checks that AboutUsActivity picks its title and web page from its launch extras, and how its
 * WebView client treats links. open sets the component on the given intent and runs the screen to
 * resumed; loaded reads the last URL that the WebView shadow recorded.
 */
package com.pelberex.onekiss.account;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import com.pelberex.onekiss.R;
import com.pelberex.onekiss.activity.AboutUsActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class AboutUsTest extends AccountTestBase {

	private AboutUsActivity open(Intent i) {
		return Robolectric.buildActivity(AboutUsActivity.class, i.setClass(RuntimeEnvironment.getApplication(), AboutUsActivity.class))
				.setup().get();
	}

	private static String loaded(AboutUsActivity a) {
		return shadowOf((WebView) a.findViewById(R.id.webView)).getLastLoadedUrl();
	}

	@Test
	public void opensEachPageWithItsTitle() {
		String[] pages = { "user.html", "about.html", "help.html" };
		// Each type from 1 to 3 indexes both tables at type - 1: type 2, for example, expects the
		// aboutActivity title and about.html.
		for (int type = 1; type <= 3; type++) {
			AboutUsActivity a = open(new Intent().putExtra("text_activity", type));
			assertEquals(app.getString(new int[] { R.string.protocolActivity, R.string.aboutActivity, R.string.use_guide }[type - 1]),
					text(a, R.id.titlebar_tv));
			assertEquals("http://onekiss.example/html/" + pages[type - 1], loaded(a));
		}
		// With link_url and link_name instead of text_activity, the title is the given name and
		// the page is the given URL.
		AboutUsActivity link = open(new Intent().putExtra("link_url", "http://onekiss.example/html/metro.html").putExtra("link_name", "地铁"));
		assertEquals("地铁", text(link, R.id.titlebar_tv));
		assertEquals("http://onekiss.example/html/metro.html", loaded(link));
	}

	@Test
	public void aTelLinkOffersTheHotline() {
		AboutUsActivity a = open(new Intent().putExtra("text_activity", 2));
		WebView web = (WebView) a.findViewById(R.id.webView);
		// An http link is loaded in the same WebView. A tel: link loads nothing and shows the
		// hotline dialog, and confirming it starts ACTION_CALL with the same tel: data while the
		// page stays unchanged.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://onekiss.example/html/contact.html");
		assertEquals("http://onekiss.example/html/contact.html", loaded(a));
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "tel:4008001234");
		assertEquals("拨打客服热线：4008001234", dialogText(R.id.msgTv));
		assertEquals("呼叫", dialogText(R.id.confirmBtn));
		dialog().findViewById(R.id.confirmBtn).performClick();
		Intent call = next(a);
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:4008001234", call.getDataString());
		assertEquals("http://onekiss.example/html/contact.html", loaded(a));
	}
}
