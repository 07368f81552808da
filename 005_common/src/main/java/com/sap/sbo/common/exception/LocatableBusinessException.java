package com.sap.sbo.common.exception;

/**
 * 表示可以定位的业务异常类
 * 
 * <p>该类主要包含异常路径
 */
public class LocatableBusinessException extends BusinessException {
	
	/**
	 * Set once by every constructor and never changed afterwards. It may be null, because no
	 * constructor checks it.
	 */
	private static final long serialVersionUID = 4541316030093883238L;
	private final String path;


    /**
     * 构造函数
     * 
     * @param path 该异常来源路径
     * @param errorCode  消息码
     */
    public LocatableBusinessException(String path, String errorCode) {
        super(errorCode);
        this.path = path;
    }

    /**
     * 构造函数
     *
     * 
     * @param path 该异常来源路径
     * @param errorCode 消息码
     * @param params  参数数组
     */
    public LocatableBusinessException(String path, String errorCode, Object... params) {
        // A call with only path and errorCode picks the two-argument constructor above, not this
        // one, because Java prefers the fixed-arity form.
        super(errorCode, params);
        this.path = path;
    }

    /**
     * 构造函数
     * 
     * @param path 该异常来源路径
     * @param errorCode 消息码
     * @param cause 异常
     */
    public LocatableBusinessException(String path, String errorCode, Throwable cause) {
        // A Throwable third argument selects this constructor over the varargs one, so it becomes
        // the cause rather than a message parameter.
        super(errorCode, cause);
        this.path = path;
    }

    /**
     * 构造函数
     * 
     * @param path 该异常来源路径
     * @param errorCode 消息码
     * @param cause 异常
     * @param params 参数数组
     */
    public LocatableBusinessException(String path, String errorCode, Throwable cause, Object... params) {
        super(errorCode, cause, params);
        this.path = path;
    }

    /**
     * 获取路径信息
     * @return 路径信息
     */
    public String getPath() {
        return path;
    }

}
