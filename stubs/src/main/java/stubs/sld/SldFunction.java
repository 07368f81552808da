// Stand-in for the landscape server (SLD): a function import of the OData service.
package stubs.sld;

import com.sun.net.httpserver.HttpExchange;

import java.util.Map;

public interface SldFunction {
    /**
     * @param params the call's parameters: the query options with their quotes removed and URL-decoded,
     *        then the fields of a JSON object body
     * @return null (204), a String, Number or Boolean (sent under the function's name), a Map (an
     *         entity or complex value) or a List of them
     */
    Object call(Map<String, Object> params, HttpExchange exchange) throws SldException;
}
