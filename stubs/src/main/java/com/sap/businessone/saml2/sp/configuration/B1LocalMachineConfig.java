// Stand-in for the maker's holder of the parsed machine configuration of a web app.
package com.sap.businessone.saml2.sp.configuration;

import javax.servlet.ServletContext;

import org.slf4j.LoggerFactory;

/**
 * Parses the machine configuration once (default file, see {@link B1LocalMachineParser}) and hands
 * out the parser. A file that cannot be read leaves the parser empty (no SLD address, no service
 * user) and is logged.
 */
public class B1LocalMachineConfig {

    private static volatile B1LocalMachineParser parser;

    public static synchronized void doInit(ServletContext context) {
        B1LocalMachineParser p = new B1LocalMachineParser();
        try {
            p.doParse();
        } catch (Exception e) {
            LoggerFactory.getLogger(B1LocalMachineConfig.class).error("Cannot read the machine configuration: {}", e.toString());
        }
        parser = p;
    }

    public static B1LocalMachineParser getB1LocalMachineParser() {
        if (parser == null) {
            doInit(null);
        }
        return parser;
    }
}
