package exceptions;

import org.ksoap2.SoapFault;
import org.ksoap2.serialization.SoapSerializationEnvelope;

/**
 * The Class WebServiceWrongResultException.
 */
public class WebServiceWrongResultException extends Exception {
    
	/**
	 * Fixed so serialized instances stay readable; changing it makes older serialized forms fail
	 * to deserialize.
	 */
	private static final long serialVersionUID = 4027690473326074358L;
	
	/** The soap envelope. */
	SoapSerializationEnvelope soapEnvelope = null;
    
    /**
     * Instantiates a new web service wrong result exception.
     *
     * @param message
     *            the message
     */
	public WebServiceWrongResultException(String message) {
        super(message);
    }
    
    /**
     * Instantiates a new web service wrong result exception.
     *
     * @param message
     *            the message
     * @param cause
     *            the cause
     */
	public WebServiceWrongResultException(String message, Throwable cause) {
        super(message, cause);
    }
    
    /**
     * Instantiates a new web service wrong result exception.
     *
     * @param cause
     *            the cause
     */
	public WebServiceWrongResultException(Throwable cause) {
        super(cause);
    }
    
    /**
     * Instantiates a new web service wrong result exception.
     *
     * @param soapEnvelope
     *            the soap envelope
     */
	public WebServiceWrongResultException(SoapSerializationEnvelope soapEnvelope) {
        // The message and cause stay null here, so getMessage() returns null for exceptions built
        // from an envelope.
        this.soapEnvelope = soapEnvelope;
    }
    
    /* (non-Javadoc)
     * @see java.lang.Throwable#toString()
     */
    @Override
    public String toString() {
        
        if (soapEnvelope != null && soapEnvelope.bodyIn instanceof SoapFault) {
            
            // Only reached when bodyIn holds a SoapFault, so this cast is safe.
            SoapFault fault         = (SoapFault) soapEnvelope.bodyIn;
            String detail      = "detail: "+fault.detail+", faultactor: "+fault.faultactor+", faultstring: "+fault.faultstring+", message: "+fault.getLocalizedMessage();
            
            detail = "WebService, soapfehler: "+detail;
            return detail;
        }
        // Otherwise return the Throwable form: the class name, plus ": message" only when a
        // message was given.
        return super.toString();
    }
    
}
