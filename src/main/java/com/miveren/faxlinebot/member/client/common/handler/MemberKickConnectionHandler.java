/*
 * Reacts to the service ending this client's connection and ignores the payload. It sets the
 * shared ServiceInfo.endConnection flag at once on the calling thread and logs. Then, on the
 * JavaFX application thread, it shows an error alert and ends the application.
 */
package com.miveren.faxlinebot.member.client.common.handler;

import com.miveren.faxlinebot.member.client.common.entity.APIScriptNameMap;
import com.miveren.faxlinebot.member.client.common.interfaced.ICommandHandler;
import com.miveren.faxlinebot.member.client.common.util.ServiceInfo;

import javafx.application.Platform;
import javafx.scene.control.Alert;
import javafx.scene.control.Alert.AlertType;

import org.apache.log4j.Logger;
import org.json.JSONObject;

/**
 * 服務中斷會員連線Handler
 *
 */
public class MemberKickConnectionHandler implements ICommandHandler {

	/**
	 * LOGGER
	 */
	private static final Logger log = Logger.getLogger(MemberKickConnectionHandler.class);

	/**
	 * 服務中斷會員連線Handler
	 */
	@Override
	public void handleCommand(JSONObject data) {

		// 停止重新連線
		ServiceInfo.endConnection = true;

		// Debug log
		log.info(APIScriptNameMap.MEMBER_KICK_CONNECTION.getAPIScriptNameMap() + " 服務已中斷此連線");

		// Run on JavaFX Main Thread
		Platform.runLater(new Runnable() {

			// showAndWait blocks this task, so Platform.exit() runs only after the user dismisses
			// the alert, not while it is still on screen.
			@Override
			public void run() {

				// Set error alert dialog
				Alert alert = new Alert(AlertType.ERROR);
				alert.setTitle("錯誤");
				alert.setContentText("服務已中斷此連線，程式將關閉");

				// Show alert dialog
				alert.showAndWait();

				// 關閉程式
				Platform.exit();

			}

		});

	}

}
