// Stand-in for it.tidalwave's Android port of javax.xml.datatype.DatatypeConfigurationException
// (no registry serves it): no datatype factory could be made. Written for this project from its
// callers.
package it.tidalwave.android.javax.xml.datatype;

public class DatatypeConfigurationException extends Exception {

    public DatatypeConfigurationException(Throwable cause) {
        super(cause);
    }
}
