/*
 * Decorates an ODataClientManager so that every data call first ensures a login, then delegates
 * unchanged. When isLogin() is false, it logs in through the LoginModule using the wrapped
 * manager. Requests it creates are wrapped twice: once in LoginRequiredODataClientRequest for the
 * same check, and once in a dynamic proxy whose LoginRetryInvocationHandler retries failed calls.
 * addHeader passes through without a login check.
 */
package com.sap.sbo.odatathinclient;

import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Map;

public class LoginRequiredODataClientManager implements ODataClientManager {

	/**
	 * The undecorated manager; login() receives it rather than this wrapper, so calls made during
	 * login skip checkLogin.
	 */
	private final ODataClientManager ocm;
	private final LoginModule loginModule;

	public LoginRequiredODataClientManager(ODataClientManager ocm, LoginModule loginModule) {
		this.ocm = ocm;
		this.loginModule = loginModule;
	}

	@Override
	public Map<String, String> getCookies() {
		// Reading cookies also triggers a login first when none is active.
		checkLogin();
		return ocm.getCookies();
	}

	@Override
	public <T> void updateEntity(String entitySetName, T t) {
		checkLogin();
		ocm.updateEntity(entitySetName, t);
	}

	@Override
	public <T> void deleteEntity(String uri) {
		checkLogin();
		ocm.deleteEntity(uri);
	}

	@Override
	public <T> T addEntity(String entitySetName, T t) {
		checkLogin();
		return ocm.addEntity(entitySetName, t);
	}

	@Override
	public <T> T getEntity(String uri, Map<String, Object> parameters,
			Class<T> t) {
		checkLogin();
		return ocm.getEntity(uri, parameters, t);
	}

	@Override
	public <T> T getEntity(String uri, Class<T> t) {
		checkLogin();
		return ocm.getEntity(uri, t);
	}

	@Override
	public <T> List<T> query(String uri, Class<T> t) {
		checkLogin();
		return ocm.query(uri, t);
	}

	@Override
	public <T> List<T> query(String uri, Map<String, Object> parameters,
			Class<T> t) {
		checkLogin();
		return ocm.query(uri, parameters, t);
	}

	@Override
	public <T> T invokeFunction(String uri, Map<String, Object> parameters,
			Class<T> t) {
		checkLogin();
		return ocm.invokeFunction(uri, parameters, t);
	}

	@Override
	public <T> T invokeFunction(String uri, Map<String, Object> parameters,
			Class<T> t, String httpMethod) {
		checkLogin();
		return ocm.invokeFunction(uri, parameters, t, httpMethod);
	}

	@Override
	public <T> T invokeAction(String uri, Map<String, Object> parameters,
			Class<T> t) {
		checkLogin();
		return ocm.invokeAction(uri, parameters, t);
	}

	@Override
	public <T> List<T> invokeFunctionReturnList(String uri,
			Map<String, Object> parameters, Class<T> t) {
		checkLogin();
		return ocm.invokeFunctionReturnList(uri, parameters, t);
	}

	@Override
	public <T> List<T> invokeFunctionReturnList(String uri,
			Map<String, Object> parameters, Class<T> t, String httpMethod) {
		checkLogin();
		return ocm.invokeFunctionReturnList(uri, parameters, t, httpMethod);
	}

	@Override
	public <T> List<T> invokeActionReturnList(String uri,
			Map<String, Object> parameters, Class<T> t) {
		checkLogin();
		return ocm.invokeActionReturnList(uri, parameters, t);
	}

	@Override
	public void invokeFunctionNoResult(String uri,
			Map<String, Object> parameters) {
		checkLogin();
		ocm.invokeFunctionNoResult(uri, parameters);
	}

	@Override
	public void invokeActionNoResult(String uri, Map<String, Object> parameters) {
		checkLogin();
		ocm.invokeActionNoResult(uri, parameters);
	}

	@Override
	public <T> ODataClientRequest<T> createODataClientRequest(String uri, Class<T> t) {
		// The inner request is created without a login check; the check happens when one of its
		// methods runs.
		ODataClientRequest<T> request = ocm.createODataClientRequest(uri, t);
		LoginRequiredODataClientRequest<T> lrocr = new LoginRequiredODataClientRequest<T>(loginModule, ocm, request);
		// A retry count of 2 allows up to three attempts per call: the first plus two retries.
		LoginRetryInvocationHandler handler = new LoginRetryInvocationHandler(lrocr, loginModule, 2);
		ODataClientRequest proxyObj = (ODataClientRequest) Proxy.newProxyInstance(
				ODataClientRequest.class.getClassLoader(),
				new Class[] { ODataClientRequest.class }, handler);
		// The handler needs the proxy so that a method returning the wrapped object, as addHeader
		// does, hands back the proxy and keeps retries on chained calls.
		handler.setProxyObj(proxyObj);
		return proxyObj;
	}
	
	@Override
	public ODataClientManager addHeader(String name, String value) {
		ocm.addHeader(name, value);
		// Returning this rather than ocm's result keeps later chained calls going through the
		// login check.
		return this;
	}
	
	/**
	 * Double-checked: the unlocked test skips the lock once logged in, and the test inside the
	 * lock stops waiting threads from logging in again after another succeeded. The lock is this
	 * wrapper, so separate wrappers sharing one LoginModule do not serialize against each other.
	 */
	private void checkLogin(){
		if(!loginModule.isLogin()){
			synchronized(this){
				if(!loginModule.isLogin()){
					loginModule.login(ocm);
				}
			}
		}
	}
}
