/*
 * Wraps a JCA X509Certificate parsed from bytes, gives DER back through getEncoded and exposes the
 * public key; JCA certificate failures become PKIException.
 */
package cfca.sadk.x509.certificate;

import cfca.sadk.algorithm.common.PKIException;

import java.io.ByteArrayInputStream;
import java.security.PublicKey;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

public class X509Cert {

	private X509Certificate cert;

	// The encoding is DER or PEM.
	public X509Cert(byte[] encoded) throws PKIException {
		try {
			// Uses a fresh CertificateFactory each time, and only the first certificate in the
			// bytes is read.
			CertificateFactory factory = CertificateFactory.getInstance("X.509");
			cert = (X509Certificate)factory.generateCertificate(new ByteArrayInputStream(encoded));
		} catch (CertificateException e) {
			throw new PKIException("certificate parse failure: " + e.getMessage(), e);
		}
	}

	public byte[] getEncoded() throws PKIException {
		try {
			// PKCS7SignedData hands these DER bytes to BouncyCastle's Certificate.getInstance.
			return cert.getEncoded();
		} catch (CertificateException e) {
			throw new PKIException("certificate encode failure: " + e.getMessage(), e);
		}
	}

	public PublicKey getPublicKey() {
		return cert.getPublicKey();
	}
}
