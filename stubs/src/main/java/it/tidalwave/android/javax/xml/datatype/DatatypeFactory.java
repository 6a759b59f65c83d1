// Stand-in for it.tidalwave's Android port of javax.xml.datatype.DatatypeFactory (no registry
// serves it): hands on to the platform's javax.xml.datatype. Written for this project from its
// callers.
package it.tidalwave.android.javax.xml.datatype;

import it.tidalwave.android.org.apache.xerces.jaxp.datatype.DatatypeFactoryImpl;

public abstract class DatatypeFactory {

    public static DatatypeFactory newInstance() throws DatatypeConfigurationException {
        return new DatatypeFactoryImpl();
    }

    /**
     * Parses an XML Schema duration such as "P1Y2M3DT10H30M15S"; an invalid one throws
     * IllegalArgumentException.
     */
    public abstract Duration newDuration(String lexicalRepresentation);
}
