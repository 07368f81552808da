// Stand-in for the maker's SAML 2.0 library: JAXB reading of SAML 2.0 metadata.
package com.sap.security.saml2.lib.common;

import com.sap.security.saml2.lib.jaxb.metadata.EntityDescriptorType;

import java.io.StringReader;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.JAXBException;
import javax.xml.transform.stream.StreamSource;

public final class SAML2JAXBUtils {

    private SAML2JAXBUtils() {
    }

    /**
     * Reads an md:EntityDescriptor document.
     */
    public static JAXBElement<EntityDescriptorType> unmarshalMetadataTokenFromXMLText(String xml) throws SAML2Exception {
        try {
            JAXBContext context = JAXBContext.newInstance(com.sap.security.saml2.lib.jaxb.metadata.ObjectFactory.class,
                    com.sap.security.saml2.lib.jaxb.xmldsig.ObjectFactory.class);
            return context.createUnmarshaller().unmarshal(new StreamSource(new StringReader(xml)), EntityDescriptorType.class);
        } catch (JAXBException e) {
            throw new SAML2Exception("Cannot read SAML 2.0 metadata", e);
        }
    }
}
