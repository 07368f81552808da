package com.sap.sbo.common;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;

public final class Resources {

    /**
     * Never changed in place: writers build a copy and swap the reference, so lookups read without
     * taking the lock.
     */
    private static Map<String, ResourceBundle> resources = new HashMap<>();
    private static final Object lock = new Object();

    private static ResourceBundle getResourceBundle(String baseName, Locale locale) {
        // Base name plus locale text, e.g. "messages" with en_US gives "messagesen_US"; a null
        // locale adds nothing.
        String key = baseName + (locale == null ? "" : locale.toString());
        ResourceBundle bundle = resources.get(key);
        if (bundle == null) {
            synchronized (lock) {
                // Checked again under the lock, so two threads that miss together load the bundle
                // only once.
                bundle = resources.get(key);
                if (bundle == null) {
                    // Throws MissingResourceException when no bundle is found, and nothing is
                    // cached then.
                    bundle = ResourceBundle.getBundle(baseName, locale);
                    // Copy, add, then swap, so a map readers already hold never changes.
                    Map<String, ResourceBundle> newResources = new HashMap<>(resources);
                    newResources.put(key, bundle);
                    resources = newResources;
                }
            }
        }
        return bundle;
    }

    /**
     * get string (locale ROOT)
     * <br/>
     * baseName is "messages"
     * @param key
     * @return
     */
    public static String getString(String key) {
        // Single-key forms use base name "messages" and Locale.ROOT.
        return getString("messages", key, Locale.ROOT);
    }

    /**
     * get string (locale ROOT)
     * <br/>
     * baseName is "messages"
     * 
     * @param key
     * @return
     */
    public static String getString(String key, Object... args) {
        // A call with exactly two strings resolves to the baseName/key overload, not to this one
        // with one argument.
        return getString("messages", key, Locale.ROOT, args);
    }

    /**
     * get string (locale ROOT)
     * @param baseName
     * @param key
     * @return
     */
    public static String getString(String baseName, String key) {
        return getString(baseName, key, Locale.ROOT);
    }

    /**
     * get string (locale ROOT)
     * 
     * @param baseName
     * @param key
     * @return
     */
    public static String getString(String baseName, String key, Object... args) {
        return getString(baseName, key, Locale.ROOT, args);
    }

    /**
     * get string
     * <br/>
     * baseName is "messages"
     * @param key
     * @param locale
     * @return
     */
    public static String getString(String key, Locale locale) {
        return getString("messages", key, locale);
    }

    /**
     * get string
     * <br/>
     * baseName is "messages"
     * 
     * @param key
     * @param locale
     * @return
     */
    public static String getString(String key, Locale locale, Object... args) {
        return getString("messages", key, locale, args);
    }

    /**
     * get string
     * @param baseName
     * @param key
     * @param locale
     * @return
     */
    public static String getString(String baseName, String key, Locale locale) {
        // Returns the stored text unformatted, so a percent sign stays literal.
        return getResourceBundle(baseName, locale).getString(key);
    }

    /**
     * get string(String.format(ResourceBundle.getString(), args))
     * @param baseName
     * @param key
     * @param locale
     * @param args
     * @return
     */
    public static String getString(String baseName, String key, Locale locale, Object... args) {
        String text = getResourceBundle(baseName, locale).getString(key);
        // Uses String.format, not MessageFormat, so placeholders are %s style and a literal
        // percent must be written %%.
        return String.format(text, args);
    }

}
