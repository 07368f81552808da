package com.sap.sbo.alert.service;

import com.sap.sbo.config.ConfigUtils;
import com.sap.sbo.mailer.util.OsUtils;

import java.io.FileInputStream;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

public class AlertConfig {
	private final static String SBONODENAME = "SAP Business One";
	private final static String ALERTINTERVAL = "AlertInterval";
	private static AlertConfig instance = null;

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

	// Default alert check interval in seconds
	private int alertWorkerInterval = 60;
	// Thread-pool size
	private int alertThreadPoolSize = 10;
	// Whether this server runs on Linux
	private boolean isLinux = !OsUtils.isWindows();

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
			DocumentBuilder builder = factory.newDocumentBuilder();
			builder.setEntityResolver(new EntityResolver() {
				@Override
				public InputSource resolveEntity(String publicId,
						String systemId) {
					if (systemId.contains("b1-conf.dtd")) {
						return new InputSource(new StringReader(""));
					} else {
						return null;
					}
				}
			});
			Document doc = builder.parse(new FileInputStream(confFile));

			NodeList nodes = doc.getElementsByTagName("node");

			int length = nodes.getLength();
			for (int i = 0; i < length; i++) {
				Node n = nodes.item(i);
				String name = n.getAttributes().getNamedItem("name")
						.getNodeValue();
				if (!SBONODENAME.equalsIgnoreCase(name)) {
					continue;
				}
				NodeList leaf = ((Element) n).getElementsByTagName("leaf");
				int llen = leaf.getLength();
				for (int j = 0; j < llen; j++) {
					Node ln = leaf.item(j);
					String lname = ln.getAttributes().getNamedItem("name")
							.getNodeValue();
					if (!ALERTINTERVAL.equalsIgnoreCase(lname)) {
						continue;
					}
					String interval = ((Element) ln)
							.getElementsByTagName("value").item(0)
							.getTextContent();
					this.setAlertWorkerInterval(Integer.valueOf(interval));
				}
			}

		} catch (Exception e) {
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

	public void reload() {
		readConfig();
	}

}
