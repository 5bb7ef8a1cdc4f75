/*
 * Does raw PKCS#1 v1.5 RSA through the JCA Cipher: signing is private-key encryption, and checking
 * is public-key decryption followed by a byte comparison.
 */
package cfca.sadk.signature.rsa;

import cfca.sadk.algorithm.common.PKIException;

import org.bouncycastle.asn1.x509.DigestInfo;

import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.Arrays;

import javax.crypto.Cipher;

public class RSAPackageUtil {

	// A private key encrypts with PKCS#1 v1.5 block type 1 padding, a public key decrypts it.
	public static byte[] encrypt(byte[] data, PrivateKey key) throws PKIException {
		return doFinal(Cipher.ENCRYPT_MODE, data, key);
	}

	public static byte[] decrypt(byte[] signature, PublicKey key) throws PKIException {
		return doFinal(Cipher.DECRYPT_MODE, signature, key);
	}

	private static byte[] doFinal(int mode, byte[] data, Key key) throws PKIException {
		try {
			// Uses a new Cipher per call, so no state is shared; a wrong key or corrupted
			// signature normally fails the padding check and surfaces as PKIException.
			Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			cipher.init(mode, key);
			return cipher.doFinal(data);
		} catch (GeneralSecurityException e) {
			throw new PKIException("RSA operation failure: " + e.getMessage(), e);
		}
	}

	// The recovered block is the DER DigestInfo, or only the digest that it holds.
	public static boolean isRSAHashEqual(byte[] recovered, byte[] derDigestInfo) {
		return Arrays.equals(recovered, derDigestInfo)
				|| Arrays.equals(recovered, DigestInfo.getInstance(derDigestInfo).getDigest());
	}
}
