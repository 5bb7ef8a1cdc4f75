/*
 * Extends the BouncyCastle PKCS identifiers, which supply data, signedData, rsaEncryption and md5,
 * and adds sha1, sha256 and sha512 under short names.
 */
package cfca.sadk.algorithm.common;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.x509.X509ObjectIdentifiers;

public interface PKCSObjectIdentifiers extends org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers {

	ASN1ObjectIdentifier sha1 = X509ObjectIdentifiers.id_SHA1;

	ASN1ObjectIdentifier sha256 = NISTObjectIdentifiers.id_sha256;

	ASN1ObjectIdentifier sha512 = NISTObjectIdentifiers.id_sha512;
}
