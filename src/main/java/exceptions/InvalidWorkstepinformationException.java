package exceptions;

/**
 * Thrown when workstep information from the server is missing a required part or cannot be read.
 */
public class InvalidWorkstepinformationException extends Exception {

	private static final long serialVersionUID = 1L;

	public InvalidWorkstepinformationException(String message) {
		super(message);
	}
}
