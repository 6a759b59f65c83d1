package exceptions;

/**
 * Thrown when workstep information from the server holds a value this client does not support.
 */
public class UnsupportedWorkstepinformationException extends Exception {

	private static final long serialVersionUID = 1L;

	public UnsupportedWorkstepinformationException(String message) {
		super(message);
	}
}
