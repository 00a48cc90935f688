/*
 * Clicks each of the six rows of PersonCenterActivity and checks the screen it starts. pages holds
 * the expected text_activity extra, with -1 for none, so rows 2 to 4 open AboutUsActivity with
 * pages 1, 3 and 2.
 */
package com.pelberex.onekiss.account;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.ListView;

import com.pelberex.onekiss.R;
import com.pelberex.onekiss.activity.AboutUsActivity;
import com.pelberex.onekiss.activity.CouponsActivity;
import com.pelberex.onekiss.activity.PersonCenterActivity;
import com.pelberex.onekiss.activity.PersonInfoActivity;
import com.pelberex.onekiss.activity.UserSettingActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

public class PersonCenterTest extends AccountTestBase {

	@Test
	public void eachRowOpensItsScreen() {
		PersonCenterActivity a = Robolectric.buildActivity(PersonCenterActivity.class).setup().get();
		ListView list = (ListView) a.findViewById(R.id.mListView);
		assertEquals(6, list.getAdapter().getCount());
		Class<?>[] screens = { PersonInfoActivity.class, CouponsActivity.class, AboutUsActivity.class,
				AboutUsActivity.class, AboutUsActivity.class, UserSettingActivity.class };
		int[] pages = { -1, -1, 1, 3, 2, -1 };
		for (int i = 0; i < screens.length; i++) {
			// next removes each intent it returns, so every loop pass sees only the start caused
			// by its own row.
			list.performItemClick(null, i, i);
			Intent next = next(a);
			assertEquals(screens[i].getName(), next.getComponent().getClassName());
			assertEquals(pages[i], next.getIntExtra("text_activity", -1));
		}
	}
}
