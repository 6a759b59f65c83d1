package exceptions;

/**
 * Thrown when a PDF file is larger than the app accepts.
 */
public class PdfFileTooLargeException extends Exception {

	private static final long serialVersionUID = 1L;

	public PdfFileTooLargeException(String message) {
		super(message);
	}
}
