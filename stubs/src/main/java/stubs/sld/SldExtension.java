// Stand-in for the landscape server (SLD): a part added to the stand-in at start. Implementations are
// listed in META-INF/services/stubs.sld.SldExtension and registered by SldServer.start.
package stubs.sld;

public interface SldExtension {
    /**
     * Adds functions (addFunction), raw routes (addRoute) or data (getStore().load) to a starting server.
     */
    void register(SldServer server) throws Exception;
}
