/*
 * Builds SLD clients from the deployment's SLD address and service credentials, which
 * getSLDInformation copies into static fields. sldClient and sldClientImpersonate refresh those
 * fields first. createImpersonateRequest, checkImpersonateLoginSucceed and
 * generateImpersoanteSession read them as they stand, so they see whatever the last refresh
 * loaded, or null if no refresh has run. In hosting mode only the service token, held in PASSWORD,
 * is used; otherwise the service user and password are used together.
 */
package com.sap.sbo.sldclient;

import com.sap.b1.sld.common.utils.SAMLSPBackendHelper;
import com.sap.businessone.saml2.sp.configuration.B1LocalMachineConfig;
import com.sap.sbo.mailer.util.DeploymentMode;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import org.apache.commons.lang.StringUtils;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;

public class SLDClientCreator {

    /**
     * These fields are shared by every caller and overwritten on each refresh.
     */
    private static String SERVICEUSER;
    private static String PASSWORD;
    private static String SLDURL;

    /**
     * Any failure, including reading the local machine configuration, surfaces as a
     * RuntimeException carrying only a fixed message.
     */
    private static void getSLDInformation() {
        try {
            // a program started without the web app (a main) reads the machine configuration here
            if (DeploymentMode.INSTANCE.SLDInfo == null) {
                DeploymentMode.INSTANCE.SLDInfo = B1LocalMachineConfig.getB1LocalMachineParser();
            }
            SLDURL = DeploymentMode.INSTANCE.getSLDAddress();
            SERVICEUSER = DeploymentMode.INSTANCE.getServiceUser();
            PASSWORD = DeploymentMode.INSTANCE.getServicePass();
        } catch (Exception e) {
            throw new RuntimeException("retrieve SLD information failed.");
        }

    }

    /**
     * Returns a client that is already logged on. It throws a RuntimeException when the URL is
     * blank, when the needed credential is blank (null, empty or whitespace) or when the logon
     * returns false.
     */
    public static SLDClient sldClient() {
        getSLDInformation();
        if (StringUtils.isBlank(SLDURL)) {
            throw new RuntimeException("SLD url is empty");
        }
        SLDClient sldClient = new SimpleSLDClient(SLDURL);
        if (DeploymentMode.INSTANCE.isHosting()) {
            if (StringUtils.isBlank(PASSWORD)) {
                throw new RuntimeException("od sld service token is empty.");
            }
            if (!sldClient.logonByServiceToken(PASSWORD)) {
                throw new RuntimeException("SLD logon failed.");
            }
        } else {
            if (StringUtils.isBlank(SERVICEUSER) || StringUtils.isBlank(PASSWORD)) {
                throw new RuntimeException("sld account or password is empty.");
            }
            if (!sldClient.logonByServiceUser(SERVICEUSER, PASSWORD)) {
                throw new RuntimeException("SLD logon failed.");
            }
        }
        return sldClient;
    }

    /**
     * A client whose SLD session acts for the company user sbouser of company on server, through
     * the service user's (or service token's) impersonation. Throws RuntimeException on failure.
     */
    public static SLDClient sldClientImpersonate(String server, String company, String sbouser) {
        getSLDInformation();
        // A blank session id counts as failure. On success the client is built around the session
        // and does no further logon.
        String session = generateImpersoanteSession(server, company, sbouser);
        if (StringUtils.isBlank(session)) {
            throw new RuntimeException("SLD impersonation failed.");
        }
        return new SimpleSLDClient(SLDURL, session);
    }

    /**
     * This relies on the static credentials from an earlier refresh. The deployment mode picks the
     * token-only or the user-and-password request.
     */
    public static HttpPost createImpersonateRequest(String sldUrl, String server, String company, String sbouser) throws UnsupportedEncodingException {
        SAMLSPBackendHelper samlHelper = new SAMLSPBackendHelper();
        if (DeploymentMode.INSTANCE.isHosting()) {
            return samlHelper.createODImpersonateRequest(sldUrl, PASSWORD, server, company, sbouser);
        } else {
            return samlHelper.createOPImpersonateRequest(sldUrl, SERVICEUSER, PASSWORD, server, company, sbouser);
        }
    }

    /**
     * This must be called under the same deployment mode as the request it checks, since each
     * mode's response is checked differently.
     */
    public static boolean checkImpersonateLoginSucceed(HttpResponse response) throws IOException {
        SAMLSPBackendHelper samlHelper = new SAMLSPBackendHelper();
        if (DeploymentMode.INSTANCE.isHosting()) {
            return samlHelper.checkLoginServiceTokenResponse(response);
        } else {
            return samlHelper.checkLoginServiceUserResponse(response);
        }
    }

    /**
     * This uses the stored SLDURL, and the mode split matches createImpersonateRequest.
     */
    public static String generateImpersoanteSession(String server, String company, String sbouser) {
        SAMLSPBackendHelper samlHelper = new SAMLSPBackendHelper();
        if (DeploymentMode.INSTANCE.isHosting()) {
            return samlHelper.impersonateODLoginSession(SLDURL, PASSWORD, server, company, sbouser);
        } else {
            return samlHelper.impersonateLoginSession(SLDURL, SERVICEUSER, PASSWORD, server, company, sbouser);
        }
    }

}
