// Stand-in for the host application's data model: the reversible password cipher.
package util.cripto;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES/ECB/PKCS5Padding, so the same text always gives the same cipher text, with the key made from
 * the first 16 bytes of the SHA-256 of a key string; the cipher text is Base64. Null gives null.
 */
public class CryptoUtil {

	private static final String KEY_STRING = "PLACEHOLDER_KEY";

	public static String encript(String text) {
		if (text == null) {
			return null;
		}
		byte[] bytes = run(Cipher.ENCRYPT_MODE, KEY_STRING, text.getBytes(StandardCharsets.UTF_8));
		return Base64.getEncoder().encodeToString(bytes);
	}

	/** Gives back what encript made, when keyString is its key string. */
	public static String deencript(String text, String keyString) {
		if (text == null) {
			return null;
		}
		byte[] bytes = run(Cipher.DECRYPT_MODE, keyString, Base64.getDecoder().decode(text));
		return new String(bytes, StandardCharsets.UTF_8);
	}

	private static byte[] run(int mode, String keyString, byte[] input) {
		try {
			byte[] hash = MessageDigest.getInstance("SHA-256").digest(keyString.getBytes(StandardCharsets.UTF_8));
			Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			cipher.init(mode, new SecretKeySpec(Arrays.copyOf(hash, 16), "AES"));
			return cipher.doFinal(input);
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}
}
