package cfca.sadk.jcajce.signature;

import cfca.sadk.x509.certificate.X509Cert;

import java.security.spec.AlgorithmParameterSpec;

// The parameters of the ...withRSAinPKCS7Wrapping engines, handed on with Signature.setParameter.
public class AlgorithmParameterImpl implements AlgorithmParameterSpec {

	/**
	 * Readers depend on fixed positions: 0 is hasSourceData as Boolean, 1 the X509Cert, 2
	 * isDERCoding as Boolean.
	 */
	protected Object[] algParamImpl;

	public AlgorithmParameterImpl(boolean hasSourceData, X509Cert x509Cert, boolean isDERCoding) {
		algParamImpl = new Object[] { Boolean.valueOf(hasSourceData), x509Cert, Boolean.valueOf(isDERCoding) };
	}
}
