/*
 * Describes one database server as bound from XML under the root "databases" or from JSON,
 * together with its credentials and TLS certificate. getPort reads the port from a "host:port"
 * serverName. getCertPath writes the Base64 certificate to a keystore file under META-INF at the
 * class-path root and caches that file's path. equals compares id, dbType, serverName, the
 * credentials, the TLS flag and the certificate. hashCode uses id, dbType and serverName, all of
 * which equals also checks, so equal objects hash alike.
 */
package com.sap.sbo.sldclient.model;

import com.sap.sbo.sldclient.util.BASE64Util;
import com.sap.sbo.sldclient.util.StringUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.net.URLDecoder;

import javax.xml.bind.annotation.XmlRootElement;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@XmlRootElement(name = "databases")
public class ServerInfo {

    public static final int DEFAULT_SQL_SERVER_PORT = 1433;
    /**
     * Each instance holds its own logger reference.
     */
    private final Logger logger = LoggerFactory.getLogger(ServerInfo.class);

    private int id;
    private String dbType;
    private String status;
    private String version;
    private String serverName;
    /**
     * The setters turn null into "", so userName and password are never null.
     */
    private String userName = "";
    private String password = "";
    private boolean isTLSEnabled = false;
    private String tlsCertificate;
    /**
     * Holds the cached keystore path; an empty value means the file has not been written by this
     * instance yet.
     */
    private String certPath = "";

    public String getDbType() {
        return dbType;
    }

    public void setDbType(String dbType) {
        this.dbType = dbType;
    }

    public void setServerName(String serverName) {
        this.serverName = serverName;
    }

    /**
     * For "db01:30015" this returns 30015, for "db01" it returns 1433, and for a null serverName
     * it returns -1.
     */
    public int getPort() {
        if (serverName == null) {
            return -1;
        }
        int colon = this.serverName.indexOf(":");
        if (colon == -1) {
            return DEFAULT_SQL_SERVER_PORT;
        }

        return StringUtil.parseInt(serverName.substring(colon + 1, serverName.length()));
    }

    public int getId() {
        return id;
    }

    /**
     * The string is converted by StringUtil.parseInt.
     */
    public void setId(String id) {
        this.id = StringUtil.parseInt(id);
    }

    public void setId(int id) {
        this.id = id;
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

    public String getServerName() {
        return serverName;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        if (userName == null) {
            this.userName = "";
        } else {
            this.userName = userName;
        }
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        if (password == null) {
            this.password = "";
        } else {
            this.password = password;
        }
    }

    public boolean isTLSEnabled() {
        return isTLSEnabled;
    }

    public void setTLSEnabled(boolean isTLSEnabled) {
        this.isTLSEnabled = isTLSEnabled;
    }

    public String getTlsCertificate() {
        return tlsCertificate;
    }

    public void setTlsCertificate(String tlsCertificate) {
        this.tlsCertificate = tlsCertificate;
    }

    /**
     * The keystore file is written once per instance and its path then cached, so later changes to
     * tlsCertificate do not rewrite it. Writing the file is a side effect: it is not a JSON property.
     */
    @JsonIgnore
    public String getCertPath() {
        if (!this.certPath.isEmpty()) {
            return this.certPath;
        }
        // The path is built from serverName, so serverName must be set first. Instances with the
        // same server name share one file, and each instance rewrites it on its first call.
        this.certPath = getKeyStorePath();
        if (logger.isDebugEnabled()) {
            logger.debug("keyStore path: " + this.certPath);
        }
        File keyFile = new File(this.certPath);
        if (keyFile.exists()) {
            // The file is opened with append set to false, so its old content is replaced even
            // when deletion does not succeed.
            deleteKeyStore(keyFile);
        }
        // Write errors are only logged, and the path is returned all the same.
        generateKeyStore(keyFile, BASE64Util.convertFromBASE64toByteArray(this.tlsCertificate));
        return this.certPath;
    }

    /**
     * Makes up to 51 attempts, with retryCount running from 0 to 50, without pausing between them,
     * and returns true on the first one that succeeds.
     */
    private boolean deleteKeyStore(File file) {
        boolean result = false;
        int retryCount = 0;
        do {
            result = file.delete();
            if (result) {
                return true;
            }
            retryCount++;
        } while (!result && retryCount <= 50);
        return false;
    }

    /**
     * Errors while writing or closing are logged rather than thrown.
     */
    private void generateKeyStore(File file, byte[] data) {
        FileOutputStream fOut = null;
        try {
            fOut = new FileOutputStream(file, false);
            fOut.write(data);
            fOut.flush();
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        } finally {
            if (fOut != null) {
                try {
                    fOut.close();
                } catch (IOException e) {
                    logger.error(e.getMessage(), e);
                }
            }
        }
    }

    private String getKeyStorePath() {
        final StringBuilder path = new StringBuilder();
        // For serverName "db01:30013" the path ends in
        // "/META-INF/saphana_db01_30013_tls.keystore".
        path.append(getClassBuildPath()).append("/META-INF/saphana_").append(getServerName().replace(":", "_")).append("_tls").append(".keystore");
        return path.toString();
    }

    private String getClassBuildPath() {
        // The resource "/" resolves to the class-path root. Its file part is percent-encoded, so
        // "%20" becomes a space after decoding; if decoding fails, the error is logged and the
        // encoded path is kept.
        URL url = this.getClass().getResource("/");
        String strURL = url.getFile().toString();
        try {
            strURL = URLDecoder.decode(strURL, "UTF-8");
        } catch (Exception ex) {
            logger.error(ex.getMessage(), ex);
        }
        return strURL;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((dbType == null) ? 0 : dbType.hashCode());
        result = prime * result + id;
        result = prime * result + ((serverName == null) ? 0 : serverName.hashCode());
        return result;
    }

    /**
     * Two nulls count as equal; a null and a non-null value do not.
     */
    private boolean compareString(String value, String other) {
        if (value == null) {
            if (other != null) {
                return false;
            }
        } else if (!value.equals(other)) {
            return false;
        }
        return true;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        ServerInfo other = (ServerInfo) obj;
        if (id != other.id)
            return false;
        if (!compareString(dbType, other.dbType)) {
            return false;
        }
        if (!compareString(serverName, other.serverName)) {
            return false;
        }
        if (!compareString(userName, other.userName)) {
            return false;
        }
        if (!compareString(password, other.password)) {
            return false;
        }
        if (isTLSEnabled != other.isTLSEnabled) {
            return false;
        }
        if (!compareString(tlsCertificate, other.tlsCertificate)) {
            return false;
        }
        return true;
    }

}
