package exceptions;

import org.ksoap2.SoapFault;
import org.ksoap2.serialization.SoapSerializationEnvelope;

/**
 * The Class WebServiceSoapFaultException.
 */
public class WebServiceSoapFaultException extends Exception {
    
    /**
     * Fixed so serialized instances stay readable; changing it makes older serialized forms fail
     * to deserialize.
     */
    private static final long  serialVersionUID = -7585996252338357800L;
    
    /** The soap envelope. */
    SoapSerializationEnvelope    soapEnvelope   = null;
    
    /**
     * Instantiates a new web service soap fault exception.
     *
     * @param message
     *            the message
     */
	public WebServiceSoapFaultException(String message) {
        super(message);
    }
    
    /**
     * Instantiates a new web service soap fault exception.
     *
     * @param message
     *            the message
     * @param cause
     *            the cause
     */
	public WebServiceSoapFaultException(String message, Throwable cause) {
        super(message, cause);
    }
    
    /**
     * Instantiates a new web service soap fault exception.
     *
     * @param cause
     *            the cause
     */
	public WebServiceSoapFaultException(Throwable cause) {
        super(cause);
    }
    
    /**
     * Instantiates a new web service soap fault exception.
     *
     * @param soapEnvelope
     *            the soap envelope
     */
	public WebServiceSoapFaultException(SoapSerializationEnvelope soapEnvelope) {
        // The message and cause stay null here, so getMessage() returns null for exceptions built
        // from an envelope.
        this.soapEnvelope = soapEnvelope;
    }
    
    
    /* (non-Javadoc)
     * @see java.lang.Throwable#toString()
     */
    @Override
    public String toString() {
        
        if ((soapEnvelope != null) && (soapEnvelope.bodyIn instanceof SoapFault)) {
            
            // Only reached when bodyIn holds a SoapFault, so this cast is safe.
            SoapFault fault   = (SoapFault) soapEnvelope.bodyIn;
            String detail = "detail: " + fault.detail + ", faultactor: " + fault.faultactor + ", faultstring: " + fault.faultstring + ", message: " + fault.getLocalizedMessage();
            
            detail = "WebService, soapfehler: " + detail;
            return detail;
        }
        
        // Otherwise the Throwable form is returned: the class name, plus ": message" only when a
        // message was given.
        return super.toString();
    }
}
