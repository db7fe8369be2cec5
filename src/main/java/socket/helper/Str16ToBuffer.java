package socket.helper;

/**
 * Hex text such as "7E 01 A5" to bytes; spaces between the pairs are allowed.
 */
public class Str16ToBuffer {

	public static boolean vali16Str(String str) {
		return str != null && str.replace(" ", "").matches("([0-9A-Fa-f]{2})*");
	}

	public static byte[] hexStringToByte(String str) {
		String hex = str.replace(" ", "");
		byte[] result = new byte[hex.length() / 2];
		for (int i = 0; i < result.length; i++) {
			result[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
		}
		return result;
	}
}
