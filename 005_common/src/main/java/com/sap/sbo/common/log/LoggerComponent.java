package com.sap.sbo.common.log;

/**
 * 统一定义组件类型
 * 
 *
 */
public class LoggerComponent {
	/**SLD**/
    public static final String SLD = "SLD";
    /**服务框架SFA**/
    public static final String SFA = "SFA";
    /**Job服务**/
    public static final String JOB_SERVICES = "JobService";
    /**分发**/
    public static final String DISPATCHER = "Dispatcher";
    /**邮件服务**/
    public static final String MAIL_SERVICE = "MailService";
    /**RabbitMQ**/
    public static final String RABBIT_MQ = "RabbitMQ";
    /**服务**/
    public static final String SERVER_DAEMON = "ServerDaemon";
    /**SLD Agent**/
    public static final String SLD_AGENT = "SLDAgent";
}
