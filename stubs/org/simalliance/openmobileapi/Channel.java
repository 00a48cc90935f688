// Stand-in for org.simalliance.openmobileapi.Channel (Open Mobile API): passes each command APDU to SimulatedCard.
package org.simalliance.openmobileapi;

import java.io.IOException;

public class Channel {

	private boolean closed = false;

	Channel() {
	}

	public byte[] transmit(byte[] command) throws IOException {
		if (closed) {
			throw new IllegalStateException("channel closed");
		}
		if (command == null || command.length < 4) {
			throw new IllegalArgumentException("command too short");
		}
		return SimulatedCard.transmit(command);
	}

	public void close() {
		closed = true;
	}
}
