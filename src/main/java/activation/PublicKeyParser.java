/*
 * Turns Base64 text of an X.509 SubjectPublicKeyInfo structure into an RSA PublicKey. A missing
 * RSA provider is rethrown unchecked, while a malformed key becomes an IOException carrying the
 * cause's text.
 */
package activation;

import android.util.Base64;

import java.io.IOException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

public final class PublicKeyParser {
	
	public static PublicKey parsePublicKey(String encodedPublicKey) throws IOException {
		try {
			// Flag 0 is Base64.DEFAULT.
			byte[] decodedKey = Base64.decode(encodedPublicKey, 0);
			KeyFactory keyFactory = KeyFactory.getInstance("RSA");
			return keyFactory.generatePublic(new X509EncodedKeySpec(decodedKey));
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException(e);
		} catch (InvalidKeySpecException e) {
			String msg = "Invalid key specification: " + e;
			throw new IOException(msg);
		}
	}
}
