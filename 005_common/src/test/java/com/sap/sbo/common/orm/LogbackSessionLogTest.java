/*
 * Tests LogbackSessionLog, which passes org.eclipse.persistence session logging to Logback. The
 * session level holds for every category unless a category gets its own level. An entry reaches
 * the Logback logger named after its category.
 */
package com.sap.sbo.common.orm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;

import org.eclipse.persistence.logging.SessionLog;
import org.eclipse.persistence.logging.SessionLogEntry;
import org.eclipse.persistence.sessions.DatabaseLogin;
import org.eclipse.persistence.sessions.DatabaseSession;
import org.eclipse.persistence.sessions.Project;
import org.junit.Test;
import org.slf4j.LoggerFactory;

public class LogbackSessionLogTest {

    @Test
    public void categoriesInheritTheSessionLevelAndLogThroughLogback() {
        LogbackSessionLog log = new LogbackSessionLog();
        DatabaseSession session = new Project(new DatabaseLogin()).createDatabaseSession();
        session.setName("jobs");
        log.setSession(session);
        // A level set without a category applies to every known category.
        log.setLevel(SessionLog.WARNING);

        assertTrue(log.shouldLog(SessionLog.SEVERE, null));
        assertTrue(log.shouldLog(SessionLog.SEVERE, SessionLog.SQL));
        assertFalse(log.shouldLog(SessionLog.INFO, SessionLog.SQL));
        // An unknown category logs nothing, even at SEVERE.
        assertFalse(log.shouldLog(SessionLog.SEVERE, "no-such-category"));

        // Lowering only SQL to FINE leaves CONNECTION at WARNING.
        log.setLevel(SessionLog.FINE, SessionLog.SQL);
        assertTrue(log.shouldLog(SessionLog.FINE, SessionLog.SQL));
        assertFalse(log.shouldLog(SessionLog.FINE, SessionLog.CONNECTION));

        ListAppender<ILoggingEvent> events = new ListAppender<>();
        events.start();
        ((Logger) LoggerFactory.getLogger("org.eclipse.persistence.session.sql")).addAppender(events);
        SessionLogEntry entry = new SessionLogEntry(null, SessionLog.WARNING, SessionLog.SQL, null);
        entry.setMessage("select 1");
        log.log(entry);
        assertEquals(1, events.list.size());
        assertTrue(events.list.get(0).getFormattedMessage().contains("select 1"));
        // The session level WARNING is written as Logback WARN.
        assertEquals("WARN", events.list.get(0).getLevel().toString());
    }
}
