/*
 * Shared constants for the app, with no methods or state. The three int avatar codes are the only
 * values that ImageFetcher.loadAvatar reads, and it maps them to placeholder drawables. The rest
 * are string keys, broadcast action names, community event codes and a page size. All of them are
 * compile-time constants, so callers copy the values in when they compile, and a changed value
 * only reaches callers that are rebuilt.
 */
package com.dordania.utils;

public class Const {

	/**
	 * loadAvatar checks its int argument against these three codes before anything else: 411 gives
	 * the male face, 412 the female face and 413 the default picture. Any other value is used
	 * unchanged as a drawable resource id, so a new code here also needs a matching branch there.
	 */
	public static final int DEFAULT_AVATAR_MALE = 411;
	public static final int DEFAULT_AVATAR_FEMALE = 412;
	public static final int DEFAULT_AVATAR_OTHER = 413;
	
	/**
	 * Each value is the literal text shown. Renaming a constant changes nothing at run time, but
	 * changing its value means any data already keyed by the old text no longer matches.
	 */
	public static final String SOCKET_CONN_HOST = "socket_conn_host";
	public static final String SOCKET_CONN_PORT = "socket_conn_port";
	public static final String HTTP_API_URL = "http_api_url";
	public static final String USER_INFO_SESSION = "user_info_session_key";
	public static final String USER_INFO_USER_ID = "user_info_user_id";
	public static final String AVATAR_URL = "avatar_url";
	public static final String UPLOAD_AVATAR_URL = "upload_avatar_url";
	/**
	 * This value is camelCase, unlike the snake_case keys around it, so it must be matched exactly
	 * as written and not derived from the constant name.
	 */
	public static final String NEED_AUTH = "needAuth";
	
	public static final String COMMUNITY_IMAGE_URL = "community_image_url";
	public static final String UPLOAD_COMMUNITY_IMAGE_URL = "upload_community_image_url";
	public static final String DISCOVER_ITEM_URL = "discover_item_url";
	public static final String DISCOVER_ICON_URL = "discover_icon_url";
	public static final String DISCOVER_IMAGE_URL = "discover_image_url";
	
	public static final String IM_FILE_URL = "im_file_url";
	public static final String UPLOAD_IM_FILE_URL = "upload_im_file_url";
	
	public static final String IM_IMAGE_URL = "im_image_url";
	public static final String UPLOAD_IM_IMAGE_URL = "upload_im_image_url";
	
	public static final String SHARE_KEY_CONFIG_INFO = "config_info";
	public static final String SHARE_KEY_USER_INFO = "user_info";
	public static final String SHARE_KEY_APP_INFO = "app_info";

	/**
	 * Values mix snake_case and camelCase, as in get_chat_list and communityNewCount, so no value
	 * can be rebuilt from its constant name.
	 */
	public static final String APP_INFO_GET_OFFICIAL_LIST = "get_official_list";
	public static final String APP_INFO_PUSH_SEQ = "push_seq";
	public static final String APP_INFO_GET_CHAT_LIST = "get_chat_list";
	public static final String APP_INFO_CONVERSATION_TOP = "conversation_top";
	public static final String APP_INFO_COMMUNITY_NEW_COUNT  = "communityNewCount";
	public static final String APP_INFO_COMMUNITY_NAME  = "communityName";
	public static final String APP_INFO_ASSISTANT_NAME = "assistantName";
	public static final String APP_INFO_NOTIFY = "notify";
	public static final String APP_INFO_READ_NEW_FUTURE = "readNewFuture";
	public static final String APP_INFO_NOTIFY_TIME_START = "notifyTimeStart";
	public static final String APP_INFO_NOTIFY_TIME_END = "notifyTimeEnd";

	// 社区相关事件
	public static final int COMMUNITY_BOARD_LIST_REQ = 401;
	/**
	 * Codes run in order from 401 to 406. Only the board list and post list have a REQ code; post
	 * detail and comment list have response codes only.
	 */
	public static final int COMMUNITY_BOARD_LIST_RESP = 402;
	public static final int COMMUNITY_POST_LIST_REQ = 403;
	public static final int COMMUNITY_POST_LIST_RESP = 404;
	public static final int COMMUNITY_POST_DETAIL_RESP = 405;
	public static final int COMMUNITY_COMMENT_LIST_RESP = 406;

	/**
	 * Values differ from the names, for example COMMUNITY_DPOST_ITEM holds "postItemData", so
	 * lookups must go through the constant.
	 */
	public static final String COMMUNITY_BOARD_ITEM_DATA = "boardItemData";
	public static final String COMMUNITY_DPOST_ITEM = "postItemData";
	
	//Local Broadcast Action
	public static final String ACTION_LOCAL_BROADCAST_UPDATE_AVATAR = "local_broadcast_updateAvatar";
	/**
	 * Every action starts with local_broadcast_, and a sender and its receiver must use the same
	 * constant for their actions to match.
	 */
	public static final String ACTION_LOCAL_BROADCAST_UPDATE_GROUP_NAME = "local_broadcast_updateGroupName";
	public static final String ACTION_LOCAL_BROADCAST_LEAVE_GROUP = "local_broadcast_leaveGroup";
	public static final String ACTION_LOCAL_BROADCAST_LOGOUT_ACCOUNT = "local_broadcast_logoutAccount";
	public static final String ACTION_LOCAL_BROADCAST_USER_DISABLE = "local_broadcast_user_disable";
	public static final String ACTION_LOCAL_BROADCAST_SELECT_PIC = "local_broadcast_selectPic";
	public static final String ACTION_LOCAL_BROADCAST_SELECT_PIC_AVATAR = "local_broadcast_selectPicAvatar";
	public static final String ACTION_LOCAL_BROADCAST_CAMERA_PIC = "local_broadcast_cameraPic";
	public static final String ACTION_LOCAL_BROADCAST_UPDATE_GROUP_CHAT = "local_broadcast_updateGroupChat";
	public static final String ACTION_LOCAL_BROADCAST_SEND_GROUP_MSG = "local_broadcast_sendGroupMsg";
	public static final String ACTION_LOCAL_BROADCAST_SEND_P2P_MSG 	= "local_broadcast_sendP2PMsg";
	public static final String ACTION_LOCAL_BROADCAST_PUSH_GROUP_MSG = "local_broadcast_pushGroupMsg";
	public static final String ACTION_LOCAL_BROADCAST_SEND_OFFICIAL_MSG = "local_broadcast_sendOfficialMsg";
	
	public static final String FIT_WEB_IN_PAGE = "fitWebInPage";

	/**
	 * Number of items per page. Because it is inlined as 10, changing it only affects classes that
	 * are recompiled.
	 */
	public static final int PAGE_SIZE = 10;

}
