// Stand-in for the landscape server's (SLD) SAML 2.0 identity provider: its signing certificate (a
// self-signed test certificate shipped in sld/idp.pem) and its metadata document.
package stubs.sld;

import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Base64;

public class SldIdp {

    private final X509Certificate certificate;
    private final String certificateBase64;

    public SldIdp() throws IOException, GeneralSecurityException {
        try (InputStream in = SldIdp.class.getResourceAsStream("/sld/idp.pem")) {
            certificate = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
        }
        certificateBase64 = Base64.getEncoder().encodeToString(certificate.getEncoded());
    }

    public X509Certificate getCertificate() {
        return certificate;
    }

    /**
     * @param baseUrl the server's address as the caller sees it, e.g. http://127.0.0.1:8081
     * @return the IdP's SAML 2.0 metadata: one IDPSSODescriptor with the signing certificate
     */
    public String metadata(String baseUrl) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<md:EntityDescriptor xmlns:md=\"urn:oasis:names:tc:SAML:2.0:metadata\""
                + " xmlns:ds=\"http://www.w3.org/2000/09/xmldsig#\" entityID=\"" + baseUrl + "/sld/saml2/idp\">\n"
                + "  <md:IDPSSODescriptor protocolSupportEnumeration=\"urn:oasis:names:tc:SAML:2.0:protocol\">\n"
                + "    <md:KeyDescriptor use=\"signing\">\n"
                + "      <ds:KeyInfo>\n"
                + "        <ds:X509Data>\n"
                + "          <ds:X509Certificate>" + certificateBase64 + "</ds:X509Certificate>\n"
                + "        </ds:X509Data>\n"
                + "      </ds:KeyInfo>\n"
                + "    </md:KeyDescriptor>\n"
                + "    <md:SingleSignOnService Binding=\"urn:oasis:names:tc:SAML:2.0:bindings:HTTP-POST\""
                + " Location=\"" + baseUrl + "/sld/saml2/idp/sso\"/>\n"
                + "  </md:IDPSSODescriptor>\n"
                + "</md:EntityDescriptor>\n";
    }
}
