package com.sap.sbo.common.message;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Message bundle.
 *
 */
public abstract class MessageBundle {

    /**
     * Fall back message bundle(US).
     */
    protected static final MessageBundle fallbackMessageBundle;

    /**
     * A published map is never modified; each new locale installs a fresh copy, so readers need no
     * lock.
     */
    private static AtomicReference<Map<Locale, MessageBundle>> cache = new AtomicReference<Map<Locale, MessageBundle>>();

    /**
     * Static initializer to prepare default message bundle.
     */
    static {
        // The cache must be set before getInstance runs, or building the US fallback would hit a
        // null map.
        cache.set(new HashMap<Locale, MessageBundle>());

        fallbackMessageBundle = getInstance(Locale.US);
    }

    /**
     * Constructor.
     */
    protected MessageBundle() {
    }

    /**
     * Static accessor to get the fallback Message Bundle.
     *
     * @return Message bundle instance
     */
    public static MessageBundle getInstance() {
        return fallbackMessageBundle;
    }

    /**
     * Get string.
     *
     * @param key  the message key
     * @param args the format arguments for the message
     * @return the formatted message if an entry was found for the key and locale
     */
    public abstract String getString(final String key, final Object... args);

    /**
     * Static accessor to get message bundle for given locale.
     *
     * @param locale Specified locale instance
     * @return Message bundle instance
     */
    public static MessageBundle getInstance(final Locale locale) {
        Map<Locale, MessageBundle> old = cache.get();
        MessageBundle bundle = old.get(locale);
        // Copy-on-write retry: if another thread swapped the map first, the CAS fails, this bundle
        // is dropped and the loop re-reads, so callers share one instance per locale.
        while (bundle == null) {
            bundle = new MessageBundleImpl(locale);
            Map<Locale, MessageBundle> newMap = new HashMap<Locale, MessageBundle>(old.size() + 1);
            newMap.putAll(old);
            newMap.put(locale, bundle);
            cache.compareAndSet(old, newMap);
            old = cache.get();
            bundle = old.get(locale);
        }
        return bundle;
    }

}
