/*
 * Declares one callback, needHandshake, taking no arguments and returning nothing.
 */
package com.sap.sbo.od.sld;

public interface RelogonExtensionListener {
	void needHandshake();
}
