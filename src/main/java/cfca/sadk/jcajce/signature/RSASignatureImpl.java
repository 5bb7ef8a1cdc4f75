/*
 * Implements JCA RSA signatures over a fixed digest, in two forms. In the plain form, updates feed
 * a MessageDigest. Signing wraps the finished digest in a DER DigestInfo and encrypts it with the
 * private key through RSAPackageUtil. Verifying decrypts the signature with the public key and
 * compares it with the expected DigestInfo. The PKCS7Wrapping subclasses also buffer every updated
 * byte and read their options from an AlgorithmParameterImpl, which must be supplied through
 * engineSetParameter before signing or verifying. They emit or consume a PKCS#7 signed-data blob
 * through a PKCS7SignedData tied to a Session that each class opens once.
 */
package cfca.sadk.jcajce.signature;

import cfca.sadk.algorithm.common.Mechanism;
import cfca.sadk.algorithm.common.PKCS7SignedData;
import cfca.sadk.algorithm.common.PKCSObjectIdentifiers;
import cfca.sadk.algorithm.common.PKIException;
import cfca.sadk.lib.crypto.JCrypto;
import cfca.sadk.lib.crypto.Session;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.DigestInfo;
import cfca.sadk.signature.rsa.RSAPackageUtil;
import cfca.sadk.x509.certificate.X509Cert;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.ProviderException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.SignatureSpi;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Arrays;

public class RSASignatureImpl extends SignatureSpi {

	/**
	 * Each nested digest class fixes two things: the algorithm name given to
	 * MessageDigest.getInstance, and the OID written into the DigestInfo. The two must name the
	 * same algorithm, because the OID labels the bytes the named digest produces.
	 */
	public static class SHA1withRSA extends RSASignatureImpl {
		public SHA1withRSA() {
			super("SHA1", PKCSObjectIdentifiers.sha1);
		}
	}

	public static class SHA256withRSA extends RSASignatureImpl {
		public SHA256withRSA() {
			super("SHA-256", PKCSObjectIdentifiers.sha256);
		}
	}

	public static class SHA512withRSA extends RSASignatureImpl {
		public SHA512withRSA() {
			super("SHA-512", PKCSObjectIdentifiers.sha512);
		}
	}

	public static class MD5withRSA extends RSASignatureImpl {
		public MD5withRSA() {
			super("MD5", PKCSObjectIdentifiers.md5);
		}
	}


	protected Signature sig;

	/**
	 * Each key stays as last set by its init method; engineSign reads only privateKey and
	 * engineVerify reads only publicKey.
	 */
	protected PrivateKey privateKey;
	protected PublicKey publicKey;

	/**
	 * Collects the data of every update between operations; md.digest() in sign and verify also
	 * resets it, so each operation starts from an empty digest.
	 */
	protected MessageDigest md;

	protected boolean mdReset;

	protected ASN1ObjectIdentifier OID;

	/**
	 * Holds the last computed digest, or the DER DigestInfo when a wrapping variant has
	 * isDERCoding set; it is overwritten by every sign or verify.
	 */
	protected byte[] digestData;

	protected String signatureAlg;

	/**
	 * An unknown digest name becomes an unchecked ProviderException carrying only the message, so
	 * the no-argument subclass constructors need no throws clause.
	 */
	public RSASignatureImpl(String digestAlgorithm, ASN1ObjectIdentifier oid) {
		this.OID = oid;
		try {
			this.md = MessageDigest.getInstance(digestAlgorithm);
		} catch (NoSuchAlgorithmException exc)	{
			throw new ProviderException(exc.getMessage());
		}
		mdReset = true;
	}

	/**
	 * Only stores the key; no type or null check happens until engineVerify uses it.
	 */
	protected void engineInitVerify(PublicKey key) throws InvalidKeyException {
		this.publicKey = key;
	}

	protected void engineInitSign(PrivateKey key) throws InvalidKeyException {
		this.privateKey = key;
	}

	/**
	 * Routes a single byte through the array form, so subclasses that override the array form,
	 * such as the wrapping variants that buffer data, also see single-byte updates.
	 */
	protected void engineUpdate(byte b) throws SignatureException {
		engineUpdate(new byte[] { b }, 0, 1);
	}

	// The digest covers the data of all updates and is finished when signing or verifying.
	protected void engineUpdate(byte[] input, int offset, int len) throws SignatureException {
		md.update(input, offset, len);
	}

	protected byte[] engineSign() throws SignatureException {
		byte[] signedData = null;
		digestData = md.digest();
		try {
			// The encoding is SEQUENCE { AlgorithmIdentifier(OID, NULL), OCTET STRING digest };
			// for SHA-256 this is a 19-byte prefix plus the 32-byte digest, 51 bytes in all, and
			// for SHA-1 it is 35 bytes.
			AlgorithmIdentifier algId = new AlgorithmIdentifier(this.OID, DERNull.INSTANCE);
			DigestInfo dInfo = new DigestInfo(algId, digestData);
			byte[] derDigestData = dInfo.getEncoded("DER");
			signedData = RSAPackageUtil.encrypt(derDigestData, this.privateKey);
		} catch (Exception e) {
			// Any failure in encoding or in RSAPackageUtil reaches the caller as a
			// SignatureException that keeps the original cause.
			throw new SignatureException(e.getMessage(), e);
		}
		return signedData;
	}


	protected boolean engineVerify(byte[] sigBytes) throws SignatureException {

		digestData = md.digest();
		try {
			AlgorithmIdentifier algId = new AlgorithmIdentifier(this.OID, DERNull.INSTANCE);
			DigestInfo dInfo = new DigestInfo(algId, digestData);
			byte[] derDigestData = dInfo.getEncoded("DER");
			byte[] sig = RSAPackageUtil.decrypt(sigBytes, this.publicKey);
			// The block recovered with the public key must match the DigestInfo recomputed from
			// the updated data.
			return RSAPackageUtil.isRSAHashEqual(sig, derDigestData);
		} catch (Exception e) {
			// Any exception, including one from malformed signature bytes, is printed and reported
			// as a false result instead of being thrown.
			e.printStackTrace();
		}
		return  false;
	}

	/**
	 * String-keyed parameters are ignored, and engineGetParameter always returns null.
	 */
	protected void engineSetParameter(String param, Object value) throws InvalidParameterException {
	}

	protected Object engineGetParameter(String param) throws InvalidParameterException {
		return null;
	}



	/**
	 * Signing returns a PKCS#7 SignedData structure instead of a bare RSA block, and verifying
	 * expects such a structure.
	 */
	public static class SHA1withRSAinPKCS7Wrapping extends SHA1withRSA {

		protected X509Cert x509Cert;
		protected boolean isDERCoding;
		protected AlgorithmParameterImpl algParamImpl;
		/**
		 * Chooses between verifying content embedded in the PKCS#7 blob and verifying against the
		 * bytes fed through update; it is also passed as the first argument when packaging.
		 */
		protected boolean hasSourceData;
		protected byte[] sourceData;


		/**
		 * The spec must be an AlgorithmParameterImpl whose array holds a Boolean, an X509Cert and
		 * a Boolean, in that order; any other spec type throws ClassCastException, and a null
		 * Boolean slot throws NullPointerException on unboxing. If this is never called, both
		 * flags stay false and x509Cert stays null.
		 */
		protected void engineSetParameter(AlgorithmParameterSpec spec) throws InvalidAlgorithmParameterException {
			algParamImpl = (AlgorithmParameterImpl)spec;
			hasSourceData = (Boolean)algParamImpl.algParamImpl[0];
			x509Cert = (X509Cert)algParamImpl.algParamImpl[1];
			isDERCoding = (Boolean)algParamImpl.algParamImpl[2];
		}


		@Override
		protected void engineUpdate(byte[] input, int offset, int len) throws SignatureException {
			if (sourceData == null) {
				sourceData = Arrays.copyOfRange(input, offset, offset + len);
			} else {
				byte[] joined = Arrays.copyOf(sourceData, sourceData.length + len);
				System.arraycopy(input, offset, joined, sourceData.length, len);
				sourceData = joined;
			}
			super.engineUpdate(input, offset, len);
		}


		protected byte[] engineSign() throws SignatureException {

			byte[] p7SignedData = null;
			// Takes the buffered data and clears the field before any work, so the next operation
			// starts with an empty buffer even if this one throws.
			byte[] data = sourceData;
			sourceData = null;
			digestData = md.digest();
			try {
				// With isDERCoding false, the bare 20-byte SHA-1 digest is encrypted; with it
				// true, the 35-byte DigestInfo is encrypted. On IOException the trace is printed
				// and the bare digest is used.
				if (isDERCoding) {
					try {
						AlgorithmIdentifier algId = new AlgorithmIdentifier(PKCSObjectIdentifiers.sha1, DERNull.INSTANCE);
						DigestInfo dInfo = new DigestInfo(algId, digestData);
						digestData = dInfo.getEncoded("DER");
					} catch (IOException e) {
						e.printStackTrace();
					}
				}

				byte[] signedData = RSAPackageUtil.encrypt(digestData, this.privateKey);
				// Every instance shares the class-wide session opened by the static block below.
				PKCS7SignedData p7 = new PKCS7SignedData(session);

				Mechanism mechanism = new Mechanism("sha1WithRSAEncryption");

				// Packages the buffered data, the precomputed RSA block, the mechanism name and a
				// one-element certificate chain holding the certificate from engineSetParameter.
				p7SignedData = p7.packageSignedData(
						hasSourceData,
						null,
						data,
						signedData,
						mechanism,
						new X509Cert[] { x509Cert }
						);
			} catch (PKIException e) {
				// PKIException keeps only its message here, while other exceptions are wrapped
				// together with their cause.
				throw new SignatureException(e.getMessage());
			} catch (Exception e) {
				throw new SignatureException(e.getMessage(), e);
			}
			return p7SignedData;
		}

		protected boolean engineVerify(byte[] sigBytes) throws SignatureException {

			byte[] data = sourceData;
			sourceData = null;
			// This path never calls md.digest(), so the reset keeps these bytes out of the digest
			// of the next operation on this instance.
			md.reset();
			try {
				PKCS7SignedData p7 = new PKCS7SignedData(session);

				p7.loadDERData(sigBytes);
				// The check returns false early when the encoded key given to initVerify differs
				// byte for byte from the encoded public key of the signer certificate found inside
				// the blob.
				if (!Arrays.equals(publicKey.getEncoded(), p7.findSignerCert().getPublicKey().getEncoded())) {
					return false;
				}

				// Attached blobs are checked against their embedded content, and detached ones
				// against the buffered update data, which may be null if nothing was updated.
				if (hasSourceData) {
					return p7.verifyP7SignedDataAttach();
				} else {
					return p7.verifyP7SignedData(data);
				}
			}catch (PKIException e) {
				throw new SignatureException(e.getMessage());
			}
		}


		/**
		 * The static block runs once, when the class loads. If initialize or openSession throws,
		 * the exception is printed and session stays null for every instance of this class.
		 */
		protected static Session session = null;
		static {
			try {
				// Each wrapping class has its own static block, so initialize may be called on the
				// JCrypto singleton once for each of the four classes that gets loaded.
				JCrypto.getInstance().initialize("JSOFT_LIB", null);
				session = JCrypto.getInstance().openSession("JSOFT_LIB");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Works the same way as the SHA-1 wrapping variant, but uses the SHA-256 OID and mechanism;
	 * with isDERCoding set it encrypts a 51-byte DigestInfo instead of the 32-byte digest.
	 */
	public static class SHA256withRSAinPKCS7Wrapping extends SHA256withRSA {

		protected X509Cert x509Cert;
		protected boolean isDERCoding;
		protected AlgorithmParameterImpl algParamImpl;
		protected boolean hasSourceData;
		protected byte[] sourceData;


		protected void engineSetParameter(AlgorithmParameterSpec spec) throws InvalidAlgorithmParameterException {
			algParamImpl = (AlgorithmParameterImpl)spec;
			hasSourceData = (Boolean)algParamImpl.algParamImpl[0];
			x509Cert = (X509Cert)algParamImpl.algParamImpl[1];
			isDERCoding = (Boolean)algParamImpl.algParamImpl[2];
		}


		@Override
		protected void engineUpdate(byte[] input, int offset, int len) throws SignatureException {
			// Appends each update to the buffer and then feeds the digest, as in the SHA-1
			// variant.
			if (sourceData == null) {
				sourceData = Arrays.copyOfRange(input, offset, offset + len);
			} else {
				byte[] joined = Arrays.copyOf(sourceData, sourceData.length + len);
				System.arraycopy(input, offset, joined, sourceData.length, len);
				sourceData = joined;
			}
			super.engineUpdate(input, offset, len);
		}


		protected byte[] engineSign() throws SignatureException {

			byte[] p7SignedData = null;
			// The buffer is cleared before signing, so a failure still leaves the instance empty
			// for the next call.
			byte[] data = sourceData;
			sourceData = null;
			digestData = md.digest();
			try {
				if (isDERCoding) {
					try {
						AlgorithmIdentifier algId = new AlgorithmIdentifier(PKCSObjectIdentifiers.sha256, DERNull.INSTANCE);
						DigestInfo dInfo = new DigestInfo(algId, digestData);
						digestData = dInfo.getEncoded("DER");
					} catch (IOException e) {
						e.printStackTrace();
					}
				}

				byte[] signedData = RSAPackageUtil.encrypt(digestData, this.privateKey);
				PKCS7SignedData p7 = new PKCS7SignedData(session);

				Mechanism mechanism = new Mechanism("sha256WithRSAEncryption");

				p7SignedData = p7.packageSignedData(
						hasSourceData,
						null,
						data,
						signedData,
						mechanism,
						new X509Cert[] { x509Cert }
						);
			} catch (PKIException e) {
				throw new SignatureException(e.getMessage());
			} catch (Exception e) {
				throw new SignatureException(e.getMessage(), e);
			}
			return p7SignedData;
		}

		protected boolean engineVerify(byte[] sigBytes) throws SignatureException {

			// The digest is reset because verification goes through PKCS7SignedData and never
			// finishes md.
			byte[] data = sourceData;
			sourceData = null;
			md.reset();
			try {
				PKCS7SignedData p7 = new PKCS7SignedData(session);

				p7.loadDERData(sigBytes);
				if (!Arrays.equals(publicKey.getEncoded(), p7.findSignerCert().getPublicKey().getEncoded())) {
					return false;
				}

				if (hasSourceData) {
					return p7.verifyP7SignedDataAttach();
				} else {
					return p7.verifyP7SignedData(data);
				}
			}catch (PKIException e) {
				throw new SignatureException(e.getMessage());
			}
		}


		/**
		 * This session belongs to this class alone and stays null if opening fails.
		 */
		protected static Session session = null;
		static {
			try {
				JCrypto.getInstance().initialize("JSOFT_LIB", null);
				session = JCrypto.getInstance().openSession("JSOFT_LIB");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Works the same way as the SHA-1 wrapping variant, but uses the SHA-512 OID and mechanism;
	 * with isDERCoding set it encrypts an 83-byte DigestInfo (19-byte prefix plus 64-byte digest).
	 */
	public static class SHA512withRSAinPKCS7Wrapping extends SHA512withRSA {

		protected X509Cert x509Cert;
		protected boolean isDERCoding;
		protected AlgorithmParameterImpl algParamImpl;
		protected boolean hasSourceData;
		protected byte[] sourceData;


		protected void engineSetParameter(AlgorithmParameterSpec spec) throws InvalidAlgorithmParameterException {
			algParamImpl = (AlgorithmParameterImpl)spec;
			hasSourceData = (Boolean)algParamImpl.algParamImpl[0];
			x509Cert = (X509Cert)algParamImpl.algParamImpl[1];
			isDERCoding = (Boolean)algParamImpl.algParamImpl[2];
		}


		@Override
		protected void engineUpdate(byte[] input, int offset, int len) throws SignatureException {
			if (sourceData == null) {
				sourceData = Arrays.copyOfRange(input, offset, offset + len);
			} else {
				byte[] joined = Arrays.copyOf(sourceData, sourceData.length + len);
				System.arraycopy(input, offset, joined, sourceData.length, len);
				sourceData = joined;
			}
			super.engineUpdate(input, offset, len);
		}


		protected byte[] engineSign() throws SignatureException {

			byte[] p7SignedData = null;
			// Takes the buffer and clears it before digesting, so state never leaks into the next
			// operation.
			byte[] data = sourceData;
			sourceData = null;
			digestData = md.digest();
			try {
				if (isDERCoding) {
					try {
						AlgorithmIdentifier algId = new AlgorithmIdentifier(PKCSObjectIdentifiers.sha512, DERNull.INSTANCE);
						DigestInfo dInfo = new DigestInfo(algId, digestData);
						digestData = dInfo.getEncoded("DER");
					} catch (IOException e) {
						e.printStackTrace();
					}
				}

				byte[] signedData = RSAPackageUtil.encrypt(digestData, this.privateKey);
				PKCS7SignedData p7 = new PKCS7SignedData(session);

				Mechanism mechanism = new Mechanism("sha512WithRSAEncryption");

				p7SignedData = p7.packageSignedData(
						hasSourceData,
						null,
						data,
						signedData,
						mechanism,
						new X509Cert[] { x509Cert }
						);
			} catch (PKIException e) {
				throw new SignatureException(e.getMessage());
			} catch (Exception e) {
				throw new SignatureException(e.getMessage(), e);
			}
			return p7SignedData;
		}

		protected boolean engineVerify(byte[] sigBytes) throws SignatureException {

			// Takes and clears the buffer and resets md, since only PKCS7SignedData checks the
			// signature here.
			byte[] data = sourceData;
			sourceData = null;
			md.reset();
			try {
				PKCS7SignedData p7 = new PKCS7SignedData(session);

				p7.loadDERData(sigBytes);
				if (!Arrays.equals(publicKey.getEncoded(), p7.findSignerCert().getPublicKey().getEncoded())) {
					return false;
				}

				if (hasSourceData) {
					return p7.verifyP7SignedDataAttach();
				} else {
					return p7.verifyP7SignedData(data);
				}
			}catch (PKIException e) {
				throw new SignatureException(e.getMessage());
			}
		}


		protected static Session session = null;
		static {
			try {
				JCrypto.getInstance().initialize("JSOFT_LIB", null);
				session = JCrypto.getInstance().openSession("JSOFT_LIB");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Works the same way as the SHA-1 wrapping variant, but uses the MD5 OID and mechanism; with
	 * isDERCoding set it encrypts a 34-byte DigestInfo (18-byte prefix plus 16-byte digest).
	 */
	public static class MD5withRSAinPKCS7Wrapping extends MD5withRSA {

		protected X509Cert x509Cert;
		protected boolean isDERCoding;
		protected AlgorithmParameterImpl algParamImpl;
		protected boolean hasSourceData;
		protected byte[] sourceData;


		protected void engineSetParameter(AlgorithmParameterSpec spec) throws InvalidAlgorithmParameterException {
			algParamImpl = (AlgorithmParameterImpl)spec;
			hasSourceData = (Boolean)algParamImpl.algParamImpl[0];
			x509Cert = (X509Cert)algParamImpl.algParamImpl[1];
			isDERCoding = (Boolean)algParamImpl.algParamImpl[2];
		}


		@Override
		protected void engineUpdate(byte[] input, int offset, int len) throws SignatureException {
			if (sourceData == null) {
				sourceData = Arrays.copyOfRange(input, offset, offset + len);
			} else {
				byte[] joined = Arrays.copyOf(sourceData, sourceData.length + len);
				System.arraycopy(input, offset, joined, sourceData.length, len);
				sourceData = joined;
			}
			super.engineUpdate(input, offset, len);
		}


		protected byte[] engineSign() throws SignatureException {

			byte[] p7SignedData = null;
			byte[] data = sourceData;
			sourceData = null;
			digestData = md.digest();
			try {
				// When the flag is false, only the bare 16-byte digest goes to
				// RSAPackageUtil.encrypt.
				if (isDERCoding) {
					try {
						AlgorithmIdentifier algId = new AlgorithmIdentifier(PKCSObjectIdentifiers.md5, DERNull.INSTANCE);
						DigestInfo dInfo = new DigestInfo(algId, digestData);
						digestData = dInfo.getEncoded("DER");
					} catch (IOException e) {
						e.printStackTrace();
					}
				}

				byte[] signedData = RSAPackageUtil.encrypt(digestData, this.privateKey);
				PKCS7SignedData p7 = new PKCS7SignedData(session);

				Mechanism mechanism = new Mechanism("md5WithRSAEncryption");

				p7SignedData = p7.packageSignedData(
						hasSourceData,
						null,
						data,
						signedData,
						mechanism,
						new X509Cert[] { x509Cert }
						);
			} catch (PKIException e) {
				throw new SignatureException(e.getMessage());
			} catch (Exception e) {
				throw new SignatureException(e.getMessage(), e);
			}
			return p7SignedData;
		}

		protected boolean engineVerify(byte[] sigBytes) throws SignatureException {

			// Same order as the other variants: take the buffer, clear it, reset the digest, then
			// verify through PKCS7SignedData.
			byte[] data = sourceData;
			sourceData = null;
			md.reset();
			try {
				PKCS7SignedData p7 = new PKCS7SignedData(session);

				p7.loadDERData(sigBytes);
				if (!Arrays.equals(publicKey.getEncoded(), p7.findSignerCert().getPublicKey().getEncoded())) {
					return false;
				}

				if (hasSourceData) {
					return p7.verifyP7SignedDataAttach();
				} else {
					return p7.verifyP7SignedData(data);
				}
			}catch (PKIException e) {
				throw new SignatureException(e.getMessage());
			}
		}


		/**
		 * Shared by all MD5 wrapping instances and opened once, when the class loads.
		 */
		protected static Session session = null;
		static {
			try {
				JCrypto.getInstance().initialize("JSOFT_LIB", null);
				session = JCrypto.getInstance().openSession("JSOFT_LIB");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
