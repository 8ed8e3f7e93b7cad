/*
 * Pairs a Unity method name with one string argument for HbgActivity.sendMessage; each static
 * factory fixes the method name, so callers supply only the argument.
 */
package com.valnero.unityandroidfb;

import com.facebook.GraphUser;

public class UnityMessage {

	public UnityMessage(String message, String param) {
		this.message = message;
		this.param = param;		
	}

	private String message;
	private String param;
	
	public String getMessage() {
		return message;
	}

	public String getParam() {
		// Unity receives an empty string in place of null.
		return param == null ? "" : param;
	}

	public static UnityMessage LoginResult(String result) {
		return new UnityMessage("IncommingAsyncResult", result);
	}
	
	public static UnityMessage LoginOk(String msg) {
		return new UnityMessage("FbLoginOk", msg);
	}
	
	public static UnityMessage LoginFailed(String reason) {
		return new UnityMessage("LoginFailed", reason);
	}

	public static UnityMessage UserInfo(GraphUser user) {
		// Sends the user's Graph JSON object as text.
		return new UnityMessage("UserInfoFetched", user.getInnerJSONObject().toString());
	}

	public static UnityMessage LogInfo(String msg) {
		return new UnityMessage("LogInfo", msg);
	}

	public static UnityMessage LogWarning(String msg) {
		return new UnityMessage("LogWarning", msg);
	}

	public static UnityMessage LogError(String msg) {
		return new UnityMessage("LogError", msg);
	}
}
