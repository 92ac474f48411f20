/*
 * Keeps one name-to-handler map that every instance shares, because the field is static.
 * Registering fills that map, and the getter returns the same live map, so callers see later
 * registrations.
 */
package com.miveren.faxlinebot.member.client.common.manager;

import com.miveren.faxlinebot.member.client.common.interfaced.ICommandHandler;
import com.miveren.faxlinebot.member.client.common.interfaced.ICommandRegister;

import java.util.HashMap;

import org.apache.log4j.Logger;

/**
 * Base Command Register
 * 
 *
 */
public class BaseCommandRegister implements ICommandRegister
{
	private final static Logger log = Logger.getLogger(BaseCommandRegister.class);

	private static HashMap<String, ICommandHandler> allCMDHandler = new HashMap<String, ICommandHandler>();

	/**
	 * 註冊指令處理常式
	 * 
	 * @param sCMDName
	 * @param ich
	 */
	@Override
	public void registerCommandHandler(String sCMDName, ICommandHandler ich)
	{
		// A duplicate name is only logged as an error. The put below still replaces the earlier
		// handler.
		if (allCMDHandler.get(sCMDName) != null)
		{
			log.error("註冊重複指令(" + sCMDName + "):" + sCMDName);
		}
		allCMDHandler.put(sCMDName, ich);
		log.info("註冊指令 (" + sCMDName + ")");
	}

	/**
	 * 取得所有指令處理常式
	 * 
	 * @return
	 */
	@Override
	public HashMap<String, ICommandHandler> getAllCommandHandler()
	{
		return allCMDHandler;
	}
}
