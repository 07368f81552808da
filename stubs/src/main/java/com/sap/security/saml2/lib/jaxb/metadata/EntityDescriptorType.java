// Stand-in for the maker's SAML 2.0 library: md:EntityDescriptorType (role descriptors only).
package com.sap.security.saml2.lib.jaxb.metadata;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElements;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "EntityDescriptorType")
public class EntityDescriptorType {

    /**
     * An SPSSODescriptor is read as a plain RoleDescriptorType here, not as the
     * SPSSODescriptorType of the SAML metadata schema.
     */
    @XmlElements({ @XmlElement(name = "IDPSSODescriptor", type = IDPSSODescriptorType.class),
            @XmlElement(name = "SPSSODescriptor", type = RoleDescriptorType.class) })
    protected List<Object> roleDescriptorOrIDPSSODescriptorOrSPSSODescriptor;

    public List<Object> getRoleDescriptorOrIDPSSODescriptorOrSPSSODescriptor() {
        if (roleDescriptorOrIDPSSODescriptorOrSPSSODescriptor == null) {
            roleDescriptorOrIDPSSODescriptorOrSPSSODescriptor = new ArrayList<Object>();
        }
        return roleDescriptorOrIDPSSODescriptorOrSPSSODescriptor;
    }
}
