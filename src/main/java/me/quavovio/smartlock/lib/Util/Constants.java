package me.quavovio.smartlock.lib.Util;

public class Constants {

	/**
	 * Endpoints are chosen only through getApiEndpoint and getSimelyApiEndpoint, which pick the
	 * staging or production URL by DebugUtil.isDebuggable(), unless the system property
	 * smartlock.api or smartlock.partner names another.
	 */
	private static final String API_ENDPOINT_PRODUCTION="https://api.lock-service.example/";
	private static final String API_ENDPOINT_STAGING="https://staging-api.lock-service.example/";
	private static final String API_ENDPOINT_SIMELY_PRODUCTION="https://secure.partner-service.example/";
	private static final String API_ENDPOINT_SIMELY_STAGING="https://partner-dev.example/";

	public static String getApiEndpoint() {
		return System.getProperty("smartlock.api", DebugUtil.isDebuggable() ? API_ENDPOINT_STAGING : API_ENDPOINT_PRODUCTION);
	}

	/**
	 * Same switch as getApiEndpoint, applied to the second service's pair of URLs.
	 */
	public static String getSimelyApiEndpoint() {
		return System.getProperty("smartlock.partner", DebugUtil.isDebuggable() ? API_ENDPOINT_SIMELY_STAGING : API_ENDPOINT_SIMELY_PRODUCTION);
	}
}
