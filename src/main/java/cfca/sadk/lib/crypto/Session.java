/*
 * Gives PKCS7SignedData hashing and the RSA signature check, with no state of its own; the
 * package-private constructor keeps creation inside this package, as JCrypto.openSession does.
 */
package cfca.sadk.lib.crypto;

import cfca.sadk.algorithm.common.PKIException;
import cfca.sadk.signature.rsa.RSAPackageUtil;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.jcajce.util.MessageDigestUtils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;

// A session on the software library, opened by JCrypto.
public class Session {

	Session() {
	}

	public byte[] digest(ASN1ObjectIdentifier digestOID, byte[] data) throws PKIException {
		try {
			// The OID becomes a JCA digest name through BouncyCastle, e.g. id_sha256 to SHA-256;
			// an OID with no installed digest ends in NoSuchAlgorithmException.
			return MessageDigest.getInstance(MessageDigestUtils.getDigestName(digestOID)).digest(data);
		} catch (NoSuchAlgorithmException e) {
			throw new PKIException("unsupported digest algorithm: " + digestOID, e);
		}
	}

	// A block that the public key does not recover is a signature that does not match.
	public boolean verifyRSA(byte[] signature, byte[] derDigestInfo, PublicKey key) {
		try {
			return RSAPackageUtil.isRSAHashEqual(RSAPackageUtil.decrypt(signature, key), derDigestInfo);
		} catch (PKIException e) {
			return false;
		}
	}
}
