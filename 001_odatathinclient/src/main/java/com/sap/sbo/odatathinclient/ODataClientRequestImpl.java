/*
 * Binds a manager to one URI and result type and forwards every operation to it, passing the
 * stored uri as the path and the stored type as the result class; it holds no other state.
 */
package com.sap.sbo.odatathinclient;

import java.util.List;
import java.util.Map;

public class ODataClientRequestImpl<T> implements ODataClientRequest<T> {

	private final Class<T> type;
	private final String uri;
	/**
	 * Not held exclusively: anything else that holds this manager also sees headers added through
	 * it.
	 */
	private final ODataClientManager ocm;

	public ODataClientRequestImpl(ODataClientManager ocm, String uri,
			Class<T> type) {
		this.ocm = ocm;
		this.type = type;
		this.uri = uri;
	}

	@Override
	public void updateEntity(T t) {
		// The stored uri is passed as the entity set name, so updates and adds go to the same path
		// as reads.
		this.ocm.updateEntity(this.uri, t);
	}

	@Override
	public void deleteEntity() {
		this.ocm.deleteEntity(this.uri);
	}

	@Override
	public T addEntity(T t) {
		return this.ocm.addEntity(this.uri, t);
	}

	@Override
	public T getEntity(Map<String, Object> params) {
		return this.ocm.getEntity(this.uri, params, this.type);
	}

	@Override
	public T getEntity() {
		return this.ocm.getEntity(this.uri, this.type);
	}

	@Override
	public List<T> query() {
		return this.ocm.query(this.uri, this.type);
	}

	@Override
	public List<T> query(Map<String, Object> params) {
		return this.ocm.query(this.uri, params, this.type);
	}

	@Override
	public T invokeFunction(Map<String, Object> params) {
		return this.ocm.invokeFunction(this.uri, params, this.type);
	}

	@Override
	public T invokeAction(Map<String, Object> params) {
		return this.ocm.invokeAction(this.uri, params, this.type);
	}

	@Override
	public List<T> invokeFunctionReturnList(Map<String, Object> params) {
		return this.ocm.invokeFunctionReturnList(this.uri, params, this.type);
	}

	@Override
	public List<T> invokeActionReturnList(Map<String, Object> params) {
		return this.ocm.invokeActionReturnList(this.uri, params, this.type);
	}

	@Override
	public void invokeFunctionNoResult(Map<String, Object> params) {
		this.ocm.invokeFunctionNoResult(this.uri, params);
	}

	@Override
	public void invokeActionNoResult(Map<String, Object> params) {
		this.ocm.invokeActionNoResult(this.uri, params);
	}
	
	@Override
	public ODataClientRequest<T> addHeader(String name, String value) {
		// The header is stored on the manager, so it holds for every later call through it; this
		// request is returned instead of the manager's result, which keeps the chain typed.
		this.ocm.addHeader(name, value);
		return this;
	}
}
