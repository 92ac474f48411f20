/*
 * Ordered tests on the main screen of FAX0001, which is opened by calling the login handler
 * directly. Two groups are written to the database before the client starts so that they load with
 * the screen. Messages sent to friends are checked as files under the service's outbox folder,
 * FAX0001/<friend id>. State carries from test to test: outbox file counts, the group rows, the
 * deleted friend and the changed password.
 */
package com.miveren.faxlinebot.member.client;

import static com.miveren.faxlinebot.member.ClientTestSupport.*;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.miveren.faxlinebot.member.client.common.db.BusinessDBLogic;
import com.miveren.faxlinebot.member.client.common.util.ServiceInfo;
import com.miveren.faxlinebot.member.client.view.model.LineFriendsGroupDataModel;
import com.miveren.faxlinebot.member.client.view.model.LineFriendsListDataModel;
import com.miveren.faxlinebot.member.client.websocket.handler.WebsocketServiceHandler;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;

import javafx.event.Event;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

import org.json.JSONArray;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import standin.FaxLineServiceStandIn;

/** The main screen (member information, messages, groups, friends, account chores), begun behind the licence check, against the stand-in service. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class MainScreenTest {

	static FaxLineServiceStandIn service;
	static Parent main;

	@BeforeAll
	static void start() throws Exception {
		prepareWorkingFolder();
		// The groups overlap in U1002, which lets the group send show that a shared friend gets
		// the message once.
		ArrayList<String> g1 = new ArrayList<>(Arrays.asList("U1001", "U1002"));
		ArrayList<String> g2 = new ArrayList<>(Arrays.asList("U1002", "U1003"));
		// Written after prepareWorkingFolder, which would wipe them, and before startClient so
		// that the main screen loads them.
		BusinessDBLogic.addLineFriendsGroupList("G1", g1);
		BusinessDBLogic.addLineFriendsGroupList("G2", g2);
		service = startService();
		startFx();
		startClient();
		main = openMainScreen("FAX0001");
	}

	@AfterAll
	static void stop() throws Exception {
		service.stop();
	}

	private static String text(String fxId) throws Exception {
		return fx(() -> ((Label) main.lookup("#" + fxId)).getText());
	}

	/**
	 * File.list gives null when the folder does not exist yet, which is read as no files.
	 */
	private static String[] outbox(String friendId) {
		String[] files = new File(service.outbox, "FAX0001/" + friendId).list();
		return files == null ? new String[0] : files;
	}

	/**
	 * Sets the check mark on the FX thread for the friend with that id.
	 */
	private static void checkFriend(String friendId, boolean checked) throws Exception {
		fx(() -> {
			for (LineFriendsListDataModel friend : ServiceInfo.lineFriendsTableView.getItems()) {
				if (friend.getFriendUID().get().equals(friendId)) {
					friend.getSelection().set(checked);
				}
			}
			return null;
		});
	}

	/**
	 * Does not wait for the send. A refusal opens a modal alert, which callers close with
	 * closeAlert.
	 */
	private static void sendText(String message) throws Exception {
		fx(() -> {
			((TextArea) main.lookup("#lineTextMessageTextArea")).setText(message);
			return null;
		});
		fxLater(() -> ServiceInfo.sendFriendsLineTextMessageButton.fire());
	}

	@Test
	@Order(1)
	void memberInformationIsShown() throws Exception {
		assertEquals("FAX0001", text("memberAccountLabel"));
		assertEquals("@faxline0001", text("memberBasicLineIDLabel"));
		assertEquals("02-2345-6789", text("memberFaxNumberLabel"));
		assertEquals("2027-01-01", text("licenseEndDateLabel"));
		assertEquals("台新銀行", text("bankNameLabel"));
		assertEquals("812", text("bankIDLabel"));
		assertEquals("20011234567890", text("bankAccountLabel"));
		// The member has three friends: U1001, U1002 and U1003.
		assertEquals("3 位", text("lineFriendsCountLabel"));
		// The first group row is the all-friends entry, ahead of G1 and G2.
		assertEquals("全部好友", fx(() -> ServiceInfo.lineFriendsGroupTableView.getItems().get(0).getFriendGroupName().get()));
	}

	@Test
	@Order(2)
	void textMessageGoesToCheckedFriendsOrToTheFriendsOfCheckedGroupsOnce() throws Exception {
		checkFriend("U1001", true);
		assertEquals("1 位", text("selectCountLabel"));
		sendText("午安");
		waitFor("person message", 10000, () -> outbox("U1001").length == 1);
		assertEquals("午安", new String(Files.readAllBytes(new File(service.outbox, "FAX0001/U1001/" + outbox("U1001")[0]).toPath()),
				StandardCharsets.UTF_8));
		// Only checked friends get the message.
		assertEquals(0, outbox("U1002").length);
		// The send button is enabled again after a send.
		assertFalse(ServiceInfo.sendFriendsLineTextMessageButton.isDisabled());
		checkFriend("U1001", false);

		fx(() -> {
			for (LineFriendsGroupDataModel group : ServiceInfo.lineFriendsGroupTableView.getItems()) {
				// Checks G1 and G2 and leaves the all-friends row unchecked. The second radio
				// button switches to group mode.
				group.getSelection().set(group.getFriendGroupName().get().startsWith("G"));
			}
			((RadioButton) main.lookupAll(".radio-button").toArray()[1]).fire();
			return null;
		});
		assertEquals("group", ServiceInfo.messageModel);
		sendText("群組通知");
		// U1003 is only in G2 and is waited for as the last recipient.
		waitFor("group message", 10000, () -> outbox("U1003").length == 1);
		// U1001 now has its personal message plus the group one.
		assertEquals(2, outbox("U1001").length);
		// U1002 is in both groups but received the group message once.
		assertEquals(1, outbox("U1002").length);
		// Switches back to person mode for the next test, which waits for it.
		fxLater(() -> ((RadioButton) main.lookupAll(".radio-button").toArray()[0]).fire());
	}

	@Test
	@Order(3)
	void emptyMessageNoRecipientAndNoPermissionAreRefused() throws Exception {
		// The switch back was only queued by the previous test.
		waitFor("person model", 5000, () -> ServiceInfo.messageModel.equals("person"));
		checkFriend("U1002", true);
		// A message of spaces only counts as empty.
		sendText("  ");
		assertEquals("請輸入訊息", closeAlert());
		checkFriend("U1002", false);
		sendText("你好");
		assertEquals("請選擇傳送對象", closeAlert());
		ServiceInfo.sendMessageAllow = 0;
		checkFriend("U1002", true);
		sendText("你好");
		assertEquals("未開放傳送訊息", closeAlert());
		ServiceInfo.sendMessageAllow = 1;
		checkFriend("U1002", false);
		// U1002 still has only the group message, so none of the refused sends wrote a file.
		assertEquals(1, outbox("U1002").length);
	}

	@Test
	@Order(4)
	void imageMessageArrivesAsTheSameFile() throws Exception {
		byte[] image = Files.readAllBytes(new File(BASEDIR, "src/test/resources/line-picture.png").toPath());
		// Sent directly through the handler as base64 with type "png". The byte comparison below
		// checks that the file arrives unchanged.
		WebsocketServiceHandler.lineSendImageMessage(new JSONArray().put("U1002"), Base64.getEncoder().encodeToString(image), "png");
		waitFor("image message", 10000, () -> Arrays.stream(outbox("U1002")).anyMatch(f -> f.endsWith(".png")));
		String name = Arrays.stream(outbox("U1002")).filter(f -> f.endsWith(".png")).findFirst().get();
		assertArrayEquals(image, Files.readAllBytes(new File(service.outbox, "FAX0001/U1002/" + name).toPath()));
	}

	@Test
	@Order(5)
	void groupIsAddedEditedAndDeleted() throws Exception {
		// fxLater, because the group editor is a modal pop-up whose root is a VBox.
		fxLater(() -> fire("新增群組"));
		Stage popup = waitForPopup(VBox.class);
		Parent root = popup.getScene().getRoot();
		fx(() -> {
			((TextField) root.lookup("#lineFriendSetupGroupNameTextField")).setText("業務部");
			for (LineFriendsListDataModel friend : ServiceInfo.lineFriendSetupGroupListTableView.getItems()) {
				// Checks U1001 and U1003 and leaves U1002 out of the new group.
				friend.getSelection().set(!friend.getFriendUID().get().equals("U1002"));
			}
			return null;
		});
		fxLater(() -> fireButton(root, "確定"));
		// The first alert is closed whatever it says; the second reports the result.
		closeAlert();
		assertEquals("修改成功", closeAlert());
		// Members are stored as ids each followed by an underscore.
		assertEquals("U1001_U1003_", queryOne("lib/localstorage.db",
				"SELECT line_friends_list FROM line_group_list WHERE line_group_name='業務部'"));
		// The new group is the last row; selecting it lets 編輯群組 open it.
		int row = fx(() -> {
			int index = ServiceInfo.lineFriendsGroupTableView.getItems().size() - 1;
			assertEquals("業務部", ServiceInfo.lineFriendsGroupTableView.getItems().get(index).getFriendGroupName().get());
			ServiceInfo.lineFriendsGroupTableView.getSelectionModel().select(index);
			return index;
		});

		fxLater(() -> fire("編輯群組"));
		Parent edit = waitForPopup(VBox.class).getScene().getRoot();
		fx(() -> {
			assertEquals("業務部", ((TextField) edit.lookup("#lineFriendSetupGroupNameTextField")).getText());
			((TextField) edit.lookup("#lineFriendSetupGroupNameTextField")).setText("業務二部");
			return null;
		});
		fxLater(() -> fireButton(edit, "確定"));
		closeAlert();
		assertEquals("修改成功", closeAlert());
		// The rename keeps the group at the same row.
		assertEquals("業務二部", fx(() -> ServiceInfo.lineFriendsGroupTableView.getItems().get(row).getFriendGroupName().get()));

		fxLater(() -> {
			ServiceInfo.lineFriendsGroupTableView.getSelectionModel().select(row);
			fire("編輯群組");
		});
		Parent delete = waitForPopup(VBox.class).getScene().getRoot();
		fxLater(() -> fireButton(delete, "刪除群組"));
		closeAlert();
		assertEquals("修改成功", closeAlert());
		// The LIKE pattern matches both the old and the new name.
		assertEquals("0", queryOne("lib/localstorage.db", "SELECT COUNT(*) FROM line_group_list WHERE line_group_name LIKE '業務%'"));
		// 3 = the all-friends row + G1 + G2.
		assertEquals(3, (int) fx(() -> ServiceInfo.lineFriendsGroupTableView.getItems().size()));
	}

	private static void fire(String buttonText) {
		fireButton(main, buttonText);
	}

	@Test
	@Order(6)
	void payNotificationNeedsEveryFieldAndIsAnswered() throws Exception {
		fxLater(() -> ServiceInfo.payNoticationButton.fire());
		// Empty amount, account and time fields are refused with this alert.
		assertEquals("請填寫金額、帳號末五碼與繳款時間", closeAlert());
		fx(() -> {
			((TextField) main.lookup("#payAmountTextField")).setText("3600");
			((TextField) main.lookup("#payAccountLast5TextField")).setText("12345");
			((TextField) main.lookup("#payTimeTextField")).setText("2026-12-10 10:30");
			return null;
		});
		fxLater(() -> ServiceInfo.payNoticationButton.fire());
		assertEquals("通知付款成功", closeAlert());
		waitFor("pay button enabled", 5000, () -> !ServiceInfo.payNoticationButton.isDisabled());
	}

	@Test
	@Order(7)
	void backupCopiesThePictures(@TempDir File drive) throws Exception {
		// Puts one file in pic/ so the copy can be checked byte for byte.
		Files.write(new File("pic/fax1.jpg").toPath(), new byte[] { 1, 2, 3 });
		fxLater(() -> fire("備份圖片"));
		Parent root = waitForPopup(GridPane.class).getScene().getRoot();
		fx(() -> {
			((ComboBox<String>) root.lookup("#driveSelectComboBox")).setValue(drive.getPath() + File.separator);
			((TextField) root.lookup("#backupFileNameTextField")).setText("backup1");
			return null;
		});
		fxLater(() -> fireButton(root, "備份"));
		assertEquals("備份成功", closeAlert());
		assertArrayEquals(new byte[] { 1, 2, 3 }, Files.readAllBytes(new File(drive, "backup1/fax1.jpg").toPath()));
	}

	@Test
	@Order(8)
	void hyperLinkIsEditedAndKept() throws Exception {
		fxLater(() -> fire("超連結"));
		Parent links = waitForPopup(GridPane.class).getScene().getRoot();
		Button first = lookup(links, "hyperLink1Button");
		assertEquals("點擊新增", fx(first::getText));
		// A right click (secondary button, click count 1, still since press) opens the editor for
		// the link.
		fxLater(() -> Event.fireEvent(first, new MouseEvent(MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0, MouseButton.SECONDARY, 1,
				false, false, false, false, false, false, true, false, false, true, null)));
		// The editor reuses slaveStage, so it shows up as a change of root.
		waitFor("modify pop-up", 10000, () -> ServiceInfo.slaveStage.getScene().getRoot() != links);
		Parent modify = ServiceInfo.slaveStage.getScene().getRoot();
		fx(() -> {
			((TextField) modify.lookup("#hyperLinkTextField")).setText("公司網站");
			((TextArea) modify.lookup("#hyperLinkTextArea")).setText("http://localhost/company");
			return null;
		});
		fxLater(() -> fireButton(modify, "儲存"));
		closeAlert();
		assertEquals("儲存成功", closeAlert());
		assertEquals("公司網站", fx(first::getText));
		// A saved link turns the button green.
		assertEquals(Arrays.asList("button", "hyperLinkGreenButton"), fx(() -> new ArrayList<>(first.getStyleClass())));
		assertEquals("http://localhost/company", queryOne("lib/localstorage.db", "SELECT url FROM hyper_link_info WHERE item='1'"));
		// Closes the links window so later pop-up waits don't find it.
		fx(() -> {
			((Stage) first.getScene().getWindow()).close();
			return null;
		});
	}

	@Test
	@Order(9)
	void friendsAreRefreshedRenamedAndDeleted() throws Exception {
		fxLater(() -> ServiceInfo.updateLineFriendsButton.fire());
		// The button is enabled again once the refreshed list is in.
		waitFor("friends list", 10000, () -> !ServiceInfo.updateLineFriendsButton.isDisabled());
		fxLater(() -> {
			// Row 1 is 陳美玲. The first menu item renames the friend and the second deletes.
			ServiceInfo.lineFriendsTableView.getSelectionModel().select(1);
			ServiceInfo.lineFriendEditMenu.getItems().get(0).fire();
		});
		Parent rename = waitForPopup(GridPane.class).getScene().getRoot();
		fx(() -> {
			assertEquals("陳美玲", ((TextField) rename.lookup("#lineFriendNameTextField")).getText());
			((TextField) rename.lookup("#lineFriendNameTextField")).setText("陳美玲會計");
			return null;
		});
		fxLater(() -> fireButton(rename, "確定"));
		closeAlert();
		// The rename is checked in the client's friend data, not only the table.
		waitFor("renamed friend", 10000, () -> "陳美玲會計".equals(ServiceInfo.friendsInfoList.getJSONObject(1).getString("line_friend_name")));
		waitFor("pop-up closed", 10000, () -> !ServiceInfo.slaveStage.isShowing());

		fxLater(() -> {
			ServiceInfo.lineFriendsTableView.getSelectionModel().select(2);
			ServiceInfo.lineFriendEditMenu.getItems().get(1).fire();
		});
		closeAlert();
		// Deleting the row 2 friend leaves 2 of the 3.
		waitFor("deleted friend", 10000, () -> ServiceInfo.friendsInfoList.length() == 2);
		waitFor("table", 5000, () -> ServiceInfo.lineFriendsTableView.getItems().size() == 2);
		assertEquals("2 位", text("lineFriendsCountLabel"));
	}

	@Test
	@Order(10)
	void changedPasswordIsTheOneTheServiceChecks() throws Exception {
		fxLater(() -> fire("修改密碼"));
		Parent root = waitForPopup(GridPane.class).getScene().getRoot();
		fx(() -> {
			((TextField) root.lookup("#memberChanegePasswordNewTextField")).setText("newpass02");
			((TextField) root.lookup("#memberChanegePasswordConfirmTextField")).setText("newpass02");
			return null;
		});
		fxLater(() -> ServiceInfo.memberChanegePasswordButton.fire());
		assertEquals("修改密碼成功", closeAlert());
		waitFor("pop-up closed", 10000, () -> !ServiceInfo.slaveStage.isShowing());
		assertFalse(ServiceInfo.memberChanegePasswordButton.isDisabled());

		// Logged in again directly with the new password. Getting the licence message, as the
		// correct login in LoginTest does, shows the service accepts it.
		WebsocketServiceHandler.memberLogin("FAX0001", "newpass02");
		assertTrue(closeAlert().startsWith("您的使用期已到期"));
	}
}
