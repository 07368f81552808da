package com.sap.sbo.workflow;

import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.EnumSet;

import javax.servlet.DispatcherType;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.Test;

public class SLDURLSwitchFilterTest {

    @Test
    public void foreignHostIsRedirectedToSldAndSldHostPasses() throws Exception {
        // the sample machine configuration: SLD at http://127.0.0.1:8081
        System.setProperty("catalina.home", "../stubs/run/op/tomcat");
        Server server = new Server();
        ServerConnector connector = new ServerConnector(server);
        connector.setHost("127.0.0.1");
        server.addConnector(connector);
        ServletContextHandler context = new ServletContextHandler();
        context.addFilter(SLDURLSwitchFilter.class, "/*", EnumSet.of(DispatcherType.REQUEST));
        context.addServlet(new ServletHolder(new HttpServlet() {
            @Override
            protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws java.io.IOException {
                resp.getWriter().print("passed");
            }
        }), "/*");
        server.setHandler(context);
        server.start();
        try {
            int port = connector.getLocalPort();
            String redirected = get(port, "localhost");
            assertTrue(redirected, redirected.startsWith("HTTP/1.1 302"));
            assertTrue(redirected, redirected.contains("Location: http://127.0.0.1:8081/jobs/list\r\n"));
            String passed = get(port, "127.0.0.1");
            assertTrue(passed, passed.startsWith("HTTP/1.1 200") && passed.endsWith("passed"));
        } finally {
            server.stop();
        }
    }

    private static String get(int port, String host) throws Exception {
        try (Socket socket = new Socket("127.0.0.1", port)) {
            OutputStream out = socket.getOutputStream();
            out.write(("GET /jobs/list?x=1 HTTP/1.1\r\nHost: " + host + "\r\nConnection: close\r\n\r\n")
                .getBytes(StandardCharsets.US_ASCII));
            out.flush();
            InputStream in = socket.getInputStream();
            return new String(in.readAllBytes(), StandardCharsets.US_ASCII);
        }
    }
}
