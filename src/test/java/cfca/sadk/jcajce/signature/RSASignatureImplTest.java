/*
 * Exercises the provider's engines end to end with a signer key and certificate from a test
 * PKCS#12 resource. Plain signatures must match the JDK's SunRsaSign byte for byte. PKCS#7
 * packages are checked by BouncyCastle's CMS classes as an independent verifier and then by the
 * provider itself, in attached, detached and bare-digest settings. Each case also requires changed
 * data, another key or a damaged package to be rejected, and errorPaths checks which exception
 * types are thrown.
 */
package cfca.sadk.jcajce.signature;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import cfca.sadk.algorithm.common.Mechanism;
import cfca.sadk.algorithm.common.PKIException;
import cfca.sadk.lib.crypto.JCrypto;
import cfca.sadk.x509.certificate.X509Cert;

import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.junit.BeforeClass;
import org.junit.Test;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.X509Certificate;

public class RSASignatureImplTest {

	private static final String[] DIGESTS = { "SHA1", "SHA256", "SHA512", "MD5" };

	private static final byte[] DATA = "data to be signed".getBytes(StandardCharsets.UTF_8);

	private static final byte[] CHANGED = "data to be signed!".getBytes(StandardCharsets.UTF_8);

	private static final Provider provider = new RSASignatureProvider();

	private static PrivateKey privateKey;
	private static X509Certificate certificate;
	/**
	 * A fresh RSA key unrelated to the signer, used only in checks that must fail.
	 */
	private static PublicKey otherKey;

	@BeforeClass
	public static void loadKeyStore() throws Exception {
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		// Loaded once for all tests; the resource and its signer entry must exist.
		try (InputStream in = RSASignatureImplTest.class.getResourceAsStream("/signer.p12")) {
			keyStore.load(in, "changeit".toCharArray());
		}
		privateKey = (PrivateKey)keyStore.getKey("signer", "changeit".toCharArray());
		certificate = (X509Certificate)keyStore.getCertificate("signer");
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		otherKey = generator.generateKeyPair().getPublic();
	}

	/**
	 * Creates a new Signature per call; the parameter is set only when given, and before
	 * initVerify, the same order signP7 uses.
	 */
	private static boolean verify(String algorithm, AlgorithmParameterImpl param, PublicKey key, byte[] data,
			byte[] signature) throws Exception {
		Signature verifier = Signature.getInstance(algorithm, provider);
		if (param != null) {
			verifier.setParameter(param);
		}
		verifier.initVerify(key);
		verifier.update(data);
		return verifier.verify(signature);
	}

	private static AlgorithmParameterImpl param(boolean hasSourceData, boolean isDERCoding) throws Exception {
		// Every parameter carries the signer's own certificate, converted from the JCA
		// certificate's encoding.
		return new AlgorithmParameterImpl(hasSourceData, new X509Cert(certificate.getEncoded()), isDERCoding);
	}

	private static byte[] signP7(String digest, AlgorithmParameterImpl param) throws Exception {
		Signature signer = Signature.getInstance(digest + "withRSAinPKCS7Wrapping", provider);
		signer.setParameter(param);
		signer.initSign(privateKey);
		// Feeds the 17 bytes as 5 then 12, so verification passes only if the two updates are
		// joined correctly.
		signer.update(DATA, 0, 5);
		signer.update(DATA, 5, DATA.length - 5);
		return signer.sign();
	}

	private static boolean verifyP7(String digest, AlgorithmParameterImpl param, byte[] data, byte[] p7)
			throws Exception {
		return verify(digest + "withRSAinPKCS7Wrapping", param, certificate.getPublicKey(), data, p7);
	}

	private static void assertCMSVerifies(CMSSignedData cms) throws Exception {
		// Only the first signer is checked; the getMatches(null) count requires exactly one
		// embedded certificate.
		SignerInformation signer = cms.getSignerInfos().getSigners().iterator().next();
		assertTrue(signer.verify(new JcaSimpleSignerInfoVerifierBuilder().build(certificate)));
		assertEquals(1, cms.getCertificates().getMatches(null).size());
	}

	@Test
	public void plainSignaturesMatchTheJdkAndVerify() throws Exception {
		for (String digest : DIGESTS) {
			String algorithm = digest + "withRSA";
			Signature signer = Signature.getInstance(algorithm, provider);
			signer.initSign(privateKey);
			signer.update(DATA);
			byte[] signature = signer.sign();

			// PKCS#1 v1.5 signing is deterministic, so the provider's bytes must equal the JDK's,
			// and the JDK must accept them.
			Signature jdk = Signature.getInstance(algorithm, "SunRsaSign");
			jdk.initSign(privateKey);
			jdk.update(DATA);
			assertArrayEquals(algorithm, jdk.sign(), signature);
			jdk.initVerify(certificate);
			jdk.update(DATA);
			assertTrue(algorithm, jdk.verify(signature));

			assertTrue(algorithm, verify(algorithm, null, certificate.getPublicKey(), DATA, signature));
			assertFalse(algorithm, verify(algorithm, null, certificate.getPublicKey(), CHANGED, signature));
			assertFalse(algorithm, verify(algorithm, null, otherKey, DATA, signature));
		}
	}

	@Test
	public void attachedPackageHoldsTheDataAndVerifies() throws Exception {
		for (String digest : DIGESTS) {
			byte[] p7 = signP7(digest, param(true, true));
			CMSSignedData cms = new CMSSignedData(p7);
			// The content read back by BouncyCastle must be all of DATA, confirming that the two
			// updates were joined.
			assertArrayEquals(digest, DATA, (byte[])cms.getSignedContent().getContent());
			assertCMSVerifies(cms);

			assertTrue(digest, verifyP7(digest, param(true, true), DATA, p7));
			assertFalse(digest, verify(digest + "withRSAinPKCS7Wrapping", param(true, true), otherKey, DATA, p7));
			// Flips the lowest bit of the last byte; verification must then return false rather
			// than throw.
			p7[p7.length - 1] ^= 1;
			assertFalse(digest, verifyP7(digest, param(true, true), DATA, p7));
		}
	}

	@Test
	public void detachedPackageVerifiesAgainstTheGivenData() throws Exception {
		for (String digest : DIGESTS) {
			byte[] p7 = signP7(digest, param(false, true));
			// With no content embedded, BouncyCastle needs DATA supplied through
			// CMSProcessableByteArray to verify.
			assertNull(digest, new CMSSignedData(p7).getSignedContent());
			assertCMSVerifies(new CMSSignedData(new CMSProcessableByteArray(DATA), p7));

			assertTrue(digest, verifyP7(digest, param(false, true), DATA, p7));
			assertFalse(digest, verifyP7(digest, param(false, true), CHANGED, p7));
			assertFalse(digest, verify(digest + "withRSAinPKCS7Wrapping", param(false, true), otherKey, DATA, p7));
			// Verifying a detached package with hasSourceData true must throw SignatureException
			// rather than return false.
			assertThrows(SignatureException.class, () -> verifyP7(digest, param(true, true), DATA, p7));
		}
	}

	@Test
	public void bareDigestPackageVerifies() throws Exception {
		for (String digest : DIGESTS) {
			// isDERCoding false is tried in attached and detached form, checked only by the
			// provider, not by BouncyCastle.
			assertTrue(digest, verifyP7(digest, param(true, false), DATA, signP7(digest, param(true, false))));
			byte[] p7 = signP7(digest, param(false, false));
			assertTrue(digest, verifyP7(digest, param(false, false), DATA, p7));
			assertFalse(digest, verifyP7(digest, param(false, false), CHANGED, p7));
		}
	}

	@Test
	public void emptyDataWithoutUpdateVerifies() throws Exception {
		for (boolean hasSourceData : new boolean[] { true, false }) {
			Signature signer = Signature.getInstance("SHA256withRSAinPKCS7Wrapping", provider);
			signer.setParameter(param(hasSourceData, true));
			signer.initSign(privateKey);
			// With no update, the empty message is signed; the same object is then reused through
			// initVerify, again with no data.
			byte[] p7 = signer.sign();
			signer.initVerify(certificate.getPublicKey());
			assertTrue(signer.verify(p7));
		}
	}

	@Test
	public void errorPaths() throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
		Signature signer = Signature.getInstance("SHA256withRSA", provider);
		// The EC key must get past initSign; the test expects the failure only at sign, as
		// SignatureException.
		signer.initSign(generator.generateKeyPair().getPrivate());
		assertThrows(SignatureException.class, () -> signer.sign());
		// The raw data bytes are not a package, so verification must throw SignatureException, as
		// must the five-byte input below.
		assertThrows(SignatureException.class, () -> verifyP7("SHA256", param(false, true), DATA, DATA));
		assertThrows(SignatureException.class,
				() -> verifyP7("SHA256", param(false, true), DATA, new byte[] { 0x30, 0x03, 0x06, 0x01, 0x00 }));
		assertThrows(PKIException.class, () -> new Mechanism("sha384WithRSAEncryption").getDigestOID());
		// initialize must come before openSession, or openSession throws; other library names fail
		// at both steps.
		JCrypto.getInstance().initialize("JSOFT_LIB", null);
		JCrypto.getInstance().openSession("JSOFT_LIB");
		assertThrows(PKIException.class, () -> JCrypto.getInstance().initialize("OTHER_LIB", null));
		assertThrows(PKIException.class, () -> JCrypto.getInstance().openSession("OTHER_LIB"));
	}
}
