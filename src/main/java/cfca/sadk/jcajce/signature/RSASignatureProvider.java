/*
 * Binds each name in ALGORITHMS to a class, so Signature.getInstance(name, provider) can build the
 * engine by reflection.
 */
package cfca.sadk.jcajce.signature;

import java.security.Provider;

// Registers each engine of RSASignatureImpl with JCA under its own class name.
public class RSASignatureProvider extends Provider {

	private static final long serialVersionUID = 1L;

	private static final String[] ALGORITHMS = {
		"SHA1withRSA", "SHA256withRSA", "SHA512withRSA", "MD5withRSA",
		"SHA1withRSAinPKCS7Wrapping", "SHA256withRSAinPKCS7Wrapping",
		"SHA512withRSAinPKCS7Wrapping", "MD5withRSAinPKCS7Wrapping"
	};

	public RSASignatureProvider() {
		super("RSASignatureProvider", "1.0", "RSA signatures (PKCS#1 v1.5), plain and in PKCS#7 SignedData");
		for (String algorithm : ALGORITHMS) {
			// For example, SHA256withRSA maps to
			// cfca.sadk.jcajce.signature.RSASignatureImpl$SHA256withRSA, so a new name needs a
			// nested class with exactly that name.
			put("Signature." + algorithm, RSASignatureImpl.class.getName() + "$" + algorithm);
		}
	}
}
