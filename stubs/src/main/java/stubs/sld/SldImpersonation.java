// Stand-in for the landscape server's (SLD) SAML identity provider at work: logons that act for a
// company user (impersonation by a service user or service token) and the ECP single sign-on
// endpoint, which answers an AuthnRequest with a SAML response for the session's user.
package stubs.sld;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.Map;
import java.util.UUID;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class SldImpersonation {

    public static final String SSO_PATH = "/sld/saml2/idp/sso";

    static final String SOAP = "http://schemas.xmlsoap.org/soap/envelope/";
    static final String ECP = "urn:oasis:names:tc:SAML:2.0:profiles:SSO:ecp";
    static final String SAMLP = "urn:oasis:names:tc:SAML:2.0:protocol";
    static final String SAML = "urn:oasis:names:tc:SAML:2.0:assertion";

    private final SldServer server;

    SldImpersonation(SldServer server) {
        this.server = server;
    }

    void register() {
        server.addFunction("ImpersonateByServiceUser", false, (p, ex) -> {
            if (SldXmlService.user(server.getStore(), p, "ServiceUser") == null) {
                throw new SldException(401, "Unauthorized", "Wrong service user or password");
            }
            return impersonate(ex, p);
        });
        server.addFunction("ImpersonateByServiceToken", false, (p, ex) -> {
            if (p.get("Token") == null || !server.getStore().isServiceToken(p.get("Token").toString())) {
                throw new SldException(401, "Unauthorized", "Invalid service token");
            }
            return impersonate(ex, p);
        });
        server.addRoute(SSO_PATH, this::sso);
    }

    /** A session acting for the company user. */
    private Object impersonate(HttpExchange ex, Map<String, Object> p) {
        server.newSession(ex, String.valueOf(p.get("SBOUser")));
        return Boolean.TRUE;
    }

    /** POST of a SOAP envelope holding a samlp:AuthnRequest, within a session. */
    private void sso(HttpExchange ex) throws IOException {
        try {
            String user = server.getSessionUser(ex);
            if (user == null) {
                throw new SldException(401, "Unauthorized", "Log on to the SLD first");
            }
            Document request = SldXmlService.parse(ex.getRequestBody());
            Element authn = (Element) request.getElementsByTagNameNS(SAMLP, "AuthnRequest").item(0);
            if (authn == null) {
                throw new SldException(400, "BadRequest", "No AuthnRequest in the request");
            }
            String acs = SldXmlService.escape(authn.getAttribute("AssertionConsumerServiceURL"));
            String inResponseTo = SldXmlService.escape(authn.getAttribute("ID"));
            String issuer = "<saml:Issuer>" + SldServer.baseUrl(ex) + "/sld/saml2/idp</saml:Issuer>";
            String now = Instant.now().toString();
            // The assertion built here carries no AuthnStatement, AudienceRestriction or
            // NotOnOrAfter, which the SAML 2.0 single sign-on profiles require in an identity
            // provider's response.
            String xml = "<S:Envelope xmlns:S=\"" + SOAP + "\"><S:Header><ecp:Response xmlns:ecp=\"" + ECP + "\""
                + " S:mustUnderstand=\"1\" S:actor=\"http://schemas.xmlsoap.org/soap/actor/next\""
                + " AssertionConsumerServiceURL=\"" + acs + "\"/></S:Header><S:Body>"
                + "<samlp:Response xmlns:samlp=\"" + SAMLP + "\" xmlns:saml=\"" + SAML + "\" ID=\"_" + UUID.randomUUID()
                + "\" InResponseTo=\"" + inResponseTo + "\" Version=\"2.0\" IssueInstant=\"" + now + "\" Destination=\"" + acs + "\">"
                + issuer + "<samlp:Status><samlp:StatusCode Value=\"urn:oasis:names:tc:SAML:2.0:status:Success\"/></samlp:Status>"
                + "<saml:Assertion ID=\"_" + UUID.randomUUID() + "\" Version=\"2.0\" IssueInstant=\"" + now + "\">" + issuer
                + "<saml:Subject><saml:NameID>" + SldXmlService.escape(user) + "</saml:NameID>"
                + "<saml:SubjectConfirmation Method=\"urn:oasis:names:tc:SAML:2.0:cm:bearer\"><saml:SubjectConfirmationData"
                + " InResponseTo=\"" + inResponseTo + "\" Recipient=\"" + acs + "\"/></saml:SubjectConfirmation></saml:Subject>"
                + "</saml:Assertion></samlp:Response></S:Body></S:Envelope>";
            SldServer.send(ex, 200, "text/xml;charset=utf-8", xml.getBytes(StandardCharsets.UTF_8));
        } catch (SldException e) {
            SldServer.sendError(ex, e.getStatus(), e.getCode(), e.getMessage());
        }
    }
}
