/*
 * Holds one company database entry, an int id and a database name, bound by JAXB as the root
 * element companyDatabase. Equality and hash code both use the id and the name, and a null name
 * equals only another null name.
 */
package com.sap.sbo.sldclient.model;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * One company database: its SLD id (0 when not known) and its database name.
 */
@XmlRootElement(name = "companyDatabase")
public class CompanyInfo {

    private int id;
    private String dbName;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getDbName() {
        return dbName;
    }

    public void setDbName(String dbName) {
        this.dbName = dbName;
    }

    @Override
    public int hashCode() {
        // For example, id 1 with a null name hashes to 31 * 1 + 0 = 31.
        return 31 * id + (dbName == null ? 0 : dbName.hashCode());
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        CompanyInfo other = (CompanyInfo) obj;
        return id == other.id && (dbName == null ? other.dbName == null : dbName.equals(other.dbName));
    }
}
