/*
 * Decodes the Base64 text, decrypts it in a single doFinal call and reads the resulting bytes as
 * UTF-8 text.
 */
package cn.com.lanlano.chsiapp.crypto;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Decrypts pushed messages: AES/ECB/PKCS5Padding with the key's UTF-8 bytes, data in Base64.
 */
public class Crypto {
	/**
	 * Data or a key that does not fit throws an unchecked exception.
	 */
	public static String decrypt(String data, String key) {
		try {
			Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			// AES accepts only 16, 24 or 32 key bytes, so a key whose UTF-8 form has another
			// length fails here.
			cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"));
			byte[] plain = cipher.doFinal(Base64.decode(data, Base64.DEFAULT));
			return new String(plain, StandardCharsets.UTF_8);
		} catch (Exception e) {
			// The cause is kept, so the failing step, such as bad Base64 or bad padding, stays
			// visible.
			throw new IllegalArgumentException("cannot decrypt: " + e.getMessage(), e);
		}
	}
}
