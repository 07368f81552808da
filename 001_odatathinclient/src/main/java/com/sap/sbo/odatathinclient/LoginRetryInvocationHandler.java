/*
 * Proxy handler that re-invokes each interface method on the target after any failure, up to
 * retryTimes extra attempts. On a 401 or 404 it invalidates the login, so the target's login check
 * signs in again before the retry.
 */
package com.sap.sbo.odatathinclient;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;

public class LoginRetryInvocationHandler implements InvocationHandler {

	private final Object oriObj;
	private int retryTimes = 2;// default retry 2 times
	private Object proxyObj;
	private LoginModule loginModule = null;

	public LoginRetryInvocationHandler(Object oriObj, LoginModule loginModule,
			int retryTimes) {
		this.oriObj = oriObj;
		this.loginModule = loginModule;
		this.retryTimes = retryTimes;
	}

	@Override
	public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
		Throwable lastException = null;
		int retryCount = 0;
		while (true) {
			try {
				Object val = method.invoke(oriObj, args);
				// A target method that returns the target itself yields the proxy instead, so the
				// caller keeps the retry behaviour.
				if (val != oriObj) {
					return val;
				} else {
					return proxyObj;
				}
			} catch (Throwable e) {
				lastException = e;
				// Unwraps the reflection wrapper so the status check and the final throw see the
				// target's own exception.
				if(lastException instanceof InvocationTargetException){
					lastException = ((InvocationTargetException)lastException).getTargetException();
				}
				if(lastException instanceof ODataClientException){
					int httpStatus;
					if((httpStatus = ((ODataClientException) lastException).getHttpStatus()) == HttpURLConnection.HTTP_UNAUTHORIZED
							|| httpStatus == HttpURLConnection.HTTP_NOT_FOUND
							){
						// session no longer valid, force a new login on retry
						loginModule.invalidate();
					}
				}
				// With retryTimes 2, attempts 1 and 2 fail and retry, and a failing attempt 3
				// rethrows its exception. Every exception type is retried, not only 401 and 404.
				if (retryCount < retryTimes) {
					retryCount++;
					continue;
				} else {
					// throw caught exception
					throw lastException;
				}
			}
		}
	}
	
	public void setProxyObj(Object proxyObj) {
		this.proxyObj = proxyObj;
	}
}
