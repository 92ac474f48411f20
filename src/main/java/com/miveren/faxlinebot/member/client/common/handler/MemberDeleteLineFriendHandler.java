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
 * 刪除 LINE 好友Handler
 *
 */
public class MemberDeleteLineFriendHandler implements ICommandHandler {

	/**
	 * LOGGER
	 */
	private static final Logger log = Logger.getLogger(MemberDeleteLineFriendHandler.class);

	/**
	 * 刪除 LINE 好友Handler
	 */
	@Override
	public void handleCommand(JSONObject data) {

		try {

			// Get data status
			int status = data.getInt("status");

			// 不正常
			if (status != 1) {

				// Error log
				log.info(APIScriptNameMap.MEMBER_LINE_FRIEND_DELETE.getAPIScriptNameMap() + " API回傳錯誤，status=" + status);

				showDeleteFailed();

				return;

			}

			// 更新會員所有 LINE 好友名單
			WebsocketServiceHandler.lineFriendsListUpdate();

		} catch (JSONException | InvalidKeyException | NoSuchAlgorithmException | NoSuchPaddingException | IllegalBlockSizeException
				| BadPaddingException | IOException e) {

			// Error log
			log.info(APIScriptNameMap.MEMBER_LINE_FRIEND_DELETE.getAPIScriptNameMap() + " 刪除好友異常", e);

			showDeleteFailed();

			return;

		}

		// Run on JavaFX Main Thread: hide LINE friends custom menu
		Platform.runLater(() -> ServiceInfo.lineFriendEditMenu.hide());

	}

	private void showDeleteFailed() {

		// Run on JavaFX Main Thread
		Platform.runLater(new Runnable() {

			@Override
			public void run() {

				// Set error alert dialog
				Alert alert = new Alert(AlertType.ERROR);
				alert.setTitle("錯誤");
				alert.setContentText("刪除失敗");

				// Show alert dialog
				alert.showAndWait();

				// Hide LINE friends custom menu
				ServiceInfo.lineFriendEditMenu.hide();

			}

		});

	}

}
