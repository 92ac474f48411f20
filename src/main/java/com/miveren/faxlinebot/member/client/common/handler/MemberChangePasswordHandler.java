/*
 * Handles the service's reply to a password change. It reads the status field on the calling
 * thread and counts only 1 as success. It then hands the UI work to the JavaFX application thread:
 * a blocking information or error alert, then re-enabling the shared change-password button, then
 * closing the secondary stage on success.
 */
package com.miveren.faxlinebot.member.client.common.handler;

import com.miveren.faxlinebot.member.client.common.entity.APIScriptNameMap;
import com.miveren.faxlinebot.member.client.common.interfaced.ICommandHandler;
import com.miveren.faxlinebot.member.client.common.util.ServiceInfo;

import javafx.application.Platform;
import javafx.scene.control.Alert;
import javafx.scene.control.Alert.AlertType;

import org.apache.log4j.Logger;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 會員修改密碼Handler
 *
 */
public class MemberChangePasswordHandler implements ICommandHandler {

	/**
	 * LOGGER
	 */
	private static final Logger log = Logger.getLogger(MemberChangePasswordHandler.class);

	/**
	 * 會員修改密碼Handler
	 */
	@Override
	public void handleCommand(JSONObject data) {

		// Init data status
		int status = 0;

		// Get data status
		try {

			// A missing or non-integer status throws JSONException, which is only logged, so
			// status stays 0 and the reply is treated as a failure below.
			status = data.getInt("status");

		} catch (JSONException e) {

			// Error log
			log.info(APIScriptNameMap.MEMBER_CHANGE_PASSWORD.getAPIScriptNameMap() + " 修改密碼異常", e);

		}

		if (status != 1) {

			// Error log
			log.info(APIScriptNameMap.MEMBER_CHANGE_PASSWORD.getAPIScriptNameMap() + " 修改密碼失敗，status → " + status);

		}

		// Copied into a final local so the anonymous Runnable can read it; a status of 0 or -1,
		// for example, gives false.
		final boolean success = status == 1;

		// Run on JavaFX Main Thread
		Platform.runLater(new Runnable() {

			@Override
			public void run() {

				// Set alert dialog
				Alert alert = new Alert(success ? AlertType.INFORMATION : AlertType.ERROR);
				alert.setTitle(success ? "確認" : "錯誤");
				alert.setContentText(success ? "修改密碼成功" : "修改密碼失敗");

				// Show alert dialog
				alert.showAndWait();

				// Activated change password button
				ServiceInfo.memberChanegePasswordButton.setDisable(false);

				// Close slave stage
				if (success) {
					// Runs only after showAndWait returns, when the user has dismissed the alert;
					// after a failure the stage is left open while the button is re-enabled all
					// the same.
					ServiceInfo.slaveStage.close();
				}

			}

		});

	}

}
