package common;

public class GlobalConfig {
	
	public static final boolean IS_DEBUG = false;

	public static final String HOST_HTTP_API_URL = "http://203.0.113.93:8090/api/pb";

	public static final String HOST_SOCKET_CONNECTION = "203.0.113.93";
	public static final int SOCKET_CONNECTION_PORT = 8095;
	
	public static final String HOST_DISCOVER_ROOT = "http://203.0.113.91/";
	public static final String HOST_DISCOVER_ICON = "http://203.0.113.91:18096/discover/image/";
	public static final String HOST_DISCOVER_IMAGE = "http://203.0.113.91:18096/discover/image/";
	public static final String HOST_DISCOVER_ITEM = "http://203.0.113.91/mobile/discover/item_content?item_id=";
	
	public static final String HOST_COMMUNITY_IMAGE = "http://203.0.113.91:18096/community/image/";
	
	public static final String HOST_IM_FILE = "http://203.0.113.91:18096/im/file/";
	public static final String HOST_IM_IMAGE = "http://203.0.113.91:18096/im/image/";

	public static final String HOST_AVATAR = "http://203.0.113.91:18096/avatar/";

	public static final String HOST_UPLOAD_AVATAR = "http://203.0.113.91:18081/upload/avatar";

	public static final String HOST_UPLOAD_IM_FILE = "http://203.0.113.91:18081/upload/im/file";

	public static final String HOST_UPLOAD_IM_IMAGE = "http://203.0.113.91:18081/upload/im/image";
	
	public static final String HOST_UPLOAD_COMMUNITY_IMAGE = "http://203.0.113.91:18081/upload/community/image";
	

	public static final String COMPANY_KEY = "yuantong";

	public static final String ROOT_DIR = "ExampleCorp";
}
