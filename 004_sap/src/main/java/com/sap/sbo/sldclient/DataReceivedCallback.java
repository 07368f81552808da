/*
 * Callback that converts a parsed DOM document into a result of type T.
 */
package com.sap.sbo.sldclient;

import org.w3c.dom.Document;

public interface DataReceivedCallback<T> {
    public T received(Document doc);
}
