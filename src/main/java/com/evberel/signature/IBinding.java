package com.evberel.signature;

import javax.xml.parsers.FactoryConfigurationError;
import javax.xml.parsers.ParserConfigurationException;

import org.jdom2.Document;

/** Interface for a binding to some data. **/
public interface IBinding {

	/** Converts this binding to a JDOM document. **/
	public Document toJDomDocument() throws ParserConfigurationException,
			FactoryConfigurationError;
}
