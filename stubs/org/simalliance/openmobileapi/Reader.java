// Stand-in for org.simalliance.openmobileapi.Reader (Open Mobile API): the SIM slot of the simulated device.
package org.simalliance.openmobileapi;

public class Reader {

	private final SEService service;

	Reader(SEService service) {
		this.service = service;
	}

	public String getName() {
		return "SIM - UICC";
	}

	public Session openSession() {
		if (!service.isConnected()) {
			throw new IllegalStateException("service not connected");
		}
		return new Session();
	}
}
