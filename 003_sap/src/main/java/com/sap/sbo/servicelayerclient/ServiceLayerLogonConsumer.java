/*
 * An asynchronous response consumer that reports only whether the HTTP status was 200. The body is
 * discarded, and the result stays false when no response arrives.
 */
package com.sap.sbo.servicelayerclient;

import java.nio.CharBuffer;

import org.apache.http.HttpException;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.nio.IOControl;
import org.apache.http.nio.client.methods.AsyncCharConsumer;
import org.apache.http.protocol.HttpContext;

public class ServiceLayerLogonConsumer extends AsyncCharConsumer<Boolean> {

	private boolean result;

	ServiceLayerLogonConsumer() {
		super();
		this.result = false;
	}

	@Override
	protected Boolean buildResult(HttpContext context) {
		return this.result;
	}

	@Override
	protected void onCharReceived(CharBuffer buf, IOControl ioControl) {

	}

	@Override
	protected void onResponseReceived(HttpResponse response) throws HttpException {
		if (response == null) {
			return;
		}
		if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
			// success
			this.result = true;
		}
	}

	@Override
	protected void releaseResources() {

	}

}
