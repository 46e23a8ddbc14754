package tv.altetra.abviewer;

/**
 * Hex encoding: two upper-case digits per byte, e.g. {0x3d, 0x2f} gives "3D2F".
 */
public class Hex {
	private static final char[] DIGITS = {
		'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };

	public String encodeHexStr(byte[] data) {
		char[] out = new char[data.length * 2];
		for (int i = 0; i < data.length; i++) {
			// & 0x0f drops the sign bits that >> copies in for negative bytes, e.g. 0xF0 gives
			// 'F'.
			out[2 * i] = DIGITS[(data[i] >> 4) & 0x0f];
			out[2 * i + 1] = DIGITS[data[i] & 0x0f];
		}
		return new String(out);
	}
}
