package com.pelberex.onekiss.home;
import com.pelberex.onekiss.AppTestBase;
import com.pelberex.onekiss.R;
import com.pelberex.onekiss.activity.MainActivity;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import org.junit.Test;
import org.robolectric.Robolectric;
import backend.BackendServer;
public class ProbeTest extends AppTestBase {
	@Test
	public void probe() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		waitFor(() -> BackendServer.requests("recomm_by_service").size() == 1);
		PullToRefreshScrollView p = (PullToRefreshScrollView) main.findViewById(R.id.pull_refresh_scrollview);
		System.out.println("PROBE size " + p.getWidth() + "x" + p.getHeight() + " sv " + p.getRefreshableView().getHeight() + " top " + p.getRefreshableView().getTop() + " pad " + p.getPaddingTop()+ " children " + p.getChildCount());
		for (int i = 0; i < p.getChildCount(); i++) System.out.println("PROBE child " + p.getChildAt(i) + " " + p.getChildAt(i).getTop() + " " + p.getChildAt(i).getHeight());
		p.setOnPullEventListener((v, st, m) -> System.out.println("PROBE ev " + st));
		System.out.println("PROBE tiles " + ((android.view.ViewGroup) main.findViewById(R.id.ll_recommendCard)).getChildCount());
		java.lang.reflect.Method m = com.handmark.pulltorefresh.library.PullToRefreshBase.class.getDeclaredMethod("getHeaderSize"); m.setAccessible(true);
		System.out.println("PROBE header " + m.invoke(p));
		long t = android.os.SystemClock.uptimeMillis();
		float[] ys = { 5, 60, 300, 900, 1500 };
		for (int i = 0; i < ys.length; i++) {
			int action = i == 0 ? android.view.MotionEvent.ACTION_DOWN : android.view.MotionEvent.ACTION_MOVE;
			boolean h = p.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + i * 20, action, 20, ys[i], 0));
			System.out.println("PROBE " + i + " " + h + " " + p.getState() + " scroll " + p.getScrollY());
		}
		System.out.println("PROBE tiles " + ((android.view.ViewGroup) main.findViewById(R.id.ll_recommendCard)).getChildCount());
		System.out.println("PROBE state " + p.getState() + " " + p.isRefreshing());
		Thread.sleep(500);
		waitFor(() -> true);
		System.out.println("PROBE reqs " + BackendServer.requests("city_by_name").size());
	}
}
