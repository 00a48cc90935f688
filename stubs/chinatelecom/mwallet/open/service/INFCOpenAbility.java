// Stand-in for chinatelecom.mwallet.open.service.INFCOpenAbility, the AIDL service of the China Telecom wallet
// host app (package chinatelecom.mwallet.open, action chinatelecom.mwallet.open.service.SeOprService; not served
// by any registry). Stub.asInterface gives null for null, as AIDL does, and a local host (Stub.Host) for any
// other binder that is not itself an INFCOpenAbility, so the app's bindService reaches it under Robolectric.
// The host takes the success path:
// init -> notify 0500 (applet to install); appletOpr -> progress "00" 100; syncApplet -> notify 0900;
// registerAndLogin -> notify 0400. The SEID is read from org.simalliance.openmobileapi.SimulatedCard (GET DATA 80CA004400).
package chinatelecom.mwallet.open.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import org.simalliance.openmobileapi.SimulatedCard;

import java.util.Map;

public interface INFCOpenAbility extends IInterface {

	void registCallback(IProgressCallback callback) throws RemoteException;

	String getAppletInfo(String aid) throws RemoteException;

	void setAPPlet(Map<String, String> applet) throws RemoteException;

	String getSeid() throws RemoteException;

	void init() throws RemoteException;

	void syncApplet(String aid) throws RemoteException;

	void registerAndLogin() throws RemoteException;

	void appletOpr(String opr, String aid) throws RemoteException;

	abstract class Stub extends Binder implements INFCOpenAbility {
		private static final String DESCRIPTOR = "chinatelecom.mwallet.open.service.INFCOpenAbility";

		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}

		public static INFCOpenAbility asInterface(IBinder obj) {
			if (obj == null) {
				return null;
			}
			IInterface local = obj.queryLocalInterface(DESCRIPTOR);
			if (local instanceof INFCOpenAbility) {
				return (INFCOpenAbility) local;
			}
			return new Host();
		}

		@Override
		public IBinder asBinder() {
			return this;
		}

		/** The host app on its success path. */
		public static class Host extends Stub {
			private IProgressCallback callback;
			private String appletVersion = "1";

			@Override
			public void registCallback(IProgressCallback callback) throws RemoteException {
				this.callback = callback;
			}

			@Override
			public String getAppletInfo(String aid) throws RemoteException {
				return "{\"aid\":\"" + aid + "\",\"appletVersion\":\"" + appletVersion + "\"}";
			}

			@Override
			public void setAPPlet(Map<String, String> applet) throws RemoteException {
				if (applet.get("appletVersion") != null) {
					appletVersion = applet.get("appletVersion");
				}
			}

			@Override
			public String getSeid() throws RemoteException {
				String reply = SimulatedCard.transmit("80CA004400");
				return reply.endsWith("9000") ? reply.substring(0, reply.length() - 4) : "";
			}

			@Override
			public void init() throws RemoteException {
				callback.notify("0500", "");
			}

			@Override
			public void syncApplet(String aid) throws RemoteException {
				callback.notify("0900", "");
			}

			@Override
			public void registerAndLogin() throws RemoteException {
				callback.notify("0400", "");
			}

			@Override
			public void appletOpr(String opr, String aid) throws RemoteException {
				callback.progress(aid, "00", 100);
			}
		}
	}
}
