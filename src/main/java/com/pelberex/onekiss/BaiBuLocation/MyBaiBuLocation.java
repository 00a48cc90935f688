/*
 * Gets one location fix and a place name for it. location first stops any earlier request, then
 * takes the newest last-known fix among the enabled providers. Only when no such fix exists does
 * it register a listener on every enabled provider, and that listener unregisters itself on the
 * first update. The place name is looked up with Geocoder on a new thread and delivered on the
 * main looper. With no enabled provider, or on SecurityException, the callback gets 0, 0 and an
 * empty name at once, on the calling thread.
 */
package com.pelberex.onekiss.BaiBuLocation;

import android.app.Activity;
import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.Locale;

/**
 * 定位：用系统LocationManager取位置，Geocoder取城市名(如"成都市")，通过LocationCallBack返回。
 * 定位失败时城市名为""
 */
public class MyBaiBuLocation {

	private static MyBaiBuLocation instance;
	/**
	 * Bound to the main looper, so the geocoder thread hands its result to the UI thread.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	private LocationManager locationManager;
	/**
	 * Non-null only while a live update request is pending; destroy clears it.
	 */
	private LocationListener locationListener;

	private MyBaiBuLocation() {
	}

	public static synchronized MyBaiBuLocation instance() {
		if (instance == null) {
			instance = new MyBaiBuLocation();
		}
		return instance;
	}

	public void location(final Activity activity, final LocationCallBack locationCallBack) {
		// Stops the listener of an earlier call, so it cannot also deliver into a new request.
		destroy();
		// Keeps the application context rather than the Activity, so the singleton's manager and
		// the geocoder thread hold no reference to the Activity.
		final Context context = activity.getApplicationContext();
		locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		try {
			Location last = null;
			for (String provider : locationManager.getProviders(true)) {
				Location location = locationManager.getLastKnownLocation(provider);
				// Keeps the fix with the largest timestamp across providers; a newer network fix
				// beats an older GPS fix.
				if (location != null && (last == null || location.getTime() > last.getTime())) {
					last = location;
				}
			}
			if (last != null) {
				resolveCity(context, last, locationCallBack);
				return;
			}
			List<String> providers = locationManager.getProviders(true);
			if (providers.isEmpty()) {
				locationCallBack.location(0, 0, "");
				return;
			}
			locationListener = new LocationListener() {
				@Override
				public void onLocationChanged(Location location) {
					// Unregisters from every provider at the first fix, so later fixes do not
					// start more lookups.
					destroy();
					resolveCity(context, location, locationCallBack);
				}

				@Override
				public void onStatusChanged(String provider, int status, Bundle extras) {
				}

				@Override
				public void onProviderEnabled(String provider) {
				}

				@Override
				public void onProviderDisabled(String provider) {
				}
			};
			for (String provider : providers) {
				// Minimum time 0 and distance 0 take updates as soon as a provider has them; the
				// callbacks run on the main looper.
				locationManager.requestLocationUpdates(provider, 0, 0, locationListener, Looper.getMainLooper());
			}
		} catch (SecurityException e) {
			// 没有定位权限
			locationCallBack.location(0, 0, "");
		}
	}

	/**
	 * 停止定位
	 */
	public void destroy() {
		if (locationManager != null && locationListener != null) {
			try {
				locationManager.removeUpdates(locationListener);
			} catch (Exception e) {
			}
		}
		// Cleared even when removeUpdates threw, so the next call does not try to remove the same
		// listener again.
		locationListener = null;
	}

	/**
	 * 在子线程中用Geocoder把坐标转成城市名
	 */
	private void resolveCity(final Context context, final Location location, final LocationCallBack locationCallBack) {
		new Thread() {
			@Override
			public void run() {
				String city = "";
				// Geocoder may wait on the network, so it runs off the main thread; any exception
				// leaves the name empty.
				try {
					List<Address> addresses = new Geocoder(context, Locale.CHINA).getFromLocation(location.getLatitude(),
							location.getLongitude(), 1);
					if (addresses != null && !addresses.isEmpty()) {
						Address address = addresses.get(0);
						// Uses the locality first and falls back to the admin area; both can be
						// null.
						city = address.getLocality() != null ? address.getLocality() : address.getAdminArea();
					}
				} catch (Exception e) {
				}
				// A null from both getters is turned into "".
				final String addressName = city == null ? "" : city;
				handler.post(new Runnable() {
					@Override
					public void run() {
						locationCallBack.location(location.getLatitude(), location.getLongitude(), addressName);
					}
				});
			}
		}.start();
	}
}
