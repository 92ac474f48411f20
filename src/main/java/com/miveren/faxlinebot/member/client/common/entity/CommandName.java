/*
 * Each constant carries the api_name string of one service command, and getCommandName() returns
 * that string; it is this lower-case value, not the constant's name(), that is compared with or
 * put into a message's api_name field.
 */
package com.miveren.faxlinebot.member.client.common.entity;

/**
 * 服務命令名稱 (api_name)
 */
public enum CommandName {

	PING_PONG("ping_pong"),
	FRONTEND_MEMBER_LOGIN("frontend_member_login"),
	FRONTEND_LINE_SEND_TEXT_MESSAGE("frontend_line_send_text_message"),
	FRONTEND_LINE_SEND_IMAGE_MESSAGE("frontend_line_send_image_message"),
	FRONTEND_LINE_FRIENDS_LIST_UPDATE("frontend_line_friends_list_update"),
	FRONTEND_LINE_FRIENDS_DELETE("frontend_line_friends_delete"),
	FRONTEND_LINE_FRIENDS_MODIFY("frontend_line_friends_modify"),
	FRONTEND_MEMBER_CHANGE_PASSWORD("frontend_member_change_password"),
	FRONTEND_MEMBER_PAY_NOTIFICATION("frontend_member_pay_notification"),
	FRONTEND_UPDATE_ADMIN_INFO("frontend_update_admin_info"),
	MEMBER_PIC_CHECKER("member_pic_checker"),
	MEMBER_KICK_CONNECTION("member_kick_connection");

	/**
	 * Fixed at construction. No two constants here share a value, so a received api_name matches
	 * at most one constant.
	 */
	private final String commandName;

	CommandName(String commandName) {
		this.commandName = commandName;
	}

	public String getCommandName() {
		return commandName;
	}
}
