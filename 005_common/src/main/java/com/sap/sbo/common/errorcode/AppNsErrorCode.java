/*
 * Holds error code strings as public compile-time constants. javac inlines each value into the
 * classes that use it, so a changed value needs those classes rebuilt as well. The values fall
 * into runs: P103B02003 to 02020, 10000 to 10038, 20000 and 20001, and 30000 to 30048. After these
 * come the single values 40001, 50001, 50002 and 93125. Constants are declared in ascending value
 * order and each value appears only once in the class, so a code maps to exactly one constant
 * here; a new constant should take an unused value.
 */
package com.sap.sbo.common.errorcode;

/**
 * C5bs Ns模块的错误码常量类.
 */
public final class AppNsErrorCode {

	/**
	 * Private, and the class is final, so the type cannot be instantiated or extended; it only
	 * groups the constants.
	 */
	private AppNsErrorCode() {

	}

	/**
	 * Has no Javadoc; its value opens the 02xxx run, and the constants below it take 02004 onward
	 * in declaration order.
	 */
	public static final String SAMPLE_ERROR_CODE = "P103B02003";
	
	/**
	 * 非法的线索描述(线索描述不可为空)
	 */
	public static final String LEADS_NO_DESCRIPTION_ERROR = "P103B02004";

	/**
	 * This constant and the next two have no Javadoc. Their values, 02005, 02006 and 02007, fill
	 * the gap between LEADS_NO_DESCRIPTION_ERROR (02004) and NO_BO_TYPE_ERROR (02008).
	 */
	public static final String APPROVAL_DELETE_ERROR = "P103B02005";

	public static final String APPROVAL_TITLE_DUPLICATED = "P103B02006";

	public static final String APPROVAL_ORIGINATOR_INVALID = "P103B02007";
	/**
	 * 未定义BO Type
	 */
	public static final String NO_BO_TYPE_ERROR = "P103B02008";
	
	/**
	 * 无读取该BO的权限
	 */
	public static final String NO_PERMISSION_ERROR = "P103B02009";
   /**
    * BO不存在
    */
	public static final String BO_NOT_EXIST_ERROR = "P103B02010";
	
	/**
	 * 无静态授权模式分配动态授权
	 */
	public static final String NO_PERMISSION_ASSIGN_DYNAMIC = "P103B02011";
	
	/**
	 * 无效动态授权ID
	 */
	public static final String INVALID_DYANMICPERMISSION_ID = "P103B02012";
	
	/**
	 * 无效ROLE
	 */
	public static final String INVALID_ROLE_ID = "P103B02013";
	
	/**
	 * 无效静态授权option
	 */
	public static final String INVALID_OPTION_ID = "P103B02014";
	
	/**
	 * 非默认ROLE
	 */
	public static final String NOT_DEFAULT_ROLE = "P103B02015";
	
	/**
	 * 缺少参数
	 */
	public static final String MISSING_ARGUMENT = "P103B02016";
	
	/**
	 * ROLE名字为空
	 */
	public static final String EMPTY_ROLE_NAME = "P103B02017";
	
	/**
	 * 重复的ROLE名字
	 */
	public static final String DUPLICATE_ROLE_NAME = "P103B02018";
	
	/**
	 * 默认ROLE
	 */
	public static final String DEFAULT_ROLE = "P103B02019";
	
	/**
	 * 使用中ROLE
	 */
	public static final String ROLE_IS_USED = "P103B02020";
	
	/**
	 * Has no Javadoc; its value starts the 10xxx run, which continues without gaps through
	 * CONVERTFAILED at 10038.
	 */
	public static final String USER_NOT_UNLOCK = "P103B10000";

	/**
	 * 用户未被锁定
	 */
	public static final String USER_NOT_LOCK = "P103B10001";

	/**
	 * 无法转为正常用户
	 */
	public static final String NOT_TO_NORMAL_USER = "P103B10002";

	/**
	 * 无法转为正式用户
	 */
	public static final String NOT_TO_KEYUSER = "P103B10003";

	/**
	 * Has no Javadoc; its value 10004 sits in order between NOT_TO_KEYUSER (10003) and
	 * KEYUSER_UPDATE_PERM (10005).
	 */
	public static final String NOT_VIEWRESPRICELIST = "P103B10004";

	/**
	 * 升级过程中出现错误
	 */
	public static final String KEYUSER_UPDATE_PERM = "P103B10005";

	/**
	 * 索引无效
	 */
	public static final String INVALIDA_INDEX = "P103B10006";

	/**
	 * 参数无效
	 */
	public static final String INVALIDA_ARG = "P103B10007";

	/**
	 * 创建正式用户失败
	 */
	public static final String KEYUSER_CREATE = "P103B10008";

	/**
	 * 创建用户失败
	 */
	public static final String CREATE_FAILED = "P103B10009";

	/**
	 * 用户调用创建方法但是email为空
	 */
	public static final String EMAIL_EMPTY_ERROR = "P103B10010";

	/**
	 * 用户调用创建方法但是email无效
	 */
	public static final String EMAIL_FORMAT_ERROR = "P103B10011";

	/**
	 * 用户已存在
	 */
	public static final String USER_ALREADY_EXISTS = "P103B10012";

	/**
	 * 更新正式用户失败
	 */
	public static final String KEYUSER_UPDATE = "P103B10013";

	/**
	 * 更新用户失败
	 */
	public static final String UPDATE_FAILED = "P103B10014";

	/**
	 * 不能删除自己
	 */
	public static final String DELETE_SELF = "P103B10015";

	/**
	 * 删除正式用户失败
	 */
	public static final String KEYUSER_DELETE = "P103B10016";

	/**
	 * 无法删除用户
	 */
	public static final String DELETE_FAILED = "P103B10017";

	/**
	 * 无效的电话号码
	 */
	public static final String INVAILD_PHONENUM = "P103B10018";

	/**
	 * 用户不存在
	 */
	public static final String USER_NOT_EXIST_ERROR = "P103B10019";

	/**
	 * 查询时的参数无效
	 */
	public static final String INVALIDA_BOIDENTIFIER = "P103B10020";

	/**
	 * 密码为空
	 */
	public static final String PASSWORD_EMPTY_ERROR = "P103B10021";

	/**
	 * 不是正式用户
	 */
	public static final String NOT_KEYUSER_ERROR = "P103B10022";

	/**
	 * 通过验证但是不能改密码
	 */
	public static final String CHANGE_PASSWORD_FAIL = "P103B10023";

	/**
	 * 新密码为空
	 */
	public static final String NEW_PW_EMPTY_ERROR = "P103B10024";

	/**
	 * 老密码为空
	 */
	public static final String OLD_PW_EMPTY_ERROR = "P103B10025";

	/**
	 * 新密码和老密码相同
	 */
	public static final String SAME_PASSWORD_ERROR = "P103B10026";

	/**
	 * 邮箱重复
	 */
	public static final String EMAIL_DUPLICATE = "P103B10027";

	/**
	 * 密码错误
	 */
	public static final String PASSWORD_INCORRECT = "P103B10028";

	/**
	 * 调用Bo的createBo方法
	 */
	public static final String CALL_CREATE_METHOD = "P103B10029";

	/**
	 * 调用Bo的updateBo方法
	 */
	public static final String CALL_UPDATE_METHOD = "P103B10030";
	
	/**
	 * reflection调用getXX方法错误
	 */
	public static final String NO_READ_METHOD = "P103B10031";
	
	/**
	 * 读取失败
	 */
	public static final String READ_FAILED = "P103B10032";
	
	/**
	 * 空的BO entity key信息
	 */
	public static final String NULL_BO_ENTITY_KEY = "P103B10033";
	
	/**
	 * 图片上传失败
	 */
	public static final String IMAGE_UPLOAD_FAILED = "P103B10034";
	
	/**
	 * 附件不存在
	 */
	public static final String ATACHMENT_NOT_FOUND = "P103B10035";
	
	/**
	 * 消息队列服务器不可用
	 */
	public static final String QUEUE_SERVER_UNAVAILABLE = "P103B10036";

	/**
	 * 无效的Excel模板
	 */
	public static final String INVALID_EXCEL_TEMPLATE = "P103B10037";
	
	/**
	 * 转换错误
	 */
	public static final String CONVERTFAILED = "P103B10038";
	
	/**
	 * 非法操作
	 */
	public static final String ILLEGAL_ACTION = "P103B20000";
	
	/**
	 * 企业组织设置用户顺序信息不完整.
	 */
	public static final String COMPANY_SETTING_INVALID = "P103B20001";
	/**
	 * 事项不存在
	 */
	public static final String MEMO_NOT_EXIST = "P103B30000";

	/**
	 * 不支持的审批状态
	 */
	public static final String MEMO_STATUS_INVALID = "P103B30001";

	/**
	 * 结束日期不为空
	 */
	public static final String MEMO_ENDDATE_NOT_EMPTY = "P103B30002";

	/**
	 * 描述不为空
	 */
	public static final String MEMO_DESCRIPT_NOT_EMPTY = "P103B30003";
	
	/**
	 * 工作任务类型不为空
	 */
	public static final String MEMO_TYPE_NOT_EMPTY = "P103B30004";
	
	/**
	 * 签核人不存在
	 */
	public static final String MEMO_ASSIGNEE_NOT_EXIST = "P103B30005";

	/**
	 * 没有权限读取事项
	 */
	public static final String MEMO_NOAUTHOR_READ = "P103B30006";

	/**
	 * 没有权限修改事项
	 */
	public static final String MEMO_NOAUTHOR_WRITE = "P103B30007";

	/**
	 * 签核不允许删除
	 */
	public static final String MEMO_APPV_NOT_DELETE = "P103B30008";

	/**
	 * 签核已结束
	 */
	public static final String MEMO_APPV_HAVE_DONE = "P103B30009";

	/**
	 * 任务已结束
	 */
	public static final String MEMO_ACT_HAVE_DONE = "P103B30010";

	/**
	 * 签核事项不能结束任务
	 */
	public static final String MEMO_APPV_CAN_NOT_DONE = "P103B30011";

	/**
	 * 工作任务类型不能为签核
	 */
	public static final String MEMO_TYPE_NOT_APPROVE = "P103B30012";

	/**
	 * 无权查看该签核
	 */
	public static final String MEMO_NO_PERMISSION_APPV = "P103B30013";
	
	/**
	 * 无效的正文/艺文参数
	 */
	public static final String MEMO_INVALID_DOC_TYPE = "P103B30014";
	
	/**
	 * 所加载的正文/艺文对象不存在
	 */
	public static final String MEMO_BO_NOT_FOUND = "P103B30015";
	
	/**
	 * 新增所指定附件不存在
	 */
	public static final String MEMO_ATTACH_NOT_EXIST = "P103B30016";
	
	/**
	 * 签核不允许创建
	 */
	public static final String MEMO_APPROVE_NOT_CREATE = "P103B30017";
	
	/**
	 * 签核不允许再次开始
	 */
	public static final String MEMO_APPROVE_NOT_REOPEN = "P103B30018";
	
	/**
	 *  必须审批完签核任务
	 */
	public static final String MEMO_ITEM_NOT_DONE = "P103B30019";
	
	/**
	 *  创建签核提交正文的FEED消息
	 */
	public static final String MEMO_FEED_CREATEAPPROV = "P103B30020";
	
    /**
     * 创建非签核事项提交正文的FEED消息
     */
	public static final String MEMO_FEED_CREATEACT = "P103B30021";

    /**
     * 创建非签核事项修改正文的FEED消息
     */
	public static final String MEMO_FEED_UPDATEACT = "P103B30022";
	/**
     * 签核更新事项正文时创建FEED消息
     */
	public static final String MEMO_FEED_UPDATEBOACT = "P103B30023";

    /**
     * 非签核事项提交艺文的FEED消息
     */
	public static final String MEMO_FEED_CREATEBOACT = "P103B30024";

    /**
     * 非签核事项删除艺文的FEED消息
     */
	public static final String MEMO_FEED_DELETEBOACT = "P103B30025";
	/**
     * 签核事项批准时FEED消息
     */
	public static final String MEMO_FEED_UPDATEBOAPPR = "P103B30026";

    /**
     * 签核事项拒绝正文时FEED消息
     */
	public static final String MEMO_FEED_UPDATEBOREJ = "P103B30027";

    /**
     * 签核事项完成时FEED消息
     */
	public static final String MEMO_FEED_UPDATEBODONE = "P103B30028";

    /**
     * 非签核事项完成艺文时的FEED消息
     */
	public static final String MEMO_FEED_DONEINBO = "P103B30029";
	/**
     * 非签核事项REOPEN时FEED消息
     */
	public static final String MEMO_FEED_REOPENINBO = "P103B30030";

    /**
     * 非签核事项approve时的FEED消息
     */
	public static final String MEMO_FEED_APPROVINBO = "P103B30031";

    /**
     * 非签核事项reject时的FEED消息
     */
	public static final String MEMO_FEED_REJECTINBO = "P103B30032";

    /**
     * 签核事项reopen时的FEED消息
     */
	public static final String MEMO_FEED_UPDATEBOREOPEN = "P103B30033";
	/**
	 * 事项授权关系重复异常
	 */
	public static final String MEMO_AUTHORIZED_EXIST = "P103B30034";

    /**
     * 事项授权时授权信息不全
     */
	public static final String MEMO_AUTHORIZED_CREATE = "P103B30035";
	/**
	 * 事项联合授权项中更新失败
	 */
	public static final String MEMO_AUTHORIZED_GRANTF = "P103B30036";

    /**
     * 事项联合授权项在回滚失败
     */
	public static final String MEMO_AUTHORIZED_GRANTR = "P103B30037";

	/**
	 * Has no Javadoc; its value 30038 follows MEMO_AUTHORIZED_GRANTR (30037), so the 30xxx run
	 * stays unbroken.
	 */
	public static final String MEMO_AUTHORIZED_GRANTI = "P103B30038";
	/**
	 * 描述Label不为空
	 */
	public static final String MEMO_DESCRIPTIONLABEL = "P103B30039";
	
	/**
	 * 附件内容不为空
	 */
	public static final String MEMO_ATTACHMENT_CONTENT_NOT_EMPTY = "P103B30040";
	
	/**
	 * Has no Javadoc; its value 30041 lies between MEMO_ATTACHMENT_CONTENT_NOT_EMPTY (30040) and
	 * MEMO_INVALID (30042).
	 */
	public static final String MEMO_TEXT = "P103B30041";
	/**
	 * 不支持的事务状态
	 */
	public static final String MEMO_INVALID = "P103B30042";
	/**
	 * manager创建，更新队列中的事项
	 */
	public static final String MEMO_FEED_UPDATE = "P103B30043";
	/**
	 * manager创建，创建事项FEED
	 */
	public static final String MEMO_FEED_CREATE = "P103B30044";
	/**
	 * manager创建，删除事项FEED
	 */
	public static final String MEMO_FEED_DELETE = "P103B30045";
	/**
	 * 签核复核人错误
	 */
	public static final String APPROVAL_AUTHORIZER_INVALID = "P103B30046";
	
	/**
	 * 签核task的描述
	 */
	public static final String APPROVAL_TASK_DESCRIPTION = "P103B30047";
	
	
	/**
	 * 一般事项不支持签核Action
	 */
	public static final String MEMO_TYPE_INVALIDEACTION = "P103B30048";
		
	/**
	 * 销售孤立联系人
	 */
	public static final String LEAD_INVALID_CONTACT = "P103B40001";
	
	/**
	 * 上传文件失败
	 */
	public static final String ATTACHMENT_UPLOAD_FAILURE = "P103B50001";
	
	/**
	 * 下载文件失败
	 */
	public static final String ATTACHMENT_DOWNLOAD_FAILURE = "P103B50002";
	
	/**
	 * 超过了最大租户用户数量限制
	 */
	public static final String MAXIMUM_NUMBER_USERS_CUSTOMER = "P103B93125";
}
