package com.sap.sbo.common.errorcode;

/**
 * The error codes related to Feed module.
 * 
 * 
 *
 */
public final class FeedErrorCode {
	/**
	 * Can not follow user himself.
	 */
	public static final String FOLLOW_SELF = "P106B10001";
	
	/**
	 * Can not follow object other than company, assurance company or itself.
	 */
	public static final String FOLLOW_NOT_CMP = "P106B10002";

	/**
	 * Already followed.
	 */
	public static final String FOLLOW_AGAIN = "P106B10003";

	/**
	 * Not followed.
	 */
	public static final String UNFOLLOW_NOT_FLW = "P106B10004";

	/**
	 * Follower can not unfollow manager.
	 */
	public static final String UNFOLLOW_MGROWNR = "P106B10005";

	/**
	 * Can not unfollow related object.
	 */
	public static final String UNFOLLOW_RELATE = "P106B10006";

	/**
	 * Can not comment on comment.
	 */
	public static final String COMMENT_ON_COMMENT = "P106B10007";

	/**
	 * Only creator can delete post.
	 */
	public static final String DELETE_OTHERS_POST = "P106B10008";

	/**
	 * Email format invalid.
	 */
	public static final String EMAIL_INVALID = "P106B10009";

	/**
	 * Status code invalid.
	 */
	public static final String STATUS_INVALID = "P106B10010";

	/**
	 * User invalid.
	 */
	public static final String USER_INVALID = "P106B10011";

	/**
	 * Tenant invalid.
	 */
	public static final String TENANT_INVALID = "P106B10012";
	
	/**
	 * private empty constructor.
	 */
	private FeedErrorCode() {
	}
}
