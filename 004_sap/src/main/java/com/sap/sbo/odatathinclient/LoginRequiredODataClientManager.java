package com.sap.sbo.odatathinclient;

import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Map;

public class LoginRequiredODataClientManager implements ODataClientManager {

	private final ODataClientManager ocm;
	private final LoginModule loginModule;

	public  LoginRequiredODataClientManager(ODataClientManager ocm, LoginModule loginModule) {
		super();
		this.ocm = ocm;
		this.loginModule = loginModule;
	}

	@Override
	public Map<String, String> getCookies() {
		checkLogin();
		return ocm.getCookies();
	}

	@Override
	public <T> void updateEntity(String entitySetName, T entity) {
		checkLogin();
		ocm.updateEntity(entitySetName, entity);
	}

	@Override
	public <T> void deleteEntity(String uri) {
		checkLogin();
		ocm.deleteEntity(uri);
	}

	@Override
	public <T> T addEntity(String entitySetName, T entity) {
		checkLogin();
		return ocm.addEntity(entitySetName, entity);
	}

	@Override
	public <T> T getEntity(String uri, Map<String, Object> parameters, Class<T> type) {
		checkLogin();
		return ocm.getEntity(uri, parameters, type);
	}

	@Override
	public <T> T getEntity(String uri, Class<T> type) {
		checkLogin();
		return ocm.getEntity(uri, type);
	}

	@Override
	public <T> List<T> query(String uri, Class<T> type) {
		checkLogin();
		return ocm.query(uri, type);
	}

	@Override
	public <T> List<T> query(String uri, Map<String, Object> parameters, Class<T> type) {
		checkLogin();
		return ocm.query(uri, parameters, type);
	}

	@Override
	public <T> T invokeFunction(String uri, Map<String, Object> parameters, Class<T> type) {
		checkLogin();
		return ocm.invokeFunction(uri, parameters, type);
	}

	@Override
	public <T> T invokeFunction(String uri, Map<String, Object> parameters, Class<T> type, String httpMethod) {
		checkLogin();
		return ocm.invokeFunction(uri, parameters, type, httpMethod);
	}

	@Override
	public <T> T invokeAction(String uri, Map<String, Object> parameters, Class<T> type) {
		checkLogin();
		return ocm.invokeAction(uri, parameters, type);
	}

	@Override
	public <T> List<T> invokeFunctionReturnList(String uri, Map<String, Object> parameters, Class<T> type) {
		checkLogin();
		return ocm.invokeFunctionReturnList(uri, parameters, type);
	}

	@Override
	public <T> List<T> invokeFunctionReturnList(
		String uri, Map<String, Object> parameters, 
		Class<T> type, String httpMethod)
	{
			checkLogin();
			return ocm.invokeFunctionReturnList(uri, 
		parameters, type, httpMethod);
	}


	@Override
	public <T> List<T> invokeActionReturnList(String uri, Map<String, Object> parameters, Class<T> type) {
		checkLogin();
		return ocm.invokeActionReturnList(uri, parameters, type);
	}

	@Override
	public void invokeFunctionNoResult(String uri, Map<String, Object> parameters) {
		checkLogin();
		ocm.invokeFunctionNoResult(uri, parameters);
	}

	@Override
	public void invokeActionNoResult(String uri, Map<String, Object> parameters) {
		checkLogin();
		ocm.invokeActionNoResult(uri, parameters);
	}

	@Override
	public <T> ODataClientRequest<T> createODataClientRequest(String uri, Class<T> type) {
		ODataClientRequest<T> request = ocm.createODataClientRequest(uri, type);
    	LoginRequiredODataClientRequest<T> lrocr = new LoginRequiredODataClientRequest<T>(loginModule, ocm, request);
    	LoginRetryInvocationHandler handler = new LoginRetryInvocationHandler(lrocr, loginModule, 2);
    	ODataClientRequest proxyObj = (ODataClientRequest) Proxy.newProxyInstance(ODataClientRequest.class.getClassLoader(), new Class[] {ODataClientRequest.class}, handler);
        handler.setProxyObj(proxyObj);
		return proxyObj;
	}

	@Override
	public ODataClientManager addHeader(String name, String value) {
		ocm.addHeader(name, value);
		return this;
	}

	private void checkLogin() {
		if (!loginModule.isLogin()) {
			synchronized (this) {
				if (!loginModule.isLogin()) {
					loginModule.login(ocm);
				}
			}
		}
	}

}
