/*
 * Loads the first key entry of a PKCS#12 store and reads the whole file into memory. It then signs
 * and verifies the file twice through RSASignatureProvider, once with plain SHA256withRSA and once
 * with the PKCS#7 variant. Each round makes a fresh signer and verifier, and only the PKCS#7 round
 * gets the parameter, set before initSign and initVerify. It prints the Base64 signature and the
 * verify result for each algorithm.
 */
import cfca.sadk.jcajce.signature.AlgorithmParameterImpl;
import cfca.sadk.jcajce.signature.RSASignatureProvider;
import cfca.sadk.x509.certificate.X509Cert;

import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.Signature;
import java.security.cert.Certificate;
import java.util.Base64;

// Signs a file with SHA256withRSA and SHA256withRSAinPKCS7Wrapping (data attached), verifies both.
// Arguments: <PKCS#12 key store> <password> <file>
public class SignFile {

	public static void main(String[] args) throws Exception {
		char[] password = args[1].toCharArray();
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(args[0])) {
			keyStore.load(in, password);
		}
		// Takes whichever alias enumerates first; an empty store makes nextElement throw
		// NoSuchElementException.
		String alias = keyStore.aliases().nextElement();
		PrivateKey privateKey = (PrivateKey)keyStore.getKey(alias, password);
		Certificate certificate = keyStore.getCertificate(alias);
		byte[] data = Files.readAllBytes(Paths.get(args[2]));
		Provider provider = new RSASignatureProvider();

		// Asks for an attached package (first true) holding the store's certificate, converted
		// into X509Cert; the verifier reuses the same parameter so both sides agree.
		AlgorithmParameterImpl p7Param = new AlgorithmParameterImpl(true, new X509Cert(certificate.getEncoded()), true);
		for (String algorithm : new String[] { "SHA256withRSA", "SHA256withRSAinPKCS7Wrapping" }) {
			Signature signer = Signature.getInstance(algorithm, provider);
			Signature verifier = Signature.getInstance(algorithm, provider);
			if (algorithm.endsWith("PKCS7Wrapping")) {
				signer.setParameter(p7Param);
				verifier.setParameter(p7Param);
			}
			signer.initSign(privateKey);
			signer.update(data);
			byte[] signature = signer.sign();
			verifier.initVerify(certificate.getPublicKey());
			verifier.update(data);
			System.out.println(algorithm + ": " + Base64.getEncoder().encodeToString(signature));
			System.out.println(algorithm + " verified: " + verifier.verify(signature));
		}
	}
}
