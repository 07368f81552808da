/*
 * Operations on one resource whose URI and result type are fixed when the request is made, so each
 * call passes only an entity or parameters; addHeader returns the request so calls can be chained.
 */
package com.sap.sbo.odatathinclient;

import java.util.List;
import java.util.Map;

public interface ODataClientRequest<T>{

	void updateEntity(T t);

	void deleteEntity();

	T addEntity(T t);

	T getEntity(Map<String, Object> params);

	T getEntity();

	List<T> query();

	List<T> query(Map<String, Object> params);

	T invokeFunction(Map<String, Object> params);

	T invokeAction(Map<String, Object> params);

	List<T> invokeFunctionReturnList(Map<String, Object> params);

	List<T> invokeActionReturnList(Map<String, Object> params);

	void invokeFunctionNoResult(Map<String, Object> params);

	void invokeActionNoResult(Map<String, Object> params);

	ODataClientRequest<T> addHeader(String name, String value);
}
