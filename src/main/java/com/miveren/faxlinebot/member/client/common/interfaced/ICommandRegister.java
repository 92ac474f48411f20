package com.miveren.faxlinebot.member.client.common.interfaced;

import java.util.HashMap;

/**
 * Command Register Interface
 * 
 *
 */
public interface ICommandRegister
{
	/**
	 * 註冊指令處理常式
	 * 
	 * @param sCMDName
	 * @param ich
	 */
	public void registerCommandHandler(String sCMDName, ICommandHandler ich);

	/**
	 * 取得所有指令處理常式
	 * 
	 * @return
	 */
	public HashMap<String, ICommandHandler> getAllCommandHandler();
}
