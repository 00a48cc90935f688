package com.pelberex.onekiss.home;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.LinearLayout;

import com.pelberex.onekiss.AppTestBase;
import com.pelberex.onekiss.R;
import com.pelberex.onekiss.activity.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import backend.BackendServer;

public class HomeTest extends AppTestBase {

	@Test
	public void homeLoadsCityAdsAndTiles() throws Exception {
		final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		final LinearLayout tiles = (LinearLayout) main.findViewById(R.id.ll_recommendCard);
		waitFor(() -> tiles.getChildCount() > 0);
		assertEquals(1, BackendServer.requests("city_by_name").size());
	}
}
