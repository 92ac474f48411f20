package com.miveren.faxlinebot.member.client.common.handler;

import com.miveren.faxlinebot.member.client.common.entity.APIScriptNameMap;
import com.miveren.faxlinebot.member.client.common.interfaced.ICommandHandler;
import com.miveren.faxlinebot.member.client.common.util.ServiceInfo;
import com.miveren.faxlinebot.member.client.websocket.handler.WebsocketServiceHandler;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javafx.application.Platform;
import javafx.scene.control.Alert;
import javafx.scene.control.Alert.AlertType;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.apache.log4j.Logger;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * LINE好友改名Handler
 *
 */
public class MemberModifyLineNameFriendHandler implements ICommandHandler {

	/**
	 * LOGGER
	 */
	private static final Logger log = Logger.getLogger(MemberModifyLineNameFriendHandler.class);

	/**
	 * LINE好友改名Handler
	 */
	@Override
	public void handleCommand(JSONObject data) {

		// Init data status
		int status = 0;

		// Get data status
		try {

			// A missing or non-integer status is handled like any other failure: an error dialog
			// is shown, the edit menu is hidden, and the slave stage stays open.
			status = data.getInt("status");

		} catch (JSONException e) {

			// Error log
			log.info(APIScriptNameMap.MEMBER_LINE_FRIEND_NAME_MODIFY.getAPIScriptNameMap() + " 修改異常", e);

			// Run on JavaFX Main Thread
			Platform.runLater(new Runnable() {

				@Override
				public void run() {

					// Set error alert dialog
					Alert alert = new Alert(AlertType.ERROR);
					alert.setTitle("錯誤");
					alert.setContentText("修改失敗");

					// Show alert dialog
					alert.showAndWait();

					// Hide LINE friends custom menu
					ServiceInfo.lineFriendEditMenu.hide();

				}

			});

			return;

		}

		// 不正常
		if (status != 1) {

			// Error log
			log.info(APIScriptNameMap.MEMBER_LINE_FRIEND_NAME_MODIFY.getAPIScriptNameMap() + " API回傳錯誤，status=" + status);

			// Run on JavaFX Main Thread
			Platform.runLater(new Runnable() {

				// Any status other than 1 is a failure. The rename is not confirmed and the
				// friends list is not refreshed.
				@Override
				public void run() {

					// Set error alert dialog
					Alert alert = new Alert(AlertType.ERROR);
					alert.setTitle("錯誤");
					alert.setContentText("修改失敗");

					// Show alert dialog
					alert.showAndWait();

					// Hide LINE friends custom menu
					ServiceInfo.lineFriendEditMenu.hide();

				}

			});

			return;

		}

		// 更新會員所有 LINE 好友名單
		try {

			// Websocket server call to update LINE friends list
			WebsocketServiceHandler.lineFriendsListUpdate();

		} catch (JSONException | InvalidKeyException | NoSuchAlgorithmException | NoSuchPaddingException | IllegalBlockSizeException
				| BadPaddingException | IOException e) {

			// Error log
			log.info(APIScriptNameMap.MEMBER_LINE_FRIEND_LIST_UPDATE.getAPIScriptNameMap() + " 更新好友名單解析資料異常", e);

			// Run on JavaFX Main Thread
			Platform.runLater(new Runnable() {

				// Status 1 already confirmed the rename, so this dialog reports the list update as
				// failed rather than the modification.
				@Override
				public void run() {

					// Set error alert dialog
					Alert alert = new Alert(AlertType.ERROR);
					alert.setTitle("錯誤");
					alert.setContentText("更新失敗");

					// Show alert dialog
					alert.showAndWait();

					// Hide LINE friends custom menu
					ServiceInfo.lineFriendEditMenu.hide();

				}

			});

			return;

		}

		// Run on JavaFX Main Thread
		Platform.runLater(new Runnable() {

			// The slave stage closes only after the rename succeeded and the refresh request was
			// sent. Every failure path leaves it open so the user can retry.
			@Override
			public void run() {

				// Close slave stage
				ServiceInfo.slaveStage.close();

				// Hide LINE friends custom menu
				ServiceInfo.lineFriendEditMenu.hide();

			}

		});

	}

}
