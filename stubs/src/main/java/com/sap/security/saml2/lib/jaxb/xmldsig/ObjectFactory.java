// Stand-in for the maker's SAML 2.0 library: element declarations of the XML signature namespace.
package com.sap.security.saml2.lib.jaxb.xmldsig;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlElementDecl;
import javax.xml.bind.annotation.XmlRegistry;
import javax.xml.namespace.QName;

@XmlRegistry
public class ObjectFactory {

    private static final String NS = "http://www.w3.org/2000/09/xmldsig#";

    @XmlElementDecl(namespace = NS, name = "X509Data")
    public JAXBElement<X509DataType> createX509Data(X509DataType value) {
        return new JAXBElement<X509DataType>(new QName(NS, "X509Data"), X509DataType.class, value);
    }

    @XmlElementDecl(namespace = NS, name = "X509Certificate", scope = X509DataType.class)
    public JAXBElement<byte[]> createX509DataTypeX509Certificate(byte[] value) {
        return new JAXBElement<byte[]>(new QName(NS, "X509Certificate"), byte[].class, X509DataType.class, value);
    }
}
