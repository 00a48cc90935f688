package com.pelberex.onekiss.card;

import android.nfc.tech.IsoDep;

import com.pelberex.onekiss.simCardtools.HexCodec;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowIsoDep;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** A physical card behind Robolectric's IsoDep: each command gets the reply the test set for its longest prefix, else 6A82. */
@Implements(IsoDep.class)
public class IsoDepCard extends ShadowIsoDep {

	static final Map<String, String> replies = new HashMap<String, String>();
	static final List<String> log = new ArrayList<String>();

	@Implementation
	protected byte[] transceive(byte[] data) {
		String cmd = HexCodec.hexEncode(data).toUpperCase();
		log.add(cmd);
		String reply = "6A82";
		int best = -1;
		for (Map.Entry<String, String> e : replies.entrySet()) {
			if (cmd.startsWith(e.getKey()) && e.getKey().length() > best) {
				best = e.getKey().length();
				reply = e.getValue();
			}
		}
		return HexCodec.hexDecode(reply);
	}
}
