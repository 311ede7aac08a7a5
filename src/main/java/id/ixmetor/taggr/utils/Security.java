/*
 * Two static helpers for billing: a character shift for key strings, and RSA signature checking of
 * purchase data. The billing helper accepts a purchase only when verifyPurchase returns true.
 */
package id.ixmetor.taggr.utils;

import android.text.TextUtils;
import android.util.Base64;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

public class Security {

	/**
	 * Hides a key so it is not kept in the code as plain text: each character moves up by
	 * 1 to cycle places in turn.
	 */
	public static String encodeString(String key, int cycle) {
		StringBuilder hidden = new StringBuilder(key.length());
		for (int i = 0; i < key.length(); i++) {
			// For example, key "abc" with cycle 2 shifts the characters by 1, 2, 1, giving "bdd".
			hidden.append((char) (key.charAt(i) + i % cycle + 1));
		}
		return hidden.toString();
	}

	/**
	 * True only when signature (base64) is the SHA1withRSA signature of signedData under the
	 * base64 X.509 RSA public key. An empty or unusable key verifies nothing.
	 */
	public static boolean verifyPurchase(String base64PublicKey, String signedData, String signature) {
		if (TextUtils.isEmpty(base64PublicKey) || signedData == null || TextUtils.isEmpty(signature)) {
			return false;
		}
		try {
			PublicKey key = KeyFactory.getInstance("RSA").generatePublic(
					new X509EncodedKeySpec(Base64.decode(base64PublicKey, Base64.DEFAULT)));
			Signature verifier = Signature.getInstance("SHA1withRSA");
			verifier.initVerify(key);
			// getBytes uses the platform default charset, which is UTF-8 on Android.
			verifier.update(signedData.getBytes());
			return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
		} catch (GeneralSecurityException | IllegalArgumentException e) {
			return false;
		}
	}
}
