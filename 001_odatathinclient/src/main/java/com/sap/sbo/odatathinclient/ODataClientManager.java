/*
 * Contract for an OData client: entity reads, writes and queries; function and action calls with a
 * list, single or no result; and a per-URI request object. LoginRequiredODataClientManager
 * implements it as a decorator. ODataClientManagerFactory hands out implementations, including
 * proxies that add login retry.
 */
package com.sap.sbo.odatathinclient;

import java.util.List;
import java.util.Map;

public interface ODataClientManager {

	<T> void updateEntity(String entitySetName, T t);

	<T> void deleteEntity(String uri);

	<T> T addEntity(String entitySetName, T t);

	<T> T getEntity(String uri, Map<String, Object> parameters, Class<T> t);
	
	<T> T getEntity(String uri, Class<T> t);

	<T> List<T> query(String uri, Class<T> t);

	<T> List<T> query(String uri, Map<String, Object> parameters, Class<T> t);

	<T> T invokeFunction(String uri, Map<String, Object> parameters, Class<T> t);

	<T> T invokeFunction(String uri, Map<String, Object> parameters,
			Class<T> t, String httpMethod);

	<T> T invokeAction(String uri, Map<String, Object> parameters, Class<T> t);

	<T> List<T> invokeFunctionReturnList(String uri,
			Map<String, Object> parameters, Class<T> t);

	<T> List<T> invokeFunctionReturnList(String uri,
			Map<String, Object> parameters, Class<T> t, String httpMethod);

	<T> List<T> invokeActionReturnList(String uri,
			Map<String, Object> parameters, Class<T> t);

	void invokeFunctionNoResult(String uri, Map<String, Object> parameters);

	void invokeActionNoResult(String uri, Map<String, Object> parameters);
	
	<T> ODataClientRequest<T> createODataClientRequest(String uri, Class<T> t);
	
	/**
	 * Returns a manager so calls can be chained; the login wrapper returns itself here to keep
	 * chained calls wrapped.
	 */
	ODataClientManager addHeader(String key, String value);

	/**
	 * The cookies kept from the server's answers so far (the session), by name.
	 */
	Map<String, String> getCookies();
}
