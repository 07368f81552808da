// Stand-in for the maker's SAML 2.0 library: JAXB types of the SAML 2.0 metadata namespace.
@XmlSchema(namespace = "urn:oasis:names:tc:SAML:2.0:metadata", elementFormDefault = XmlNsForm.QUALIFIED)
package com.sap.security.saml2.lib.jaxb.metadata;

import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
