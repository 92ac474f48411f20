package com.miveren.faxlinebot.member.client.common.handler;

import com.miveren.faxlinebot.member.client.common.db.BusinessDBLogic;
import com.miveren.faxlinebot.member.client.common.entity.APIScriptNameMap;
import com.miveren.faxlinebot.member.client.common.interfaced.ICommandHandler;
import com.miveren.faxlinebot.member.client.common.util.ServiceConfig;
import com.miveren.faxlinebot.member.client.common.util.ServiceInfo;
import com.miveren.faxlinebot.member.client.websocket.handler.WebsocketServiceHandler;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.sql.SQLException;

import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.DialogPane;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.apache.log4j.Logger;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 會員登入Handler
 *
 */
public class MemberLoginHandler implements ICommandHandler {

	/**
	 * LOGGER
	 */
	private static final Logger log = Logger.getLogger(MemberLoginHandler.class);

	/**
	 * 會員登入Handler
	 */
	@Override
	public void handleCommand(JSONObject data) {

		// Init status
		int status = 0;

		// Status is read before anything else. A missing or non-integer "status" ends the handler
		// with a generic failure dialog and re-enables the login button so the user can try again.
		try {
			// Get data status
			status = data.getInt("status");
		} catch (JSONException e) {

			// Error log
			log.info(APIScriptNameMap.MEMBER_LOGIN.getAPIScriptNameMap() + " 登入異常", e);

			// Run on JavaFX Main Thread
			Platform.runLater(new Runnable() {

				// Alerts and button changes must run on the JavaFX Application Thread, which is
				// why every branch posts a Runnable instead of touching the UI directly.
				@Override
				public void run() {

					// Set error alert dialog
					Alert alert = new Alert(AlertType.ERROR);
					alert.setTitle("錯誤");
					alert.setContentText("登入失敗");

					// Show alert dialog
					alert.showAndWait();

					// Set login button disable to false
					ServiceInfo.loginButton.setDisable(false);

				}

			});

			// Returning here leaves every ServiceInfo field from the previous login unchanged.
			return;

		}

		// API 回傳 -7，會員可能超過使用期限
		if (status == -7) {

			// Debug log
			log.info(APIScriptNameMap.MEMBER_OUT_OF_DATE_USAGE.getAPIScriptNameMap() + " 會員超過使用期限 → " + status);

			// Run on JavaFX Main Thread
			Platform.runLater(new Runnable() {

				// -7 is the only status with its own message (usage period expired). Every other
				// value except 1 falls through to the generic failure below.
				@Override
				public void run() {

					// Set error alert dialog
					Alert alert = new Alert(AlertType.ERROR);
					alert.setTitle("錯誤");
					alert.setContentText("您的使用期已到期\n請盡速聯繫本公司客服");

					// Set content css
					DialogPane dialogPane = alert.getDialogPane();
					// The stylesheet and the "dialogPaneAlert" class apply only to this expiry
					// dialog. If the CSS path cannot be found, getResource returns null and
					// toExternalForm throws on the FX thread.
					dialogPane.getStylesheets().add(
							getClass().getResource("/com/miveren/faxlinebot/member/client/view/resource/application.css").toExternalForm());
					dialogPane.getStyleClass().add("dialogPaneAlert");

					// Show alert dialog
					alert.showAndWait();

					// Sleep 1 sec
					try {
						// This pause starts after showAndWait returns, so the login button stays
						// disabled for one more second after the dialog closes.
						Thread.sleep(1000);
					} catch (InterruptedException e1) {
						e1.printStackTrace();
					}

					// Set login button disable to false
					ServiceInfo.loginButton.setDisable(false);

				}

			});

			return;

		} else if (status != 1) {

			// Error log
			log.info(APIScriptNameMap.MEMBER_LOGIN.getAPIScriptNameMap() + " 登入失敗，status → " + status);

			// Run on JavaFX Main Thread
			Platform.runLater(new Runnable() {

				// Only status 1 counts as success. 0, negatives other than -7 and any other value
				// end here.
				@Override
				public void run() {

					// Set error alert dialog
					Alert alert = new Alert(AlertType.ERROR);
					alert.setTitle("錯誤");
					alert.setContentText("登入失敗");

					// Show alert dialog
					alert.showAndWait();

					// Set login button disable to false
					ServiceInfo.loginButton.setDisable(false);

				}

			});

			return;

		}

		// 解析會員資料
		try {

			// Reset member login wait status
			ServiceInfo.loginWaitStatus = -1;

			// Reset member login wait status counter
			ServiceInfo.loginWaitStatusCounter = 0;

			// Get friends info list
			ServiceInfo.friendsInfoList = data.getJSONObject("data").getJSONArray("friends_list");

			// Get token
			ServiceInfo.token = data.getJSONObject("data").getString("token");

			// Get login account
			ServiceInfo.loginAccount = data.getJSONObject("data").getString("login_account");

			// Get member UUID
			ServiceInfo.loginUUID = data.getJSONObject("data").getString("uuid");

			// Get member basic LINE ID
			ServiceInfo.memberBasicLineID = data.getJSONObject("data").getString("lin_bot_basic_id");

			// Get license start date
			ServiceInfo.licenseStartDate = data.getJSONObject("data").getString("license_start_date");

			// Get license period type
			ServiceInfo.licensePeriodType = data.getJSONObject("data").getString("license_period_type");

			// send_message_allow
			ServiceInfo.sendMessageAllow = data.getJSONObject("data").getInt("send_message_allow");

			// Set bank ID
			ServiceInfo.bankID = data.getJSONObject("data").getString("bank_id");

			// Set bank account
			ServiceInfo.bankAccount = data.getJSONObject("data").getString("bank_account");

			// Set bank name
			ServiceInfo.bankName = data.getJSONObject("data").getString("bank_name");

			// Set member fax number
			ServiceInfo.faxNumber = data.getJSONObject("data").getString("member_fax_number");

			// Set email url
			ServiceInfo.emailURL = data.getJSONObject("data").getString("email_url");

			// Set email account
			ServiceInfo.emailAccount = data.getJSONObject("data").getString("email_account");

			// Set email password
			ServiceInfo.emailPassword = data.getJSONObject("data").getString("email_password");

			// Set email port
			ServiceInfo.emailPort = data.getJSONObject("data").getString("email_port");

			// Set email SSL
			ServiceInfo.emailSSL = data.getJSONObject("data").getString("email_SSL");

			// Set email protocol
			ServiceInfo.emailProtocol = data.getJSONObject("data").getString("email_protocol");

		} catch (JSONException e) {

			// Error log
			log.info(APIScriptNameMap.MEMBER_LOGIN.getAPIScriptNameMap() + " 登入後解析資料異常", e);

			// Run on JavaFX Main Thread
			Platform.runLater(new Runnable() {

				// Fields are assigned in order. A missing key therefore leaves the earlier fields
				// (including the reset wait status and counter) already overwritten, while the
				// later ones keep their old values.
				@Override
				public void run() {

					// Set error alert dialog
					Alert alert = new Alert(AlertType.ERROR);
					alert.setTitle("錯誤");
					alert.setContentText("登入失敗");

					// Show alert dialog
					alert.showAndWait();

					// Set login button disable to false
					ServiceInfo.loginButton.setDisable(false);

				}

			});

			// firstTimeLogin is not touched on this path, so the next successful response still
			// switches views.
			return;

		}

		// 第一次登入
		if (ServiceInfo.firstTimeLogin) {

			// Reset first time login status
			ServiceInfo.firstTimeLogin = false;

			// Run on JavaFX Main Thread
			Platform.runLater(new Runnable() {

				// firstTimeLogin was cleared before this was posted, so only the first successful
				// login builds the main view. Later successes take the else branch and report
				// counts to the console instead.
				@Override
				public void run() {

					// An IOException here means the FXML failed to load. The stage keeps the login
					// scene and the button is re-enabled.
					try {

						// Load main display view
						FXMLLoader mainDisplayLoader = new FXMLLoader(
								getClass().getResource("/com/miveren/faxlinebot/member/client/view/resource/FaxLinebotMemberDisplayView.fxml"));

						// Create parent
						Parent mainDisplay = mainDisplayLoader.load();

						// Init main scene
						Scene mainScene = new Scene(mainDisplay);

						// Switching login view to main view
						ServiceInfo.primaryStage.setScene(mainScene);
						ServiceInfo.primaryStage.setTitle(ServiceConfig.version());
						ServiceInfo.primaryStage.centerOnScreen();

						// Set main stage close event
						ServiceInfo.primaryStage.setOnCloseRequest(event -> {
							// The event is not consumed, so the window still closes; the handler
							// only raises the closeEvent flag.
							ServiceInfo.closeEvent = true;
						});

						// Set login button disable to false
						ServiceInfo.loginButton.setDisable(false);

					} catch (IOException e) {

						// Error log
						log.info(APIScriptNameMap.MEMBER_LOGIN.getAPIScriptNameMap() + " 登入異常", e);

						// Set error alert dialog
						Alert alert = new Alert(AlertType.ERROR);
						alert.setTitle("錯誤");
						alert.setContentText("登入失敗");

						// Show alert dialog
						alert.showAndWait();

						// Set login button disable to false
						ServiceInfo.loginButton.setDisable(false);

					}

				}

			});

		} else {

			// 更新狀態至控台
			try {

				// Websocket server call to update message
				WebsocketServiceHandler.memberUpdateInfoAdmin(String.valueOf(ServiceInfo.picDownloadReportTableView.getItems().size()),
						String.valueOf(BusinessDBLogic.getPicNotPrintCount()));

				// Debug log
				log.info("更新狀態至控台");

			} catch (InvalidKeyException | NoSuchAlgorithmException | NoSuchPaddingException | IllegalBlockSizeException | BadPaddingException
					| JSONException | IOException | SQLException e) {

				// A failure to report counts is only logged. The login is still treated as
				// successful and "登入成功" is logged.
				log.error("更新狀態至控台異常", e);

			}

		}

		// 登入成功
		log.info("登入成功");

	}

}
