/*
 * Fetches a SAML 2 metadata document over HTTP and unmarshals it with the SAML2 JAXB utilities. It
 * then prints a Base64 byte value taken from the first key descriptor of the first role
 * descriptor, followed by the raw XML.
 */
import com.sap.security.saml2.lib.common.SAML2Exception;
import com.sap.security.saml2.lib.common.SAML2JAXBUtils;
import com.sap.security.saml2.lib.jaxb.metadata.EntityDescriptorType;
import com.sap.security.saml2.lib.jaxb.metadata.KeyDescriptorType;
import com.sap.security.saml2.lib.jaxb.metadata.RoleDescriptorType;
import com.sap.security.saml2.lib.jaxb.xmldsig.KeyInfoType;
import com.sap.security.saml2.lib.jaxb.xmldsig.X509DataType;

import java.io.IOException;

import javax.xml.bind.JAXBElement;

import org.apache.commons.codec.binary.Base64;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class IdPCertificateReader {
	/**
	 * Fetches IdP metadata and prints two things: the Base64 of the first X509Data entry of the
	 * first key descriptor, then the raw XML. Any status other than 200 prints nothing. The
	 * metadata address is the first argument, http://localhost:8081/sld/saml2/idp/metadata without.
	 */
	public static void main(String[] args) throws ClientProtocolException, IOException, SAML2Exception {
		DefaultHttpClient client = new DefaultHttpClient();
		HttpGet httpGet = new HttpGet(args.length > 0 ? args[0] : "http://localhost:8081/sld/saml2/idp/metadata");
	    HttpResponse response = client.execute(httpGet);
	    
	    if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
	    	// The body is read once into s, so the same text serves both the unmarshalling and the
	    	// final print.
	    	String s = EntityUtils.toString(response.getEntity());
	    	JAXBElement<EntityDescriptorType> entityJAXBElement = SAML2JAXBUtils.unmarshalMetadataTokenFromXMLText(s);
	    	// Takes element 0 of the role-descriptor list and element 0 of its key descriptors;
	    	// the cast assumes that first entry is a RoleDescriptorType, and an empty list throws
	    	// IndexOutOfBoundsException.
	    	KeyDescriptorType keyDescriptorType = ((RoleDescriptorType) entityJAXBElement.getValue().getRoleDescriptorOrIDPSSODescriptorOrSPSSODescriptor().get(0)).getKeyDescriptor().get(0);
	    	KeyInfoType keyInfoType = keyDescriptorType.getKeyInfo();
	    	// Reads the second content item of KeyInfo (index 1), where the code expects the
	    	// X509Data element to sit after an earlier item.
	    	JAXBElement<X509DataType> x509 = (JAXBElement<X509DataType>) keyInfoType.getContent().get(1);
	    	// Takes the first child of X509Data and treats its value as raw bytes, which are
	    	// Base64-encoded for printing.
	    	JAXBElement<byte[]> b = (JAXBElement<byte[]>) x509.getValue().getX509IssuerSerialOrX509SKIOrX509SubjectName().get(0);
	    	System.out.println(Base64.encodeBase64String(b.getValue()));
	    	System.out.println(s);
	    }
	}
}
