// Stand-in for com.unicom.open.service.IOSAService, the AIDL service of the China Unicom "OSA" host app
// (package com.unicom.open.service, action com.unicom.open.service.UnicomOpenMobileService; not served by any
// registry). Stub.asInterface gives a local host (Stub.Host) for any binder that is not itself an IOSAService,
// so the app's bindService reaches it under Robolectric. The host answers 1000 (success) and passes the
// channel/APDU calls to org.simalliance.openmobileapi.SimulatedCard.
//
// Request (from cn.sysavex.wallet.sp.json.CreateJson): {"code":"01".."12", "param":..., ...}.
// Reply (read by cn.sysavex.wallet.sp.json.ParserJson): {"result": <string or number>}.
package com.unicom.open.service;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import org.json.JSONException;
import org.json.JSONObject;
import org.simalliance.openmobileapi.SimulatedCard;

public interface IOSAService extends IInterface {

	void init(String json, IOSAServiceCallback callback) throws RemoteException;

	String transact(String json) throws RemoteException;

	abstract class Stub extends Binder implements IOSAService {
		private static final String DESCRIPTOR = "com.unicom.open.service.IOSAService";

		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}

		public static IOSAService asInterface(IBinder obj) {
			if (obj != null) {
				IInterface local = obj.queryLocalInterface(DESCRIPTOR);
				if (local instanceof IOSAService) {
					return (IOSAService) local;
				}
			}
			return new Host();
		}

		@Override
		public IBinder asBinder() {
			return this;
		}

		/** The host app: success for every request; channel commands go to SimulatedCard. */
		public static class Host extends Stub {
			static final int SUCCESS = 1000;

			@Override
			public void init(String json, IOSAServiceCallback callback) throws RemoteException {
				callback.initEnd(new Bundle(), SUCCESS);
			}

			@Override
			public String transact(String json) throws RemoteException {
				try {
					JSONObject req = new JSONObject(json);
					String code = req.optString("code");
					String param = req.optString("param");
					JSONObject res = new JSONObject();
					if ("02".equals(code)) {
						// openChannel(aid): the SELECT reply. The host answers hex in upper case (the app swaps it).
						res.put("result", SimulatedCard.select(param));
					} else if ("03".equals(code)) {
						res.put("result", SimulatedCard.transmit(param));
					} else if ("04".equals(code)) {
						res.put("result", "9000");
					} else {
						res.put("result", SUCCESS);
					}
					return res.toString();
				} catch (JSONException e) {
					throw new RemoteException(e.toString());
				}
			}
		}
	}
}
