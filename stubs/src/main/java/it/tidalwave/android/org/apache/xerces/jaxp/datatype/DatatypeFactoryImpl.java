// Stand-in for it.tidalwave's Android port of Xerces' DatatypeFactoryImpl (no registry serves
// it): hands on to the platform's javax.xml.datatype.DatatypeFactory. Written for this project
// from its callers.
package it.tidalwave.android.org.apache.xerces.jaxp.datatype;

import it.tidalwave.android.javax.xml.datatype.DatatypeConfigurationException;
import it.tidalwave.android.javax.xml.datatype.DatatypeFactory;
import it.tidalwave.android.javax.xml.datatype.Duration;

public class DatatypeFactoryImpl extends DatatypeFactory {

    private final javax.xml.datatype.DatatypeFactory factory;

    public DatatypeFactoryImpl() throws DatatypeConfigurationException {
        try {
            factory = javax.xml.datatype.DatatypeFactory.newInstance();
        } catch (javax.xml.datatype.DatatypeConfigurationException e) {
            throw new DatatypeConfigurationException(e);
        }
    }

    @Override
    public Duration newDuration(String lexicalRepresentation) {
        return new Duration(factory.newDuration(lexicalRepresentation));
    }
}
