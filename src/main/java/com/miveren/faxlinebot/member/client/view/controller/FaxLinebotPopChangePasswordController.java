/*
 * Lets the member set a new password. Both fields must be non-empty and equal before
 * WebsocketServiceHandler.changeMemberPassword is called with the new text. The submit button is
 * shared through ServiceInfo and disabled while the request is made; this controller re-enables it
 * only when the call throws.
 */
package com.miveren.faxlinebot.member.client.view.controller;

import com.miveren.faxlinebot.member.client.common.util.ServiceInfo;
import com.miveren.faxlinebot.member.client.websocket.handler.WebsocketServiceHandler;

import java.io.IOException;
import java.net.URL;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Alert;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.Button;
import javafx.scene.control.TextField;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.apache.log4j.Logger;
import org.json.JSONException;

public class FaxLinebotPopChangePasswordController implements Initializable{
	private static final Logger log = Logger.getLogger(FaxLinebotPopChangePasswordController.class);
	@FXML private TextField memberChanegePasswordNewTextField;
	@FXML private TextField memberChanegePasswordConfirmTextField;
	@FXML private Button memberChanegePasswordButton;
	
	public void initialize(URL location, ResourceBundle resources) {
		// Published so code outside this controller can reach the button after the request is
		// sent.
		ServiceInfo.memberChanegePasswordButton = memberChanegePasswordButton;
	}
	
	@FXML public void onClick_memberChanegePasswordHandler() {
		// Empty fields are checked first, so two blank fields report the blank-password error
		// rather than a mismatch.
		if(memberChanegePasswordNewTextField.getText().equals("") || memberChanegePasswordConfirmTextField.getText().equals("")) {
			Alert alert = new Alert(AlertType.ERROR);
			alert.setTitle("錯誤");
			alert.setContentText("密碼不可空白");
			alert.showAndWait();
			return;
		}
		if(!memberChanegePasswordNewTextField.getText().equals(memberChanegePasswordConfirmTextField.getText())) {
			Alert alert = new Alert(AlertType.ERROR);
			alert.setTitle("錯誤");
			alert.setContentText("密碼不一致");
			alert.showAndWait();
			return;
		}
		
		try {
			// Disabled before the call to stop a second submit; on success this controller leaves
			// it disabled.
			ServiceInfo.memberChanegePasswordButton.setDisable(true);
			
			WebsocketServiceHandler.changeMemberPassword(memberChanegePasswordNewTextField.getText());
			
		} catch (InvalidKeyException | NoSuchAlgorithmException | NoSuchPaddingException | IllegalBlockSizeException
				| BadPaddingException | JSONException | IOException e) {
			// Any of the declared exceptions re-enables the button so the user can retry.
			log.info("更新Line朋友異常，", e);
			ServiceInfo.memberChanegePasswordButton.setDisable(false);
			Alert alert = new Alert(AlertType.ERROR);
			alert.setTitle("錯誤");
			alert.setContentText("更新Line朋友失敗");
			alert.showAndWait();
		}
	}
}
