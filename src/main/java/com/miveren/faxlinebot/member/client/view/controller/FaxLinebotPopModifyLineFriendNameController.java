/*
 * Backs a pop-up that renames the selected friend: it pre-fills the field from
 * ServiceInfo.selectLineFriendName and, on OK, checks the input, asks for confirmation and sends
 * the new name with ServiceInfo.selectLineFriendUUID through the websocket handler. Both values
 * must be set before the window opens.
 */
package com.miveren.faxlinebot.member.client.view.controller;

import com.miveren.faxlinebot.member.client.common.util.ServiceInfo;
import com.miveren.faxlinebot.member.client.websocket.handler.WebsocketServiceHandler;

import java.io.IOException;
import java.net.URL;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.TextField;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.apache.log4j.Logger;
import org.json.JSONException;

public class FaxLinebotPopModifyLineFriendNameController implements Initializable {

	private static final Logger log = Logger.getLogger(FaxLinebotPopModifyLineFriendNameController.class);

	@FXML
	private TextField lineFriendNameTextField;

	@Override
	public void initialize(URL location, ResourceBundle resources) {
		lineFriendNameTextField.setText(ServiceInfo.selectLineFriendName);
		lineFriendNameTextField.focusedProperty().addListener((observable, oldValue, newValue) -> {
			if (newValue) { // focus in
				// Runs after the focus change is handled; a selection is collapsed to the caret,
				// so typing does not overwrite the pre-filled name.
				Platform.runLater(() -> {
					int caretPosition = lineFriendNameTextField.getCaretPosition();
					if (lineFriendNameTextField.getAnchor() != caretPosition) {
						lineFriendNameTextField.selectRange(caretPosition, caretPosition);
					}
				});
			}
		});
	}

	@FXML
	public void onClick_modifyLineFriendNameOKHandler() {
		try {
			// Only an exactly empty string is rejected; a name of spaces passes.
			if (lineFriendNameTextField.getText().equals("")) {
				Alert alert = new Alert(Alert.AlertType.ERROR);
				alert.setTitle("錯誤");
				alert.setContentText("請輸入名稱");
				alert.showAndWait();
				return;
			}
			Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
			alert.setTitle("確認");
			alert.setContentText("是否確認修改");
			if (alert.showAndWait().get() == ButtonType.CANCEL) {
				return;
			}
			// The checked exceptions caught below come from this call; on success the stage is not
			// closed here.
			WebsocketServiceHandler.modifyLineFriendName(ServiceInfo.selectLineFriendUUID,
					lineFriendNameTextField.getText());
		} catch (JSONException | InvalidKeyException | NoSuchAlgorithmException | NoSuchPaddingException
				| IllegalBlockSizeException | BadPaddingException | IOException e) {
			Alert alert = new Alert(Alert.AlertType.ERROR);
			alert.setTitle("錯誤");
			alert.setContentText("通知匯款異常");
			alert.showAndWait();
		}
	}

	@FXML
	public void onClick_modifyLineFriendNameCancelHandler() {
		// Closes without sending anything.
		ServiceInfo.slaveStage.close();
	}

}
