/*
 * Exercises the settings list's version-check row at position 1 and its cache row at position 2.
 * Rows are read through the adapter and clicked as list items. open() waits for the single
 * check_version request made on start, so later assertions see the result of that check.
 */
package com.pelberex.onekiss.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.pelberex.onekiss.R;
import com.pelberex.onekiss.activity.UserSettingActivity;
import com.pelberex.onekiss.net.CacheDataHelper;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;

import backend.BackendServer;
import backend.BackendState;

public class UserSettingTest extends AccountTestBase {

	private UserSettingActivity open() throws Exception {
		UserSettingActivity a = Robolectric.buildActivity(UserSettingActivity.class).setup().get();
		waitFor(() -> BackendServer.requests("check_version").size() == 1);
		return a;
	}

	/**
	 * Builds a fresh row view from the adapter instead of finding the one on screen, so each call
	 * reflects the adapter's current data.
	 */
	private static View row(UserSettingActivity a, int position) {
		ListView list = (ListView) a.findViewById(R.id.mListView);
		return list.getAdapter().getView(position, null, list);
	}

	/**
	 * The item click passes a null view and uses the position as the id too.
	 */
	private static void tap(UserSettingActivity a, int position) {
		((ListView) a.findViewById(R.id.mListView)).performItemClick(null, position, position);
	}

	@Test
	public void checksForUpdates() throws Exception {
		UserSettingActivity a = open();
		tap(a, 1);
		waitFor(() -> "已是最新版本".equals(toast()));
		assertEquals(View.GONE, row(a, 1).findViewById(R.id.ivHasNew).getVisibility());

		// Raising the served version to 2.0 makes a newly built screen show the new-version marker
		// on row 1 and offer the update dialog when that row is tapped.
		BackendState.versions.get("7").put("APP_VERSION", "2.0");
		final UserSettingActivity b = Robolectric.buildActivity(UserSettingActivity.class).setup().get();
		waitFor(() -> row(b, 1).findViewById(R.id.ivHasNew).getVisibility() == View.VISIBLE);
		tap(b, 1);
		waitFor(() -> dialog() != null && dialog().isShowing());
		assertEquals("发现新版本 v2.0", dialogText(R.id.tv_title));
	}

	@Test
	public void showsAndClearsTheCache() throws Exception {
		CacheDataHelper cache = CacheDataHelper.getInstance(app);
		cache.saveJSONCache("{\"A\":1}", "some_url");
		UserSettingActivity a = open();
		String size = ((TextView) row(a, 2).findViewById(R.id.tvClearCache)).getText().toString();
		// Only the trailing B is required, so any size unit passes for the one small JSON entry
		// cached above.
		assertTrue(size, size.endsWith("B"));
		tap(a, 2);
		assertEquals("确定要清除缓存吗？", dialogText(R.id.msgTv));
		dialog().findViewById(R.id.confirmBtn).performClick();
		assertEquals("缓存清除成功", toast());
		// Clearing removes the cache root directory itself and blanks the size label; a second tap
		// then reports that there is nothing to clear.
		assertFalse(new File(cache.RootPath).exists());
		assertEquals("", ((TextView) row(a, 2).findViewById(R.id.tvClearCache)).getText().toString());
		tap(a, 2);
		assertEquals("暂无可清除的缓存", toast());
	}
}
