/*
 * RSA helpers using "RSA/ECB/PKCS1PADDING": encrypt from PEM-style public-key text or a PublicKey,
 * decrypt with a PrivateKey, and cut decrypted text at its first NUL. Failures are logged or
 * printed and reported by returning null, so every caller has to check the result. The string
 * overload of encrypt only turns the text into a PublicKey and then hands off to the key overload.
 */
package tv.altetra.abviewer;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

import tv.altetra.utils.Log;

public class CipherUtils {

	private final static Log LOG = Log.getLog();

	/**
	 * Removes the header, including its trailing newline, and the footer, then Base64-decodes what
	 * remains as an X.509 key; flag 0 is Base64.DEFAULT, which skips the line breaks inside the
	 * key body.
	 */
	public static byte[] encrypt(final String publicKeyString,
			byte[] plainText) {
		final String civilKey = publicKeyString.replace("-----BEGIN PUBLIC KEY-----\n", "");
        final String strpublicKey =
		                civilKey.replace("-----END PUBLIC KEY-----", "");
		PublicKey publicKeyObject;
		try {
			byte[] publicKeyBytes = Base64.decode(strpublicKey.getBytes("utf-8"), 0);
			X509EncodedKeySpec X509publicKey = new X509EncodedKeySpec(
					publicKeyBytes);
			KeyFactory kf = KeyFactory.getInstance("RSA");
			publicKeyObject = kf.generatePublic(X509publicKey);
		} catch (UnsupportedEncodingException e) {
		  LOG.e("Failed to support encoding");
			return null;
		} catch (NoSuchAlgorithmException e) {
		  LOG.e("Failed to select the algo");
			return null;
		} catch (InvalidKeySpecException e) {
		  LOG.e("Invalid key "+strpublicKey);
			return null;
		}
		return encrypt(publicKeyObject, plainText);
	}

    /**
     * PKCS#1 padding allows at most the key size in bytes minus 11 bytes of input, for example 245
     * bytes for a 2048-bit key; longer input fails in doFinal and null is returned.
     */
    public static byte[] encrypt(PublicKey pub, byte[] plainText) {
        Cipher cipher;
        try {
        	cipher = Cipher.getInstance("RSA/ECB/PKCS1PADDING");
			cipher.init(Cipher.ENCRYPT_MODE, pub);
		} catch (Exception e) {
		  LOG.e("Failed to init RSA");
			return null;
		}
		try {
			byte[] ret = cipher.doFinal(plainText);
			return ret;
		} catch (Exception e) {
		  LOG.e("Failed to encrypt RSA");
			return null;
		}
	}

	/**
	 * The second argument holds ciphertext; null is returned if either setup or doFinal fails.
	 */
	public static byte[] decrypt(PrivateKey pKey, byte[] plainText) {
		byte[] newPlainText = null;
		Cipher cipher;
		try {
			cipher = Cipher.getInstance("RSA/ECB/PKCS1PADDING");
			cipher.init(Cipher.DECRYPT_MODE, pKey);
		} catch (Exception e) {
			e.printStackTrace();
			return newPlainText;
		}
		try {
			newPlainText = cipher.doFinal(plainText);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return newPlainText;
	}

	/**
	 * Sanitizes the plaintext, cutting it at the first NUL character.
	 */
	public static String sanitize(String plainText) {
		// indexOf(0) looks for the character with code 0, so "abc\0xyz" becomes "abc" and a string
		// with no NUL is returned unchanged.
		int end = plainText.indexOf(0);
		if (end < 0) {
			return plainText;
		}
		return plainText.substring(0, end);
	}
}
