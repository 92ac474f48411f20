/*
 * Contract for an object that acts on one command received as JSON.
 */
package com.miveren.faxlinebot.member.client.common.interfaced;

import org.json.JSONObject;

/**
 * Command Handler Interface
 * 
 *
 */
public interface ICommandHandler
{
	void handleCommand(JSONObject joJson);
}
