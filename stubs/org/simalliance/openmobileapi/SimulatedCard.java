// Stand-in for the SIM secure element (the card itself) behind the SIMalliance Open Mobile API and the carriers'
// wallet apps. Not part of the OMAPI: a reply table that a run or a test fills. One table serves every path
// (SEService/Channel here, com.unicom.open.service, chinatelecom.mwallet.open.service, com.cmcc.wallet.nfc.api.core).
package org.simalliance.openmobileapi;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class SimulatedCard {

	/** Reply to a command that no entry matches. */
	public static final String DEFAULT_REPLY = "9000";

	private static final Map<String, String> replies = new HashMap<String, String>();
	private static final List<String> log = new ArrayList<String>();

	private SimulatedCard() {
	}

	/**
	 * Sets the reply (hex, status word included) to a command (hex). The command is matched
	 * exactly first, then as the longest prefix of the command sent. Case and spaces are ignored.
	 */
	public static synchronized void setReply(String commandHexPrefixOrExact, String replyHex) {
		replies.put(norm(commandHexPrefixOrExact), norm(replyHex));
	}

	/** Drops every reply and the command log. */
	public static synchronized void clear() {
		replies.clear();
		log.clear();
	}

	/** The commands sent so far (upper-case hex, SELECTs of channel opens included), oldest first. */
	public static synchronized List<String> getLog() {
		return new ArrayList<String>(log);
	}

	/** Sends one command APDU (hex) and returns the reply (upper-case hex). */
	public static synchronized String transmit(String commandHex) {
		String cmd = norm(commandHex);
		log.add(cmd);
		String reply = replies.get(cmd);
		if (reply == null) {
			int best = -1;
			for (Map.Entry<String, String> e : replies.entrySet()) {
				String key = e.getKey();
				if (key.length() > best && cmd.startsWith(key)) {
					best = key.length();
					reply = e.getValue();
				}
			}
		}
		return reply == null ? DEFAULT_REPLY : reply;
	}

	/** Sends SELECT by name (00A40400 Lc AID) and returns the reply. */
	public static String select(String aidHex) {
		String aid = norm(aidHex);
		return transmit("00A40400" + String.format(Locale.US, "%02X", aid.length() / 2) + aid);
	}

	static byte[] transmit(byte[] command) {
		return fromHex(transmit(toHex(command)));
	}

	static String toHex(byte[] b) {
		StringBuilder sb = new StringBuilder();
		for (byte x : b) {
			sb.append(String.format(Locale.US, "%02X", x & 0xFF));
		}
		return sb.toString();
	}

	static byte[] fromHex(String hex) {
		byte[] b = new byte[hex.length() / 2];
		for (int i = 0; i < b.length; i++) {
			b[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
		return b;
	}

	private static String norm(String hex) {
		return hex == null ? "" : hex.replace(" ", "").toUpperCase(Locale.US);
	}
}
