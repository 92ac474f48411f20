/*
 * Controller of the main window. initialize copies its controls into ServiceInfo static fields so
 * that websocket reply handlers and background tasks can update them, binds table columns to model
 * properties, and fills member details, friends, groups, picture records and printer settings from
 * ServiceInfo and BusinessDBLogic. It then starts the print-queue checker thread and a Timer that
 * polls mail. Button handlers either stash the current selection in ServiceInfo and open a modal
 * pop-up, or send a request through WebsocketServiceHandler, whose reply is processed by a
 * separate handler class. Ticked friends and groups are kept in ServiceInfo lists that the send
 * handlers read.
 */
package com.miveren.faxlinebot.member.client.view.controller;

import com.miveren.faxlinebot.member.client.common.db.BusinessDBLogic;
import com.miveren.faxlinebot.member.client.common.task.DownloadEmailImageTask;
import com.miveren.faxlinebot.member.client.common.task.PrintJobQueueCheckerTask;
import com.miveren.faxlinebot.member.client.common.util.ServiceConfig;
import com.miveren.faxlinebot.member.client.common.util.ServiceInfo;
import com.miveren.faxlinebot.member.client.view.model.LineFriendsGroupDataModel;
import com.miveren.faxlinebot.member.client.view.model.LineFriendsListDataModel;
import com.miveren.faxlinebot.member.client.view.model.PicDownloadReportDataModel;
import com.miveren.faxlinebot.member.client.view.model.PicDownloadTotalDataModel;
import com.miveren.faxlinebot.member.client.websocket.handler.WebsocketServiceHandler;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Files;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.ResourceBundle;
import java.util.Timer;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.print.Paper;
import javafx.print.Printer;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.CheckBoxTableCell;
import javafx.scene.media.Media;
import javafx.scene.media.MediaException;
import javafx.scene.media.MediaPlayer;
import javafx.stage.FileChooser;
import javafx.stage.Modality;
import javafx.stage.Stage;

import javax.mail.MessagingException;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 主畫面: 會員資訊、好友與群組、傳送訊息、傳真報表、列印設定
 */
public class FaxLinebotMemberDisplayController implements Initializable {

	private static final Logger log = Logger.getLogger(FaxLinebotMemberDisplayController.class);

	/**
	 * Classpath folder of the pop-up FXML views; openPopWindow appends a file name to it.
	 */
	private static final String VIEW_RESOURCE = "/com/miveren/faxlinebot/member/client/view/resource/";

	/**
	 * Paper sizes offered in paperComboBox. The saved config and the combo listener both match
	 * entries by Paper.getName.
	 */
	private static final Paper[] PAPERS = { Paper.A4, Paper.A3, Paper.A5, Paper.JIS_B5, Paper.NA_LETTER, Paper.LEGAL };

	// 會員資訊
	@FXML private Label memberAccountLabel;
	@FXML private Label memberBasicLineIDLabel;
	@FXML private Label memberFaxNumberLabel;
	@FXML private Label licenseEndDateLabel;
	@FXML private Label bankNameLabel;
	@FXML private Label bankIDLabel;
	@FXML private Label bankAccountLabel;
	@FXML private Label onlineStatusLabel;
	@FXML private TextField payAmountTextField;
	@FXML private TextField payAccountLast5TextField;
	@FXML private TextField payTimeTextField;
	@FXML private Button payNoticationButton;

	// 好友與訊息
	@FXML private TableView<LineFriendsListDataModel> lineFriendsTableView;
	@FXML private TableColumn<LineFriendsListDataModel, Boolean> lineFriendsBooleanCol;
	@FXML private TableColumn<LineFriendsListDataModel, String> lineFriendsNameCol;
	@FXML private TableColumn<LineFriendsListDataModel, String> lineFriendsIDCol;
	@FXML private ContextMenu lineFriendEditMenu;
	@FXML private Label lineFriendsCountLabel;
	@FXML private Label selectCountLabel;
	@FXML private Button updateLineFriendsButton;
	@FXML private TableView<LineFriendsGroupDataModel> lineFriendsGroupTableView;
	@FXML private TableColumn<LineFriendsGroupDataModel, Boolean> lineFriendsGroupBooleanCol;
	@FXML private TableColumn<LineFriendsGroupDataModel, String> lineFriendsGroupNameCol;
	@FXML private TableColumn<LineFriendsGroupDataModel, String> lineFriendsGroupIDCol;
	@FXML private TextArea lineTextMessageTextArea;
	@FXML private Button sendFriendsLineTextMessageButton;
	@FXML private Button sendFriendsLineImageMessageButton;

	// 傳真報表
	@FXML private TableView<PicDownloadReportDataModel> picDownloadReportTableView;
	@FXML private TableColumn<PicDownloadReportDataModel, String> reportNoCol;
	@FXML private TableColumn<PicDownloadReportDataModel, String> reportSenderCol;
	@FXML private TableColumn<PicDownloadReportDataModel, String> reportNameCol;
	@FXML private TableColumn<PicDownloadReportDataModel, String> reportTimeCol;
	@FXML private TableColumn<PicDownloadReportDataModel, String> reportPrintCol;
	@FXML private TableColumn<PicDownloadReportDataModel, String> reportPrintTimeCol;
	@FXML private DatePicker filterStartDatePicker;
	@FXML private DatePicker filterEndDatePicker;
	@FXML private TextField filterNoTextField;
	@FXML private TableView<PicDownloadTotalDataModel> picDownloadTotalTableView;
	@FXML private TableColumn<PicDownloadTotalDataModel, String> totalSenderCol;
	@FXML private TableColumn<PicDownloadTotalDataModel, Number> totalCountCol;
	@FXML private Label totalDownloadCountLabel;
	@FXML private Label totalNotPrintLabel;
	@FXML private Label totalPrintedLabel;

	// 列印
	@FXML private TableView<PicDownloadReportDataModel> picDownloadPrintTableView;
	@FXML private TableColumn<PicDownloadReportDataModel, String> printNoCol;
	@FXML private TableColumn<PicDownloadReportDataModel, String> printSenderCol;
	@FXML private TableColumn<PicDownloadReportDataModel, String> printNameCol;
	@FXML private TableColumn<PicDownloadReportDataModel, String> printStatusCol;
	@FXML private ComboBox<String> printer1ComboBox;
	@FXML private ComboBox<String> printer2ComboBox;
	@FXML private ComboBox<String> paperComboBox;
	@FXML private TextField alertLimitTextField;
	@FXML private TextField queueLimitTextField;
	@FXML private TextField soundFilePathTextField;
	@FXML private Button testPlaySoundButton;
	@FXML private Button pausePrintButton;

	@Override
	public void initialize(URL location, ResourceBundle resources) {
		// These static references let code outside this controller update the same controls, such
		// as the delete and list-update handlers that re-enable buttons and rebuild the friends
		// table. They are assigned before any loading below runs.
		ServiceInfo.onlineStatusLabel = onlineStatusLabel;
		ServiceInfo.selectCountLabel = selectCountLabel;
		ServiceInfo.lineFriendsCountLabel = lineFriendsCountLabel;
		ServiceInfo.totalDownloadCountLabel = totalDownloadCountLabel;
		ServiceInfo.totalNotPrintLabel = totalNotPrintLabel;
		ServiceInfo.totalPrintedLabel = totalPrintedLabel;
		ServiceInfo.sendFriendsLineTextMessageButton = sendFriendsLineTextMessageButton;
		ServiceInfo.sendFriendsLineImageMessageButton = sendFriendsLineImageMessageButton;
		ServiceInfo.updateLineFriendsButton = updateLineFriendsButton;
		ServiceInfo.payNoticationButton = payNoticationButton;
		ServiceInfo.soundFilePathTextField = soundFilePathTextField;
		ServiceInfo.lineFriendEditMenu = lineFriendEditMenu;
		ServiceInfo.lineFriendsTableView = lineFriendsTableView;
		ServiceInfo.lineFriendsGroupTableView = lineFriendsGroupTableView;
		ServiceInfo.picDownloadReportTableView = picDownloadReportTableView;
		ServiceInfo.picDownloadTotalTableView = picDownloadTotalTableView;
		ServiceInfo.picDownloadPrintTableView = picDownloadPrintTableView;
		ServiceInfo.setOnlineStatus();

		// The check-box columns display each model's selection property. The selection watchers
		// listen to changes of that same property.
		lineFriendsBooleanCol.setCellValueFactory(cellData -> cellData.getValue().getSelection());
		lineFriendsBooleanCol.setCellFactory(CheckBoxTableCell.forTableColumn(lineFriendsBooleanCol));
		lineFriendsNameCol.setCellValueFactory(cellData -> cellData.getValue().getFriendName());
		lineFriendsIDCol.setCellValueFactory(cellData -> cellData.getValue().getFriendUID());
		lineFriendsGroupBooleanCol.setCellValueFactory(cellData -> cellData.getValue().getSelection());
		lineFriendsGroupBooleanCol.setCellFactory(CheckBoxTableCell.forTableColumn(lineFriendsGroupBooleanCol));
		lineFriendsGroupNameCol.setCellValueFactory(cellData -> cellData.getValue().getFriendGroupName());
		lineFriendsGroupIDCol.setCellValueFactory(cellData -> cellData.getValue().getFriendGroupID());
		reportNoCol.setCellValueFactory(cellData -> cellData.getValue().getPicNo());
		reportSenderCol.setCellValueFactory(cellData -> cellData.getValue().getPicSender());
		reportNameCol.setCellValueFactory(cellData -> cellData.getValue().getPicName());
		reportTimeCol.setCellValueFactory(cellData -> cellData.getValue().getPicTimestamp());
		reportPrintCol.setCellValueFactory(cellData -> cellData.getValue().getPicPrintStatus());
		reportPrintTimeCol.setCellValueFactory(cellData -> cellData.getValue().getPrintTime());
		printNoCol.setCellValueFactory(cellData -> cellData.getValue().getPicNo());
		printSenderCol.setCellValueFactory(cellData -> cellData.getValue().getPicSender());
		printNameCol.setCellValueFactory(cellData -> cellData.getValue().getPicName());
		printStatusCol.setCellValueFactory(cellData -> cellData.getValue().getPicPrintStatus());
		totalSenderCol.setCellValueFactory(cellData -> cellData.getValue().getPicSender());
		totalCountCol.setCellValueFactory(cellData -> cellData.getValue().getPicCount());

		// 勾選的好友與群組 (表格內容被更新時重新計算)
		lineFriendsTableView.itemsProperty().addListener((observable, oldValue, newValue) -> watchLineFriendsSelection());
		lineFriendsGroupTableView.itemsProperty().addListener((observable, oldValue, newValue) -> watchLineFriendsGroupSelection());

		try {
			memberAccountLabel.setText(ServiceInfo.loginAccount);
			memberBasicLineIDLabel.setText(ServiceInfo.memberBasicLineID);
			memberFaxNumberLabel.setText(ServiceInfo.faxNumber);
			licenseEndDateLabel.setText(ServiceInfo.getLicenseEndData());
			bankNameLabel.setText(ServiceInfo.bankName);
			bankIDLabel.setText(ServiceInfo.bankID);
			bankAccountLabel.setText(ServiceInfo.bankAccount);

			// Friends come from the list already held in ServiceInfo.friendsInfoList. Groups and
			// picture records come from the local database.
			fillLineFriends();
			fillLineFriendsGroups();
			// One database read feeds both the print table and the unfiltered report view (mode
			// 0).
			JSONArray records = BusinessDBLogic.getPicRecord();
			picDownloadPrintTableView.setItems(toReportItems(records));
			showPicRecord((byte) 0, () -> records);
			refreshPicTotal();

			// This sits in the same try, so if an earlier step throws, printer settings are not
			// loaded and their controls stay empty.
			loadPrinterConfig();
		} catch (SQLException | JSONException | ParseException e) {
			log.info("載入主畫面資料異常", e);
			showAlert(AlertType.ERROR, "錯誤", "載入資料異常");
		}

		// 自動列印
		pausePrintButton.setText(ServiceInfo.pausePrint ? "繼續列印" : "暫停列印");
		// Started outside the try, so automatic printing begins even if loading data failed.
		ServiceInfo.printJobQueueCheckerTask = new Thread(new PrintJobQueueCheckerTask());
		ServiceInfo.printJobQueueCheckerTask.start();

		// 信箱收圖
		try {
			ServiceInfo.downloadEmailImageMonitor = new Timer();
			// The first mail check runs after 5 seconds, then every 30 seconds. The catch covers a
			// MessagingException from the DownloadEmailImageTask constructor; if it happens, the
			// Timer already exists but has nothing scheduled.
			ServiceInfo.downloadEmailImageMonitor.schedule(new DownloadEmailImageTask(), 5 * 1000, 30 * 1000);
		} catch (MessagingException e) {
			log.info("信箱收圖啟動異常", e);
		}
	}

	private void showAlert(AlertType type, String title, String content) {
		Alert alert = new Alert(type);
		alert.setTitle(title);
		alert.setContentText(content);
		alert.showAndWait();
	}

	private boolean confirm(String content) {
		Alert alert = new Alert(AlertType.CONFIRMATION);
		alert.setTitle("確認");
		alert.setContentText(content);
		// Only the OK button counts as confirmation. Cancel or any other result returns false.
		return alert.showAndWait().get() == ButtonType.OK;
	}

	/** 開啟彈出視窗 */
	private void openPopWindow(String view, String title) {
		try {
			// A fresh view is loaded on every call and shown application-modal over the primary
			// stage. showAndWait blocks the calling handler until the pop-up closes.
			Parent root = new FXMLLoader(getClass().getResource(VIEW_RESOURCE + view)).load();
			Stage slaveStage = new Stage();
			// The stage is kept in ServiceInfo so other code can reach the open pop-up.
			ServiceInfo.slaveStage = slaveStage;
			slaveStage.initOwner(ServiceInfo.primaryStage);
			slaveStage.initModality(Modality.APPLICATION_MODAL);
			slaveStage.setScene(new Scene(root));
			slaveStage.setTitle(ServiceConfig.version() + "  " + title);
			slaveStage.setResizable(false);
			slaveStage.showAndWait();
		} catch (IOException e) {
			log.info("載入頁面異常，", e);
			showAlert(AlertType.ERROR, "錯誤", "載入頁面異常");
		}
	}

	// ---------------------------------------------------------------- 會員資訊

	@FXML
	public void onClick_changePasswordHandler() {
		openPopWindow("FaxLinebotPopChangePasswordDisplayView.fxml", "修改密碼");
	}

	@FXML
	public void onClick_backupPicHandler() {
		openPopWindow("FaxLinebotPopBackupPicDisplayView.fxml", "備份圖片");
	}

	@FXML
	public void onClick_hyperLinkHandler() {
		openPopWindow("FaxLinebotPopHyperLinkDisplayView.fxml", "超連結");
	}

	@FXML
	public void onClick_payNotificationHandler() {
		// All three payment fields must be non-blank after trimming. Their format is not checked
		// here.
		if (payAmountTextField.getText().trim().equals("") || payAccountLast5TextField.getText().trim().equals("")
				|| payTimeTextField.getText().trim().equals("")) {
			showAlert(AlertType.ERROR, "錯誤", "請填寫金額、帳號末五碼與繳款時間");
			return;
		}
		try {
			// The button is disabled before sending so a second click cannot resend. It is
			// re-enabled here only if sending throws.
			payNoticationButton.setDisable(true);
			WebsocketServiceHandler.payNotification(payAmountTextField.getText().trim(),
					payAccountLast5TextField.getText().trim(), payTimeTextField.getText().trim());
		} catch (Exception e) {
			log.info("通知付款異常，", e);
			payNoticationButton.setDisable(false);
			showAlert(AlertType.ERROR, "錯誤", "通知付款失敗");
		}
	}

	// ---------------------------------------------------------------- 好友與群組

	private void fillLineFriends() throws JSONException {
		// Rows follow the order of ServiceInfo.friendsInfoList and start unchecked, the same
		// mapping MemberLineFriendsListUpdateHandler uses when a new list arrives.
		ObservableList<LineFriendsListDataModel> items = FXCollections.observableArrayList();
		for (int i = 0; i < ServiceInfo.friendsInfoList.length(); i++) {
			items.add(new LineFriendsListDataModel(false, ServiceInfo.friendsInfoList.getJSONObject(i).getString("line_friend_name"),
					ServiceInfo.friendsInfoList.getJSONObject(i).getString("line_friend_id")));
		}
		// setItems runs watchLineFriendsSelection through the listener registered in initialize.
		lineFriendsTableView.setItems(items);
		lineFriendsCountLabel.setText(items.size() + " 位");
	}

	private void fillLineFriendsGroups() throws SQLException, JSONException {
		ObservableList<LineFriendsGroupDataModel> items = FXCollections.observableArrayList();
		// The first row is a pseudo-group with ID "0". Edit refuses to open it.
		items.add(new LineFriendsGroupDataModel(false, "全部好友", "0"));
		JSONArray jar = BusinessDBLogic.getLineFriendsGroupList();
		for (int i = 0; i < jar.length(); i++) {
			items.add(new LineFriendsGroupDataModel(false, jar.getJSONObject(i).getString("groupName"),
					jar.getJSONObject(i).getString("groupID")));
		}
		lineFriendsGroupTableView.setItems(items);
	}

	private void watchLineFriendsSelection() {
		// A new list replaces the old one, so ticks from the previous items are dropped. Since new
		// rows start unchecked, the count restarts at "0 位".
		ServiceInfo.friendMessageQueueList = new ArrayList<>();
		selectCountLabel.setText("0 位");
		for (LineFriendsListDataModel item : lineFriendsTableView.getItems()) {
			// Each change first removes the ID, then adds it back only when ticked, so an ID is
			// held at most once. Ticking A and B shows "2 位"; unticking A then shows "1 位".
			item.getSelection().addListener((observable, oldValue, newValue) -> {
				ServiceInfo.friendMessageQueueList.remove(item.getFriendUID().get());
				if (newValue) {
					ServiceInfo.friendMessageQueueList.add(item.getFriendUID().get());
				}
				selectCountLabel.setText(ServiceInfo.friendMessageQueueList.size() + " 位");
			});
		}
	}

	private void watchLineFriendsGroupSelection() {
		// Same tracking as for friends, reset on each items replacement, but with no count label.
		ServiceInfo.friendGroupQueueList = new ArrayList<>();
		for (LineFriendsGroupDataModel item : lineFriendsGroupTableView.getItems()) {
			item.getSelection().addListener((observable, oldValue, newValue) -> {
				ServiceInfo.friendGroupQueueList.remove(item.getFriendGroupID().get());
				if (newValue) {
					ServiceInfo.friendGroupQueueList.add(item.getFriendGroupID().get());
				}
			});
		}
	}

	@FXML
	public void onClick_updateLineFriendsHandler() {
		try {
			// The button stays disabled until the reply arrives, and
			// MemberLineFriendsListUpdateHandler re-enables it. This catch re-enables it only if
			// sending fails.
			updateLineFriendsButton.setDisable(true);
			WebsocketServiceHandler.lineFriendsListUpdate();
		} catch (Exception e) {
			log.info("更新Line朋友異常，", e);
			updateLineFriendsButton.setDisable(false);
			showAlert(AlertType.ERROR, "錯誤", "更新Line朋友失敗");
		}
	}

	@FXML
	public void onClick_modifyLineFriendNameHandler() {
		LineFriendsListDataModel friend = lineFriendsTableView.getSelectionModel().getSelectedItem();
		if (friend == null) {
			showAlert(AlertType.ERROR, "錯誤", "請選擇好友");
			return;
		}
		// The selected friend is handed over through ServiceInfo and is set before the pop-up
		// opens.
		ServiceInfo.selectLineFriendUUID = friend.getFriendUID().get();
		ServiceInfo.selectLineFriendName = friend.getFriendName().get();
		openPopWindow("FaxLinebotPopModifyLineFriendNameDisplayView.fxml", "修改好友名稱");
	}

	@FXML
	public void onClick_deleteLineFriendHandler() {
		LineFriendsListDataModel friend = lineFriendsTableView.getSelectionModel().getSelectedItem();
		if (friend == null) {
			showAlert(AlertType.ERROR, "錯誤", "請選擇好友");
			return;
		}
		if (!confirm("是否確認刪除好友 " + friend.getFriendName().get())) {
			return;
		}
		try {
			// Only the request is sent here. MemberDeleteLineFriendHandler handles the reply,
			// refreshing the friend list on success or showing its own failure alert.
			WebsocketServiceHandler.deleteLineFriend(friend.getFriendUID().get());
		} catch (Exception e) {
			log.info("刪除好友異常，", e);
			showAlert(AlertType.ERROR, "錯誤", "刪除失敗");
		}
	}

	@FXML
	public void onClick_addLineFriendsGroupHandler() {
		// Add and edit open the same view. Add passes ID "0" (the all-friends row's ID) with an
		// empty name, while edit passes the selected group's ID and name.
		ServiceInfo.lineFriendGroupID = "0";
		ServiceInfo.lineFriendGroupName = "";
		openPopWindow("FaxLinebotPopAddLineFriendsGroupDisplayView.fxml", "群組設定");
	}

	@FXML
	public void onClick_editLineFriendsGroupHandler() {
		LineFriendsGroupDataModel group = lineFriendsGroupTableView.getSelectionModel().getSelectedItem();
		// Rejects both no selection and the all-friends row with ID "0".
		if (group == null || group.getFriendGroupID().get().equals("0")) {
			showAlert(AlertType.ERROR, "錯誤", "請選擇群組");
			return;
		}
		ServiceInfo.lineFriendGroupID = group.getFriendGroupID().get();
		ServiceInfo.lineFriendGroupName = group.getFriendGroupName().get();
		openPopWindow("FaxLinebotPopAddLineFriendsGroupDisplayView.fxml", "群組設定");
	}

	// ---------------------------------------------------------------- 傳送訊息

	@FXML
	public void onClick_personModelHandler() {
		// messageModel decides how messageReceivers picks recipients; any value other than "group"
		// means the ticked friends.
		ServiceInfo.messageModel = "person";
	}

	@FXML
	public void onClick_groupModelHandler() {
		ServiceInfo.messageModel = "group";
	}

	/** 訊息對象: 個人模式為勾選的好友，群組模式為勾選群組的所有好友 (不重複) */
	private JSONArray messageReceivers() throws SQLException, JSONException {
		// In group mode, each ticked group's stored member string is split on '_' and merged in
		// tick order, skipping empty pieces and IDs already added. Groups "a_b" and "b_c" give [a,
		// b, c].
		if (!ServiceInfo.messageModel.equals("group")) {
			return new JSONArray(ServiceInfo.friendMessageQueueList);
		}
		ArrayList<String> receivers = new ArrayList<>();
		for (String groupID : ServiceInfo.friendGroupQueueList) {
			for (String friendID : BusinessDBLogic.getLineFriendsGroupListByID(groupID).split("_")) {
				if (!friendID.equals("") && !receivers.contains(friendID)) {
					receivers.add(friendID);
				}
			}
		}
		return new JSONArray(receivers);
	}

	/** 可傳送時回傳訊息對象，否則提示並回傳 null */
	private JSONArray checkedMessageReceivers(boolean hasMessage) throws SQLException, JSONException {
		// Checks run in this order: sending allowed (sendMessageAllow must be 1), a message
		// present, at least one recipient. The first failure shows its alert and returns null.
		if (ServiceInfo.sendMessageAllow != 1) {
			showAlert(AlertType.ERROR, "錯誤", "未開放傳送訊息");
			return null;
		}
		if (!hasMessage) {
			showAlert(AlertType.ERROR, "錯誤", "請輸入訊息");
			return null;
		}
		JSONArray receivers = messageReceivers();
		if (receivers.length() == 0) {
			showAlert(AlertType.ERROR, "錯誤", "請選擇傳送對象");
			return null;
		}
		return receivers;
	}

	@FXML
	public void onClick_sendLineTextMessageHandler() {
		try {
			// Blank text fails the check, but the untrimmed text is what gets sent.
			JSONArray receivers = checkedMessageReceivers(!lineTextMessageTextArea.getText().trim().equals(""));
			if (receivers != null) {
				WebsocketServiceHandler.lineSendTextMessage(receivers, lineTextMessageTextArea.getText());
			}
		} catch (Exception e) {
			log.info("送出LINE訊息異常，", e);
			showAlert(AlertType.ERROR, "錯誤", "送出LINE訊息失敗");
		}
	}

	@FXML
	public void onClick_sendLineImageMessageHandler() {
		try {
			FileChooser fileChooser = new FileChooser();
			fileChooser.setTitle("選擇圖片");
			fileChooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("圖片", "*.jpg", "*.jpeg", "*.png", "*.gif"));
			// Cancelling the chooser gives null, which checkedMessageReceivers reports as a
			// missing message before any file is read.
			File image = fileChooser.showOpenDialog(ServiceInfo.primaryStage);
			JSONArray receivers = checkedMessageReceivers(image != null);
			if (receivers != null) {
				// The image goes as Base64 of its bytes, plus the text after the last dot as its
				// type; photo.JPG gives "JPG", and a name with no dot gives the whole name.
				WebsocketServiceHandler.lineSendImageMessage(receivers,
						Base64.getEncoder().encodeToString(Files.readAllBytes(image.toPath())),
						image.getName().substring(image.getName().lastIndexOf('.') + 1));
			}
		} catch (Exception e) {
			log.info("送出LINE圖片異常，", e);
			showAlert(AlertType.ERROR, "錯誤", "送出LINE圖片失敗");
		}
	}

	// ---------------------------------------------------------------- 傳真報表

	private ObservableList<PicDownloadReportDataModel> toReportItems(JSONArray jar) throws JSONException {
		// Each record must have all seven string keys. A missing key throws JSONException, so no
		// list is returned.
		ObservableList<PicDownloadReportDataModel> items = FXCollections.observableArrayList();
		for (int i = 0; i < jar.length(); i++) {
			JSONObject job = jar.getJSONObject(i);
			items.add(new PicDownloadReportDataModel(job.getString("uuid"), job.getString("pic_no"), job.getString("pic_sender"),
					job.getString("pic_name"), job.getString("pic_timestamp"), job.getString("pic_print"),
					job.getString("pic_print_time")));
		}
		return items;
	}

	/** 各發送人張數與三個總數 */
	private void refreshPicTotal() throws SQLException, JSONException {
		// Friend counts are appended at index j. Mail sender counts are then inserted at index i,
		// which puts them ahead of the friend rows in their own order: friends [F1, F2] and mail
		// [M1, M2] give [M1, M2, F1, F2].
		ObservableList<PicDownloadTotalDataModel> totals = FXCollections.observableArrayList();
		for (int j = 0; j < ServiceInfo.friendsInfoList.length(); j++) {
			String name = ServiceInfo.friendsInfoList.getJSONObject(j).getString("line_friend_name");
			totals.add(j, new PicDownloadTotalDataModel(name, BusinessDBLogic.getPicCountByAccount(name)));
		}
		JSONArray mailCounts = BusinessDBLogic.getTotalMailDownloadCountList();
		for (int i = 0; i < mailCounts.length(); i++) {
			totals.add(i, new PicDownloadTotalDataModel(mailCounts.getJSONObject(i).getString("senderName"),
					Integer.valueOf(mailCounts.getJSONObject(i).getString("downloadTotalCount"))));
		}
		picDownloadTotalTableView.setItems(totals);
		// The counts are kept in ServiceInfo, and the download total shown is printed plus
		// not-printed; 7 and 3 show 10.
		ServiceInfo.printed = BusinessDBLogic.getPicPrintedCount();
		ServiceInfo.notprint = BusinessDBLogic.getPicNotPrintCount();
		totalDownloadCountLabel.setText(String.valueOf(ServiceInfo.printed + ServiceInfo.notprint));
		totalNotPrintLabel.setText(String.valueOf(ServiceInfo.notprint));
		totalPrintedLabel.setText(String.valueOf(ServiceInfo.printed));
	}

	/**
	 * Lets each filter pass a lambda or method reference that throws the same checked exceptions
	 * showPicRecord catches.
	 */
	private interface PicRecordQuery {
		JSONArray query() throws SQLException, JSONException, ParseException;
	}

	/** 依篩選模式顯示紀錄 */
	private void showPicRecord(byte mode, PicRecordQuery query) {
		try {
			// The mode is recorded before the query runs, so it changes even if the query fails: 0
			// all, 1 date range, 2 unprinted, 3 by number.
			ServiceInfo.printDownloadFilterMode = mode;
			picDownloadReportTableView.setItems(toReportItems(query.query()));
		} catch (SQLException | JSONException | ParseException e) {
			log.info("查詢紀錄異常，", e);
			showAlert(AlertType.ERROR, "錯誤", "查詢紀錄異常");
		}
	}

	@FXML
	public void onClick_filterAllHandler() {
		showPicRecord((byte) 0, BusinessDBLogic::getPicRecord);
	}

	@FXML
	public void onClick_filterDateHandler() {
		if (filterStartDatePicker.getValue() == null || filterEndDatePicker.getValue() == null) {
			showAlert(AlertType.ERROR, "錯誤", "請選擇起訖日期");
			return;
		}
		// Both dates are passed as LocalDate text in ISO yyyy-MM-dd form.
		showPicRecord((byte) 1, () -> BusinessDBLogic.getPicRecordFilterByDate(filterStartDatePicker.getValue().toString(),
				filterEndDatePicker.getValue().toString()));
	}

	@FXML
	public void onClick_filterUnPrintHandler() {
		showPicRecord((byte) 2, BusinessDBLogic::getPicRecordFilterByUnPrint);
	}

	@FXML
	public void onClick_filterNoHandler() {
		int no;
		try {
			// Only a whole number is accepted. Blank or non-numeric input shows an alert and
			// leaves the current view and filter mode unchanged.
			no = Integer.parseInt(filterNoTextField.getText().trim());
		} catch (NumberFormatException e) {
			showAlert(AlertType.ERROR, "錯誤", "序號請輸入數字");
			return;
		}
		showPicRecord((byte) 3, () -> BusinessDBLogic.getPicRecordFilterByNo(no));
	}

	@FXML
	public void onClick_clearPicRecordHandler() {
		if (!confirm("是否確認清除所有紀錄")) {
			return;
		}
		try {
			// After the database is cleared, both tables are emptied in place and the totals are
			// recomputed from the now-empty records.
			BusinessDBLogic.clearPicRecord();
			picDownloadReportTableView.getItems().clear();
			picDownloadPrintTableView.getItems().clear();
			refreshPicTotal();
		} catch (SQLException | JSONException e) {
			log.info("清除紀錄異常，", e);
			showAlert(AlertType.ERROR, "錯誤", "清除紀錄異常");
		}
	}

	// ---------------------------------------------------------------- 列印設定

	private Printer findPrinter(String name) {
		// Matches the exact name among the printers JavaFX currently reports. Returns null if none
		// matches, including for the blank first entry.
		for (Printer printer : Printer.getAllPrinters()) {
			if (printer.getName().equals(name)) {
				return printer;
			}
		}
		return null;
	}

	private void loadPrinterConfig() throws SQLException, JSONException {
		JSONObject config = BusinessDBLogic.getPrinterConfig();
		// setAll("") puts a blank first entry in the list, so a printer slot can be left empty.
		// Both combo boxes share this one list.
		ServiceInfo.allPrintersName.setAll("");
		for (Printer printer : Printer.getAllPrinters()) {
			ServiceInfo.allPrintersName.add(printer.getName());
		}
		printer1ComboBox.setItems(ServiceInfo.allPrintersName);
		printer2ComboBox.setItems(ServiceInfo.allPrintersName);
		// The listeners are added before the saved values are set, so setting them also fills
		// printerJobOperator slots 0 and 1. A missing or unknown name leaves the slot null.
		printer1ComboBox.valueProperty().addListener((observable, oldValue, newValue) -> ServiceInfo.printerJobOperator[0] = findPrinter(newValue));
		printer2ComboBox.valueProperty().addListener((observable, oldValue, newValue) -> ServiceInfo.printerJobOperator[1] = findPrinter(newValue));
		printer1ComboBox.setValue(config.optString("printer_1"));
		printer2ComboBox.setValue(config.optString("printer_2"));

		for (Paper paper : PAPERS) {
			paperComboBox.getItems().add(paper.getName());
			// The saved print_type picks the Paper with the same name. If none matches,
			// selectPrintPaperType keeps whatever ServiceInfo already held.
			if (paper.getName().equals(config.optString("print_type"))) {
				ServiceInfo.selectPrintPaperType = paper;
			}
		}
		paperComboBox.setValue(ServiceInfo.selectPrintPaperType.getName());
		paperComboBox.valueProperty().addListener((observable, oldValue, newValue) -> {
			for (Paper paper : PAPERS) {
				if (paper.getName().equals(newValue)) {
					ServiceInfo.selectPrintPaperType = paper;
				}
			}
		});

		// A missing key falls back to the current ServiceInfo value. Calling the click handler
		// then validates the text and stores it, just as a button press would.
		alertLimitTextField.setText(config.optString("paper_limit", String.valueOf(ServiceInfo.printJobAlertOverLimit)));
		onClick_alertLimitHandler();
		queueLimitTextField.setText(config.optString("queue_limit", String.valueOf(ServiceInfo.printQueueLimitStopPrint)));
		onClick_queueLimitHandler();

		// The sound is loaded only when a path was saved.
		soundFilePathTextField.setText(config.optString("sound_path"));
		if (!soundFilePathTextField.getText().equals("")) {
			loadAlertSound(new File(soundFilePathTextField.getText()));
		}
	}

	/** 輸入的數字，非數字時提示並回傳 -1 */
	private int readLimit(TextField field, int current) {
		// On non-numeric input, the field is reset to the current value and -1 is returned.
		// Callers ignore any negative result, so a typed -5 is also ignored, with no alert, and
		// stays in the field.
		try {
			return Integer.parseInt(field.getText().trim());
		} catch (NumberFormatException e) {
			field.setText(String.valueOf(current));
			showAlert(AlertType.ERROR, "錯誤", "請輸入數字");
			return -1;
		}
	}

	@FXML
	public void onClick_alertLimitHandler() {
		int limit = readLimit(alertLimitTextField, ServiceInfo.printJobAlertOverLimit);
		if (limit >= 0) {
			ServiceInfo.printJobAlertOverLimit = limit;
		}
	}

	@FXML
	public void onClick_queueLimitHandler() {
		int limit = readLimit(queueLimitTextField, ServiceInfo.printQueueLimitStopPrint);
		if (limit >= 0) {
			ServiceInfo.printQueueLimitStopPrint = limit;
		}
	}

	private void loadAlertSound(File file) {
		try {
			// The old player is disposed and the test-play state reset before replacement, so the
			// button label matches the new, stopped player.
			if (ServiceInfo.alertPlayer != null) {
				ServiceInfo.alertPlayer.dispose();
				ServiceInfo.testPlaySound = false;
				testPlaySoundButton.setText("試聽");
			}
			ServiceInfo.soundFile = file;
			ServiceInfo.alertPlayer = new MediaPlayer(new Media(file.toURI().toString()));
			// INDEFINITE loops the sound until stop is called.
			ServiceInfo.alertPlayer.setCycleCount(MediaPlayer.INDEFINITE);
			// Playback errors are only logged.
			ServiceInfo.alertPlayer.setOnError(() -> log.info("播放音效異常", ServiceInfo.alertPlayer.getError()));
		} catch (MediaException e) {
			log.info("載入音效異常，", e);
			// A file that cannot be loaded as media leaves no player, and test play then asks the
			// user to choose a file, though soundFile was already set.
			ServiceInfo.alertPlayer = null;
		}
	}

	@FXML
	public void onClick_chooseSoundHandler() {
		FileChooser fileChooser = new FileChooser();
		fileChooser.setTitle("選擇音效檔");
		fileChooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("音效", "*.wav", "*.mp3", "*.aiff"));
		File file = fileChooser.showOpenDialog(ServiceInfo.primaryStage);
		if (file != null) {
			// Cancelling the chooser changes nothing.
			soundFilePathTextField.setText(file.getAbsolutePath());
			loadAlertSound(file);
		}
	}

	@FXML
	public void onClick_testPlaySoundHandler() {
		if (ServiceInfo.alertPlayer == null) {
			showAlert(AlertType.ERROR, "錯誤", "請先選擇音效檔");
			return;
		}
		// One button toggles between play and stop. loadAlertSound also resets the flag when the
		// player is replaced.
		ServiceInfo.testPlaySound = !ServiceInfo.testPlaySound;
		if (ServiceInfo.testPlaySound) {
			ServiceInfo.alertPlayer.play();
			testPlaySoundButton.setText("停止");
		} else {
			ServiceInfo.alertPlayer.stop();
			testPlaySoundButton.setText("試聽");
		}
	}

	@FXML
	public void onClick_pausePrintHandler() {
		// Only the shared flag and the button label change here.
		ServiceInfo.pausePrint = !ServiceInfo.pausePrint;
		pausePrintButton.setText(ServiceInfo.pausePrint ? "繼續列印" : "暫停列印");
	}
}
