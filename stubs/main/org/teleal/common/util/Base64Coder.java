/*
 * Stand-in for org.teleal.common.util.Base64Coder (Teleal common library that ships with Cling, not
 * served on Maven Central): the two forms Cache calls, handed on to java.util.Base64.
 */
package org.teleal.common.util;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class Base64Coder {

	public static char[] encode(byte[] in) {
		return new String(Base64.getEncoder().encode(in), StandardCharsets.US_ASCII).toCharArray();
	}

	public static byte[] decode(String s) {
		return Base64.getDecoder().decode(s);
	}
}
