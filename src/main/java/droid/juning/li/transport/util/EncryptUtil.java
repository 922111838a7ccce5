/*
 * Encrypts the UTF-8 bytes of a string with DES once per given key and writes the result as
 * uppercase hex; decoding parses the hex and undoes the passes in reverse key order.
 */
package droid.juning.li.transport.util;

import java.nio.charset.Charset;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

/**
 * Password encoding for the backend: DES (ECB, PKCS5 padding) once with each non-empty key in turn,
 * hex out. strDecode reverses it with the same keys.
 */
public class EncryptUtil {
	private static final Charset UTF8 = Charset.forName("UTF-8");

	public static String strEncode(String data, String firstKey, String secondKey, String thirdKey) {
		try {
			byte[] bytes = data.getBytes(UTF8);
			String[] keys = new String[]{firstKey, secondKey, thirdKey};
			for (int i = 0; i < keys.length; i++) {
				// Each pass pads by PKCS5, so 5 input bytes become 8 after one key, 16 after two
				// and 24 after three, which is 48 hex characters.
				bytes = des(Cipher.ENCRYPT_MODE, bytes, keys[i]);
			}
			StringBuilder sb = new StringBuilder();
			for (byte b : bytes) {
				sb.append(String.format("%02X", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	public static String strDecode(String hex, String firstKey, String secondKey, String thirdKey) {
		try {
			byte[] bytes = new byte[hex.length() / 2];
			for (int i = 0; i < bytes.length; i++) {
				bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
			}
			// The last encryption layer has to come off first.
			String[] keys = new String[]{thirdKey, secondKey, firstKey};
			for (int i = 0; i < keys.length; i++) {
				bytes = des(Cipher.DECRYPT_MODE, bytes, keys[i]);
			}
			return new String(bytes, UTF8);
		} catch (Exception e) {
			throw new IllegalArgumentException(e);
		}
	}

	private static byte[] des(int mode, byte[] data, String key) throws Exception {
		// A null or empty key skips its pass.
		if (key == null || key.length() == 0) {
			return data;
		}
		byte[] k = new byte[8];
		byte[] kb = key.getBytes(UTF8);
		// Keys are cut or zero-padded to the 8 bytes DES takes, so only the first 8 UTF-8 bytes of
		// a key count.
		System.arraycopy(kb, 0, k, 0, Math.min(8, kb.length));
		Cipher c = Cipher.getInstance("DES/ECB/PKCS5Padding");
		c.init(mode, SecretKeyFactory.getInstance("DES").generateSecret(new DESKeySpec(k)));
		return c.doFinal(data);
	}
}
