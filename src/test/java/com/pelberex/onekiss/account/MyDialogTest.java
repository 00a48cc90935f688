/*
 * Exercises the three static builders of MyDialog on one PointsActivity and records each button
 * callback in calls. The message dialog, called with false, false, hides its title and its cancel
 * button. Opening the custom dialog dismisses the earlier one, and its cancel button closes it;
 * confirm on the update dialog calls back too, so calls ends as "cancel confirm ".
 */
package com.pelberex.onekiss.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;

import com.pelberex.onekiss.R;
import com.pelberex.onekiss.activity.PointsActivity;
import com.pelberex.onekiss.util.MyDialog;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The dialogs of util.MyDialog that the start and account screens show. */
public class MyDialogTest extends AccountTestBase {

	/**
	 * Appended in click order, so the final string checks both which callbacks ran and in what
	 * order.
	 */
	private final StringBuilder calls = new StringBuilder();
	private final MyDialog.DialogBtnCallBack callBack = new MyDialog.DialogBtnCallBack() {
		public void confirmCallBack() {
			calls.append("confirm ");
		}

		public void cancelCallBack() {
			calls.append("cancel ");
		}
	};

	@Test
	public void eachDialogShowsItsTextsAndButtons() {
		Activity a = Robolectric.buildActivity(PointsActivity.class).setup().get();
		MyDialog.showMsgDialog(a, "标题", "内容", false, false, callBack);
		Dialog msg = dialog();
		assertEquals("内容", dialogText(R.id.msgTv));
		assertEquals(View.GONE, msg.findViewById(R.id.tv_title).getVisibility());
		assertEquals(View.GONE, msg.findViewById(R.id.cancelBtn).getVisibility());

		MyDialog.showCustomDialog(a, "热线", "拨打", "取消", "呼叫", true, true, callBack);
		// Showing a second dialog dismisses the first.
		assertFalse(msg.isShowing());
		assertEquals("热线", dialogText(R.id.tv_title));
		assertEquals("取消", dialogText(R.id.cancelBtn));
		dialog().findViewById(R.id.cancelBtn).performClick();
		assertFalse(dialog().isShowing());

		MyDialog.showUpdateDialog(a, "发现新版本 v2.0", "说明", "立即更新", true, true, callBack);
		assertEquals("立即更新", dialogText(R.id.confirmBtn));
		dialog().findViewById(R.id.confirmBtn).performClick();
		assertEquals("cancel confirm ", calls.toString());
	}
}
