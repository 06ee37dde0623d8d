/*
 * Holds the mutable static connection settings for the XMPP chat server, its conference room, the
 * invite link base and the STUN endpoint; the static initializer swaps in the test-server values
 * when USE_XMPP_TEST_SERVER is true.
 */
package de.evvenex.apps.go;

public class AppSettings {
	public static String XMPP_CHAT_SERVER = "go.vendor.example";
	public static int XMPP_CHAT_SERVER_PORT = 5222;
	public static String XMPP_CHAT_SERVER_ROOM = "conference.netvendor.example";
	/**
	 * Built once from XMPP_CHAT_SERVER when the class initializes, so reassigning the server
	 * afterwards does not change the invite address.
	 */
	public static String INVITE_ADDRESS = "https://" + XMPP_CHAT_SERVER + "/chat/";
	
	/**
	 * Set to true to use the test server
	 */
	public static boolean USE_XMPP_TEST_SERVER = false;
	public static String XMPP_TEST_CHAT_SERVER = "go.netvendor.example";
	public static int XMPP_TEST_CHAT_SERVER_PORT = 5222;
	public static String XMPP_TEST_CHAT_SERVER_ROOM = "conference.go.netvendor.example";
	public static String TEST_INVITE_ADDRESS = "https://" + XMPP_TEST_CHAT_SERVER + "/";
	
	public static String STUN_IP = "go.vendor.example";
	public static int STUN_PORT = 3478;
	
	static {
		// Runs only once, at class initialization, so changing USE_XMPP_TEST_SERVER later has no
		// effect on the values already chosen.
		if (USE_XMPP_TEST_SERVER) {
			XMPP_CHAT_SERVER = XMPP_TEST_CHAT_SERVER;
			XMPP_CHAT_SERVER_PORT = XMPP_TEST_CHAT_SERVER_PORT;
			XMPP_CHAT_SERVER_ROOM = XMPP_TEST_CHAT_SERVER_ROOM;
			INVITE_ADDRESS = TEST_INVITE_ADDRESS;
		}
	}
}
