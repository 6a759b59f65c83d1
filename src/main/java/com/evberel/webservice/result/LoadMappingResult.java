/*
 * Parses a customer-mapping XML string with JDOM, storing the root's version attribute and one
 * Customer for each direct "cust" child, in document order. Any failure sets mErrorOccured instead
 * of throwing, so callers check the flag before using the fields.
 */
package com.evberel.webservice.result;

import com.evberel.signonphone.Customer;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.input.SAXBuilder;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

public class LoadMappingResult extends AbstractWebServiceResult {
	
	public boolean mErrorOccured = false;
	public String mVersion = null;
	public String mOriginalMessageString;
	public List<Customer> mCustomers;
	
	public LoadMappingResult(String originalMessageString) {
		mOriginalMessageString = originalMessageString;
		mCustomers = new ArrayList<Customer>();
		
		try {		
			
			SAXBuilder builder = new SAXBuilder();
			// never resolve external entities
			builder.setEntityResolver(new EntityResolver() {
				@Override
				public InputSource resolveEntity(String publicId, String systemId) {
					return new InputSource(new StringReader(""));
				}
			});
			Document doc = builder.build(new StringReader(
					originalMessageString));
			if (doc == null)
				throw new Exception("Load mapping error: Document is null");
			if (doc.getRootElement() == null)
				throw new Exception("Load mapping error: Root ellement is null");
			Element root = doc.getRootElement();
			mVersion = root.getAttributeValue("version");
			// Only direct children of the root are taken; "cust" elements nested deeper are
			// ignored.
			List<Element> elements = root.getChildren("cust");
			for (int i = 0; i < elements.size(); i++) {
				Customer c = new Customer(elements.get(i));
				mCustomers.add(c);
			}
		} catch (Exception e) {
			e.printStackTrace();
			mErrorOccured = true;
		}	
	}

	/**
	 * Returns the raw input text, not a description of the parsed customers.
	 */
	@Override
	public String toString() {
		return mOriginalMessageString;
	}
}
