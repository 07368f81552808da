/*
 * Decorates an ODataClientRequest so that each operation first ensures a login through the
 * LoginModule, then delegates to the wrapped request. The manager passed in is used only for
 * logging in. addHeader skips the check and returns this, which LoginRetryInvocationHandler maps
 * back to its proxy.
 */
package com.sap.sbo.odatathinclient;

import java.util.List;
import java.util.Map;

public class LoginRequiredODataClientRequest<T> implements ODataClientRequest<T> {

	private final LoginModule loginModule;
	/**
	 * Only handed to login(); requests never go through it here.
	 */
	private final ODataClientManager ocm;
	private final ODataClientRequest<T> ocr;

	public LoginRequiredODataClientRequest(LoginModule loginModule,
			ODataClientManager ocm, ODataClientRequest<T> request) {
		this.loginModule = loginModule;
		this.ocm = ocm;
		this.ocr = request;
	}

	/**
	 * Same double-checked pattern as the manager wrapper, but locked on this request object rather
	 * than on the manager wrapper.
	 */
	private void checkLogin() {
		if (!loginModule.isLogin()) {
			synchronized (this) {
				if (!loginModule.isLogin()) {
					loginModule.login(ocm);
				}
			}
		}
	}

	@Override
	public void updateEntity(T t) {
		checkLogin();
		ocr.updateEntity(t);
	}

	@Override
	public void deleteEntity() {
		checkLogin();
		ocr.deleteEntity();
	}

	@Override
	public T addEntity(T t) {
		checkLogin();
		return ocr.addEntity(t);
	}

	@Override
	public T getEntity(Map<String, Object> parameters) {
		checkLogin();
		return ocr.getEntity(parameters);
	}

	@Override
	public T getEntity() {
		checkLogin();
		return ocr.getEntity();
	}

	@Override
	public List<T> query() {
		checkLogin();
		return ocr.query();
	}

	@Override
	public List<T> query(Map<String, Object> parameters) {
		checkLogin();
		return ocr.query(parameters);
	}

	@Override
	public T invokeFunction(Map<String, Object> parameters) {
		checkLogin();
		return ocr.invokeFunction(parameters);
	}

	@Override
	public T invokeAction(Map<String, Object> parameters) {
		checkLogin();
		return ocr.invokeAction(parameters);
	}

	@Override
	public List<T> invokeFunctionReturnList(Map<String, Object> parameters) {
		checkLogin();
		return ocr.invokeFunctionReturnList(parameters);
	}

	@Override
	public List<T> invokeActionReturnList(Map<String, Object> parameters) {
		checkLogin();
		return ocr.invokeActionReturnList(parameters);
	}

	@Override
	public void invokeFunctionNoResult(Map<String, Object> parameters) {
		checkLogin();
		ocr.invokeFunctionNoResult(parameters);
	}

	@Override
	public void invokeActionNoResult(Map<String, Object> parameters) {
		checkLogin();
		ocr.invokeActionNoResult(parameters);
	}
	
	@Override
	public ODataClientRequest<T> addHeader(String name, String value) {
		ocr.addHeader(name, value);
		// Returning this lets the retry handler recognise the result and substitute the proxy.
		return this;
	}
}
