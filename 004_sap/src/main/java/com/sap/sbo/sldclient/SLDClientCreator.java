package com.sap.sbo.sldclient;

import com.sap.b1.sld.common.utils.SAMLSPBackendHelper;
import com.sap.sbo.mailer.util.DeploymentMode;

import org.apache.commons.lang.StringUtils;

public class SLDClientCreator {
    private static String SERVICEUSER = null;
    private static String PASSWORD = null;
    private static String SLDURL = null;

    private static void getSLDInformation() throws RuntimeException {
        try{
            SLDURL = DeploymentMode.INSTANCE.getSLDAddress();
            SERVICEUSER = DeploymentMode.INSTANCE.getServiceUser();
            PASSWORD = DeploymentMode.INSTANCE.getServicePass();
        }catch (Exception e){
            throw new RuntimeException("retrieve SLD information failed.");
        }
    }

    public static SLDClient sldClient(){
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
        }
        else {
            if (StringUtils.isBlank(SERVICEUSER) || StringUtils.isBlank(PASSWORD)) {
                throw new RuntimeException("sld account or password is empty.");
            }
            if (!sldClient.logonByServiceUser(SERVICEUSER, PASSWORD)) {
                throw new RuntimeException("SLD logon failed.");
            }
        }
        return sldClient;
    }

    public static String generateImpersoanteSession(String server, String company, String sbouser) {
        SAMLSPBackendHelper samlHelper = new SAMLSPBackendHelper();
        if (DeploymentMode.INSTANCE.isHosting()) {
            return samlHelper.impersonateODLoginSession(SLDURL, PASSWORD, server, company, sbouser);
        } else {
            return samlHelper.impersonateLoginSession(SLDURL, SERVICEUSER, PASSWORD, server, company, sbouser);
        }
    }
}
