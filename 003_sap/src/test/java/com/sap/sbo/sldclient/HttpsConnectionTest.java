package com.sap.sbo.sldclient;

import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Collections;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

import org.apache.http.cookie.Cookie;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.junit.Test;

public class HttpsConnectionTest {

    /** A session from a SAML logon (ServiceLayerClient.LoginSAML) goes with the next request. */
    @Test
    public void cookiesGivenBeforeTheFirstRequestAreSent() throws Exception {
        BlockingQueue<String> cookies = new ArrayBlockingQueue<String>(2);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", ex -> {
            cookies.add(String.valueOf(ex.getRequestHeaders().getFirst("Cookie")));
            ex.sendResponseHeaders(204, -1);
            ex.close();
        });
        server.start();
        try {
            HttpsConnection connection = new HttpsConnection();
            connection.resetAllCookies(Collections.<Cookie>singletonList(new BasicClientCookie("B1SESSION", "s1")));
            connection.open("GET", "http://127.0.0.1:" + server.getAddress().getPort() + "/b1s/v1/ssob1s");
            connection.send(null);
            assertEquals(204, connection.getStatusCode());
            assertEquals("B1SESSION=s1", cookies.take());
        } finally {
            server.stop(0);
        }
    }
}
