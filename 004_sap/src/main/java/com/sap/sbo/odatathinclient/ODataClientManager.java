package com.sap.sbo.odatathinclient;

import java.util.List;
import java.util.Map;

public interface ODataClientManager {

	 <T> void updateEntity(String entitySetName, T entity);
	
	 <T> void deleteEntity(String uri);
	
	 <T> T addEntity(String entitySetName, T entity);
	
	 <T> T getEntity(String uri, Map<String, Object> parameters, Class<T> type);
	
	 <T> T getEntity(String uri, Class<T> type);
	
	 <T> List<T> query(String uri, Class<T> type);
	
	 <T> List<T> query(String uri, Map<String, Object> parameters, Class<T> type);
	
	 <T> T invokeFunction(String uri, Map<String, Object> parameters, Class<T> type);
	
	 <T> T invokeFunction(String uri, Map<String, Object> parameters, Class<T> type, String httpMethod);
	
	 <T> T invokeAction(String uri, Map<String, Object> parameters, Class<T> type);
	
	 <T> List<T> invokeFunctionReturnList(String uri, Map<String, Object> parameters, Class<T> type);

	 <T> List<T> invokeFunctionReturnList(String uri, Map<String, Object> parameters, Class<T> type, String httpMethod);
	
	 <T> List<T> invokeActionReturnList(String uri, Map<String, Object> parameters, Class<T> type);
	
	 void invokeFunctionNoResult(String uri, Map<String, Object> parameters);
	
	 void invokeActionNoResult(String uri, Map<String, Object> parameters);

	<T> ODataClientRequest<T> createODataClientRequest(String uri, Class<T> type);
	
	ODataClientManager addHeader(String name, String value);
	
	Map<String, String> getCookies();
}
