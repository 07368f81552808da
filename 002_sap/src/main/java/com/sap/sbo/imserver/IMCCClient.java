/*
 * Logs on to a remote IMCC service by SAML single sign-on and then sends search queries and
 * feedback to it, all through the one httpProxy connection. logonBySSO runs the sign-on chain in a
 * fixed order. It fetches a SAML request from the gate endpoint, gets a SAML response from an
 * SLDClient impersonating the user, posts that response to the assertion consumer URL read from
 * the request, and finally posts the company choice. m_connected becomes true only when that chain
 * ends without an exception, and sendRequest and sendFeedback send nothing until then.
 */
package com.sap.sbo.imserver;

import com.sap.sbo.sldclient.HttpsConnection;
import com.sap.sbo.sldclient.SLDClient;
import com.sap.sbo.sldclient.SLDClientCreator;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import javax.json.Json;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;
import javax.json.JsonReader;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

public class IMCCClient {
	public static final String SLD_SSO_PATH = "/sld/saml2/idp/sso";
	public static final String QUERY_STR = "/IMCC/es?command=SmartSearch&query=";
	public static final String SMART_SEARCH_STR = "/IMCC/es?command=SmartSearch";
	public static final String SMART_SEARCH_CHECK_STR = "/IMCC/es?command=SmartSearchCheck";
	public static final String CHOOSE_COMPANY_PATH = "/IMCC/saml2/sp/choose_company";
	/**
	 * Passed to setTimeout for feedback and query requests; the SSO steps set no timeout.
	 */
	public static final int TIME_OUT_VALUE =20000;
	private String m_baseURL;
	/**
	 * Shared by every request; each method calls open() on it again before setting headers and
	 * sending.
	 */
	private HttpsConnection httpProxy = new HttpsConnection();
	protected final static Logger logger = LoggerFactory.getLogger(IMCCClient.class);
	/**
	 * Set only at the end of a successful logonBySSO; disconnect does not reset it.
	 */
	private boolean m_connected = false;
	
	public boolean isConnected() {
		return m_connected;
	}

	public boolean disconnect() {
		return httpProxy.disconnect();
	}
	
	public IMCCClient(String baseURL)
	{
		m_baseURL = baseURL;
	}
	
	public String baseURL()
	{
		return m_baseURL;
	}
	
	/**
	 * Asks the SmartSearchCheck endpoint and returns true only when the JSON reply has status 0,
	 * while an unparsable reply gives false. Unlike the query methods, it does not check
	 * m_connected and sets no timeout.
	 */
	@SuppressWarnings("resource")
	public boolean isRobotEnabled()
	{
		if(httpProxy.open("GET", m_baseURL + SMART_SEARCH_CHECK_STR))
		{
			httpProxy.send(null);
		}
		
		InputStream input = httpProxy.getResponse();
		String response = InputStream2String(input);
		JsonObject jsonObj = null;
		try
		{
			JsonReader jsonReader = Json.createReader(new StringReader(response));
			jsonObj = jsonReader.readObject();
			jsonReader.close();
		}
		catch(Exception e)
		{
			return false;
		}
		int status = jsonObj.getInt("status");
		if(status == 0) return true;
		
		return false;
	}

	/**
	 * Turns URLEncoder's form encoding into plain percent encoding: "a b*~" first encodes to
	 * "a+b*%7E" and then becomes "a%20b%2A~". A literal plus encodes to %2B, so the "+"
	 * replacement only touches spaces. Returns null if UTF-8 is unsupported.
	 */
	private String rawURLEncode(String url)
	{
		String correctEncodedURL="";
		try 
		{
			correctEncodedURL = URLEncoder.encode(url, "UTF-8").replace("*", "%2A").replace("+", "%20").replace("%7E", "~");
		} 
		catch (UnsupportedEncodingException e) 
		{
			e.printStackTrace();
			return null;
		}
		return correctEncodedURL;
	}
	
	/**
	 * Builds the JSON error text that sendRequest returns; for example, memo "retry" gives
	 * {"status":-1,"errorMsg":"retry"}.
	 */
	static String makeRobotErrorMsg(String memo)
	{
		JsonObjectBuilder error = Json.createObjectBuilder();
		error.add("status", -1);
		error.add("errorMsg", memo);
		return error.build().toString();
	}
	
	/**
	 * Posts a JSON object with sessionId, requestId, rate, comment and rawQuery and returns the
	 * HTTP status. It returns 404 without sending when not logged on or when open fails, 504 when
	 * the status read times out, and 404 after any other IOException. javax.json throws
	 * NullPointerException if any argument is null.
	 */
	public int sendFeedback(String sessionId, String requestId, String grade, String comment, String question)
	{
		int retCode = 404;
		if(m_connected == false)
			return retCode;
		
		HashMap<String, String> headers = new HashMap<String,String>();
		headers.put("Accept","application/json");
		headers.put("Content-Type", "application/json");
		JsonObjectBuilder feedback = Json.createObjectBuilder();
		feedback.add("sessionId", sessionId);
		feedback.add("requestId", requestId);
		feedback.add("rate", grade);
		feedback.add("comment", comment);
		feedback.add("rawQuery", question);
		
		if(httpProxy.open("POST",m_baseURL + SMART_SEARCH_STR))
		{
			httpProxy.setHeaders(headers);
			httpProxy.setTimeout(TIME_OUT_VALUE);
			httpProxy.doOutput(true);
			String content = feedback.build().toString();
			httpProxy.send(content.getBytes());
			try
			{
				retCode = httpProxy.getStatusCode();
			}
			catch(IOException e)
			{
				e.printStackTrace();
				// Only a timeout carried as the exception's cause maps to 504.
				if(e.getCause() instanceof SocketTimeoutException){
					return 504;
				}
			}
		}
		
		return retCode;
	}
	
	/**
	 * Appends the request to the query URL unchanged, so the caller must URL-encode it (main
	 * passes %20 for spaces). Returns the raw response text, a makeRobotErrorMsg JSON when
	 * disconnected, timed out or given status 400 or above, and null when open fails.
	 */
	public String sendRequest(String request)
	{
		if(m_connected == false)
		{
			return makeRobotErrorMsg("Disconnected.");
		}
		HashMap<String, String> headers = new HashMap<String, String>();
		headers.put("X-Requested-With", "XMLHttpRequest");
		if(httpProxy.open("GET", m_baseURL + QUERY_STR + request))
		{
			// Stays -1 after a non-timeout IOException, so that case passes the 400 check and the
			// response is still read.
			int retCode = -1;
		    httpProxy.setTimeout(TIME_OUT_VALUE);
			httpProxy.setHeaders(headers);
			httpProxy.send(null);
			try{
				retCode = httpProxy.getStatusCode();
				} catch(IOException e){
					e.printStackTrace();
					if(e.getCause() instanceof SocketTimeoutException){
						return makeRobotErrorMsg("connection timeout.");
					}
				}

			if(retCode >= 400)
				return makeRobotErrorMsg("retry");
		
			InputStream input = httpProxy.getResponse();
			return InputStream2String(input);
		}
		
		return null;
	}
	
	/**
	 * Each step feeds the next: the gate's SAML request goes to the SLD and also supplies the ACS
	 * URL, and the company is chosen only after the SAML response was posted there. Any exception
	 * is rethrown as a RuntimeException carrying only the message, leaving m_connected unchanged.
	 */
	public void logonBySSO(String dbServer, String company, String sboUser)
	{
		try
		{
			SLDClient sldClient = SLDClientCreator.sldClientImpersonate(dbServer, company, sboUser);
			String request = getSamlRequestXML();
			String resp = getSamlResponseFromSLD(sldClient, request);
			final String acsURL = getAcsURL(request);
			postSAMLToB1AH(acsURL, resp);
			chooseCompany(dbServer, company, sboUser);
		}
		catch (Exception e)
		{
			throw new RuntimeException("Fail to log on B1A: "+ e.getMessage());
		}
		m_connected = true;
	}
	
	/**
	 * Takes the first SOAP Body and returns the AssertionConsumerServiceURL attribute of its first
	 * AuthnRequest. getElementsByTagName matches the full tag name, so the element must appear
	 * without a namespace prefix.
	 */
	private String getAcsURL(String input){
	    try {
	    	DocumentBuilder builder = getDocumentBuilder();
	        Document document = builder.parse(new ByteArrayInputStream(input.getBytes()));
	        Element Body = (Element) document.getElementsByTagNameNS("http://schemas.xmlsoap.org/soap/envelope/", "Body").item(0);
	        return ((Element) Body.getElementsByTagName("AuthnRequest").item(0))
	                .getAttribute("AssertionConsumerServiceURL");
	    }
	    catch (SAXException | IOException e)
	    {
	    	throw new RuntimeException(e.getMessage());
	    }
	}
	
	/**
	 * Posts an empty body to /IMCC/gate with the PAOS and ECP headers; the reply is the SOAP
	 * envelope that getAcsURL parses. Throws when there is no response body and returns null when
	 * open fails.
	 */
	@SuppressWarnings("resource")
	private String getSamlRequestXML()
	{
		HashMap<String, String> headers = new HashMap<String,String>();
		headers.put("Accept","application/vnd.paos+xml");
		headers.put("Content-Type", "application/x-www-form-urlencoded");
		headers.put("PAOS", "ver='urn:liberty:paos:2003-08' ;'urn:oasis:names:tc:SAML:2.0:profiles:SSO:ecp'");
		if(httpProxy.open("POST", m_baseURL + "/IMCC/gate"))
		{
			
			httpProxy.setHeaders(headers);
			httpProxy.send(null);
			InputStream input = httpProxy.getResponse();
			if(input == null)
				throw new RuntimeException("getSamlRequestXML() returns null.");
			return InputStream2String(input);
		}
		
		return null;
	}
	
	/**
	 * Sends the SAML request to the SLD with PAOS headers and returns its reply as text; a null
	 * stream throws, and logonBySSO wraps that exception.
	 */
	private String getSamlResponseFromSLD(SLDClient sldClient, String samlRequestXml)
	{	
		InputStream input = sldClient.getSamlResponse(newPAOSHeaders(), samlRequestXml);
		if(input == null)
			throw new RuntimeException("getSamlResponseFromSLD() returns null.");
		return InputStream2String(input);
	}
	
	/**
	 * doOutput is enabled only when there is a body to send. The reply is read fully but neither
	 * its content nor its status is checked, so logonBySSO goes on to chooseCompany regardless.
	 */
	@SuppressWarnings("resource")
	private void postSAMLToB1AH(String acsURL, String resXml)
	{		
		if(httpProxy.open("POST", acsURL))
		{
			httpProxy.setHeaders(newPAOSHeaders());
			byte[] requestData = null;
			if (resXml != null) 
			{
				requestData = resXml.getBytes();
				httpProxy.doOutput(true);
			}
			httpProxy.send(requestData);
			InputStream input = httpProxy.getResponse();
			InputStream2String(input);
			int i = 0;
		}
	}
	 
	/**
	 * Posts server, database and user code as a form. The status code is read, so an IOException
	 * there reaches logonBySSO, but its value is not checked.
	 */
	@SuppressWarnings("resource")
	private void chooseCompany(String dbServer, String dbName, String userCode) throws IOException
	{
		 
		HashMap<String, String> headers = new HashMap<String,String>();
		headers.put("Accept","application/json");
		headers.put("Content-Type", "application/x-www-form-urlencoded");
		HashMap<String, String> parameters = new HashMap<String,String >();
		parameters.put("dbserver_name", dbServer);
		parameters.put("company_database_name", dbName);
		parameters.put("sbo_user_code", userCode);
		if(httpProxy.open("POST", m_baseURL + CHOOSE_COMPANY_PATH) )
		{
			httpProxy.setHeaders(headers);
			httpProxy.doOutput(true);
			httpProxy.send(getDataString(parameters).getBytes());
			InputStream input = httpProxy.getResponse();
			InputStream2String(input);
			int statusCode = httpProxy.getStatusCode();
			int i = 0;
		}
	 }
	
	/**
	 * Returns a new map on each call, used for both the SLD request and the ACS post.
	 */
	private HashMap<String, String> newPAOSHeaders()
	{
		HashMap<String, String>   paosHeaders = new HashMap<String, String>();
		paosHeaders.put("PAOS", "ver='urn:liberty:paos:2003-08' ;'urn:oasis:names:tc:SAML:2.0:profiles:SSO:ecp'");
		paosHeaders.put("Content-Type", "text/xml");
		paosHeaders.put("Accept", "text/xml");
		return paosHeaders;
	}
	
	/**
	 * Joins URL-encoded key=value pairs with "&" in HashMap order, which is unspecified;
	 * {sbo_user_code=manager} gives "sbo_user_code=manager", and a space becomes "+".
	 * URLEncoder.encode throws NullPointerException on a null value.
	 */
	private String getDataString(HashMap<String, String> params) throws UnsupportedEncodingException{
	    StringBuilder result = new StringBuilder();
	    boolean first = true;
	    for(Map.Entry<String, String> entry : params.entrySet()){
	        if (first)
	            first = false;
	        else
	            result.append("&");

	        result.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
	        result.append("=");
	        result.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
	    }
	    return result.toString();
	}
	 
	/**
	 * Copies the stream byte by byte and decodes it as UTF-8; null input gives null, and after a
	 * read error the bytes read so far are logged and decoded.
	 */
	private String InputStream2String(InputStream iStream)
	{
		if(iStream == null)
			return null;

		String content = null;
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		int i;		
		try 
		{
			while((i =iStream.read() ) != -1){
				baos.write(i);
			}
		} 
		catch (IOException e) 
		{
			logger.error("", e);
		}
		
		try {
			content = new String(baos.toByteArray(), "utf-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return content;
	}
	
	/**
	 * Namespace awareness is needed for getElementsByTagNameNS in getAcsURL. Returns null when a
	 * feature is unsupported and ParserConfigurationException is thrown.
	 */
	private DocumentBuilder getDocumentBuilder() {
        try {
            DocumentBuilderFactory df = DocumentBuilderFactory.newInstance();
            df.setNamespaceAware(true);
            // the SAML request comes from the server; refuse DTDs and external entities
            df.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            df.setXIncludeAware(false);
            df.setExpandEntityReferences(false);
            return df.newDocumentBuilder();
        } catch (ParserConfigurationException e) {
            return null;
        }
    }
	/**
	 * Logs on as user "manager" and sends one already-encoded query, discarding the reply.
	 */
	public static void main(String[] args)
	{ 
		// -Dimcc.url, -Dimcc.dbserver and -Dimcc.company point the client at another machine.
		IMCCClient client1 = new IMCCClient(System.getProperty("imcc.url", "https://analytics.example:40000"));
		client1.logonBySSO(System.getProperty("imcc.dbserver", "analytics.example:30015"),
				System.getProperty("imcc.company", "TEST_PRODUCTIVE_1010"), "manager");
		client1.sendRequest("who%20is%20the%20best%20sales%20man");
	}
}
