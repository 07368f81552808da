// Stand-in for the landscape server's (SLD) SAML 2.0 identity provider: its key pair (a self-signed
// test certificate shipped in sld/idp.pem) and its metadata document.
package stubs.sld;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SldIdp {

    private final X509Certificate certificate;
    private final PrivateKey privateKey;
    private final String certificateBase64;

    public SldIdp() throws IOException, GeneralSecurityException {
        String pem;
        try (InputStream in = SldIdp.class.getResourceAsStream("/sld/idp.pem")) {
            pem = new String(in.readAllBytes(), StandardCharsets.US_ASCII);
        }
        certificate = (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new java.io.ByteArrayInputStream(block(pem, "CERTIFICATE")));
        privateKey = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(block(pem, "PRIVATE KEY")));
        certificateBase64 = Base64.getEncoder().encodeToString(certificate.getEncoded());
    }

    private static byte[] block(String pem, String type) {
        Matcher m = Pattern.compile("-----BEGIN " + type + "-----([^-]+)-----END " + type + "-----").matcher(pem);
        if (!m.find()) {
            throw new IllegalStateException("sld/idp.pem holds no " + type);
        }
        return Base64.getMimeDecoder().decode(m.group(1));
    }

    public X509Certificate getCertificate() {
        return certificate;
    }

    public PrivateKey getPrivateKey() {
        return privateKey;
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
