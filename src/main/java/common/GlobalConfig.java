/*
 * Holds the server endpoints as constants built from two hosts. The API host serves the HTTP API
 * and the socket connection. The file host serves downloads for discover, community, IM and avatar
 * content on port 18096, and uploads on port 18081.
 */
package common;

public class GlobalConfig {
	
	public static final boolean IS_DEBUG = false;

	// the servers' host: -Ddordania.host=... replaces both given hosts (runs and tests use 127.0.0.1)
	private static final String HOST = System.getProperty("dordania.host", "");
	/**
	 * An unset or empty property falls back to the built-in host. The property is read once, when
	 * the class is first loaded, so it must be set before then.
	 */
	private static final String HOST_API = HOST.isEmpty() ? "203.0.113.93" : HOST;
	private static final String HOST_FILE = HOST.isEmpty() ? "203.0.113.91" : HOST;

	public static final String HOST_HTTP_API_URL = "http://" + HOST_API + ":8090/api/pb";

	public static final String HOST_SOCKET_CONNECTION = HOST_API;
	public static final int SOCKET_CONNECTION_PORT = 8095;
	
	public static final String HOST_DISCOVER_ROOT = "http://" + HOST_FILE + "/";
	public static final String HOST_DISCOVER_ICON = "http://" + HOST_FILE + ":18096/discover/image/";
	/**
	 * Same URL as HOST_DISCOVER_ICON, so icons and images share one path.
	 */
	public static final String HOST_DISCOVER_IMAGE = "http://" + HOST_FILE + ":18096/discover/image/";
	/**
	 * Ends with the query key, so callers append the item id.
	 */
	public static final String HOST_DISCOVER_ITEM = "http://" + HOST_FILE + "/mobile/discover/item_content?item_id=";
	
	public static final String HOST_COMMUNITY_IMAGE = "http://" + HOST_FILE + ":18096/community/image/";
	
	public static final String HOST_IM_FILE = "http://" + HOST_FILE + ":18096/im/file/";
	public static final String HOST_IM_IMAGE = "http://" + HOST_FILE + ":18096/im/image/";

	public static final String HOST_AVATAR = "http://" + HOST_FILE + ":18096/avatar/";

	public static final String HOST_UPLOAD_AVATAR = "http://" + HOST_FILE + ":18081/upload/avatar";

	public static final String HOST_UPLOAD_IM_FILE = "http://" + HOST_FILE + ":18081/upload/im/file";

	public static final String HOST_UPLOAD_IM_IMAGE = "http://" + HOST_FILE + ":18081/upload/im/image";
	
	public static final String HOST_UPLOAD_COMMUNITY_IMAGE = "http://" + HOST_FILE + ":18081/upload/community/image";
	

	public static final String COMPANY_KEY = "yuantong";

	public static final String ROOT_DIR = "ExampleCorp";
}
