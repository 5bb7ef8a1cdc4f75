/*
 * Holds process-wide library state in one eagerly created object. initialize must be called with
 * JSOFT_LIB before openSession, and each openSession returns a new Session.
 */
package cfca.sadk.lib.crypto;

import cfca.sadk.algorithm.common.PKIException;

public class JCrypto {

	// The software library, the one crypto library there is.
	public static final String JSOFT_LIB = "JSOFT_LIB";

	private static final JCrypto instance = new JCrypto();

	/**
	 * Set by initialize and never cleared; synchronized access makes the write visible to other
	 * threads.
	 */
	private boolean softLibInitialized;

	public static JCrypto getInstance() {
		return instance;
	}

	// The software library needs no parameter; a second call leaves it initialized.
	public synchronized void initialize(String library, Object param) throws PKIException {
		if (!JSOFT_LIB.equals(library)) {
			throw new PKIException("unsupported crypto library: " + library);
		}
		softLibInitialized = true;
	}

	public synchronized Session openSession(String library) throws PKIException {
		if (!JSOFT_LIB.equals(library) || !softLibInitialized) {
			throw new PKIException("crypto library not initialized: " + library);
		}
		return new Session();
	}
}
