/*
 * Builds and reads PKCS#7 SignedData with one RSA signer and no signed attributes, so the
 * signature covers the content digest directly. packageSignedData wraps a ready-made signature
 * into DER. For reading, loadDERData must run first, because it stores the parsed SignedData and
 * its first SignerInfo in fields. The verify methods and findSignerCert read those fields, and the
 * Session supplies hashing and the RSA check.
 */
package cfca.sadk.algorithm.common;

import cfca.sadk.lib.crypto.Session;
import cfca.sadk.x509.certificate.X509Cert;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.pkcs.ContentInfo;
import org.bouncycastle.asn1.pkcs.IssuerAndSerialNumber;
import org.bouncycastle.asn1.pkcs.SignedData;
import org.bouncycastle.asn1.pkcs.SignerInfo;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.Certificate;
import org.bouncycastle.asn1.x509.DigestInfo;

import java.io.IOException;

public class PKCS7SignedData {

	private Session session;

	private SignedData signedData;

	private SignerInfo signerInfo;

	public PKCS7SignedData(Session session) {
		this.session = session;
	}

	// signerCert null means certs[0], sourceData null no data; without source data the package is detached.
	public byte[] packageSignedData(boolean hasSourceData, X509Cert signerCert, byte[] sourceData,
			byte[] signature, Mechanism mechanism, X509Cert[] certs) throws PKIException {
		if (signerCert == null) {
			signerCert = certs[0];
		}
		// The same digest AlgorithmIdentifier, with NULL parameters, goes into both the SignerInfo
		// and the digestAlgorithms set, so the two cannot disagree.
		AlgorithmIdentifier digestAlg = new AlgorithmIdentifier(mechanism.getDigestOID(), DERNull.INSTANCE);
		ASN1EncodableVector certVector = new ASN1EncodableVector();
		for (X509Cert cert : certs) {
			certVector.add(Certificate.getInstance(cert.getEncoded()));
		}
		Certificate signer = Certificate.getInstance(signerCert.getEncoded());
		// The signer is named by issuer and serial number; the two nulls leave out authenticated
		// and unauthenticated attributes, and the signature algorithm is rsaEncryption whatever
		// the digest.
		SignerInfo info = new SignerInfo(new ASN1Integer(1),
				new IssuerAndSerialNumber(signer.getIssuer(), signer.getSerialNumber().getValue()),
				digestAlg, null, new AlgorithmIdentifier(PKCSObjectIdentifiers.rsaEncryption, DERNull.INSTANCE),
				new DEROctetString(signature), null);
		// With hasSourceData true, a null sourceData still yields an empty OCTET STRING and the
		// package stays attached; with false the content is absent and the data must be supplied
		// when verifying.
		ContentInfo content = new ContentInfo(PKCSObjectIdentifiers.data,
				hasSourceData ? new DEROctetString(sourceData == null ? new byte[0] : sourceData) : null);
		SignedData data = new SignedData(new ASN1Integer(1), new DERSet(digestAlg), content,
				new DERSet(certVector), null, new DERSet(info));
		return toDER(new ContentInfo(PKCSObjectIdentifiers.signedData, data));
	}

	public void loadDERData(byte[] data) throws PKIException {
		try {
			ContentInfo contentInfo = ContentInfo.getInstance(data);
			// Any other content type falls out of the try to the plain throw below; only the first
			// SignerInfo is kept, so further signers are ignored.
			if (PKCSObjectIdentifiers.signedData.equals(contentInfo.getContentType())) {
				signedData = SignedData.getInstance(contentInfo.getContent());
				signerInfo = SignerInfo.getInstance(signedData.getSignerInfos().getObjectAt(0));
				return;
			}
		} catch (RuntimeException e) {
			throw new PKIException("not a PKCS#7 SignedData: " + e.getMessage(), e);
		}
		throw new PKIException("not a PKCS#7 SignedData");
	}

	public boolean verifyP7SignedDataAttach() throws PKIException {
		ASN1Encodable content = signedData.getContentInfo().getContent();
		if (content == null) {
			throw new PKIException("the PKCS#7 SignedData holds no source data");
		}
		return verifyP7SignedData(ASN1OctetString.getInstance(content).getOctets());
	}

	public boolean verifyP7SignedData(byte[] sourceData) throws PKIException {
		// The digest algorithm comes from the package, not a Mechanism, and null data is hashed as
		// empty. For SHA-256 the 32-byte hash inside DigestInfo gives a 51-byte DER block to
		// compare with the recovered one.
		ASN1ObjectIdentifier digestOID = signerInfo.getDigestAlgorithm().getAlgorithm();
		DigestInfo digestInfo = new DigestInfo(new AlgorithmIdentifier(digestOID, DERNull.INSTANCE),
				session.digest(digestOID, sourceData == null ? new byte[0] : sourceData));
		return session.verifyRSA(signerInfo.getEncryptedDigest().getOctets(), toDER(digestInfo),
				findSignerCert().getPublicKey());
	}

	public X509Cert findSignerCert() throws PKIException {
		IssuerAndSerialNumber signerId = signerInfo.getIssuerAndSerialNumber();
		ASN1Set certs = signedData.getCertificates();
		if (certs != null) {
			for (ASN1Encodable encodable : certs) {
				Certificate cert = Certificate.getInstance(encodable);
				// Both the issuer name and the serial number must match; the match is re-encoded
				// to DER before parsing into X509Cert.
				if (cert.getIssuer().equals(signerId.getName())
						&& cert.getSerialNumber().equals(signerId.getCertificateSerialNumber())) {
					return new X509Cert(toDER(cert));
				}
			}
		}
		throw new PKIException("the signer's certificate is not in the PKCS#7 SignedData");
	}

	private static byte[] toDER(ASN1Object object) throws PKIException {
		try {
			return object.getEncoded(ASN1Encoding.DER);
		} catch (IOException e) {
			throw new PKIException("DER encode failure: " + e.getMessage(), e);
		}
	}
}
