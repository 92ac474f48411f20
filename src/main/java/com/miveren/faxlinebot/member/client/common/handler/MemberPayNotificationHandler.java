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
 * 傳送會員繳款通知Handler
 *
 */
public class MemberPayNotificationHandler implements ICommandHandler {

	/**
	 * LOGGER
	 */
	private static final Logger log = Logger.getLogger(MemberPayNotificationHandler.class);

	/**
	 * 傳送會員繳款通知Handler
	 */
	@Override
	public void handleCommand(JSONObject data) {

		// Init data status
		int status = 0;

		// Get data status
		try {

			// Every outcome, including a missing status, re-enables payNoticationButton, so this
			// handler never leaves the button disabled.
			status = data.getInt("status");

		} catch (JSONException e) {

			// Error log
			log.info(APIScriptNameMap.MEMBER_PAY_NOTIFICATION.getAPIScriptNameMap() + " 通知付款異常", e);

			// Run on JavaFX Main Thread
			Platform.runLater(new Runnable() {

				@Override
				public void run() {

					// Set error alert dialog
					Alert alert = new Alert(AlertType.ERROR);
					alert.setTitle("錯誤");
					alert.setContentText("通知付款失敗");

					// Show alert dialog
					alert.showAndWait();

					// Activated pay notification button
					ServiceInfo.payNoticationButton.setDisable(false);

				}

			});

			return;

		}

		// 不成功
		if (status != 1) {

			// Error log
			log.info(APIScriptNameMap.MEMBER_PAY_NOTIFICATION.getAPIScriptNameMap() + " 通知付款，status → " + status);

			// Run on JavaFX Main Thread
			Platform.runLater(new Runnable() {

				// Any status other than 1 shows the same message as a parse failure.
				@Override
				public void run() {

					// Set error alert dialog
					Alert alert = new Alert(AlertType.ERROR);
					alert.setTitle("錯誤");
					alert.setContentText("通知付款失敗");

					// Show alert dialog
					alert.showAndWait();

					// Activated pay notification button
					ServiceInfo.payNoticationButton.setDisable(false);

				}

			});

			return;

		}

		// Run on JavaFX Main Thread
		Platform.runLater(new Runnable() {

			// Only status 1 shows an INFORMATION dialog. The button is re-enabled only after that
			// dialog is dismissed, so it cannot be pressed again while the confirmation is open.
			@Override
			public void run() {

				// Set information alert dialog
				Alert alert = new Alert(AlertType.INFORMATION);
				alert.setTitle("確認");
				alert.setContentText("通知付款成功");

				// Show alert dialog
				alert.showAndWait();

				// Activated pay notification button
				ServiceInfo.payNoticationButton.setDisable(false);

			}

		});

	}

}
