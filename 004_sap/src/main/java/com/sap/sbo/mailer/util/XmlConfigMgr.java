/*
 * Singleton ConfigMgr that stores each settings class as a JAXB XML file in the settings folder,
 * named from the lowercased fully qualified class name plus .xml. A static map keyed by class name
 * caches objects passed to setSettings. getSettings returns a cached object when one is present;
 * otherwise it reads the file or builds a default instance, and it does not add that result to the
 * cache.
 */
package com.sap.sbo.mailer.util;

import com.sap.sbo.config.ConfigUtils;
import com.sap.sbo.mailer.setting.ConfigMgr;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * save/load settings to/from some default location
 */
public enum XmlConfigMgr implements ConfigMgr {
  INSTANCE;

  /**
   * Resolved once when the enum class loads; every file path is built from it.
   */
  public final static String CONFIG_PATH = ConfigUtils.getSettingsFolder();
  private Logger logger = LoggerFactory.getLogger(XmlConfigMgr.class);

  private static final String XML_SUFFIX = ".xml";
  /**
   * Shared by the whole process and keyed by Class.getName(); clearCache empties it or drops one
   * entry, so the next getSettings reads the file again.
   */
  @SuppressWarnings("unchecked")
  private final static Map<String, Object> cache = new HashMap<String, Object>();

  @SuppressWarnings("unchecked")
  @Override
  public <T> T getSettings(Class<T> clazz) {
    T s = (T) cache.get(clazz.getName());
    // For example, com.example.MailSetting maps to the file com.example.mailsetting.xml.
    return s != null ? s : unmarshal(clazz.getName().toLowerCase() + XML_SUFFIX, clazz);
  }

  @Override
  public <T> void setSettings(T settings, Class<T> clazz) {
    // The object is cached even when marshalling failed and only an error was logged.
    marshal(settings, clazz.getName().toLowerCase() + XML_SUFFIX, clazz);
    cache.put(clazz.getName(), settings);
  }

  @Override
  public void clearCache() {
    cache.clear();
  }

  @Override
  public <T> void clearCache(Class<T> clazz) {
    cache.remove(clazz.getName());
  }

  private <T> void marshal(T o, String fileName, Class<T> clazz) {
    try {
      File dir = new File(CONFIG_PATH);
      // Creates the settings folder on the first save so the marshaller can write the file.
      if (!dir.exists()) {
        dir.mkdirs();
      }
      File xmlFile = new File(CONFIG_PATH + File.separator + fileName);
      JAXBContext jaxbContext = JAXBContext.newInstance(clazz);
      Marshaller jaxbMarshaller = jaxbContext.createMarshaller();
      jaxbMarshaller.setProperty(javax.xml.bind.Marshaller.JAXB_FORMATTED_OUTPUT, true);
      jaxbMarshaller.marshal(o, xmlFile);
    } catch (JAXBException e) {
      logger.error("marshal", e);
    }
  }

  @SuppressWarnings("unchecked")
  private <T> T unmarshal(String fileName, Class<T> clazz) {
    File xmlFile = new File(CONFIG_PATH + File.separator + fileName);
    T o = null;
    if (xmlFile.exists()) {
      try (InputStream in = new FileInputStream(xmlFile)) {
        JAXBContext jaxbContext = JAXBContext.newInstance(clazz);
        Unmarshaller jaxbUnmarshaller = jaxbContext.createUnmarshaller();
        // read without DTDs or external entities
        XMLInputFactory xif = XMLInputFactory.newFactory();
        xif.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
        xif.setProperty(XMLInputFactory.SUPPORT_DTD, false);
        XMLStreamReader xsr = xif.createXMLStreamReader(in);
        o = (T) jaxbUnmarshaller.unmarshal(xsr);
        xsr.close();
      } catch (JAXBException | XMLStreamException | IOException e) {
        logger.error("unmarshal", e);
      }
    }
    // Falls back to a new instance from the no-argument constructor when the file is missing or
    // unreadable; the result stays null if that also fails.
    if (o == null) {
      try {
        o = clazz.newInstance();
      } catch (InstantiationException e) {
        logger.error("unmarshal", e);
      } catch (IllegalAccessException e) {
        logger.error("unmarshal", e);
      }
    }
    return o;
  }
}
