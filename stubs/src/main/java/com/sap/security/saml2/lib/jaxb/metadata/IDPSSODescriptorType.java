// Stand-in for the maker's SAML 2.0 library: md:IDPSSODescriptorType, a role descriptor.
package com.sap.security.saml2.lib.jaxb.metadata;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "IDPSSODescriptorType")
public class IDPSSODescriptorType extends RoleDescriptorType {
}
