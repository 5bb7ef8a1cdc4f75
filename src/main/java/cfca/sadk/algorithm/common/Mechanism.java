/*
 * Maps an RSA mechanism name to the OID of its digest, which PKCS7SignedData uses as the
 * digestAlgorithm of its SignerInfo.
 */
package cfca.sadk.algorithm.common;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;

public class Mechanism {

	private String mechanismType;

	public Mechanism(String mechanismType) {
		this.mechanismType = mechanismType;
	}

	public ASN1ObjectIdentifier getDigestOID() throws PKIException {
		// Matching is exact; any other name, e.g. sha384WithRSAEncryption, throws PKIException,
		// and a null name makes the string switch throw NullPointerException.
		switch (mechanismType) {
		case "sha1WithRSAEncryption":
			return PKCSObjectIdentifiers.sha1;
		case "sha256WithRSAEncryption":
			return PKCSObjectIdentifiers.sha256;
		case "sha512WithRSAEncryption":
			return PKCSObjectIdentifiers.sha512;
		case "md5WithRSAEncryption":
			return PKCSObjectIdentifiers.md5;
		default:
			throw new PKIException("unsupported mechanism: " + mechanismType);
		}
	}
}
