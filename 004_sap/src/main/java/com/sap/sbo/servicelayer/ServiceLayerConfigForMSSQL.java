/*
 * Finds the service layer by an id read from the local machine configuration file. When preparing,
 * it makes sure the server recorded for that id matches the configured database server before
 * starting the service. The constructor and reload both parse the file into serviceLayerId, which
 * getServiceLayerUrl and prepareServiceLayer then pass to the SLD client. Preparing may stop the
 * local backend service through ServiceLayerController, reassign its service unit, and then start
 * it again, and each failing step returns its own status.
 */
package com.sap.sbo.servicelayer;

import com.sap.sbo.config.ConfigUtils;
import com.sap.sbo.mailer.setting.DatabaseSettings;
import com.sap.sbo.mailer.util.XmlConfigMgr;
import com.sap.sbo.service.OperationStatus;
import com.sap.sbo.sldclient.SLDClient;
import com.sap.sbo.sldclient.SLDClientCreator;

import java.io.File;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.http.HttpStatus;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

public class ServiceLayerConfigForMSSQL extends ServiceLayerConfig {
	private static final OperationStatus ERROR_SL_NOTFOUND = new OperationStatus(false,
			"Backend server not found");

	private static final OperationStatus ERROR_SL_UPDATE_FAILED = new OperationStatus(false,
			"Failed to update backend server");

	private static final OperationStatus ERROR_SL_STOP_FAILED = new OperationStatus(false,
			"Failed to stop backend server");

	private static final OperationStatus ERROR_SL_RESTART_FAILED = new OperationStatus(false,
			"Failed to restart backend server");
	
	private static final String SLIDNODENAME = "ServiceLayerId";
	private static final String SBONODENAME = "SAP Business One";
	protected final Logger logger = LoggerFactory.getLogger(ServiceLayerConfigForMSSQL.class);
	/**
	 * Stays 0 until the file supplies a value, and keeps its earlier value when parsing fails or
	 * no matching leaf is found.
	 */
	private int serviceLayerId = 0;

	public ServiceLayerConfigForMSSQL() {
		readb1localmachine();
	}

	private void readb1localmachine() {
		String confFile = ConfigUtils.getb1localmachinePath();
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// external entities are not needed to read the configuration
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder builder = factory.newDocumentBuilder();
			builder.setEntityResolver(new EntityResolver() {
				@Override
				public InputSource resolveEntity(String publicId, String systemId) {
					// A DTD whose system id contains b1-conf.dtd is swapped for an empty input
					// source, so parsing does not need that file; any other entity falls back to
					// default resolution.
					if (systemId.contains("b1-conf.dtd"))
						return new InputSource(new StringReader(""));
					else
						return null;
				}
			});

			Document doc = builder.parse(new File(confFile));
			NodeList nodes = doc.getElementsByTagName("node");
			int length = nodes.getLength();
			for (int i = 0; i < length; i++) {

				Node n = nodes.item(i);
				String name = n.getAttributes().getNamedItem("name").getNodeValue();
				// Only nodes whose name equals SBONODENAME, ignoring case, are searched; if
				// several ServiceLayerId leaves match, the last one read wins.
				if (SBONODENAME.equalsIgnoreCase(name)) {
					NodeList leaf = ((Element)n).getElementsByTagName("leaf");
					int llen = leaf.getLength();
					for(int j = 0; j < llen; j ++) {
						Node ln = leaf.item(j);
						String lname = ln.getAttributes().getNamedItem("name").getNodeValue();
						if(SLIDNODENAME.equalsIgnoreCase(lname)){
							// Takes the text of the first value element, so text 7 sets
							// serviceLayerId to 7.
							String id = ((Element)ln).getElementsByTagName("value").item(0).getTextContent();
							serviceLayerId = Integer.valueOf(id);
							logger.info("backend id:" + serviceLayerId);
						}
					}
				}
			}
		} catch (Exception e) {
		}
	}

	@Override
	public String getServiceLayerUrl() {
		return SLDClientCreator.sldClient().getServiceLayerUrlById(serviceLayerId);
	}

	@Override
	public OperationStatus prepareServiceLayer() {
		String serviceLayerUrl = getServiceLayerUrl();
		if (serviceLayerUrl == null || serviceLayerUrl.isEmpty()) {
			logger.error("backend not found by id:" + serviceLayerId);
			return ERROR_SL_NOTFOUND;
		} else {
			DatabaseSettings dbs = XmlConfigMgr.INSTANCE.getSettings(DatabaseSettings.class);
			SLDClient sldclient = SLDClientCreator.sldClient();
			String slDBServerInSLD = sldclient.getServiceLayerDBServer(serviceLayerId);
			// A mismatch, such as srvA configured while the SLD records srvB for this id, means
			// the service must be stopped and moved to the unit that serves srvA.
			if (!dbs.getServerName().equals(slDBServerInSLD))
			{
				if (!ServiceLayerController.getInstance().stop()) {
					logger.error("backend stop failed");
					return ERROR_SL_STOP_FAILED;
				}
				// A null unit id, or any update response other than HTTP 200, ends preparation
				// here and leaves the service stopped.
				Integer newSUid = sldclient.getServiceUnitIdByDBServer(dbs.getServerName());
				if (newSUid == null || HttpStatus.SC_OK != sldclient
						.updateServiceLayerServiceUnitId(serviceLayerId, newSUid.intValue()).intValue()) {
					logger.error("backend db server update failed");
					return ERROR_SL_UPDATE_FAILED;
				}
			}
			// Runs whether or not the server changed, so a matching server still gets its service
			// started; start also returns true when the service is already running.
			if (!ServiceLayerController.getInstance().start()) {
				logger.error("backend start failed");
				return ERROR_SL_RESTART_FAILED;
			} else {
				logger.info("backend prepare succeed");
				return OperationStatus.SUCCESS;
			}
		}
	}

	@Override
	public void reload() {
		readb1localmachine();
	}

}
