/*
 * Logs through the library with a request context set in two ways, by LoggerFilter from request
 * headers and by LoggerUtil directly, and then logs once with no context. It reads the log file
 * back to check each line's context columns. The checks count from the end of the file, so the
 * last four lines must be the four written here.
 */
package com.sap.sbo.common.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sap.sbo.common.servlet.filter.LoggerFilter;
import com.sap.sbo.common.util.LoggerUtil;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

public class LoggingTest {

    private static final Logger LOG = LoggerFactory.getLogger(LoggingTest.class);
    /**
     * The test reads this file back, and its first line must be a header with the computer and the
     * PID.
     */
    private static final File LOG_FILE = new File("target/test-logs/common.log");

    @Test
    public void requestContextOfFilterAndUtilReachesTheLogFile() throws Exception {
        MockHttpServletRequest request = new MockHttpServletRequest("GET", "/jobs");
        request.addHeader("requestId", "r-1");
        request.addHeader("traceId", "t-1");
        request.addHeader("tenantId", "acme");
        request.addHeader("userName", "manager");
        request.addHeader("component", "JobService");
        // Inside the chain, the filter has put the header values into LoggerContext. Once doFilter
        // returns, the tenant is null again.
        new LoggerFilter().doFilter(request, new MockHttpServletResponse(), (req, res) -> {
            assertEquals("acme", LoggerContext.getTenantId());
            Map<String, String> bo = new HashMap<>();
            // The business object map adds the ID, type and hash columns, which show as 7, Order
            // and 42 in the expected line.
            bo.put(LoggerBoEntityConvert.BO_ENTITY_ID, "7");
            bo.put(LoggerBoEntityConvert.BO_ENTITY_TYPE, "Order");
            bo.put(LoggerBoEntityConvert.BO_HASH_CODE, "42");
            LOG.info(bo, "in filter");
            LOG.info("filter line");
        });
        assertNull(LoggerContext.getTenantId());

        LoggerUtil.setLoggerContext("t-2", "beta", "clerk", LoggerComponent.SLD);
        LOG.warn("util line");
        LoggerUtil.clearLoggerContext();
        LOG.info("no context line");

        List<String> lines = Files.readAllLines(LOG_FILE.toPath(), StandardCharsets.UTF_8);
        assertTrue(lines.get(0), lines.get(0).startsWith("# Computer:") && lines.get(0).contains("PID:"));
        String filterLine = lines.get(lines.size() - 4);
        String utilLine = lines.get(lines.size() - 2);
        assertEquals("INFO  TraceId[t-1]\tReqId[r-1]\tTenantId[acme]\tUserCode[manager]\tComponent[JobService] "
            + "Genl\tI\tBiz\t\t0 7\tOrder\t42 LoggingTest: in filter", filterLine);
        assertTrue(lines.get(lines.size() - 3), lines.get(lines.size() - 3).endsWith("LoggingTest: filter line"));
        assertTrue(utilLine, utilLine.startsWith("WARN  TraceId[t-2]\tReqId[")
            && utilLine.contains("TenantId[beta]\tUserCode[clerk]\tComponent[SLD]"));
        // With no context the columns stay empty, and this line spells the component label as
        // COMPONENT.
        assertTrue(lines.get(lines.size() - 1), lines.get(lines.size() - 1)
            .startsWith("INFO  TraceId[]\tReqId[]\tTenantId[]\tUserCode[]\tCOMPONENT[]"));
    }
}
