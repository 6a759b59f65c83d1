package exceptions;

/**
 * Thrown when signature data cannot be encrypted.
 */
public class EncryptionException extends Exception {

	private static final long serialVersionUID = 1L;

	public EncryptionException(String message) {
		super(message);
	}
}
