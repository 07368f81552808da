package com.sap.sbo.sldclient;

import com.sap.sbo.sldclient.model.CompanyInfo;
import com.sap.sbo.sldclient.model.ServerInfo;

import java.io.InputStream;
import java.util.HashMap;
import java.util.List;

/**
 * Logon methods report failure by returning false rather than throwing; SLDClientCreator turns a
 * false result into an exception.
 */
public interface SLDClient {

    public List<ServerInfo> getDatabaseInstances();

    public List<ServerInfo> getDatabaseInstanceByName(String searchText);

    public List<CompanyInfo> getCompanyList(String serverName, String dbType);

    public String getSaml2Certificate();

    public List<CompanyInfo> getCompanyList(int dbid);

    List<ServerInfo> getDatabaseInstancesWithAdminCredential(String userID, String password);

    ServerInfo getDatabaseInstanceWithCompanyCredential(String databaseInstance, String companyDb, String sboUser, String password, String sboTicket);

    public boolean logonByNamedUser(String userName, String password);

    public boolean logonByServiceUser(String userName, String password);

    public boolean logonByServiceToken(String token);

    public boolean logonBySBOUser(String sboUser, String sboPassword, String sboServer, String sboCompany);

    public String getServiceLayerUrlByDatabase(String sboDatabase);

    public String getServiceLayerUrlById(int serviceLayerId);

    public String getServiceLayerDBServer(int id);

    Integer getServiceUnitIdByDBServer(String server);

    Integer updateServiceLayerServiceUnitId(int id, int serviceUnitId);

    /** The base URL of the analytics server bound to the database server, or null when none is. */
    String getBindedB1AUrl(String dbServerName);

    /** The identity provider's answer (ECP) to the SAML request for this session's user, or null. */
    InputStream getSamlResponse(HashMap<String, String> paosHeaders, String samlRequestXml);
}
