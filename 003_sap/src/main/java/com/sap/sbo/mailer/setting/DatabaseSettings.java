/*
 * Holds one database server's connection details (type, name, credentials, status and version) and
 * the list of its company databases, with value equality over all eight fields. The field
 * initializer and setCompanyDBs both keep the company list non-null, so equals and hashCode use it
 * without a null check.
 */
package com.sap.sbo.mailer.setting;

import com.sap.sbo.sldclient.model.CompanyInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * The database server the job service works on and the company databases it serves. JAXB maps
 * this class to a root element named "databaseSettings".
 */
@XmlRootElement(name = "databaseSettings")
public class DatabaseSettings {

    private int id;
    private String dbType;
    private String serverName;
    private String userName;
    private String password;
    private String status;
    private String version;
    /**
     * This is the only store of the list: getCompanyDBs returns it and setCompanyDBs keeps the
     * list it is given, so changes made through either reference show up here.
     */
    private List<CompanyInfo> companyDBs = new ArrayList<CompanyInfo>();

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getDbType() {
        return dbType;
    }

    public void setDbType(String dbType) {
        this.dbType = dbType;
    }

    public String getServerName() {
        return serverName;
    }

    public void setServerName(String serverName) {
        this.serverName = serverName;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    /**
     * Never null; callers add to and remove from the returned list.
     */
    public List<CompanyInfo> getCompanyDBs() {
        return companyDBs;
    }

    public void setCompanyDBs(List<CompanyInfo> companyDBs) {
        // A null argument becomes a new empty list, so JAXB or another caller passing null cannot
        // break the non-null rule.
        this.companyDBs = companyDBs == null ? new ArrayList<CompanyInfo>() : companyDBs;
    }

    @Override
    public int hashCode() {
        // Boxes id and hashes all eight fields in the same order that equals compares them, so
        // equal objects hash alike. Changing the company list changes the hash, so an instance
        // held in a hash set must not be changed in place.
        return Arrays.hashCode(new Object[] { id, dbType, serverName, userName, password, status, version, companyDBs });
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // Comparing classes rather than using instanceof means a subclass instance never equals a
        // DatabaseSettings, which keeps equals symmetric.
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        DatabaseSettings other = (DatabaseSettings) obj;
        // List.equals compares element by element and in order using CompanyInfo's equals, so the
        // same companies in a different order count as unequal.
        return id == other.id && Objects.equals(dbType, other.dbType) && Objects.equals(serverName, other.serverName)
                && Objects.equals(userName, other.userName) && Objects.equals(password, other.password)
                && Objects.equals(status, other.status) && Objects.equals(version, other.version)
                && companyDBs.equals(other.companyDBs);
    }
}
