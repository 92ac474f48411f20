/*
 * Reads the status of the server's reply to a member info update sent to the admin console, and
 * only logs a missing or non-1 status. Both checks run later on the JavaFX thread, with no dialog
 * or UI change.
 */
package com.miveren.faxlinebot.member.client.common.handler;

import com.miveren.faxlinebot.member.client.common.entity.APIScriptNameMap;
import com.miveren.faxlinebot.member.client.common.interfaced.ICommandHandler;

import javafx.application.Platform;

import org.apache.log4j.Logger;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 會員更新資料至控台 Handler
 *
 */
public class MemberUpdateInfoAdminHandler implements ICommandHandler {

	/**
	 * LOGGER
	 */
	private static final Logger log = Logger.getLogger(MemberUpdateInfoAdminHandler.class);

	/**
	 * 會員更新資料至控台 Handler
	 */
	@Override
	public void handleCommand(JSONObject data) {

		// Run on JavaFX Main Thread
		Platform.runLater(new Runnable() {

			// Runs after handleCommand has returned, so the anonymous class keeps the data
			// reference it was given.
			@Override
			public void run() {

				// Declare data status
				int status = 0;

				// Get data status
				try {

					// Throws JSONException when "status" is absent or isn't an int, which leaves
					// status at 0.
					status = data.getInt("status");

				} catch (JSONException e) {

					// Error log
					log.info(APIScriptNameMap.MEMBER_UPDATE_ADMIN_INFO.getAPIScriptNameMap() + " 會員回報資料異常", e);

					return;

				}

				// 回傳的狀態不等於1
				if (status != 1) {

					// Debug log
					log.info(APIScriptNameMap.MEMBER_UPDATE_ADMIN_INFO.getAPIScriptNameMap() + " 會員回報資料，status → " + status);

					// Returning here or falling through on status 1 ends the same way, because
					// nothing follows the check.
					return;

				}

			}

		});

	}

}
