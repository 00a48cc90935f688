/*
 * Checks HexCodec's conversions between bytes and hex text, and StringEncode's conversions between
 * decimal numbers and hex text. hexDecode must reject odd-length and non-hex input with
 * IllegalArgumentException.
 */
package com.pelberex.onekiss.data;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.pelberex.onekiss.simCardtools.HexCodec;
import com.pelberex.onekiss.simCardtools.StringEncode;

import org.junit.Test;

/** The hex and number conversions that SIMCardUtil and the card flows use. */
public class HexCodecTest {

	@Test
	public void apduBytesRoundTrip() {
		byte[] apdu = HexCodec.hexDecode("805C000204");
		assertArrayEquals(new byte[] { (byte) 0x80, 0x5C, 0x00, 0x02, 0x04 }, apdu);
		// hexEncode writes lowercase, so upper-case input does not round-trip letter for letter.
		assertEquals("805c000204", HexCodec.hexEncode(apdu));
		assertEquals("00ff9000", HexCodec.hexEncode(HexCodec.hexDecode("00FF9000")));
		// Empty text decodes to no bytes and encodes back to empty text.
		assertEquals("", HexCodec.hexEncode(HexCodec.hexDecode("")));
	}

	@Test(expected = IllegalArgumentException.class)
	public void oddLengthIsRefused() {
		HexCodec.hexDecode("805");
	}

	@Test(expected = IllegalArgumentException.class)
	public void nonHexIsRefused() {
		HexCodec.hexDecode("9G00");
	}

	@Test
	public void amountsConvertBothWays() {
		// 500 becomes 1f4, lowercase and with no padding.
		assertEquals("1f4", StringEncode.hex10To16String(500));
		assertEquals("0", StringEncode.hex10To16String(0));
		// Leading zeros drop out: 000001F4 becomes 500, and eight zeros become 0.
		assertEquals("500", StringEncode.hex16To10String("000001F4"));
		assertEquals("0", StringEncode.hex16To10String("00000000"));
	}
}
