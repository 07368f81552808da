// Stand-in for the maker's SAML 2.0 library: md:KeyDescriptorType.
package com.sap.security.saml2.lib.jaxb.metadata;

import com.sap.security.saml2.lib.jaxb.xmldsig.KeyInfoType;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "KeyDescriptorType")
public class KeyDescriptorType {

    /**
     * Only KeyInfo is bound, so the use attribute and the EncryptionMethod children that the SAML
     * metadata schema defines are dropped on reading.
     */
    @XmlElement(name = "KeyInfo", namespace = "http://www.w3.org/2000/09/xmldsig#", required = true)
    protected KeyInfoType keyInfo;

    public KeyInfoType getKeyInfo() {
        return keyInfo;
    }
}
