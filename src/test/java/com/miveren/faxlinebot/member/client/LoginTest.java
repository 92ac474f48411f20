/*
 * Logs in through the login screen against the local service: a wrong password, then the right
 * one, which meets the licence check. It then checks that the remembered account is stored and
 * pre-fills a freshly loaded login view.
 */
package com.miveren.faxlinebot.member.client;

import static com.miveren.faxlinebot.member.ClientTestSupport.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.miveren.faxlinebot.member.client.common.db.BusinessDBLogic;
import com.miveren.faxlinebot.member.client.common.util.ServiceInfo;

import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.FaxLineServiceStandIn;

/** Connect, log in against the stand-in service, remember the account. */
class LoginTest {

	static FaxLineServiceStandIn service;

	@BeforeAll
	static void start() throws Exception {
		prepareWorkingFolder();
		service = startService();
		startFx();
		startClient();
	}

	@AfterAll
	static void stop() throws Exception {
		service.stop();
	}

	/**
	 * Fills the form with "remember account" checked and fires the button through fxLater, since
	 * the result is a modal alert. It returns the alert's text once the button is enabled again,
	 * so the next login can start.
	 */
	private static String login(Parent root, String account, String password) throws Exception {
		fx(() -> {
			((TextField) root.lookup("#accountTextField")).setText(account);
			((TextField) root.lookup("#passwordTextField")).setText(password);
			((CheckBox) root.lookup("#rememberAccountCheckBox")).setSelected(true);
			return null;
		});
		fxLater(() -> ServiceInfo.loginButton.fire());
		String text = closeAlert();
		waitFor("login button enabled", 10000, () -> !ServiceInfo.loginButton.isDisabled());
		return text;
	}

	@Test
	void wrongPasswordFailsRightPasswordMeetsTheLicenceCheckAndTheAccountIsRemembered() throws Exception {
		Parent root = ServiceInfo.primaryStage.getScene().getRoot();
		// The label turns to 上線 once the client is online; logging in before that would not reach
		// the service.
		waitFor("上線", 10000, () -> "上線".equals(((Label) root.lookup("#onlineStatusLabel")).getText()));

		// The account is typed in lower case.
		assertEquals("登入失敗", login(root, "fax0001", "wrong-password"));
		// The right password gets past the login and meets the licence check.
		assertTrue(login(root, "fax0001", "secret01").startsWith("您的使用期已到期"));
		// Stored in upper case although typed as fax0001.
		assertEquals("FAX0001", ServiceInfo.loginAccount);

		JSONObject remembered = BusinessDBLogic.getLoginRemember();
		assertEquals("FAX0001", remembered.getString("loginAccount"));
		assertEquals("1", remembered.getString("remember"));
		// A new view of the login screen shows whether the remembered record pre-fills the account
		// and the checkbox.
		Parent again = fx(() -> FXMLLoader.load(getClass()
				.getResource("/com/miveren/faxlinebot/member/client/view/resource/FaxLinebotLoginDisplayView.fxml")));
		assertEquals("FAX0001", ((TextField) again.lookup("#accountTextField")).getText());
		assertTrue(((CheckBox) again.lookup("#rememberAccountCheckBox")).isSelected());
	}
}
