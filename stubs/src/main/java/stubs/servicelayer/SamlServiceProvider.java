// Stand-in for the Service Layer's SAML 2.0 sign-on at /b1s/v1/ssob1s (ECP profile, the SLD being
// the identity provider): a PAOS request is answered with an AuthnRequest naming the SLD's IdP; the
// IdP's Response (InResponseTo one of those requests, status Success, NameID the user code) opens a
// session without a company; a JSON {UserName, CompanyDB[, Language]} on that session then binds the
// company. The response's signature is not checked.
package stubs.servicelayer;

import com.google.gson.JsonObject;

import java.io.StringReader;
import java.sql.SQLException;
import java.time.Instant;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import stubs.servicelayer.ServiceLayerServer.Failure;
import stubs.servicelayer.ServiceLayerServer.Session;

/**
 * handle picks a branch from the body alone, and the three branches form one sequence.
 * authnRequest records a fresh request ID and its send time in pending. consumeResponse accepts a
 * Response only if it answers one of those IDs within the lifetime, and then has the server open a
 * session for the NameID user. chooseCompany binds a company to that session once the server
 * confirms the user exists there. Refusals are thrown as Failure with status 400 or 401 rather
 * than returned, and pending is the only state kept here, shared by concurrent requests.
 */
class SamlServiceProvider {

    /**
     * These are the namespaces that first() matches on, so elements are found whatever prefix the
     * sender chose.
     */
    static final String PROTOCOL = "urn:oasis:names:tc:SAML:2.0:protocol";
    static final String ASSERTION = "urn:oasis:names:tc:SAML:2.0:assertion";
    static final String PAOS_TYPE = "application/vnd.paos+xml";
    /** Milliseconds an AuthnRequest waits for its response. */
    private static final long REQUEST_LIFETIME = 5 * 60000L;

    /** What ssob1s did: the session it worked on, the log detail, and a JSON or (PAOS) XML answer. */
    static final class Result {
        /**
         * Starts as the session the request came with; a consumed Response replaces it with the
         * newly opened one.
         */
        Session session;
        String detail;
        JsonObject answer;
        /**
         * Only authnRequest sets xml; the Response and company branches set answer instead.
         */
        String xml;
    }

    private final ServiceLayerServer server;
    private final String sldUrl;
    /** IDs of the AuthnRequests sent, with the time each was sent. */
    private final Map<String, Long> pending = new ConcurrentHashMap<String, Long>();

    SamlServiceProvider(ServiceLayerServer server, String sldUrl) {
        this.server = server;
        // the SLD's address; its service URL (.../sld/sld0100.svc) is taken as well
        this.sldUrl = sldUrl.replaceAll("/sld/.*$|/+$", "");
    }

    Result handle(HttpServletRequest req, HttpServletResponse resp, String body, Session session) throws Failure, SQLException {
        Result result = new Result();
        result.session = session;
        // The body alone picks the branch: XML if it starts with <, otherwise JSON if it is
        // non-empty and not the text null. Only an empty body is checked for PAOS headers, so a
        // PAOS request that carries a body takes the JSON branch.
        if (body.startsWith("<")) {
            consumeResponse(resp, body, result);
        } else if (!body.isEmpty() && !"null".equals(body)) {
            chooseCompany(ServiceLayerServer.json(body), result);
        } else if (req.getHeader("PAOS") != null || String.valueOf(req.getHeader("Accept")).contains(PAOS_TYPE)) {
            authnRequest(req, result);
        } else {
            throw new Failure(400, ServiceLayerServer.INPUT_FORMAT_ERROR,
                    "ssob1s takes a PAOS request, a SAML response or a JSON company choice");
        }
        return result;
    }

    private void authnRequest(HttpServletRequest req, Result result) {
        String host = req.getHeader("Host");
        // Without a Host header, the loopback address and the server's own port are used instead;
        // the issuer below is this URL without its trailing /ssob1s.
        String acs = "http://" + (host == null ? "127.0.0.1:" + server.getPort() : host) + ServiceLayerServer.BASE_PATH + "ssob1s";
        String entity = acs.substring(0, acs.length() - "/ssob1s".length());
        String id = "_" + UUID.randomUUID();
        long now = System.currentTimeMillis();
        // Expired IDs are dropped only here, when a new request is sent, so consumeResponse checks
        // the age again itself.
        pending.values().removeIf(sent -> now - sent > REQUEST_LIFETIME);
        pending.put(id, now);
        String soapActor = " S:actor=\"http://schemas.xmlsoap.org/soap/actor/next\" S:mustUnderstand=\"1\"";
        result.xml = "<S:Envelope xmlns:S=\"http://schemas.xmlsoap.org/soap/envelope/\""
                + " xmlns:samlp=\"" + PROTOCOL + "\" xmlns:saml=\"" + ASSERTION + "\"><S:Header>"
                + "<paos:Request xmlns:paos=\"urn:liberty:paos:2003-08\"" + soapActor + " responseConsumerURL=\"" + acs
                + "\" service=\"urn:oasis:names:tc:SAML:2.0:profiles:SSO:ecp\"/>"
                + "<ecp:Request xmlns:ecp=\"urn:oasis:names:tc:SAML:2.0:profiles:SSO:ecp\"" + soapActor + " IsPassive=\"0\">"
                + "<saml:Issuer>" + entity + "</saml:Issuer><samlp:IDPList><samlp:IDPEntry ProviderID=\"" + sldUrl
                + "/sld/saml2/idp\" Loc=\"" + sldUrl + "/sld/saml2/idp/sso\"/></samlp:IDPList></ecp:Request>"
                + "</S:Header><S:Body><samlp:AuthnRequest ID=\"" + id + "\" Version=\"2.0\" IssueInstant=\"" + Instant.now()
                + "\" ProtocolBinding=\"urn:oasis:names:tc:SAML:2.0:bindings:PAOS\" AssertionConsumerServiceURL=\"" + acs
                + "\"><saml:Issuer>" + entity + "</saml:Issuer></samlp:AuthnRequest></S:Body></S:Envelope>";
        result.detail = "AuthnRequest " + id + " to " + sldUrl + "/sld/saml2/idp/sso";
    }

    private void consumeResponse(HttpServletResponse resp, String xml, Result result) throws Failure {
        Element response;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            // A message with a DOCTYPE fails to parse and gets a 400 like any other unreadable
            // XML.
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            Document doc = factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
            // first() accepts the Response either as the root element or nested anywhere, for
            // example inside a SOAP envelope body.
            response = first(doc.getDocumentElement(), PROTOCOL, "Response");
        } catch (Exception e) {
            throw new Failure(400, ServiceLayerServer.INPUT_FORMAT_ERROR, "The SAML message cannot be read: " + e.getMessage());
        }
        if (response == null) {
            throw new Failure(400, ServiceLayerServer.INPUT_FORMAT_ERROR, "The SAML message holds no Response");
        }
        String inResponseTo = response.getAttribute("InResponseTo");
        result.detail = "SAML Response to " + inResponseTo;
        // Removing the ID makes it single use: a second Response to the same request gets a 401
        // even within the lifetime.
        Long sent = pending.remove(inResponseTo);
        if (sent == null || System.currentTimeMillis() - sent > REQUEST_LIFETIME) {
            throw new Failure(401, ServiceLayerServer.LOGIN_FAILED, "The SAML response to " + inResponseTo + " answers no open authentication request");
        }
        Element code = first(response, PROTOCOL, "StatusCode");
        // The first StatusCode in document order is the top-level one, so a nested second-level
        // code is never looked at; urn:oasis:names:tc:SAML:2.0:status:Success passes the suffix
        // test.
        if (code == null || !code.getAttribute("Value").endsWith(":Success")) {
            throw new Failure(401, ServiceLayerServer.LOGIN_FAILED, "The identity provider refused the sign-on: "
                    + (code == null ? "no status" : code.getAttribute("Value")));
        }
        // The first NameID anywhere in the Response is taken as the user code; a missing or blank
        // one ends in 401.
        Element nameId = first(response, ASSERTION, "NameID");
        String user = nameId == null ? "" : nameId.getTextContent().trim();
        if (user.isEmpty()) {
            throw new Failure(401, ServiceLayerServer.LOGIN_FAILED, "The SAML assertion names no user");
        }
        // The new session replaces whatever session the request arrived with.
        result.session = server.newSession(resp, user);
        result.answer = ServiceLayerServer.sessionAnswer(result.session);
        result.detail += " for user " + user;
    }

    private void chooseCompany(JsonObject params, Result result) throws Failure, SQLException {
        String user = ServiceLayerServer.text(params, "UserName");
        String company = ServiceLayerServer.text(params, "CompanyDB");
        result.detail = "CompanyDB=" + company + " UserName=" + user;
        Session session = result.session;
        if (session == null) {
            throw new Failure(401, ServiceLayerServer.LOGIN_FAILED, "Sign on through SAML before choosing a company");
        }
        // The match ignores case, so NameID manager and UserName MANAGER pass; a null field fails
        // as well.
        if (user == null || company == null || !user.equalsIgnoreCase(session.user)) {
            throw new Failure(401, ServiceLayerServer.LOGIN_FAILED, "UserName must be the signed-on user " + session.user);
        }
        // Only the user's existence in that company is checked; the password returned is not
        // compared with anything.
        if (server.userPassword(company, user) == null) {
            throw new Failure(401, ServiceLayerServer.LOGIN_FAILED, "No user " + user + " in company " + company);
        }
        // The company is set only after every check has passed, so a refused choice leaves the
        // session's earlier company in place.
        session.company = company;
        result.answer = ServiceLayerServer.sessionAnswer(session);
    }

    /**
     * getElementsByTagNameNS searches descendants only, so the parent itself is tested first;
     * otherwise this returns the first match in document order, or null.
     */
    private static Element first(Element parent, String namespace, String name) {
        if (namespace.equals(parent.getNamespaceURI()) && name.equals(parent.getLocalName())) {
            return parent;
        }
        NodeList nodes = parent.getElementsByTagNameNS(namespace, name);
        return nodes.getLength() == 0 ? null : (Element) nodes.item(0);
    }
}
