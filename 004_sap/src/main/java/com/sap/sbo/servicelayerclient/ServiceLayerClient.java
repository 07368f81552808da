package com.sap.sbo.servicelayerclient;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sap.b1.sld.common.utils.SAMLSPBackendHelper;
import com.sap.sbo.sldclient.HttpsConnection;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.client.protocol.HttpClientContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServiceLayerClient {
    private String serviceLayerURL;
    protected final static Logger logger = LoggerFactory.getLogger(ServiceLayerClient.class);

    private HttpsConnection httpProxy = new HttpsConnection();

    public ServiceLayerClient(String url) {
        if (url.endsWith("/b1s/v1/")) {
            this.serviceLayerURL = url;
        } else if (url.endsWith("/b1s/v1")) {
            this.serviceLayerURL = url + "/";
        } else if (url.endsWith("/")) {
            this.serviceLayerURL = url + "b1s/v1/";
        } else {
            this.serviceLayerURL = url + "/b1s/v1/";
        }
    }

    public boolean Login(String company, String user, String password) {
        final String url = serviceLayerURL + "Login";

        Map<String, String> parameters = new HashMap<String, String>();
        parameters.put("UserName", user);
        parameters.put("Password", password);
        parameters.put("CompanyDB", company);

        Boolean result = callServiceLayerFunction(
                url,
                "POST",
                parameters,
                new JsonRecievedCallback<Boolean>() {
                    public Boolean received(int statusCode, JsonObject jobj) {
                        if (statusCode == 200) {
                            return true;
                        }
                        else {
                            logger.error("Login company failed, return " + jobj);
                            return false;
                        }
                    }
                }
        );

        if (Boolean.TRUE.equals(result)) {
            logger.info("Login company" + company + " with user " + user + "successfully.");
        }
        else {
            logger.error("Login company" + company + " with user " + user + "failed.");
        }

        return Boolean.TRUE.equals(result);
    }

    private String getSAMLUrl(String slURL)
    {
        return slURL + "ssob1s";
    }

    public boolean LoginSAML(
            String idpSession,
            String company,
            String user) {
        SAMLSPBackendHelper samlHelper = new SAMLSPBackendHelper();
        HttpClientContext context = samlHelper.loginSPwithSAML(getSAMLUrl(this.serviceLayerURL), idpSession);
        if (context != null && context.getCookieStore() != null) {
            httpProxy.resetAllCookies(context.getCookieStore().getCookies());
            return putCompanyInfo(company, user);
        }

        logger.error("LoginSAML company " + company + " with user " + user + "failed.");
        return false;
    }

    private boolean putCompanyInfo(String company, String user)
    {
        final String url = serviceLayerURL + "ssob1s";

        Map<String, String> parameters = new HashMap<String, String>();
        parameters.put("UserName", user);
        parameters.put("CompanyDB", company);
        HashMap<String, String> headers = new HashMap<String, String>();
        headers.put("Content-Type", "text/plain;charset=UTF-8");

        Boolean result = callServiceLayerFunction(
                url,
                "POST",
                parameters,
                headers,
                new JsonRecievedCallback<Boolean>() {
                    public Boolean received(int statusCode, JsonObject jobj) {
                        if (statusCode == 200) {
                            return true;
                        }
                        else {
                            logger.error("putCompanyInfo company failed, return " + jobj );
                            return false;
                        }
                    }
                }
        );

        if (Boolean.TRUE.equals(result)) {
            logger.info("putCompanyInfo " + company + " with user " + user + "successfully.");
        }
        else {
            logger.error("putCompanyInfo " + company + " with user " + user + "failed.");
        }

        return Boolean.TRUE.equals(result);
    }

    public int TriggerAlert (
    ) {
        final String url = serviceLayerURL + "AlertService_RunAlert";

        Integer result = callServiceLayerFunction(
                url,
                "POST",
                null,
                new JsonRecievedCallback<Integer>() {
                    public Integer received(int statusCode, JsonObject jobj) {
                        if (statusCode >= 400) {
                            logger.error("TriggerAlert error return code:" + statusCode + " response:" + jobj );
                        }
                        else {
                            logger.info("TriggerAlert return code:" + statusCode + " response:" + jobj );
                        }
                        return statusCode;
                    }
                }
        );

        // -1 when no response could be obtained, as for an unopened connection
        return result != null ? result : -1;
    }

    private <T> T callServiceLayerFunction(
            String serviceLayerURL,
            String httpMethod,
            Map<String, String> parameters,
            JsonRecievedCallback<T> callback
    ) {
        return callServiceLayerFunction(serviceLayerURL, httpMethod, parameters, null, callback);
    }

    private <T> T callServiceLayerFunction(
            String serviceLayerURL,
            String httpMethod,
            Map<String, String> parameters,
            HashMap<String, String> headers,
            JsonRecievedCallback<T> callback
    ) {
        InputStream input = null;

        if (httpProxy.open(httpMethod, serviceLayerURL)) {
            // create parameter data
            byte[] requestData = null;
            Gson gson = new GsonBuilder().create();
            String parameterString = gson.toJson(parameters);
            if (parameterString != null) {
                requestData = parameterString.getBytes();
                httpProxy.doOutput(true);
            }

            if (headers != null) {
                httpProxy.setHeaders(headers);
            }

            // send request with parameters
            httpProxy.send(requestData);
            input = httpProxy.getResponse();

            JsonObject jobj;
            try {

                JsonParser parser = new JsonParser();
                if (input != null) {
                    try {
                        jobj = parser.parse(new InputStreamReader(input)).getAsJsonObject();
                    }
                    catch (Exception e) {
                        jobj = null;
                    }
                }
                else {
                    jobj = null;
                }

                T retValue = callback.received(httpProxy.getStatusCode(), jobj);
                return retValue;
            }
            catch (IOException e){
                logger.error("", e);
                return null;
            }
            catch (Exception e)
            {
                logger.error("", e);
                return null;
            }
        }
        return null;
    }

    public static void main(String[] args) {
        ServiceLayerClient slc = new ServiceLayerClient("http://localhost/b1s/v1");
        Boolean ret = slc.Login("TEST1", "manager", "1234");

        System.out.println(ret);
    }
}
