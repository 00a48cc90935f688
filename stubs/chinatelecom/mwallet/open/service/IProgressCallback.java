// Stand-in for chinatelecom.mwallet.open.service.IProgressCallback, the AIDL callback of the China Telecom
// wallet host app (package chinatelecom.mwallet.open, not served by any registry).
package chinatelecom.mwallet.open.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IProgressCallback extends IInterface {

	void progress(String oprAid, String des, int progress) throws RemoteException;

	void notify(String resCode, String resDes) throws RemoteException;

	abstract class Stub extends Binder implements IProgressCallback {
		@Override
		public IBinder asBinder() {
			return this;
		}
	}
}
