/*
 * Turns a license key string into six decoded values. The leading characters of the key feed a DES
 * key, and the remainder is Base64 text decrypted with DES in ECB mode without padding. The
 * plaintext is then read as six consecutive serialized values. Any failure along the way is logged
 * and yields null rather than an exception.
 */
package tuna.server;

import java.security.GeneralSecurityException;
import java.security.Key;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

import scouter.io.DataInputX;
import scouter.lang.value.Value;
import scouter.server.Logger;
import scouter.util.Base64;

public class DecodeKey {

	private static Key genKey(String seed) throws GeneralSecurityException {
		byte[] keyBytes = (seed.substring(0, 3) + "").getBytes();
		byte[] bytes = new byte[8];
		System.arraycopy(keyBytes, 0, bytes, 0, 8);
		
		SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
		DESKeySpec spec = new DESKeySpec(bytes);
		Key key = keyFactory.generateSecret(spec);
		return key;
	}

	// The first 3 characters of the license key seed the DES key; the rest is the Base64 cipher text.
	public static Value[] decode(String licenseKey) {
		try {
			Key key = genKey(licenseKey);
			// With NoPadding, the decoded cipher bytes must be a whole number of 8-byte blocks.
			// Otherwise doFinal throws and decode returns null.
			Cipher cipher = Cipher.getInstance("DES/ECB/NoPadding");
			cipher.init(Cipher.DECRYPT_MODE, key);

			byte[] chiperBytes = Base64.decode(fill4(licenseKey.substring(3)));
			byte[] decripted = cipher.doFinal(chiperBytes);

			Value[] values = new Value[6];
			DataInputX d = new DataInputX(decripted);
			values[0] = d.readValue();
			values[1] = d.readValue();
			values[2] = d.readValue();
			values[3] = d.readValue();
			values[4] = d.readValue();
			values[5] = d.readValue();
			
			return values;
		} catch (Exception e) {
			Logger.printStackTrace(e);
			return null;
		}
	}

	/**
	 * Appends '=' until the length is a multiple of four, as Base64 text requires. For example, a
	 * 10-character string gets two and becomes 12.
	 */
	private static String fill4(String s) {
		StringBuffer sb = new StringBuffer(s);
		while (sb.length() % 4 != 0) {
			sb.append('=');
		}
		return sb.toString();
	}

	/**
	 * Manual test entry point: prints a fixed four-element array, then runs decode once.
	 */
	public static void main(String[] args) {
		String[] test = new String[4];
		test[0] = "";
		test[1] = "";
		test[2] = "";
		test[3] = null;
		
		System.out.println(test.length);
		System.out.println(test[0]);
		System.out.println(test[1]);
		System.out.println(test[2]);
		System.out.println(test[3]);

		decode("");
		int i = 0;
	}
}
