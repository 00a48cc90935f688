// Stand-in for org.simalliance.openmobileapi.SEService (SIMalliance Open Mobile API, a system library on the
// device). It connects at once (serviceConnected is posted to the main thread) and offers one reader, the SIM,
// whose card is SimulatedCard.
package org.simalliance.openmobileapi;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class SEService {

	public interface CallBack {
		void serviceConnected(SEService service);
	}

	private boolean connected = true;
	private final Reader[] readers = { new Reader(this) };

	public SEService(Context context, final CallBack listener) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (listener != null && connected) {
					listener.serviceConnected(SEService.this);
				}
			}
		});
	}

	public boolean isConnected() {
		return connected;
	}

	public Reader[] getReaders() {
		if (!connected) {
			throw new IllegalStateException("service not connected");
		}
		return readers;
	}

	public void shutdown() {
		connected = false;
	}
}
