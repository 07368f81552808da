/*
 * Holds per-thread request details (request, trace, tenant, user, component) in a ThreadLocal
 * holder. initialize must run on a thread before any setter takes effect; until then, and after
 * clear, setters do nothing and getters return null. Each thread sees only its own holder, so
 * values set while handling one request are not visible on other threads.
 */
package com.sap.sbo.common.log;

/**
 * 用于管理日志记录所必要的信息
 * 
 *
 */
public class LoggerContext {

	/**
	 * 用于维护日志中的请求信息
	 *
	 */
	private static class LoggerCurrentContext {
        /**请求ID**/
		private String requestId;
		/**调用ID**/
		private String traceId;
		/**租户ID**/
		private String tenantId;
		/**用户ID**/
		private String userCode;
		/**组件名**/
		private String component;
		
		public String getComponent() {
			return component;
		}

		public void setComponent(String component) {
			this.component = component;
		}

		public String getRequestId() {
			return requestId;
		}

		public void setRequestId(String requestId) {
			this.requestId = requestId;
		}

		public String getTraceId() {
			return traceId;
		}

		public void setTraceId(String traceId) {
			this.traceId = traceId;
		}

		public String getTenantId() {
			return tenantId;
		}

		public void setTenantId(String tenantId) {
			this.tenantId = tenantId;
		}

		public String getUserCode() {
			return userCode;
		}

		public void setUserCode(String userCode) {
			this.userCode = userCode;
		}
	}

	/**
	 * One holder per thread; initialize and clear are the only methods that replace it.
	 */
	private final static ThreadLocal<LoggerCurrentContext> local = new ThreadLocal<LoggerCurrentContext>();

	/**
	 * 初始化当前日志记录所必要的信息
	 */
	public static void initialize() {
		// Replaces any holder already on this thread, so values from an earlier initialize are
		// discarded rather than merged.
		local.set(new LoggerCurrentContext());
	}

	/**
	 * 设置当前运行组件
	 * 
	 * @param component 组件名
	 */
	public static void setComponent(String component) {
		// A set without a prior initialize is silently dropped; no holder is created here.
		if (local.get() != null) {
			local.get().setComponent(component);
		}
	}

	/**
	 * 获取当前运行组件
	 * 
	 * @return 组件
	 */
	public static String getComponent() {
		// Returns null both when no holder exists and when the field was never set, so callers
		// cannot tell the two apart.
		return local.get() == null ? null : local.get().getComponent();
	}

	/**
	 * 设置租户ID
	 * 
	 * @param tenantId 租户ID
	 */
	public static void setTenantId(String tenantId) {
		if (local.get() != null) {
			local.get().setTenantId(tenantId);
		}
	}

	/**
	 * 获取租户ID
	 * 
	 * @return 租户ID
	 */
	public static String getTenantId() {
		return local.get() == null ? null : local.get().getTenantId();
	}

	/**
	 * 设置用户ID
	 * 
	 * @param userCode 用户ID
	 */
	public static void setUserCode(String userCode) {
		if (local.get() != null) {
			local.get().setUserCode(userCode);
		}
	}

	/**
	 * 获取用户ID
	 * 
	 * @return 用户ID
	 */
	public static String getUserCode() {
		return local.get() == null ? null : local.get().getUserCode();
	}

	/**
	 * 设置请求ID
	 * 
	 * @param reqId 请求ID
	 */
	public static void setRequestId(String reqId) {
		if (local.get() != null) {
			local.get().setRequestId(reqId);
		}
	}

	/**
	 * 获取请求ID
	 * 
	 * @return 请求ID
	 */
	public static String getRequestId() {
		return local.get() == null ? null : local.get().getRequestId();
	}

	/**
	 * 设置调用ID
	 * 
	 * @param traceId 调用ID
	 */
	public static void setTraceId(String traceId) {
		if (local.get() != null) {
			local.get().setTraceId(traceId);
		}
	}

	/**
	 * 获取调用ID
	 * 
	 * @return 调用ID
	 */
	public static String getTraceId() {
		return local.get() == null ? null : local.get().getTraceId();
	}

	/**
	 * 清除记录请求信息的local变量
	 */
	public static void clear() {
		// Sets the thread's slot to null; on pooled threads, skipping this would leave the
		// previous request's values visible to the next task run on that thread.
		local.set(null);
	}

}
