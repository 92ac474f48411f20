/*
 * Gives each logged feature a bracketed label. Handlers start their log lines with
 * getAPIScriptNameMap() and append their own message after it, as the change-password handler does
 * with MEMBER_CHANGE_PASSWORD.
 */
package com.miveren.faxlinebot.member.client.common.entity;

/**
 * 日誌用的功能名稱
 */
public enum APIScriptNameMap {

	MEMBER_LOGIN("[會員登入]"),
	MEMBER_OUT_OF_DATE_USAGE("[會員使用期限]"),
	MEMBER_LINE_FRIEND_LIST_UPDATE("[更新LINE好友名單]"),
	MEMBER_LINE_FRIEND_NAME_MODIFY("[修改LINE好友名稱]"),
	MEMBER_LINE_FRIEND_DELETE("[刪除LINE好友]"),
	MEMBER_LINE_SEND_TEXT_MESSAGE("[傳送LINE文字訊息]"),
	MEMBER_LINE_SEND_IMAGE_MESSAGE("[傳送LINE圖片訊息]"),
	MEMBER_CHANGE_PASSWORD("[會員修改密碼]"),
	MEMBER_PAY_NOTIFICATION("[會員繳款通知]"),
	MEMBER_UPDATE_ADMIN_INFO("[會員回報控台]"),
	MEMBER_CHECK_SEND_PIC("[接收LINE圖片]"),
	MEMBER_RECEIVE_EMAIL_IMAGE("[接收信箱圖片]"),
	MEMBER_KICK_CONNECTION("[服務中斷連線]");

	private final String apiScriptNameMap;

	APIScriptNameMap(String apiScriptNameMap) {
		this.apiScriptNameMap = apiScriptNameMap;
	}

	/**
	 * Returns the label exactly as given, brackets included, so callers put any separating space
	 * into their own text.
	 */
	public String getAPIScriptNameMap() {
		return apiScriptNameMap;
	}
}
