// Stand-in for the maker's SAML 2.0 library: JAXB types of the XML signature namespace.
@XmlSchema(namespace = "http://www.w3.org/2000/09/xmldsig#", elementFormDefault = XmlNsForm.QUALIFIED)
package com.sap.security.saml2.lib.jaxb.xmldsig;

import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
