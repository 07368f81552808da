// Stand-in for the maker's parser of the machine configuration file (b1-local-machine.xml).
package com.sap.businessone.saml2.sp.configuration;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Reads the leaves {@code SLDAddress}, {@code ServiceUser} and {@code ServiceUserPassword} of the
 * node named {@code SLD}, in the {@code <node name=..><leaf name=..><value>..</value></leaf>} form.
 * The file defaults to {@code ${catalina.home}/../Conf/b1-local-machine.xml}.
 */
public class B1LocalMachineParser {

    static final String NODE = "SLD";

    private String configFile;
    private String sldAddress;
    private String serviceUser;
    private String serviceUserPass;

    public B1LocalMachineParser() {
        configFile = System.getProperty("catalina.home") + File.separator + ".." + File.separator + "Conf"
            + File.separator + "b1-local-machine.xml";
    }

    public void setConfigFile(String configFile) {
        this.configFile = configFile;
    }

    public void doParse() throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        Document doc;
        try (InputStream in = new FileInputStream(configFile)) {
            doc = factory.newDocumentBuilder().parse(in);
        }
        NodeList nodes = doc.getElementsByTagName("node");
        for (int i = 0; i < nodes.getLength(); i++) {
            Element node = (Element) nodes.item(i);
            if (!NODE.equalsIgnoreCase(node.getAttribute("name"))) {
                continue;
            }
            NodeList leaves = node.getElementsByTagName("leaf");
            for (int j = 0; j < leaves.getLength(); j++) {
                Element leaf = (Element) leaves.item(j);
                NodeList values = leaf.getElementsByTagName("value");
                String value = values.getLength() == 0 ? "" : values.item(0).getTextContent().trim();
                String name = leaf.getAttribute("name");
                if ("SLDAddress".equalsIgnoreCase(name)) {
                    sldAddress = value.replaceAll("/+$", "");
                } else if ("ServiceUser".equalsIgnoreCase(name)) {
                    serviceUser = value;
                } else if ("ServiceUserPassword".equalsIgnoreCase(name)) {
                    serviceUserPass = value;
                }
            }
        }
    }

    /** Base URL of the SLD, without a trailing slash. */
    public String getSLDAddress() {
        return sldAddress;
    }

    public String getServiceUser() {
        return serviceUser;
    }

    public String getServiceUserPass() {
        return serviceUserPass;
    }
}
