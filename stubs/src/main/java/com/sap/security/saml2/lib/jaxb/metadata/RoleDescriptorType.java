// Stand-in for the maker's SAML 2.0 library: md:RoleDescriptorType (key descriptors only).
package com.sap.security.saml2.lib.jaxb.metadata;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "RoleDescriptorType")
public class RoleDescriptorType {

    @XmlElement(name = "KeyDescriptor")
    protected List<KeyDescriptorType> keyDescriptor;

    public List<KeyDescriptorType> getKeyDescriptor() {
        if (keyDescriptor == null) {
            keyDescriptor = new ArrayList<KeyDescriptorType>();
        }
        return keyDescriptor;
    }
}
