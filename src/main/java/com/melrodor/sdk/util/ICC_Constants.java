/*
 * Fixed SDK values: version, startup text, config asset name, folder, and a remote URL carrying
 * game_id and site_id parameters.
 */
package com.melrodor.sdk.util;

public class ICC_Constants {
	public static final String SDK_VERSION = "6.1";
	public static final String SDK_TEXT_STARTING = "正在启动...";
	public static final String SDK_CONF_PATH = "ICC_SDK.conf";
	public static final String SDK_REMOTE_URL = "https://sandbox.sdk.example/sdk-html5/index.html?game_id=30001&site_id=1";
	public static final String SDK_FOLDER = "/MELRODOR_SDK";

}
