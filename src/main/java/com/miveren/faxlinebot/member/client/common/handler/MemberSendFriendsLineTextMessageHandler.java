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
 * 會員傳送 LINE 好友文字訊息Handler
 *
 */
public class MemberSendFriendsLineTextMessageHandler implements ICommandHandler {

	/**
	 * LOGGER
	 */
	private static final Logger log = Logger.getLogger(MemberSendFriendsLineTextMessageHandler.class);

	/**
	 * 會員傳送 LINE 好友文字訊息Handler
	 */
	@Override
	public void handleCommand(JSONObject data) {

		// Init status
		int status = 0;

		// Only a missing or non-integer status is acted on here, with an error dialog and the
		// button re-enabled. Any readable status leaves sendFriendsLineTextMessageButton as it is.
		try {

			// Get status
			status = data.getInt("status");

		} catch (JSONException e) {

			// Error log
			log.info(APIScriptNameMap.MEMBER_LINE_SEND_TEXT_MESSAGE.getAPIScriptNameMap() + " 送出LINE訊息異常", e);

			// Run on JavaFX Main Thread
			Platform.runLater(new Runnable() {

				@Override
				public void run() {

					// Set error alert dialog
					Alert alert = new Alert(AlertType.ERROR);
					alert.setTitle("錯誤");
					alert.setContentText("送出LINE訊息失敗");

					// Show alert dialog
					alert.showAndWait();

					// Activated LINE text message button
					ServiceInfo.sendFriendsLineTextMessageButton.setDisable(false);

				}

			});

		}

	}

}
