package com.sap.sbo.sldclient;

import com.sap.sbo.sldclient.model.CompanyInfo;
import com.sap.sbo.sldclient.model.ServerInfo;

import java.util.List;

public interface SLDClient {
    List<CompanyInfo> getCompanyList(String adminUser, String adminPwd);
    List<ServerInfo> getDatabaseInstances();
    String getSaml2Certificate();
    List<CompanyInfo> getCompanyList(int databaseInstance);
    List<ServerInfo> getDatabaseInstancesWithAdminCredential(String userID, String password);
    ServerInfo getDatabaseInstanceWithCompanyCredential(String databaseInstance, String companyDb, String sboUser, String password, String sboTicket);
    boolean logonByNamedUser(String username, String password);
    boolean logonByServiceUser(String username, String password);
    boolean logonByServiceToken(String servicetoken);
    boolean logonBySBOUser(String username, String password, String databaseInstance, String companyrDb);
    String getServiceLayerUrlByDatabase(String companyDB);
    String getServiceLayerUrlById(int id);
    String getServiceLayerDBServer(int serviceLayerId);
    Integer getServiceUnitIdByDBServer(String dbServer);
    Integer updateServiceLayerServiceUnitId(int serviceLayerId, int serviceUnitId);
}
