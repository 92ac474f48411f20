/*
 * Fills the shared handler map when the object is constructed, binding each command name from
 * CommandName to a new handler instance, eleven in all. The map is a static field in the base
 * class. If the names are still present, building a second CommandRegister logs a duplicate error
 * for each name and swaps in fresh handler objects.
 */
package com.miveren.faxlinebot.member.client.common.manager;

import com.miveren.faxlinebot.member.client.common.entity.CommandName;
import com.miveren.faxlinebot.member.client.common.handler.MemberChangePasswordHandler;
import com.miveren.faxlinebot.member.client.common.handler.MemberDeleteLineFriendHandler;
import com.miveren.faxlinebot.member.client.common.handler.MemberKickConnectionHandler;
import com.miveren.faxlinebot.member.client.common.handler.MemberLineFriendsListUpdateHandler;
import com.miveren.faxlinebot.member.client.common.handler.MemberLoginHandler;
import com.miveren.faxlinebot.member.client.common.handler.MemberModifyLineNameFriendHandler;
import com.miveren.faxlinebot.member.client.common.handler.MemberPayNotificationHandler;
import com.miveren.faxlinebot.member.client.common.handler.MemberPicReceiverHandler;
import com.miveren.faxlinebot.member.client.common.handler.MemberSendFriendsLineImageMessageHandler;
import com.miveren.faxlinebot.member.client.common.handler.MemberSendFriendsLineTextMessageHandler;
import com.miveren.faxlinebot.member.client.common.handler.MemberUpdateInfoAdminHandler;

/**
 * Command Register
 * 
 *
 */
public class CommandRegister extends BaseCommandRegister
{
	/**
	 * Registration happens in the constructor, so the map holds every entry as soon as the object
	 * exists and holds none of them before that.
	 */
	public CommandRegister()
	{
		// The string from getCommandName is the map key. If two enum constants returned the same
		// string, the later registration here would win.
		registerCommandHandler(CommandName.FRONTEND_MEMBER_LOGIN.getCommandName(), new MemberLoginHandler());
		registerCommandHandler(CommandName.FRONTEND_LINE_SEND_TEXT_MESSAGE.getCommandName(),
				new MemberSendFriendsLineTextMessageHandler());
		registerCommandHandler(CommandName.FRONTEND_LINE_SEND_IMAGE_MESSAGE.getCommandName(),
				new MemberSendFriendsLineImageMessageHandler());
		registerCommandHandler(CommandName.FRONTEND_LINE_FRIENDS_LIST_UPDATE.getCommandName(),
				new MemberLineFriendsListUpdateHandler());
		registerCommandHandler(CommandName.FRONTEND_MEMBER_CHANGE_PASSWORD.getCommandName(),
				new MemberChangePasswordHandler());
		registerCommandHandler(CommandName.FRONTEND_MEMBER_PAY_NOTIFICATION.getCommandName(),
				new MemberPayNotificationHandler());
		registerCommandHandler(CommandName.FRONTEND_LINE_FRIENDS_DELETE.getCommandName(),
				new MemberDeleteLineFriendHandler());
		registerCommandHandler(CommandName.FRONTEND_LINE_FRIENDS_MODIFY.getCommandName(),
				new MemberModifyLineNameFriendHandler());
		registerCommandHandler(CommandName.FRONTEND_UPDATE_ADMIN_INFO.getCommandName(),
				new MemberUpdateInfoAdminHandler());
		registerCommandHandler(CommandName.MEMBER_PIC_CHECKER.getCommandName(), new MemberPicReceiverHandler());
		registerCommandHandler(CommandName.MEMBER_KICK_CONNECTION.getCommandName(), new MemberKickConnectionHandler());

	}
}
