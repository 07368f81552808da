/*
 * Turns each SLD query into an OData URL under serviceUrl, sends it over the single shared
 * HttpsConnection in request, and parses a 200 answer in read through a callback. ENTRIES turns
 * each m:properties block into a name-to-value map and VALUE takes a result element's text;
 * toServers and the company loops then copy those maps into ServerInfo and CompanyInfo. Every call
 * runs open, setTimeout, setHeaders and send, then getStatusCode and getResponse, all on that one
 * connection, so calls must not overlap. Failures are logged and come back as null, an empty list,
 * false or -1, except that ID text is parsed as a number outside any catch.
 */
package com.sap.sbo.sldclient;

import com.sap.sbo.sldclient.model.CompanyInfo;
import com.sap.sbo.sldclient.model.ServerInfo;
import com.sap.sbo.sldclient.util.BASE64Util;

import java.io.InputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.http.HttpStatus;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * SLD client over the XML (Atom) form of the SLD's OData service. One instance keeps one session:
 * the cookie a logon method receives goes with its later calls. Not for use by several threads at
 * once.
 */
public class SimpleSLDClient implements SLDClient {

    private static final String SERVICE_PATH = "/sld/sld0100.svc";
    private static final String METADATA_PATH = "/sld/saml2/idp/metadata";
    private static final String SSO_PATH = "/sld/saml2/idp/sso";
    private static final String NS_DATA = "http://schemas.microsoft.com/ado/2007/08/dataservices";
    private static final String NS_META = NS_DATA + "/metadata";
    private static final String NS_DSIG = "http://www.w3.org/2000/09/xmldsig#";
    /**
     * 60000 milliseconds, passed to setTimeout on every request and on the SAML post.
     */
    private static final int TIMEOUT = 60 * 1000;

    private static final Logger logger = LoggerFactory.getLogger(SimpleSLDClient.class);

    /** The properties of each entry of a feed (or of the one entry), by name; m:null gives null. */
    private static final DataReceivedCallback<List<Map<String, String>>> ENTRIES = new DataReceivedCallback<List<Map<String, String>>>() {
        @Override
        public List<Map<String, String>> received(Document doc) {
            List<Map<String, String>> entries = new ArrayList<Map<String, String>>();
            // Properties elements come in document order, so the list follows the feed's order: an
            // empty feed gives an empty list and a single-entry answer gives one map.
            NodeList properties = doc.getElementsByTagNameNS(NS_META, "properties");
            for (int i = 0; i < properties.getLength(); i++) {
                Map<String, String> entry = new LinkedHashMap<String, String>();
                // Walks only the direct children, one property per child element, keyed by local
                // name, e.g. <d:Name>DB1</d:Name> gives Name to DB1; the instanceof check skips
                // whitespace text nodes.
                for (Node n = properties.item(i).getFirstChild(); n != null; n = n.getNextSibling()) {
                    if (n instanceof Element) {
                        Element e = (Element) n;
                        // An m:null="true" property maps to null rather than the empty text it
                        // holds; if a name repeats, the last value wins.
                        entry.put(e.getLocalName(), "true".equals(e.getAttributeNS(NS_META, "null")) ? null : e.getTextContent());
                    }
                }
                entries.add(entry);
            }
            return entries;
        }
    };

    /** The text of a function's result element. */
    private static final DataReceivedCallback<String> VALUE = new DataReceivedCallback<String>() {
        @Override
        public String received(Document doc) {
            // Returns all the text beneath the root element, which for a function result is the
            // value itself.
            return doc.getDocumentElement().getTextContent();
        }
    };

    private final String baseUrl;
    private final String serviceUrl;
    private final HttpsConnection connection = new HttpsConnection();

    /**
     * @param url the SLD address, e.g. https://host:port, with or without the service path
     *        /sld/sld0100.svc
     */
    public SimpleSLDClient(String url) {
        String base = url.replaceAll("/+$", "");
        if (base.endsWith(SERVICE_PATH)) {
            base = base.substring(0, base.length() - SERVICE_PATH.length());
        }
        baseUrl = base;
        serviceUrl = base + SERVICE_PATH;
    }

    /** Continues an SLD session given as a Cookie header value ("name=value; ..."). */
    SimpleSLDClient(String url, String session) {
        this(url);
        List<Cookie> cookies = new ArrayList<Cookie>();
        // Each part between semicolons becomes one cookie; splitting with a limit of 2 keeps any
        // further '=' in the value, so "a=b=c" gives name a and value b=c, and a part with no '='
        // gets an empty value.
        for (String cookie : session.split(";")) {
            String[] pair = cookie.trim().split("=", 2);
            cookies.add(new BasicClientCookie(pair[0], pair.length > 1 ? pair[1] : ""));
        }
        connection.resetAllCookies(cookies);
    }

    @Override
    public List<ServerInfo> getDatabaseInstances() {
        return toServers(get("DatabaseInstances", ENTRIES));
    }

    @Override
    public List<ServerInfo> getDatabaseInstanceByName(String searchText) {
        // The name is quoted and then the whole filter is URL-encoded, e.g. O'Neil becomes
        // $filter=Name%20eq%20%27O%27%27Neil%27.
        return toServers(get("DatabaseInstances?" + filter("Name eq " + quote(searchText)), ENTRIES));
    }

    /** The companies of the database servers of that name and type. */
    @Override
    public List<CompanyInfo> getCompanyList(String serverName, String dbType) {
        List<CompanyInfo> companies = new ArrayList<CompanyInfo>();
        // One request finds the matching servers, then one more request per server lists its
        // companies, and the results are joined; if the first request fails, list() yields
        // nothing, so the result is empty.
        for (Map<String, String> db : list(get("DatabaseInstances?" + filter("Name eq " + quote(serverName) + " and ServerType eq "
                + quote(dbType)), ENTRIES))) {
            // ID arrives as text; parseInt throws NumberFormatException when it is absent or not a
            // number, and nothing here catches that.
            companies.addAll(getCompanyList(Integer.parseInt(db.get("ID"))));
        }
        return companies;
    }

    /** The Base64 certificate of the SLD's identity provider, from its metadata. */
    @Override
    public String getSaml2Certificate() {
        // Uses baseUrl, not the service path, and returns the first ds:X509Certificate element
        // anywhere in the metadata, trimmed; a non-200 answer or a missing element gives null.
        return request("GET", baseUrl + METADATA_PATH, null) == HttpStatus.SC_OK ? read(new DataReceivedCallback<String>() {
            @Override
            public String received(Document doc) {
                Node cert = doc.getElementsByTagNameNS(NS_DSIG, "X509Certificate").item(0);
                return cert == null ? null : cert.getTextContent().trim();
            }
        }) : null;
    }

    @Override
    public List<CompanyInfo> getCompanyList(int dbid) {
        List<CompanyInfo> companies = new ArrayList<CompanyInfo>();
        // dbid goes in as an entity key, e.g. 7 gives DatabaseInstances(7)/CompanyDatabases.
        for (Map<String, String> entry : list(get("DatabaseInstances(" + dbid + ")/CompanyDatabases", ENTRIES))) {
            CompanyInfo ci = new CompanyInfo();
            ci.setId(Integer.parseInt(entry.get("ID")));
            ci.setDbName(entry.get("Name"));
            companies.add(ci);
        }
        return companies;
    }

    @Override
    public List<ServerInfo> getDatabaseInstancesWithAdminCredential(String userID, String password) {
        // The credentials travel quoted and encoded in the query string; request cuts the query
        // off before logging, so they stay out of its messages.
        return toServers(get("GetDatabaseInstancesWithAdminCredential?" + param("UserID", userID) + "&" + param("Password", password),
            ENTRIES));
    }

    @Override
    public ServerInfo getDatabaseInstanceWithCompanyCredential(String databaseInstance, String companyDb, String sboUser,
            String password, String sboTicket) {
        List<ServerInfo> servers = toServers(get("GetDatabaseInstanceWithCompanyCredential?" + param("DatabaseServer", databaseInstance)
            + "&" + param("CompanyDatabase", companyDb) + "&" + param("SBOUser", sboUser) + "&" + param("Password", password) + "&"
            + param("SBOTicket", sboTicket), ENTRIES));
        // Only the first matching server is returned; no match or a failed call gives null.
        return servers.isEmpty() ? null : servers.get(0);
    }

    @Override
    public boolean logonByNamedUser(String userName, String password) {
        // True only for an HTTP 200 answer to a bodiless POST; any other status or an unreachable
        // SLD gives false.
        return logon("LogonByNamedUser?" + param("UserName", userName) + "&" + param("Password", password));
    }

    @Override
    public boolean logonByServiceUser(String userName, String password) {
        return logon("LogonByServiceUser?" + param("UserName", userName) + "&" + param("Password", password));
    }

    @Override
    public boolean logonByServiceToken(String token) {
        return logon("LogonByServiceToken?" + param("Token", token));
    }

    @Override
    public boolean logonBySBOUser(String sboUser, String sboPassword, String sboServer, String sboCompany) {
        return logon("LogonBySBOUser?" + param("UserName", sboUser) + "&" + param("Password", sboPassword) + "&"
            + param("DatabaseServer", sboServer) + "&" + param("CompanyDatabase", sboCompany));
    }

    /** The Service Layer of the service unit that the database server belongs to. */
    @Override
    public String getServiceLayerUrlByDatabase(String sboDatabase) {
        // Takes two requests: the server name gives a service unit id, then Service Layers are
        // filtered by that id.
        Integer serviceUnit = getServiceUnitIdByDBServer(sboDatabase);
        if (serviceUnit == null) {
            return null;
        }
        // The id goes in unquoted, as an integer literal; when several layers match, the first
        // one's Url wins.
        List<Map<String, String>> layers = list(get("ServiceLayers?" + filter("ServiceUnitID eq " + serviceUnit), ENTRIES));
        return layers.isEmpty() ? null : layers.get(0).get("Url");
    }

    @Override
    public String getServiceLayerUrlById(int serviceLayerId) {
        // A key lookup answers with a single entry, which ENTRIES turns into a one-element list
        // for first to take.
        Map<String, String> layer = first(get("ServiceLayers(" + serviceLayerId + ")", ENTRIES));
        return layer == null ? null : layer.get("Url");
    }

    /** The database server of the service unit the Service Layer belongs to. */
    @Override
    public String getServiceLayerDBServer(int id) {
        Map<String, String> layer = first(get("ServiceLayers(" + id + ")", ENTRIES));
        // A null here covers both an absent ServiceUnitID property and one marked m:null.
        if (layer == null || layer.get("ServiceUnitID") == null) {
            return null;
        }
        // The unit id text goes into the filter unquoted, as a number.
        Map<String, String> db = first(get("DatabaseInstances?" + filter("ServiceUnitID eq " + layer.get("ServiceUnitID")), ENTRIES));
        return db == null ? null : db.get("Name");
    }

    @Override
    public Integer getServiceUnitIdByDBServer(String server) {
        Map<String, String> db = first(get("DatabaseInstances?" + filter("Name eq " + quote(server)), ENTRIES));
        return db == null || db.get("ServiceUnitID") == null ? null : Integer.valueOf(db.get("ServiceUnitID"));
    }

    /**
     * A MERGE, sent as POST with X-HTTP-Method (HttpURLConnection knows no MERGE).
     *
     * @return the HTTP status, -1 when the SLD cannot be reached
     */
    @Override
    public Integer updateServiceLayerServiceUnitId(int id, int serviceUnitId) {
        // The Atom entry carries only ServiceUnitID, typed Edm.Int32, so the MERGE updates that
        // one property and leaves the rest of the Service Layer entry as it is.
        String entry = "<entry xmlns=\"http://www.w3.org/2005/Atom\" xmlns:d=\"" + NS_DATA + "\" xmlns:m=\"" + NS_META + "\">"
            + "<content type=\"application/xml\"><m:properties><d:ServiceUnitID m:type=\"Edm.Int32\">" + serviceUnitId
            + "</d:ServiceUnitID></m:properties></content></entry>";
        // Any status is returned, not only 200, so callers must judge the code themselves.
        return request(HttpsConnection.HTTP_METHOD_MERGE, serviceUrl + "/ServiceLayers(" + id + ")", entry);
    }

    /** The AnalyticsUrl of the database server of that name, or null. */
    @Override
    public String getBindedB1AUrl(String dbServerName) {
        Map<String, String> db = first(get("DatabaseInstances?" + filter("Name eq " + quote(dbServerName)), ENTRIES));
        return db == null ? null : db.get("AnalyticsUrl");
    }

    /** Posts the SAML request (a SOAP envelope) to the identity provider's ECP endpoint within this session. */
    @Override
    public InputStream getSamlResponse(HashMap<String, String> paosHeaders, String samlRequestXml) {
        // Unlike request, sets no Accept header and never checks the status code: whatever
        // response stream the connection gives is handed to the caller to read and close.
        if (!connection.open(HttpsConnection.HTTP_METHOD_POST, baseUrl + SSO_PATH)) {
            return null;
        }
        connection.setTimeout(TIMEOUT);
        // The only headers set here are the caller's PAOS headers.
        connection.setHeaders(paosHeaders);
        connection.doOutput(true);
        return connection.send(samlRequestXml.getBytes(StandardCharsets.UTF_8)) ? connection.getResponse() : null;
    }

    /** The data key of that id (no logon needed), or null. */
    public byte[] getDKey(String id) {
        // VALUE yields the result element's text, which is then Base64-decoded; a non-200 answer
        // or unreadable XML gives null.
        String key = get("GetDKey?" + param("ID", id), VALUE);
        return key == null ? null : BASE64Util.convertFromBASE64toByteArray(key);
    }

    private boolean logon(String call) {
        return request(HttpsConnection.HTTP_METHOD_POST, serviceUrl + "/" + call, null) == HttpStatus.SC_OK;
    }

    private <T> T get(String path, DataReceivedCallback<T> callback) {
        // Only a 200 answer is parsed; any other status or -1 gives null, which list() and first()
        // turn into an empty list or null.
        return request(HttpsConnection.HTTP_METHOD_GET, serviceUrl + "/" + path, null) == HttpStatus.SC_OK ? read(callback) : null;
    }

    /** @return the HTTP status, or -1 when the request could not be made */
    private int request(String method, String url, String body) {
        try {
            // The merge flag is worked out once, so open, the headers and the method override all
            // agree.
            boolean merge = HttpsConnection.HTTP_METHOD_MERGE.equals(method);
            if (!connection.open(merge ? HttpsConnection.HTTP_METHOD_POST : method, url)) {
                return -1;
            }
            connection.setTimeout(TIMEOUT);
            HashMap<String, String> headers = new HashMap<String, String>();
            // Asks for the Atom/XML form that read and ENTRIES can parse.
            headers.put("Accept", "application/atom+xml,application/xml");
            if (merge) {
                headers.put("X-HTTP-Method", HttpsConnection.HTTP_METHOD_MERGE);
            }
            // Output is enabled only when there is a body; GET calls and logon POSTs send none.
            if (body != null) {
                headers.put("Content-Type", "application/atom+xml;charset=utf-8");
                connection.doOutput(true);
            }
            connection.setHeaders(headers);
            // A false result from send is treated like a failed open and gives -1.
            if (!connection.send(body == null ? null : body.getBytes(StandardCharsets.UTF_8))) {
                return -1;
            }
            int status = connection.getStatusCode();
            if (status != HttpStatus.SC_OK) {
                // The query string is cut from every logged URL, e.g.
                // .../LogonByNamedUser?UserName=...&Password=... is logged as
                // .../LogonByNamedUser, which keeps parameter values out of the log.
                logger.error("SLD call " + method + " " + url.replaceAll("\\?.*", "") + " answered " + status);
            }
            return status;
        } catch (Exception e) {
            logger.error("SLD call to " + url.replaceAll("\\?.*", "") + " failed", e);
            return -1;
        }
    }

    private <T> T read(DataReceivedCallback<T> callback) {
        // Try-with-resources closes the response stream after parsing, even when parsing fails.
        try (InputStream in = connection.getResponse()) {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // Namespace awareness is needed because getElementsByTagNameNS and getLocalName in the
            // callbacks find nothing without it.
            factory.setNamespaceAware(true);
            // Refusing any DOCTYPE and turning on secure processing stop the answer from bringing
            // in external entities or expanding entity definitions.
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
            return callback.received(factory.newDocumentBuilder().parse(in));
        } catch (Exception e) {
            logger.error("Cannot read the SLD's answer", e);
            return null;
        }
    }

    private static List<Map<String, String>> list(List<Map<String, String>> entries) {
        // A failed call's null becomes a new empty list, so loops need no null check.
        return entries == null ? new ArrayList<Map<String, String>>() : entries;
    }

    private static Map<String, String> first(List<Map<String, String>> entries) {
        return entries == null || entries.isEmpty() ? null : entries.get(0);
    }

    /** An OData function parameter: Name='value', URL-encoded. */
    private static String param(String name, String value) {
        // For example, param("UserID", "a b") gives UserID=%27a%20b%27.
        return name + "=" + encode(quote(value));
    }

    private static String filter(String expression) {
        return "$filter=" + encode(expression);
    }

    /** An OData string literal: in single quotes, quotes doubled. */
    private static String quote(String value) {
        // String.valueOf turns a null value into the literal 'null', so a null argument searches
        // for that text rather than failing.
        return "'" + String.valueOf(value).replace("'", "''") + "'";
    }

    private static String encode(String text) {
        // URLEncoder writes a space as '+', which an OData query would read as a literal plus, so
        // each '+' becomes %20; a real '+' in the text was already encoded as %2B and is left
        // alone.
        return URLEncoder.encode(text, StandardCharsets.UTF_8).replace("+", "%20");
    }

    private static List<ServerInfo> toServers(List<Map<String, String>> entries) {
        List<ServerInfo> servers = new ArrayList<ServerInfo>();
        for (Map<String, String> entry : list(entries)) {
            ServerInfo si = new ServerInfo();
            // Any property missing from the entry leaves the matching ServerInfo field null.
            si.setId(entry.get("ID"));
            si.setDbType(entry.get("ServerType"));
            si.setServerName(entry.get("Name"));
            si.setUserName(entry.get("Username"));
            si.setPassword(entry.get("Password"));
            // Only the text "true", in any case, turns TLS on; an absent or m:null value gives
            // false.
            si.setTLSEnabled("true".equalsIgnoreCase(entry.get("TlsEnabled")));
            si.setTlsCertificate(entry.get("TlsKey"));
            si.setStatus(entry.get("Status"));
            si.setVersion(entry.get("Version"));
            servers.add(si);
        }
        return servers;
    }
}
