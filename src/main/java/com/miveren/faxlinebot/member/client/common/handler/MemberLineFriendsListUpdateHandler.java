/*
 * Takes the server's reply to a friend-list request and shows the result on the JavaFX thread. A
 * status other than 1, or a reply that fails to parse, leaves the list null, which the UI step
 * treats as failure. On success the parsed array is stored in ServiceInfo.friendsInfoList and the
 * friends table and count label are rebuilt from it. In both cases the update button is re-enabled
 * so the user can ask again.
 */
package com.miveren.faxlinebot.member.client.common.handler;

import com.miveren.faxlinebot.member.client.common.entity.APIScriptNameMap;
import com.miveren.faxlinebot.member.client.common.interfaced.ICommandHandler;
import com.miveren.faxlinebot.member.client.common.util.ServiceInfo;
import com.miveren.faxlinebot.member.client.view.model.LineFriendsListDataModel;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.control.Alert;
import javafx.scene.control.Alert.AlertType;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 更新 LINE 好友名單Handler
 *
 */
public class MemberLineFriendsListUpdateHandler implements ICommandHandler {

	/**
	 * LOGGER
	 */
	private static final Logger log = Logger.getLogger(MemberLineFriendsListUpdateHandler.class);

	/**
	 * 更新 LINE 好友名單Handler
	 */
	@Override
	public void handleCommand(JSONObject data) {

		// Init friends list
		JSONArray friendsList = null;

		// Status must be 1. Any other value, a missing key, or a malformed data.friends_list
		// leaves friendsList null.
		try {

			// Get data status
			int status = data.getInt("status");

			// 不正常
			if (status != 1) {

				// Error log
				log.info(APIScriptNameMap.MEMBER_LINE_FRIEND_LIST_UPDATE.getAPIScriptNameMap() + " API回傳錯誤，status=" + status);

			} else {

				// Get friends list
				friendsList = data.getJSONObject("data").getJSONArray("friends_list");

			}

		} catch (JSONException e) {

			// Error log
			log.info(APIScriptNameMap.MEMBER_LINE_FRIEND_LIST_UPDATE.getAPIScriptNameMap() + " 更新好友名單解析資料異常", e);

		}

		// A final copy is needed because the anonymous Runnable can only capture effectively final
		// locals, and friendsList may be reassigned above.
		final JSONArray newFriendsList = friendsList;

		// Run on JavaFX Main Thread
		Platform.runLater(new Runnable() {

			@Override
			public void run() {

				// Activated update LINE friends button
				ServiceInfo.updateLineFriendsButton.setDisable(false);

				// Null here means the status check or parsing failed. Because the button was
				// re-enabled first, the user can retry after closing the alert.
				if (newFriendsList == null) {

					// Set error alert dialog
					Alert alert = new Alert(AlertType.ERROR);
					alert.setTitle("錯誤");
					alert.setContentText("更新失敗");

					// Show alert dialog
					alert.showAndWait();

					return;

				}

				// Save friends list
				ServiceInfo.friendsInfoList = newFriendsList;

				// Refill LINE friends table
				ObservableList<LineFriendsListDataModel> lineFriendObservableList = FXCollections.observableArrayList();
				// Every row starts unchecked and keeps the array's order. Each entry must have
				// line_friend_name and line_friend_id, or getString throws JSONException here.
				for (int i = 0; i < newFriendsList.length(); i++) {
					lineFriendObservableList.add(new LineFriendsListDataModel(false,
							newFriendsList.getJSONObject(i).getString("line_friend_name"),
							newFriendsList.getJSONObject(i).getString("line_friend_id")));
				}
				// Replacing the items list fires the controller's itemsProperty listener, which
				// clears the ticked recipients and counts from zero again.
				ServiceInfo.lineFriendsTableView.setItems(lineFriendObservableList);
				// For example, a three-element array shows "3 位".
				ServiceInfo.lineFriendsCountLabel.setText(newFriendsList.length() + " 位");

			}

		});

	}

}
