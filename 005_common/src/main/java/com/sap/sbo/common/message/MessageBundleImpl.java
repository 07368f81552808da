package com.sap.sbo.common.message;

import com.sap.sbo.common.log.Logger;
import com.sap.sbo.common.log.LoggerFactory;

import java.io.IOException;
import java.io.InputStream;
import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.concurrent.atomic.AtomicReference;

import javax.xml.stream.FactoryConfigurationError;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.apache.commons.lang.NullArgumentException;
import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;

/**
 * Implementation of MessageBundle.
 */
final class MessageBundleImpl extends MessageBundle {

    private static final Logger logger = LoggerFactory.getLogger(MessageBundleImpl.class);

    private static final String resourcePackageName = "globalization";

    private static final String resourceFileExtension = ".properties";

    private static final String xmlResourcePattern = "classpath*:" + resourcePackageName + "/*.xml";

    /**
     * Stays null until the first getString call loads all texts for this locale.
     */
    private final AtomicReference<Map<String, String>> messageMaps = new AtomicReference<Map<String, String>>();

    private final Locale locale;

    /**
     * The constructor of class.
     *
     * @param locale the locale of the class
     */
    public MessageBundleImpl(final Locale locale) {
        if (locale == null) {
            throw new NullArgumentException("locale");
        }
        this.locale = locale;
    }

    /**
     * Initialize message bundle.
     */
    private void initialize() {
        // Resources are looked up through this class's own class loader.
        PathMatchingResourcePatternResolver resolver = new PathMatchingResourcePatternResolver(
            MessageBundleImpl.class.getClassLoader());
        Map<String, String> messages = new HashMap<String, String>();
        // Properties are loaded before XML, so an XML text replaces a properties text with the
        // same key. An IOException in the first step skips the second, yet the partial map is
        // still published.
        try {
            initializeResources(resolver, messages);
            initializeSlimFiles(resolver, messages);
        } catch (IOException e) {
            logger.error("Initialize messages error", e);
        }
        // Only the first completed load is published; a concurrent second load is discarded.
        messageMaps.compareAndSet(null, messages);
    }

    /**
     * Initialize slim resources (.xml files).
     * @param resolver the resolver used to find slim files from classpath.
     * @param messages the messages to add found texts
     * @throws IOException if resolve resources error
     * @throws FactoryConfigurationError if create xml reader error
     */
    private void initializeSlimFiles(final PathMatchingResourcePatternResolver resolver,
        final Map<String, String> messages) throws IOException, FactoryConfigurationError {
        Resource[] xmlResources = resolver.getResources(xmlResourcePattern);
        XMLInputFactory inputFactory = XMLInputFactory.newFactory();
        // External entities are not resolved while reading the XML files.
        inputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
        for (Resource xml : xmlResources) {
            try (InputStream stream = xml.getInputStream()) {
                XMLStreamReader reader = inputFactory.createXMLStreamReader(stream, "UTF-8");
                while (reader.hasNext()) {
                    if (reader.isStartElement()) {
                        if ("contentLc".equals(reader.getLocalName())) {
                            // skip the rest of a file written for another language
                            String loc = reader.getElementText();
                            // Entries read before contentLc are already kept.
                            if (!equalsLocale(loc)) {
                                break;
                            }
                        }
                        // The last tK attribute wins; the text comes from the next loC element
                        // wherever it follows. An lo without tK is skipped.
                        if ("lo".equals(reader.getLocalName())) {
                            int attrCount = reader.getAttributeCount();
                            String key = null;
                            for (int i = 0; i < attrCount; i++) {
                                if ("tK".equals(reader.getAttributeLocalName(i))) {
                                    key = reader.getAttributeValue(i);
                                }
                            }
                            if (key != null) {
                                while (reader.hasNext()) {
                                    if (reader.isStartElement() && "loC".equals(reader.getLocalName())) {
                                        messages.put(key, reader.getElementText());
                                        break;
                                    }
                                    reader.next();
                                }
                            }
                        }
                    }
                    reader.next();
                }
                reader.close();
            } catch (XMLStreamException e) {
                logger.error("Parse slim file error", e);
            }
        }
    }

    /**
     * Check whether input string language equals to current.
     * @param loc the language string need to check.
     * @return true for equals
     */
    private boolean equalsLocale(final String loc) {
        // Only zh_CN with "ZH" and en_US with "EN" match, case-sensitively; every other locale
        // gets no XML texts.
        if ((Locale.SIMPLIFIED_CHINESE.equals(locale) && "ZH".equals(loc))
            || (Locale.US.equals(locale) && "EN".equals(loc))) {
            return true;
        }
        return false;
    }

    /**
     * Initialize message resources (.properties file).
     * @param resolver the resolver used to find properties files from classpath
     * @param messages the messages add found texts
     * @throws IOException if resolve resources error
     */
    private void initializeResources(final PathMatchingResourcePatternResolver resolver,
        final Map<String, String> messages) throws IOException {
        String resourceFileSuffix = getResourceFileSuffix();
        String resourceFilePattern = "classpath*:" + resourcePackageName + "/*" + resourceFileSuffix
            + resourceFileExtension;
        Resource[] resources = resolver.getResources(resourceFilePattern);
        for (Resource resource : resources) {
            String fileName = resource.getFilename();
            // Strips suffix and extension: "errors_en_US.properties" has length 23, minus 6 and 11
            // gives 6, base "globalization.errors".
            int endIndex = fileName.length() - resourceFileSuffix.length() - resourceFileExtension.length();
            String baseName = makeBaseName(resourcePackageName, fileName.substring(0, endIndex));
            loadResource(baseName, messages);
        }
    }

    /**
     * Get resource file suffix by locale.
     * @return the resource file suffix
     */
    private String getResourceFileSuffix() {
        // Country is added only after a language and the variant is ignored. A locale without
        // language gives an empty suffix, matching every properties file.
        StringBuffer suffix = new StringBuffer();
        String language = locale.getLanguage();
        if (language.length() > 0) {
            suffix.append('_').append(language);
            String country = locale.getCountry();
            if (country.length() > 0) {
                suffix.append('_').append(country);
            }
        }
        return suffix.toString();
    }

    /**
     * Load the resource form specified resource file and add the messages
     * into messages map.
     * @param baseName the base name of the resource file
     * @param messages the target message to put loaded texts
     */
    private void loadResource(final String baseName, final Map<String, String> messages) {
        ResourceBundle bundle = null;
        try {
            bundle = ResourceBundle.getBundle(baseName, locale);
        } catch (MissingResourceException e) {
            // ignore this exception
            return;
        }
        // getBundle can fall back to a parent or the default locale; only an exact locale match is
        // copied, leaving fallback to the US bundle in getString.
        if (bundle != null && bundle.getLocale().equals(locale)) {
            Enumeration<String> keys = bundle.getKeys();
            while (keys.hasMoreElements()) {
                String key = keys.nextElement();
                // Later files overwrite earlier ones on equal keys.
                messages.put(key, bundle.getString(key));
            }
        }
    }

    /**
     * Join the package name and resource file name into resource bundle
     * base name.
     * @param resourcePackageName the package name of resource
     * @param baseFileName the resource file name
     * @return the resource bundle name
     */
    private static String makeBaseName(final String resourcePackageName, final String baseFileName) {
        return resourcePackageName + "." + baseFileName;
    }

    @Override
    public String getString(final String key, final Object... args) {
        Map<String, String> messages = messageMaps.get();
        if (messages == null) {
            initialize();
            messages = messageMaps.get();
        }
        String value = messages.get(key);
        if (value == null) {
            // A missing key is looked up in the US bundle, which returns the key itself when it
            // lacks it too.
            if (this != fallbackMessageBundle) {
                return fallbackMessageBundle.getString(key, args);
            } else {
                return key;
            }
        }
        // MessageFormat runs only with arguments, so without them quotes and braces in the text
        // come back unchanged.
        if (args != null && args.length > 0) {
            return MessageFormat.format(value, args);
        } else {
            return value;
        }
    }

}
