/*
 * Controls the login screen. initialize registers the login button and status label in
 * ServiceInfo, disables the button and loads any remembered account from the local database. It
 * also adds focus, upper-casing and checkbox listeners to the inputs. onClick_Login requires a
 * live connection, saves the remember choice, copies the credentials into ServiceInfo and sends
 * the login through WebsocketServiceHandler.
 */
package com.miveren.faxlinebot.member.client.view.controller;

import com.miveren.faxlinebot.member.client.common.db.BusinessDBLogic;
import com.miveren.faxlinebot.member.client.common.util.ServiceInfo;
import com.miveren.faxlinebot.member.client.websocket.handler.WebsocketServiceHandler;

import java.io.IOException;
import java.net.URL;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.sql.SQLException;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.control.TextFormatter;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.apache.log4j.Logger;
import org.json.JSONException;
import org.json.JSONObject;

public class FaxLinebotLoginDisplayController implements Initializable {

	private final static Logger log = Logger.getLogger( FaxLinebotLoginDisplayController.class );
	
	@FXML
	private Button loginButton;
	
	@FXML
	private TextField accountTextField;
	
	@FXML
	private TextField passwordTextField;
	
	@FXML
	private CheckBox rememberAccountCheckBox;
	
	@FXML
	private Label onlineStatusLabel;
	
	@Override
	public void initialize(URL location, ResourceBundle resources) {
		
		ServiceInfo.loginButton = loginButton;
		ServiceInfo.onlineStatusLabel = onlineStatusLabel;
		// In this class the button is re-enabled only on the no-connection path of onClick_Login.
		ServiceInfo.loginButton.setDisable(true);
		// 讀取記憶帳號
		try {
			// Expects an int under "remember" and a string under "loginAccount"; a missing key
			// throws JSONException, which the catch below reports with an alert.
			JSONObject job = BusinessDBLogic.getLoginRemember();
			if(job.getInt("remember") == 1) {
				ServiceInfo.rememberAccount = 1;
				accountTextField.setText(job.getString("loginAccount"));
				rememberAccountCheckBox.selectedProperty().set(true);
			} else {
				ServiceInfo.rememberAccount = 0;
				accountTextField.setText("");
				rememberAccountCheckBox.selectedProperty().set(false);
			}
		} catch (SQLException | JSONException e) {
			log.info("記憶帳號操作異常", e);	
			Alert alert = new Alert(Alert.AlertType.ERROR);
			alert.setTitle("錯誤");
			alert.setContentText("記憶帳號異常");
			alert.showAndWait();
		}
		
		accountTextField.focusedProperty().addListener((observable, oldValue, newValue) -> {
	        if (newValue) {
	        	 // Deferred so it runs after the focus change is processed, collapsing any
	        	 // selection to the caret so that focusing does not leave text selected.
	        	 Platform.runLater(() -> {
	        		 int caretPosition = accountTextField.getCaretPosition();
	        	        if (accountTextField.getAnchor() != caretPosition)
	        	        	accountTextField.selectRange(caretPosition, caretPosition);
	        	    });
	        }
		});
		
		accountTextField.setTextFormatter(new TextFormatter<>( c -> {
	        // Each inserted or pasted piece of text is upper-cased, so typing "abc" leaves "ABC"
	        // in the field.
	        c.setText(c.getText().toUpperCase());
	        return c;
	    }));
		
		
		
		rememberAccountCheckBox.selectedProperty().addListener( new ChangeListener<Boolean>() {

			@Override
			public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
				// Checking only sets the flag, and the database is written at login. Unchecking
				// clears the stored remember flag at once.
				if(newValue) {
					ServiceInfo.rememberAccount = 1;
				} else {
					ServiceInfo.rememberAccount = 0;
					try {
						BusinessDBLogic.updateRememberAccount(0);
					} catch (SQLException e) {
						log.info("記憶帳號操作異常", e);	
						Alert alert = new Alert(Alert.AlertType.ERROR);
						alert.setTitle("錯誤");
						alert.setContentText("記憶帳號異常");
						alert.showAndWait();
					}
				}
				
			}
			
		});
	}
	
	@FXML
    public void onClick_Login(ActionEvent event) {
		
		try {
			// A new attempt resets the wait state and counter; the code that handles the login
			// result is expected to change these values.
			ServiceInfo.loginWaitStatus = 0;
			ServiceInfo.loginWaitStatusCounter = 0;
			ServiceInfo.loginButton.setDisable(true);
			// Without a connection the attempt stops here and the button is re-enabled so the user
			// can retry.
			if(!ServiceInfo.connectionStatus) { // 連線異常
				log.info("連接服務器異常");
				Alert alert = new Alert(Alert.AlertType.ERROR);
				alert.setTitle("錯誤");
				alert.setContentText("連線異常");
				alert.showAndWait();
				ServiceInfo.loginButton.setDisable(false);
				return ;
			}
			
			// Posted to a later pulse, so it runs only after this handler returns, including the
			// sleep below, and reads the account field's text at that time.
			Platform.runLater(new Runnable() {
				@Override
				public void run() {
					try {
						// 登入檔案記憶帳號
						if(ServiceInfo.rememberAccount == 1) {
							BusinessDBLogic.updateRememberAccount(1);
							BusinessDBLogic.updateLoginAccount(accountTextField.getText());
						}else {
							BusinessDBLogic.updateRememberAccount(0);
							BusinessDBLogic.updateLoginAccount("");
						}
					} catch (SQLException e) {
						log.info("記憶帳號操作異常", e);	
						Alert alert = new Alert(Alert.AlertType.ERROR);
						alert.setTitle("錯誤");
						alert.setContentText("記憶帳號異常");
						alert.showAndWait();
					}
				}
			});
			
			// Credentials go into shared state before memberLogin so other code can reuse them.
			ServiceInfo.loginPassword = passwordTextField.getText();
			ServiceInfo.loginAccount = accountTextField.getText();
	
			WebsocketServiceHandler.memberLogin(ServiceInfo.loginAccount, ServiceInfo.loginPassword);
			
			 
			// This runs on the JavaFX application thread, so the window does not respond for two
			// seconds, and the database write queued above waits until the pause ends.
			Thread.sleep(2000);
			
		} catch (IOException | InvalidKeyException | NoSuchAlgorithmException | NoSuchPaddingException | IllegalBlockSizeException | BadPaddingException | JSONException | InterruptedException e) {
			log.info( "載入場景異常", e );
		}
    }
	
}
