// Stand-in for org.simalliance.openmobileapi.Session (Open Mobile API). A logical channel is opened by sending
// SELECT for the AID to SimulatedCard; a reply that does not end in 9000 means the applet is not there.
package org.simalliance.openmobileapi;

import java.io.IOException;
import java.util.NoSuchElementException;

public class Session {

	private boolean closed = false;

	Session() {
	}

	public Channel openLogicalChannel(byte[] aid) throws IOException {
		if (closed) {
			throw new IllegalStateException("session closed");
		}
		if (aid == null || aid.length < 5 || aid.length > 16) {
			throw new IllegalArgumentException("AID length must be 5 to 16 bytes");
		}
		String reply = SimulatedCard.select(SimulatedCard.toHex(aid));
		if (!reply.endsWith("9000")) {
			throw new NoSuchElementException("SELECT failed: " + reply);
		}
		return new Channel();
	}

	public void close() {
		closed = true;
	}

	public boolean isClosed() {
		return closed;
	}
}
