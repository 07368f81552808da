/*
 * Routes EclipseLink session logging to SLF4J/Logback. Each category maps to a LogbackWrapper in
 * LOGGER_MAP that holds a logger plus an EclipseLink level, and a wrapper with no level of its own
 * takes its level from a parent found by the logger's dotted name. The constructor registers the
 * default namespace, and setSession then registers the session namespace followed by one child per
 * EclipseLink category. shouldLog compares an entry's level with the wrapper's effective level,
 * and log maps the entry onto a Logback call with any exception text appended.
 */
package com.sap.sbo.common.orm;

import ch.qos.logback.classic.Level;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.eclipse.persistence.logging.AbstractSessionLog;
import org.eclipse.persistence.logging.SessionLog;
import org.eclipse.persistence.logging.SessionLogEntry;
import org.eclipse.persistence.sessions.Session;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Extend AbstractSessionLog class to write EclipseLink logs through Logback.
 */
public class LogbackSessionLog extends AbstractSessionLog {

    private static final Logger logger = LoggerFactory.getLogger(LogbackSessionLog.class);

    /**
     * Marks a wrapper level or cache as unset, so the effective level has to be looked up from the
     * parent chain.
     */
    public static int NONE_LEVEL = -1;
    public String NAMESPACE = "org.eclipse.persistence";
    /**
     * Registered in the constructor as both category key and logger name, so it becomes the
     * fallback wrapper whenever no session is set.
     */
    public String DEFAULT_NAMESPACE = NAMESPACE + ".default";
    public String SESSION_NAMESPACE = NAMESPACE + ".session";

    /**
     * Maps each EclipseLink category name to its full logger name; it is filled only by
     * addDefaultLogger.
     */
    private final Map<String, String> NAMESPACE_MAP = new HashMap<String, String>();
    /**
     * Keys are categories: the two namespace strings themselves, or short category names such as
     * those in SessionLog.loggerCatagories.
     */
    private final Map<String, LogbackWrapper> LOGGER_MAP = new HashMap<String, LogbackWrapper>();
    private String sessionNameSpace;

    /**
     * Initializing the default logger.
     */
    public LogbackSessionLog() {
        // register default logger.
        this.registerLogger(DEFAULT_NAMESPACE, DEFAULT_NAMESPACE);
    }

    /**
     * Get the level of the LOGGER_MAP by the given category.
     *
     * @param category
     * @return
     */
    public int getLevel(final String category) {
        // A category with no wrapper reports OFF, so callers treat it as disabled.
        int l = SessionLog.OFF;
        LogbackWrapper lw = getWrapper(category);
        if (lw != null) {
            l = lw.getLevel();
        }
        return l;
    }

    /**
     * Set the level of the LOGGER_MAP by the given level and category.
     *
     * @param level
     * @param category
     */
    public void setLevel(final int level, final String category) {

        AccessController.doPrivileged(new PrivilegedAction<Object>() {

            @Override
            public Object run() {
                LogbackWrapper lw = LogbackSessionLog.this.getWrapper(category);
                // Nothing changes unless a wrapper exists and its logger is a Logback classic
                // logger.
                if (lw != null) {
                    Logger log = LogbackSessionLog.getLogbackLogger(lw.getLog());
                    if (log != null) {
                        // Values that trans2Level does not recognise also come back as OFF, so
                        // they are stored as SessionLog.OFF.
                        Level rLevel = LogbackSessionLog.trans2Level(level);

                        if (rLevel == Level.OFF) {
                            lw.setLevel(SessionLog.OFF);
                        } else {
                            // Changing the level clears this wrapper's cached level and those of
                            // its direct children, so they recompute it on the next getLevel.
                            lw.setLevel(level);
                        }
                    }
                }
                return null;
            }
        });

    }

    @Override
    public void setSession(Session session) {
        // The session must be set before registering, because getWrapper, which is also called
        // from the LogbackWrapper constructor, only looks past the default wrapper once a session
        // exists.
        super.setSession(session);

        if (session != null) {
            String logbackSessionName = session.getName();
            if (StringUtils.isNotEmpty(logbackSessionName)) {
                sessionNameSpace = SESSION_NAMESPACE;
            } else {
                // An unnamed session reuses the default namespace, and the wrapper registered in
                // the constructor is replaced.
                sessionNameSpace = DEFAULT_NAMESPACE;
            }

            // The namespace wrapper has to exist before addDefaultLogger, so each category child
            // can find it as its parent by name.
            this.registerLogger(sessionNameSpace, sessionNameSpace);

            // add child logger to session.
            this.addDefaultLogger(sessionNameSpace);
        }
    }

    /**
     * Check if the logger will be log.
     *
     *
     * @param level
     * @param category
     * @return
     */
    public boolean shouldLog(int level, String category) {
        boolean res = false;
        switch (level) {
        case SessionLog.ALL:
            res = true;
            break;
        case SessionLog.OFF:
            res = false;
            break;
        default:
            LogbackWrapper wrapper = getWrapper(category);
            if (wrapper == null) {
                res = false;
            } else {
                // EclipseLink levels rise with severity, so for example a WARNING entry passes
                // against a wrapper whose effective level is INFO, while a FINE entry does not.
                res = level >= wrapper.getLevel();
            }
            break;
        }

        return res;
    }

    /**
     * Logs the message with a category and level.
     */
    public void log(SessionLogEntry entry) {
        // An empty or null namespace falls back to the session namespace wrapper through
        // getWrapper.
        ch.qos.logback.classic.Logger log = getLog(entry.getNameSpace());

        if (log != null) {
            Level logbackLevel = trans2Level(entry.getLevel());
            this.writeLog(entry, logbackLevel, log);
        }
    }

    /**
     * Register a logger to the LOGGER_MAP.
     *
     * @param loggerCategory
     * @param loggerNameSpace
     */
    private void registerLogger(final String loggerCategory, final String loggerNameSpace) {
        // Registering the same category again replaces the earlier wrapper.
        this.LOGGER_MAP.put(loggerCategory,
            new LogbackWrapper(this, loggerCategory, LoggerFactory.getLogger(loggerNameSpace)));
    }

    private LogbackWrapper getWrapper(final String category) {
        LogbackWrapper wrapper = null;

        // With no session set, every category resolves to the default wrapper.
        if (super.getSession() == null) {
            wrapper = this.LOGGER_MAP.get(DEFAULT_NAMESPACE);
            return wrapper;
        }

        wrapper = this.LOGGER_MAP.get(category);
        // The session wrapper is used only for a missing category; an unknown non-empty category
        // gets null, so it is neither logged nor enabled.
        if (wrapper == null && (category == null || category.length() == 0)) {
            wrapper = this.LOGGER_MAP.get(sessionNameSpace);
        }
        return wrapper;
    }

    private ch.qos.logback.classic.Logger getLog(final String category) {

        LogbackWrapper wrapper = getWrapper(category);

        ch.qos.logback.classic.Logger log = null;

        if (wrapper != null) {
            // The cast assumes SLF4J is bound to Logback classic.
            log = (ch.qos.logback.classic.Logger) wrapper.getLog();
        }

        return log;
    }

    /**
     * Build the default child logger.
     *
     * @param loggerNameSpace
     */
    private void addDefaultLogger(final String loggerNameSpace) {
        for (String categorie : SessionLog.loggerCatagories) {
            // For example, category "sql" under "org.eclipse.persistence.session" gets logger name
            // "org.eclipse.persistence.session.sql", and its wrapper's parent is the session
            // wrapper.
            final String nameSpace = loggerNameSpace + "." + categorie;
            this.NAMESPACE_MAP.put(categorie, nameSpace);
            this.registerLogger(categorie, nameSpace);
        }
    }

    private void writeLog(final SessionLogEntry entry, final Level level, final ch.qos.logback.classic.Logger log) {
        // Builder log content.
        String msg = this.builderMessage(entry, level);

        // Maps the EclipseLink level to a Logback logger call.
        // if message level == config output info
        int entryLevel = entry.getLevel();
        // The switch uses the entry's own level, not the translated one; OFF and unknown levels
        // are not written.
        switch (entryLevel) {
        case SessionLog.ALL:
            log.trace(msg);
            break;
        case SessionLog.FINEST:
        case SessionLog.FINER:
        case SessionLog.FINE:
            log.debug(msg);
            break;
        case SessionLog.CONFIG:
        case SessionLog.INFO:
            log.info(msg);
            break;
        case SessionLog.WARNING:
            log.warn(msg);
            break;
        case SessionLog.SEVERE:
            log.error(msg);
            break;
        default:
            break;
        }
    }

    /**
     * Builder log string message.
     *
     */
    private String builderMessage(final SessionLogEntry entry, final Level level) {
        StringBuilder sb = new StringBuilder();
        sb.append(this.formatMessage(entry));
        if (entry.getException() != null) {
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);

            try {
                // ERROR always gets the full stack trace. WARN and lower levels follow
                // shouldLogExceptionStackTrace, and OFF, whose levelInt is above ERROR, gets no
                // exception text.
                if (level.levelInt == Level.ERROR.levelInt) {
                    entry.getException().printStackTrace(pw);
                } else if (level.levelInt <= Level.WARN.levelInt) {
                    if (this.shouldLogExceptionStackTrace()) {
                        entry.getException().printStackTrace(pw);
                    } else {
                        pw.write(entry.getException().toString());
                    }
                }
            } catch (Exception e) {
                logger.error(e.getMessage());
            } finally {
                pw.close();
                // Whatever was written before a failure is still appended, because this runs in
                // finally.
                sb.append(sw.toString());
            }
        }
        return sb.toString();
    }

    /**
     * Returns null when SLF4J is bound to something other than Logback classic, and callers then
     * skip level handling.
     */
    private static Logger getLogbackLogger(Logger log) {
        ch.qos.logback.classic.Logger logger = null;
        if (log instanceof ch.qos.logback.classic.Logger) {
            logger = (ch.qos.logback.classic.Logger) log;
        }
        return logger;
    }

    /**
     * Defines wrapper class for the logger for getting the ability to get the
     * parent
     */
    @SuppressWarnings("unused")
    private static class LogbackWrapper {

        /**
         * The wrapped logger logger.
         */
        private final Logger log;

        /**
         * The name of the logger's category.
         */
        private final String category;

        /**
         * The wrapper of the parent.
         */
        private LogbackWrapper parent;

        /**
         * The list of the children wrappers.
         */
        private List<LogbackWrapper> children = null;

        /**
         * The owning log, used to look up the parent wrapper by name.
         */
        private final LogbackSessionLog sessionLog;

        /**
         * The level of this logger.
         */
        private int level = NONE_LEVEL;

        /**
         * The cached effective level of this logger.
         */
        private int cachedLevel = NONE_LEVEL;

        /**
         * Constructor.
         */
        protected LogbackWrapper(final LogbackSessionLog sessionLog, final String loggerCategory,
            final Logger theLogger) {
            this.sessionLog = sessionLog;
            this.category = loggerCategory;
            this.log = theLogger;
            String parentName = null;
            Logger logbackLogger = LogbackSessionLog.getLogbackLogger(theLogger);
            if (logbackLogger != null) {
                parentName = logbackLogger.getName();
                // Cuts off the last dotted segment, e.g. "org.eclipse.persistence.session.sql"
                // becomes "org.eclipse.persistence.session". A name without a dot yields an empty
                // string and therefore no parent.
                parentName = parentName.substring(0, Math.max(parentName.lastIndexOf('.'), 0));
            }
            // look up the parent wrapper by the name of the logger's parent.
            if (StringUtils.isNotEmpty(parentName)) {

                // The lookup only finds wrappers that were registered earlier, so registration
                // order decides parentage.
                this.parent = this.sessionLog.getWrapper(parentName);
                if (parent != null) {
                    parent.addChild(this);
                }
            } else {
                this.parent = null;
            }
        }

        /**
         * Gets the name of the category.
         */
        protected String getCategory() {
            return category;
        }

        protected void resetCachedLevel() {
            cachedLevel = NONE_LEVEL;
        }

        /**
         * Gets the logger.
         */
        protected Logger getLog() {
            return log;
        }

        /**
         * Gets the level.
         */
        protected int getLevel() {
            // An explicit level wins. Otherwise a cached computed level is used, and failing that
            // the level is computed from the parents and cached until setLevel clears it.
            int res = cachedLevel;
            if (res == NONE_LEVEL) {
                res = level;
                if (res == NONE_LEVEL) {
                    res = computeLevel(NONE_LEVEL);
                    cachedLevel = res;
                }
            }
            return res;
        }

        /**
         * Sets the level.
         */
        protected void setLevel(int level) {
            this.level = level;
            resetCachedLevel();
            if (children != null) {
                for (LogbackWrapper cw : children) {
                    cw.resetCachedLevel();
                }
            }
        }

        /**
         * Add child wrapper
         */
        protected void addChild(LogbackWrapper wrapper) {
            if (children == null) {
                children = new ArrayList<LogbackWrapper>();
            }
            children.add(wrapper);
        }

        /**
         * Calculate the level from the parent if any.
         */
        private int computeLevel(final int localLevel) {
            LogbackWrapper lw = this;
            // Climbs from this wrapper to the nearest ancestor whose level is set. A
            // self-referencing parent ends the walk.
            while ((lw != null) && ((lw == this && localLevel == NONE_LEVEL) || (lw != this && lw.getLevel() == NONE_LEVEL))) {
                LogbackWrapper wrapper = lw.parent;
                if (wrapper != lw) {
                    lw = wrapper;
                } else {
                    lw = null;
                }
            }

            // Without such an ancestor, the effective level is OFF.
            int computedLevel = SessionLog.OFF;
            if (lw != null) {
                computedLevel = lw.getLevel();
                Logger logger = LogbackSessionLog.getLogbackLogger(lw.getLog());
                if (logger == null) {
                    LogbackSessionLog.logger.error("LogbackSessionLog.computeLevel : Logger not found : {} : {} ",
                        lw.getCategory(), lw.getLog());
                } else {
                    //logger should support warn level, otherwise skip print, reset to Off
                    boolean enabled = logger.isWarnEnabled();
                    // If the ancestor's Logback logger has WARN disabled, the level is forced to
                    // OFF, which turns logging off for this category.
                    if (!enabled) {
                        computedLevel = SessionLog.OFF;
                    }
                }
            }

            return computedLevel;
        }
    }

    /**
     * Trans level to Logback level
     *
     * @param level
     * @return
     */
    private static Level trans2Level(final int level) {
        Level logbackLevel = null;
        switch (level) {
        case SessionLog.ALL:
            logbackLevel = Level.ALL;
            break;
        case SessionLog.FINEST:
        case SessionLog.FINER:
        case SessionLog.FINE:
            logbackLevel = Level.DEBUG;
            break;
        case SessionLog.CONFIG:
        case SessionLog.INFO:
            logbackLevel = Level.INFO;
            break;
        case SessionLog.WARNING:
            logbackLevel = Level.WARN;
            break;
        case SessionLog.SEVERE:
            logbackLevel = Level.ERROR;
            break;
        case SessionLog.OFF:
            logbackLevel = Level.OFF;
            break;
        default:
            // Unrecognised EclipseLink levels translate to OFF.
            logbackLevel = Level.OFF;
            break;
        }
        return logbackLevel;
    }

    /**
     * Trans level to EclipseLink level
     *
     * @param level
     * @return
     */
    private static String getEclipseLinkLevel(final int level) {
        switch (level) {
        case SessionLog.ALL:
            return "ALL";
        case SessionLog.FINEST:
            return "FINEST";
        case SessionLog.FINER:
            return "FINER";
        case SessionLog.FINE:
            return "FINE";
        case SessionLog.CONFIG:
            return "CONFIG";
        case SessionLog.INFO:
            return "INFO";
        case SessionLog.WARNING:
            return "WARNING";
        case SessionLog.SEVERE:
            return "SEVERE";
        case SessionLog.OFF:
            return "OFF";
        default:
            // Unrecognised levels are named INFO rather than OFF, unlike trans2Level.
            return "INFO";
        }
    }

}
