/*
 * Holds process-wide alert settings: the check interval in seconds, two thread counts and the
 * per-tenant concurrency, each starting from a built-in default. The lazily created singleton
 * parses an XML file whose path comes from ConfigUtils. Inside each node element named "SAP
 * Business One" it looks for leaf elements and overwrites a default with the integer in a matching
 * leaf's first value element. reload repeats the parse on the same instance, so a setting missing
 * from the file keeps whatever the previous read left.
 */
package com.sap.sbo.alert.service;

import com.sap.sbo.config.ConfigUtils;
import com.sap.sbo.mailer.util.OsUtils;

import java.io.File;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

public class AlertConfig {
  private static final String SBONODENAME = "SAP Business One";
  private static final String ALERTINTERVAL = "AlertInterval";
  private static final String TENANTCONCURRENT = "TenantConcurrent";
  private static final String ASYNCTHREAD = "AsyncThreadCount";
  private static final String ALERTTHREADPOOL = "AlertThreadCount";
  /**
   * volatile lets the double-checked locking in getInstance publish a fully built instance.
   */
  private static volatile AlertConfig instance = null;
  // Default alert check interval in seconds
  private int alertWorkerInterval = 60;
  // Thread-pool size
  private int alertThreadPoolSize = 10;
  // Whether this server runs on Linux
  private boolean isLinux = !OsUtils.isWindows();
  /**
   * These defaults hold when no matching leaf exists; asyncThreadCount starts at the number of
   * processors the JVM reports.
   */
  private int concurrentPerTenant = 10;
  private int asyncThreadCount = Runtime.getRuntime().availableProcessors();

  public static AlertConfig getInstance() {
    if (instance == null) {
      synchronized (AlertConfig.class) {
        if (instance == null) {
          instance = new AlertConfig();
        }
      }
    }
    return instance;
  }

  private AlertConfig() {
    readConfig();
  }

  private void readConfig() {
    String confFile = ConfigUtils.getb1localmachinePath();
    try {
      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      // Do not resolve external entities
      factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
      factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      factory.setExpandEntityReferences(false);
      DocumentBuilder builder = factory.newDocumentBuilder();
      builder.setEntityResolver(new EntityResolver() {
        @Override
        public InputSource resolveEntity(String publicId, String systemId) {
          // An empty source lets the parser pass the b1-conf.dtd declaration without that file;
          // any other system id gets null, which asks the parser to resolve it the normal way.
          if (systemId.contains("b1-conf.dtd")) return new InputSource(new StringReader(""));// b1-conf.dtd is not needed to read the values
          return null;
        }
      });
      Document doc = builder.parse(new File(confFile));
      NodeList nodes = doc.getElementsByTagName("node");
      int length = nodes.getLength();
      for (int i = 0; i < length; i++) {
        Node n = nodes.item(i);
        // A node without a name attribute makes getNamedItem return null, and the resulting
        // exception ends the whole read through the catch.
        String name = n.getAttributes().getNamedItem("name").getNodeValue();
        // Names match case-insensitively; when several nodes match, leaves read later overwrite
        // earlier values.
        if (SBONODENAME.equalsIgnoreCase(name)) {
          NodeList leaf = ((Element) n).getElementsByTagName("leaf");
          int llen = leaf.getLength();
          for (int j = 0; j < llen; j++) {
            Node ln = leaf.item(j);
            String lname = ln.getAttributes().getNamedItem("name").getNodeValue();
            // For example <leaf name="AlertInterval"><value>30</value></leaf> sets the interval to
            // 30 seconds. A non-numeric value throws NumberFormatException, which ends the loop,
            // so settings parsed before it stay applied and the rest keep their old values.
            if (ALERTINTERVAL.equalsIgnoreCase(lname)) {
              String interval = ((Element) ln).getElementsByTagName("value").item(0).getTextContent();
              setAlertWorkerInterval(Integer.valueOf(interval));
            }
            if (TENANTCONCURRENT.equalsIgnoreCase(lname)) {
              String val = ((Element) ln).getElementsByTagName("value").item(0).getTextContent();
              setConcurrentPerTenant(Integer.valueOf(val));
            }
            if (ASYNCTHREAD.equalsIgnoreCase(lname)) {
              String val = ((Element) ln).getElementsByTagName("value").item(0).getTextContent();
              setAsyncThreadCount(Integer.valueOf(val));
            }
            if (ALERTTHREADPOOL.equalsIgnoreCase(lname)) {
              String val = ((Element) ln).getElementsByTagName("value").item(0).getTextContent();
              setAlertThreadPoolSize(Integer.valueOf(val));
            }
          }
        }
      }
    } catch (Exception e) {
      LoggerFactory.getLogger(AlertConfig.class).error("Cannot read " + confFile + "; the other settings keep their defaults", e);
    }
  }

  public int getAlertWorkerInterval() {
    return alertWorkerInterval;
  }

  private void setAlertWorkerInterval(int alertWorkerInterval) {
    this.alertWorkerInterval = alertWorkerInterval;
  }

  public int getAlertThreadPoolSize() {
    return alertThreadPoolSize;
  }

  private void setAlertThreadPoolSize(int alertThreadPoolSize) {
    this.alertThreadPoolSize = alertThreadPoolSize;
  }

  public boolean isLinux() {
    return isLinux;
  }

  /**
   * Re-parses the file into this same instance, which is how AlertManager.onStart picks up file
   * edits without a new singleton.
   */
  public void reload() {
    readConfig();
  }

  public int getConcurrentPerTenant() {
    return concurrentPerTenant;
  }

  private void setConcurrentPerTenant(int concurrentPerTenant) {
    this.concurrentPerTenant = concurrentPerTenant;
  }

  public int getAsyncThreadCount() {
    return asyncThreadCount;
  }

  private void setAsyncThreadCount(int asyncThreadCount) {
    this.asyncThreadCount = asyncThreadCount;
  }

}
