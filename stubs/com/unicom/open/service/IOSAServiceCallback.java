// Stand-in for com.unicom.open.service.IOSAServiceCallback, the AIDL callback of the China Unicom "OSA" host app
// (package com.unicom.open.service, not served by any registry).
package com.unicom.open.service;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IOSAServiceCallback extends IInterface {

	void initEnd(Bundle packageInfo, int result) throws RemoteException;

	abstract class Stub extends Binder implements IOSAServiceCallback {
		@Override
		public IBinder asBinder() {
			return this;
		}
	}
}
