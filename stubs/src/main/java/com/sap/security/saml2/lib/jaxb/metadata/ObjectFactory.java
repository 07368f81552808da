// Stand-in for the maker's SAML 2.0 library: element declarations of the SAML 2.0 metadata namespace.
package com.sap.security.saml2.lib.jaxb.metadata;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlElementDecl;
import javax.xml.bind.annotation.XmlRegistry;
import javax.xml.namespace.QName;

@XmlRegistry
public class ObjectFactory {

    @XmlElementDecl(namespace = "urn:oasis:names:tc:SAML:2.0:metadata", name = "EntityDescriptor")
    public JAXBElement<EntityDescriptorType> createEntityDescriptor(EntityDescriptorType value) {
        return new JAXBElement<EntityDescriptorType>(new QName("urn:oasis:names:tc:SAML:2.0:metadata", "EntityDescriptor"),
                EntityDescriptorType.class, value);
    }
}
